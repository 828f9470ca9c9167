/*
 * Builds one JavaScriptReverseRoute for each action of controllers.Sent, each holding JavaScript
 * source text that computes the HTTP method and URL for that action in the browser. Each method
 * joins the by-name _prefix, the separator from _defaultPrefix and a fixed path. It then splices
 * in the javascriptUnbind function of the parameter type's PathBindable or QueryStringBindable.
 * Path values pass through encodeURIComponent, and query pairs are gathered into an array handed
 * to _qS. The whole result is wrapped by _wA. The only state is the prefix thunk, which is read
 * again each time a route is built.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }


package controllers.javascript {

  /**
   * Because _prefix is by-name, every route method reads its current value when called, so a
   * prefix that changes after construction shows up in routes built later.
   */
  class ReverseSent(_prefix: => String) {
    // Separator needed between the prefix and the route path
    def _defaultPrefix: String = {
      // Worked example: with prefix "/" this yields "", so index gives "/sent"; with prefix "/app"
      // it yields "/", giving "/app/sent" rather than "/appsent".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The Integer path binder turns id0 into one path segment; with prefix "/" and id0 = 7 the
     * JavaScript returns GET "/sent/print/7".
     */
    def printOrder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.printOrder",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/print/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def protocol: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.protocol",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/protocol/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def orderDetails: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.orderDetails",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/details/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * context0 has no null guard, so the pair is always placed in the _qS array; with "x" the URL
     * becomes the path plus a context=x query.
     */
    def prepareCallbackOrders: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.prepareCallbackOrders",
      """
        function(context0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/prepareCallbackOrders" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("context", context0)])})
        }
      """
    )
  
    /**
     * Takes no arguments, so the URL is fixed at prefix plus "sent/checksend"; anything else the
     * POST needs travels outside the URL.
     */
    def prepareSendFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.prepareSendFile",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/checksend"})
        }
      """
    )
  
    /**
     * The JavaScript argument order fixes the order of the query pairs. bankId and
     * converterFormatId use the Integer binder and the other six use String. None is null-guarded,
     * so callers must pass all eight.
     */
    def prepareSendFromCsvOrder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.prepareSendFromCsvOrder",
      """
        function(bankId0,pmtTypeName1,orderOrFileType2,converterFormatId3,md54,fileId5,encoding6,originalFileName7) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/checksend/csv" + _qS([(""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("bankId", bankId0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("pmtTypeName", pmtTypeName1), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("orderOrFileType", orderOrFileType2), (""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("converterFormatId", converterFormatId3), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("md5", md54), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("fileId", fileId5), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("encoding", encoding6), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("originalFileName", originalFileName7)])})
        }
      """
    )
  
    /**
     * Takes no arguments; the URL is the prefix followed by the literal path written here.
     */
    def printOrders: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.printOrders",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "send/print"})
        }
      """
    )
  
    /**
     * Mixes both binders: id0 goes into the encoded path segment and pageNumber1 is appended as a
     * query pair, e.g. id0 = 3, pageNumber1 = 2 gives "sent/paymentdetails/3" plus pageNumber=2.
     */
    def paymentDetails: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.paymentDetails",
      """
        function(id0,pageNumber1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/paymentdetails/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + _qS([(""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber1)])})
        }
      """
    )
  
    /**
     * Each argument is checked against null first. Passing null leaves null in that array slot
     * instead of calling the binder, so the pair is not rendered and the parameter stays optional
     * from JavaScript. sort uses Int, ascending uses Boolean.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/sort" + _qS([(sort0 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )
  
    /**
     * Builds only the URL under "ws/sent/sendcontroller" with GET; opening any connection is left
     * to the caller using the object _wA returns.
     */
    def signPaymentsController: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.signPaymentsController",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/sent/sendcontroller"})
        }
      """
    )
  
    /**
     * active0 follows the same null guard as indexSort, so calling filter() with no argument posts
     * to "sent/filter" without an active pair.
     */
    def filter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.filter",
      """
        function(active0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/filter" + _qS([(active0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("active", active0))])})
          }
        
        }
      """
    )
  
    /**
     * Shares the "sent/paymentdetails/" stem with paymentDetails but adds "exportcsv/" before the
     * Integer id, so the two URLs differ by that segment.
     */
    def exportSend: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.exportSend",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/paymentdetails/exportcsv/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def callbackOrders: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.callbackOrders",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/callbackOrders"})
        }
      """
    )
  
    /**
     * Both pairs are null-guarded, so either page number or page size can be omitted; pageNumber
     * binds as Integer and pageSize as Int.
     */
    def indexPageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.indexPageSize",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )
  
    /**
     * Uses the String path binder, so id0 is text and encodeURIComponent escapes characters such
     * as "/" to "%2F", keeping it one segment.
     */
    def printTicket: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.printTicket",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/printticket/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Uses the same path as sendFileForm but with POST, and carries csvMd5Hash0 as a required
     * query pair.
     */
    def sendFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.sendFile",
      """
        function(csvMd5Hash0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/send" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("csvMd5Hash", csvMd5Hash0)])})
        }
      """
    )
  
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.update",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/update"})
        }
      """
    )
  
    /**
     * The path "sent_tenant" is a single segment, and tenant0 is bound as a required Integer query
     * pair with no null guard.
     */
    def index_tenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.index_tenant",
      """
        function(tenant0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent_tenant" + _qS([(""" + implicitly[QueryStringBindable[Integer]].javascriptUnbind + """)("tenant", tenant0)])})
        }
      """
    )
  
    /**
     * The GET counterpart of sendFile on "sent/send", taking no arguments.
     */
    def sendFileForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.sendFileForm",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/send"})
        }
      """
    )
  
    /**
     * The whole idsString0 becomes one encoded path segment, so a value like "1,2" is sent as
     * "1%2C2".
     */
    def save: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.save",
      """
        function(idsString0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/save/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("idsString", idsString0))})
        }
      """
    )
  
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent"})
        }
      """
    )
  
    /**
     * Although named id, the value is bound with the String query binder rather than placed in the
     * path.
     */
    def prepareSendSelectBank: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.prepareSendSelectBank",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/checksend/bank" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("id", id0)])})
        }
      """
    )
  
    /**
     * Same shape as protocol: an Integer id in the path, here under "sent/printprotocol/".
     */
    def printProtocol: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.printProtocol",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/printprotocol/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * A POST with no arguments to "sent/exportOverview"; like the others, it only produces the
     * route text and sends nothing itself.
     */
    def exportOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Sent.exportOverview",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/exportOverview"})
        }
      """
    )
  
  }


}

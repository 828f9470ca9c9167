/*
 * Builds JavaScript reverse routes for the overview actions, turning each action into the source
 * of a JavaScript function that returns the HTTP method and URL for a call. Path parameters are
 * bound with `PathBindable` JavaScript and wrapped in `encodeURIComponent`. Query parameters are
 * bound with `QueryStringBindable` JavaScript and collected for `_qS`. The by-name prefix and
 * `_defaultPrefix` are read again on each def call, so every route starts from the prefix current
 * at that moment. Most paths sit under "desoverview", but a few use "signedpayments" or "sent".
 */
package controllers.javascript {

  import play.api.mvc.{ QueryStringBindable, PathBindable }
  import play.api.routing.JavaScriptReverseRoute

  class ReverseDesOverview(_prefix: => String) {

    /**
     * Prevents a double or missing slash: prefix "/" gives "" so the URL becomes "/desoverview",
     * and prefix "/x" gives "/" so it becomes "/x/desoverview".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Takes no arguments, so the URL is fixed apart from the prefix.
     */
    def cancelDesOrders: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.cancelDesOrders",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/cancelorders"})
        }
      """
    )
  
    /**
     * The id is converted by the `Integer` path binder and then URI-encoded as the last path
     * segment, for example id 5 gives ".../desoverview/cancel/5".
     */
    def cancelDesOrder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.cancelDesOrder",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/cancel/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def exportOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.exportOverview",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/exportcsv/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def orderDetails: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.orderDetails",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/details/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Singular form with an id segment; `prepareCancelSignedPayments` below uses the same base
     * path without one.
     */
    def prepareCancelSignedPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.prepareCancelSignedPayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/preparecancelsigned/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Passes the id as a required query parameter rather than a path segment, so the result looks
     * like "desoverview/fetchpayment?id=...".
     */
    def fetchPaymentDetails: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.fetchPaymentDetails",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/fetchpayment" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)])})
        }
      """
    )
  
    def prepareCancelSent: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.prepareCancelSent",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/preparecancelsent"})
        }
      """
    )
  
    /**
     * Both parameters are optional, but they use different binders: `pageNumber` goes through
     * `java.lang.Integer` and `pageSize` through Scala `Int`.
     */
    def indexWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.indexWithPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )
  
    def fetchDesOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.fetchDesOverview",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/fetch"})
        }
      """
    )
  
    /**
     * The `if (true)` branch is always taken, so the function always returns the POST with the
     * optional `active` flag.
     */
    def filter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.filter",
      """
        function(active0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/filter" + _qS([(active0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("active", active0))])})
          }
        
        }
      """
    )
  
    def signDesOrders: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.signDesOrders",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/signorders"})
        }
      """
    )
  
    /**
     * `sort` and `ascending` have no null check and are always encoded.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview_sort" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1)])})
        }
      """
    )
  
    /**
     * `operation` is a required string, while `showOrder` may be null and is then left out of the
     * pairs passed to `_qS`.
     */
    def prepareDesOperation: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.prepareDesOperation",
      """
        function(operation0,showOrder1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/prepareorders" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("operation", operation0), (showOrder1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("showOrder", showOrder1))])})
        }
      """
    )
  
    /**
     * Combines both kinds of binding: the id becomes an encoded path segment, and the three query
     * parameters, all without null checks, are then appended through `_qS`.
     */
    def paymentDetails: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.paymentDetails",
      """
        function(id0,pageNumber1,originalOrders2,operation3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/payment/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber1), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("originalOrders", originalOrders2), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("operation", operation3)])})
        }
      """
    )
  
    def signDesOrder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.signDesOrder",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/sign/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * `ids` is a single string bound as one path segment, so `encodeURIComponent` escapes any
     * separators inside it, such as commas or slashes.
     */
    def loadPayments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.loadPayments",
      """
        function(ids0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/orderpayments/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ids", ids0))})
        }
      """
    )
  
    def save: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.save",
      """
        function(ids0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/save/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ids", ids0))})
        }
      """
    )
  
    /**
     * Belongs to this router but targets the "signedpayments" path rather than "desoverview".
     */
    def cancelSignedPayments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.cancelSignedPayments",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments/cancelorders"})
        }
      """
    )
  
    def print: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.print",
      """
        function(ids0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/print/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ids", ids0))})
        }
      """
    )
  
    /**
     * Posts to "sent/cancelorders", with the id as an optional query parameter rather than a path
     * segment.
     */
    def cancelSentOrders: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.cancelSentOrders",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sent/cancelorders" + _qS([(id0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))])})
        }
      """
    )
  
    /**
     * Plain GET of the base overview path, with no parameters.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview"})
        }
      """
    )
  
    def prepareCancelSignedPayments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.prepareCancelSignedPayments",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/preparecancelsigned"})
        }
      """
    )
  
    /**
     * Same single-string `ids` path binding as `save` and `print`, on the "checkvopnames" path.
     */
    def updateVopNamesPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.updateVopNamesPage",
      """
        function(ids0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/checkvopnames/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ids", ids0))})
        }
      """
    )
  
    /**
     * Integer id path segment, bound and encoded like `orderDetails`.
     */
    def fetchDisplayFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesOverview.fetchDisplayFile",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "desoverview/displayfile/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
  }

}

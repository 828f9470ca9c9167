/*
 * Builds JavaScript source for the periodic-payments actions so that browser code can work out
 * each action's HTTP method and URL. Each def returns a JavaScriptReverseRoute that pairs an
 * action name with the text of a JavaScript function. That text is put together each time the def
 * is called, from the mount prefix, the separator from _defaultPrefix, a fixed path, and the
 * binders' javascriptUnbind source for each parameter. The generated functions call _wA and _qS,
 * which come from the router script these routes are bundled into. The class keeps no state of its
 * own; it only holds the prefix.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }

package controllers.javascript {

  /**
   * _prefix is by-name, so every reference re-evaluates it. Every route built here therefore reads
   * the prefix's current value at the moment its def is called, not when the class was created.
   */
  class ReversePeriodicPayments(_prefix: => String) {

    /**
     * Picks the separator between the prefix and the route path, so the URL gets exactly one slash
     * there. For example, prefix "/" gives "" and the URL "/periodicpayments/create". Prefix
     * "/app" gives "/" and the URL "/app/periodicpayments/create".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The raw strings end just after url:" so the prefix and separator land inside a JavaScript
     * string literal, inserted as-is with no escaping. Both query arguments are always sent. Each
     * one goes through the String binder's unbind function, called as (key, value).
     */
    def saveNewPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.saveNewPayment",
      """
        function(pmtType0,paymentContext1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/create" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("pmtType", pmtType0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("paymentContext", paymentContext1)])})
        }
      """
    )
  
    /**
     * The id goes through the Integer PathBindable's JavaScript unbind, and then through
     * encodeURIComponent because it forms a path segment. With prefix "/" and id 42, the function
     * yields POST "/periodicpayments/42/save".
     */
    def savePayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.savePayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/save"})
        }
      """
    )
  
    /**
     * A fixed path with no parameters, so the function takes no arguments and always returns the
     * same method and URL.
     */
    def duplicate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.duplicate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/duplicate"})
        }
      """
    )
  
    /**
     * The test selection0 == null is true for both null and undefined in JavaScript, so leaving
     * out the argument gives a null list entry. _qS skips that entry, and the URL is plain
     * "periodicpayments" with no query string.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.index",
      """
        function(selection0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments" + _qS([(selection0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("selection", selection0))])})
        }
      """
    )
  
    /**
     * Same optional-parameter pattern as index: a null or missing filterActive is left out of the
     * query. A true or false value is sent through the Boolean binder's unbind.
     */
    def filterForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.filterForm",
      """
        function(filterActive0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments_filterForm" + _qS([(filterActive0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("filterActive", filterActive0))])})
          }
        
        }
      """
    )
  
    def createNewFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.createNewFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/newfolder"})
        }
      """
    )
  
    def moveToFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.moveToFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/move"})
        }
      """
    )
  
    def deletePayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.deletePayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )
  
    def generatePaymentNow: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.generatePaymentNow",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/generate"})
        }
      """
    )
  
    /**
     * Same id encoding as savePayment, but this route is a GET. Callers that fetch the edit view
     * use it, while the actions that change data use POST.
     */
    def paymentEdit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.paymentEdit",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/edit"})
        }
      """
    )
  
    def duplicatePayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.duplicatePayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/duplicate"})
        }
      """
    )
  
    def printOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.printOverview",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/printoverview"})
        }
      """
    )
  
    /**
     * Here the id is the last path segment, after "changefolder/". Nothing follows it, unlike the
     * ".../save" style routes.
     */
    def changeFolderName: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.changeFolderName",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/changefolder/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * pmtType has no null check, so it is always passed to the String unbind, even when the caller
     * leaves it undefined.
     */
    def newPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.newPayment",
      """
        function(pmtType0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/new" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("pmtType", pmtType0)])})
        }
      """
    )
  
    /**
     * The id is the only segment after "periodicpayments/". For example, id 7 with prefix "/"
     * yields GET "/periodicpayments/7".
     */
    def payment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.payment",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * The path uses an underscore, "periodicpayments_sort", not a slash. Both sort and ascending
     * are required and appear in that order in the query string.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments_sort" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1)])})
        }
      """
    )
  
    /**
     * Like changeFolderName, the encoded id ends the path, here after "update/".
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.update",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/update/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def generateNow: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.generateNow",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/generate"})
        }
      """
    )
  
    /**
     * POST to "periodicpayments/deletefolder/{id}". The id goes through the same Integer path
     * binder and encodeURIComponent as the other id routes.
     */
    def deleteFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.deleteFolder",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/deletefolder/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * All three paging arguments are required Integer query parameters. _qS joins them in the
     * order pageNumber, pageSize, folderId.
     */
    def indexWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.indexWithPage",
      """
        function(pageNumber0,pageSize1,folderId2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments_pages" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageSize", pageSize1), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("folderId", folderId2)])})
        }
      """
    )
  
    /**
     * Six required query parameters in a fixed order: four strings, executionCount as an Integer,
     * and calculateNextExecutionDate as a Boolean. The path "find/payment/period" lies outside the
     * periodicpayments prefix used by the other routes.
     */
    def findPeriods: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.findPeriods",
      """
        function(firstExecution0,previousExecution1,nextExecution2,executionInterval3,executionCount4,calculateNextExecutionDate5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "find/payment/period" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("firstExecution", firstExecution0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("previousExecution", previousExecution1), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("nextExecution", nextExecution2), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("executionInterval", executionInterval3), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("executionCount", executionCount4), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("calculateNextExecutionDate", calculateNextExecutionDate5)])})
        }
      """
    )
  
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/delete"})
        }
      """
    )
  
    /**
     * Bulk save with no arguments. It differs from savePayment, which puts a single id into the
     * path.
     */
    def savePayments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.savePayments",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/save"})
        }
      """
    )
  
    /**
     * A parameterless POST, like printOverview. Any data has to travel in the request body, which
     * the caller supplies through _wA's result.
     */
    def exportOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PeriodicPayments.exportOverview",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "periodicpayments/exportoverview"})
        }
      """
    )
  
  }

}

/*
 * Builds Play JavaScriptReverseRoute values for the Balances controller actions. Each method pairs
 * an action name with the source of a JavaScript function that passes an HTTP method and a URL to
 * _wA. Every URL joins the by-name _prefix (read again each time a route is built), _defaultPrefix
 * and a fixed path. Integer ids are put into the path through PathBindable and encodeURIComponent,
 * and other arguments go into the query through QueryStringBindable and _qS.
 */
import play.api.routing.JavaScriptReverseRoute


import _root_.play.api.mvc.{ QueryStringBindable, PathBindable, JavascriptLiteral }

package controllers.javascript {

  class ReverseBalances(_prefix: => String) {

    // Adds a separating slash unless the prefix already ends with one
    def _defaultPrefix: String = {
      // For a prefix of "/app" this gives "/", so URLs read "/app/cm/..."; for a prefix of "/" it
      // gives "", so the result is "/cm/..." rather than "//cm/...".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The id is rendered by the Integer PathBindable and then URL-encoded, so id 12 gives
     * ".../cm/balances/csv/12".
     */
    def createCSVExport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Balances.createCSVExport",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balances/csv/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def recalculateValueBalances: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Balances.recalculateValueBalances",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balances/recalculate/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * id is always passed to its binder, but a null or missing sort or ascending becomes a null
     * entry in the _qS list, because undefined == null in JavaScript.
     */
    def balances_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Balances.balances_sort",
      """
        function(id0,sort1,ascending2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balances_sort" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0), (sort1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort1)), (ascending2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending2))])})
        }
      """
    )
  
    /**
     * An id equal to the literal rendered for -1 selects the bare "cm/balances" URL. Any other id
     * falls through to the second branch, so id 7 with prefix "/app" gives "/app/cm/balances/7".
     */
    def balances: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Balances.balances",
      """
        function(id0) {
        
          if (id0 == """ + implicitly[JavascriptLiteral[java.lang.Integer]].to(-1) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balances"})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balances/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
          }
        
        }
      """
    )
  
    /**
     * pageNumber and pageSize are guarded against null in the same way as in balances_sort, while
     * id is always sent.
     */
    def balances_pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Balances.balances_pageSize",
      """
        function(id0,pageNumber1,pageSize2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balances_pagesize" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0), (pageNumber1 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber1)), (pageSize2 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize2))])})
        }
      """
    )
  
  }

}

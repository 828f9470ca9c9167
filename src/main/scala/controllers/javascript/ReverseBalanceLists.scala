/*
 * Builds JavaScript reverse routes for the balance-list actions, each pairing a controller action
 * name with the source of a JavaScript function that returns the HTTP method and URL for that
 * action. Every route reads the by-name prefix and `_defaultPrefix` when its def is called, so a
 * prefix that changes later is picked up by the next call. Query parameters are encoded by
 * inserting the JavaScript produced by the matching `QueryStringBindable` into the function body.
 */
package controllers.javascript {

  import play.api.mvc.QueryStringBindable
  import play.api.routing.JavaScriptReverseRoute

  class ReverseBalanceLists(_prefix: => String) {

    /**
     * Adds a slash only when needed: prefix "/app/" gives "" and prefix "/app" gives "/", so both
     * yield "/app/cm/balancelists".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * `valueBalances` is optional in the emitted function: a null argument puts null into the list
     * passed to `_qS` instead of a `valueBalances` pair.
     */
    def createCSVExport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.createCSVExport",
      """
        function(valueBalances0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists/csv" + _qS([(valueBalances0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0))])})
        }
      """
    )
  
    /**
     * Each of the three query parameters gets its own null check, so a caller can send any subset
     * of them, for example only `sort`.
     */
    def balancelists_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.balancelists_sort",
      """
        function(valueBalances0,sort1,ascending2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists_sort" + _qS([(valueBalances0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0)), (sort1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort1)), (ascending2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending2))])})
        }
      """
    )
  
    /**
     * `group` has no null check and is always encoded into the query string, unlike the optional
     * `valueBalances`.
     */
    def balancelists_group: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.balancelists_group",
      """
        function(group0,valueBalances1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists_group" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("group", group0), (valueBalances1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances1))])})
        }
      """
    )
  
    /**
     * Uses POST for the same `valueBalances` flag the GET routes take.
     */
    def newGroup: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.newGroup",
      """
        function(valueBalances0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists/newgroup" + _qS([(valueBalances0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0))])})
        }
      """
    )
  
    /**
     * `pageNumber` and `pageSize` are always encoded, through the `java.lang.Integer` binder; only
     * `valueBalances` may be left null.
     */
    def balancelists_page: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.balancelists_page",
      """
        function(pageNumber0,pageSize1,valueBalances2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists_page" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageSize", pageSize1), (valueBalances2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances2))])})
        }
      """
    )
  
    /**
     * Uses GET, unlike `newGroup` and `editGroup`, which use POST.
     */
    def deleteGroup: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.deleteGroup",
      """
        function(valueBalances0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists/deletegroup" + _qS([(valueBalances0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0))])})
        }
      """
    )
  
    def editGroup: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.editGroup",
      """
        function(valueBalances0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists/editgroup" + _qS([(valueBalances0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0))])})
        }
      """
    )
  
    /**
     * Shares the path "cm/balancelists" with `balancelists_form`; only the HTTP method tells the
     * two apart.
     */
    def balancelists: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.balancelists",
      """
        function(valueBalances0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists" + _qS([(valueBalances0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0))])})
        }
      """
    )
  
    /**
     * POST counterpart of `balancelists` on the same path and with the same optional flag.
     */
    def balancelists_form: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BalanceLists.balancelists_form",
      """
        function(valueBalances0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balancelists" + _qS([(valueBalances0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0))])})
        }
      """
    )
  
  }

}

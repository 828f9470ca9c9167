/*
 * Builds Play JavaScriptReverseRoute values for the Notifications controller actions. Each method
 * wraps an action name and the source of a JavaScript function that passes an HTTP method and a
 * URL to _wA. The URL is the by-name _prefix (evaluated on each build), then _defaultPrefix, then
 * a fixed path. Integer ids are added as URL-encoded path segments through PathBindable, and the
 * other arguments become query parameters through QueryStringBindable and _qS. Some routes differ
 * only by HTTP method or by their query, so callers must choose the method, not just the path.
 */
import play.api.routing.JavaScriptReverseRoute


import _root_.play.api.mvc.{ QueryStringBindable, PathBindable }

package controllers.javascript {

  class ReverseNotifications(_prefix: => String) {

    // Adds a separating slash unless the prefix already ends with one
    def _defaultPrefix: String = {
      // A prefix of "/" yields "", so index resolves to "/notifications"; a prefix of "/x" yields
      // "/", giving "/x/notifications".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The id is bound by the Integer PathBindable and passed through encodeURIComponent before it
     * is appended, so id 3 gives ".../notifications/details/3".
     */
    def getDetails: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.getDetails",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/details/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Takes no arguments, so the generated function always returns the same fixed URL.
     */
    def fetch: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.fetch",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/fetch"})
        }
      """
    )
  
    def print: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.print",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/print/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Both paging arguments are optional. A null or omitted value becomes a null entry in the _qS
     * list instead of being passed to its binder.
     */
    def indexPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.indexPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications_page" + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )
  
    /**
     * Neither argument has a null guard here, so both id and filter are always handed to their
     * binders. filter uses the String binder, and id uses the Integer binder.
     */
    def detailFilter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.detailFilter",
      """
        function(id0,filter1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/detailfilt" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("filter", filter1)])})
        }
      """
    )
  
    /**
     * Unlike balances_sort in the Balances routes, sort and ascending are not null-guarded here,
     * so all three arguments are always passed to their binders.
     */
    def detailSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.detailSort",
      """
        function(id0,sort1,ascending2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/detailsort" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sort", sort1), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending2)])})
        }
      """
    )
  
    def fetchDetails: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.fetchDetails",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/fetchDetails/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Sends a POST with active in the query string, not in a body. A null active leaves a null
     * entry for _qS, and the if (true) branch is taken on every call.
     */
    def filter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.filter",
      """
        function(active0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/filter" + _qS([(active0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("active", active0))])})
          }
        
        }
      """
    )
  
    /**
     * The id sits between two fixed segments, so id 9 gives ".../notifications/9/delete", still
     * with a GET request.
     */
    def deleteNotification: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.deleteNotification",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )
  
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications_sort" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1)])})
        }
      """
    )
  
    def updateVopNamesPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.updateVopNamesPage",
      """
        function(notificationId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/updateVopNames" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("notificationId", notificationId0)])})
        }
      """
    )
  
    def importForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.importForm",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/import"})
        }
      """
    )
  
    /**
     * Shares the "notifications/upload" path with uploadDone, but this route sends a POST with no
     * query, while uploadDone sends a GET with numberOfFiles.
     */
    def uploadChunk: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.uploadChunk",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/upload"})
        }
      """
    )
  
    /**
     * id is always sent, while pageNumber and pageSize are dropped to null entries when null or
     * omitted, as in indexPage.
     */
    def detailPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.detailPage",
      """
        function(id0,pageNumber1,pageSize2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/detailpage" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0), (pageNumber1 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber1)), (pageSize2 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize2))])})
        }
      """
    )
  
    def uploadDone: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.uploadDone",
      """
        function(numberOfFiles0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/upload" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("numberOfFiles", numberOfFiles0)])})
        }
      """
    )
  
    /**
     * Takes no id and sends a POST, unlike deleteNotification, which sends a GET with the id in
     * the path.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/delete"})
        }
      """
    )
  
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications"})
        }
      """
    )
  
    /**
     * Same path-building pattern as getDetails, with "notifications/file/" as the fixed part
     * before the encoded id.
     */
    def file: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Notifications.file",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "notifications/file/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
  }

}

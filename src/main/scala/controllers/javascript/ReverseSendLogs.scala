/*
 * Supplies JavaScript reverse routes for the send-logs endpoints; index and sendLogs emit the same
 * URL, prefix plus separator plus "sendlogs", and differ only in GET versus POST.
 */
package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  /**
   * The by-name prefix is re-read whenever a route string is built.
   */
  class ReverseSendLogs(_prefix: => String) {

    // Separator needed between the prefix and the route path
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SendLogs.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sendlogs"})
        }
      """
    )
  
    def sendLogs: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SendLogs.sendLogs",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sendlogs"})
        }
      """
    )
  
  }


}

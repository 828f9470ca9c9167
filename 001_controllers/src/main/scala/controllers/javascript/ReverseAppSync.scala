package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseAppSync(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def start: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AppSync.start",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "appsync"})
        }
      """
    )

    def execute: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AppSync.execute",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "appsync"})
        }
      """
    )

  }


}

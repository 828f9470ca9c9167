package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseSetup(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Setup.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "setup"})
        }
      """
    )

    def confirmDir: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Setup.confirmDir",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/confirm"})
        }
      """
    )

    def databaseCreate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Setup.databaseCreate",
      """
        function() {

          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/database"})
          }

        }
      """
    )

    def databaseUpdateCheck: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Setup.databaseUpdateCheck",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/update"})
        }
      """
    )

    def workspace: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Setup.workspace",
      """
        function() {

          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/workspace"})
          }

        }
      """
    )

  }


}

package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseGevaSetup(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GevaSetup.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/geva"})
        }
      """
    )

    def initialize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GevaSetup.initialize",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/geva"})
        }
      """
    )

    def getPDF: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GevaSetup.getPDF",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/geva/pdf"})
        }
      """
    )

    def resetUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GevaSetup.resetUser",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/geva/reset"})
        }
      """
    )

    def resetUserIni: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GevaSetup.resetUserIni",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/geva/reset"})
        }
      """
    )

    def start: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GevaSetup.start",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/geva/start"})
        }
      """
    )

    def newUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GevaSetup.newUser",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/geva/user"})
        }
      """
    )

    def newUserIni: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.GevaSetup.newUserIni",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/geva/user"})
        }
      """
    )

  }


}

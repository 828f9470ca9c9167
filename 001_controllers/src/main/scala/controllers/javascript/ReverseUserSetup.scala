package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseUserSetup(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def newUserSetup: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UserSetup.newUserSetup",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/user"})
        }
      """
    )

    def selectImport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UserSetup.selectImport",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/user/import"})
        }
      """
    )

    def selectImportForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UserSetup.selectImportForm",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/user/import"})
        }
      """
    )

    def newUserIni: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UserSetup.newUserIni",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/user/ini"})
        }
      """
    )

    def doNewUserIni: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UserSetup.doNewUserIni",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/user/ini"})
        }
      """
    )

    def changePasswordPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UserSetup.changePasswordPage",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/user/password"})
        }
      """
    )

    def changePassword: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UserSetup.changePassword",
      """
        function(firstChange0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/user/password" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("firstChange", firstChange0)])})
        }
      """
    )

  }


}

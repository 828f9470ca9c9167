/*
 * Builds the Call values for the first-user setup pages under "setup/user": the start page, the
 * import form, the ini page and the password change. Each URL is the prefix, the separator from
 * _defaultPrefix and a fixed path. Only the password change carries a query parameter.
 */
import play.api.mvc.Call


package controllers {

  class ReverseUserSetup(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def newUserSetup(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "setup/user")
    }

    def selectImportForm(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "setup/user/import")
    }

    def newUserIni(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "setup/user/ini")
    }

    def doNewUserIni(): Call = {

      // Same path as newUserIni. The POST method alone selects this route.
      Call("POST", _prefix + { _defaultPrefix } + "setup/user/ini")
    }

    def changePasswordPage(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "setup/user/password")
    }

    def changePassword(firstChange:Boolean): Call = {

      // firstChange is always sent, even when false: changePassword(true) gives
      // "/setup/user/password?firstChange=true".
      Call("POST", _prefix + { _defaultPrefix } + "setup/user/password" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("firstChange", firstChange)))))
    }

  }


}

/*
 * Builds Play Calls for the setup/geva pages. index and initialize, resetUser and resetUserIni,
 * and newUser and newUserIni each pair a GET with a POST on one path, while getPDF and start are
 * GET only. The by-name prefix is read on every call.
 */
import play.api.mvc.Call


package controllers {

  class ReverseGevaSetup(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "setup/geva")
    }

    def initialize(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "setup/geva")
    }

    def getPDF(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "setup/geva/pdf")
    }

    def resetUser(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "setup/geva/reset")
    }

    def resetUserIni(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "setup/geva/reset")
    }

    def start(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "setup/geva/start")
    }

    def newUser(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "setup/geva/user")
    }

    def newUserIni(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "setup/geva/user")
    }

  }


}

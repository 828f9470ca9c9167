import play.api.mvc.Call


package controllers {

  class ReverseSetup(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "setup")
    }

    def confirmDir(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "setup/confirm")
    }

    def databaseCreate(): Call = {

      // The GET route on the same path takes the redirects to this action.
      Call("POST", _prefix + { _defaultPrefix } + "setup/database")
    }

    def databaseUpdateCheck(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "setup/update")
    }

    def workspace(): Call = {

      // The GET route on the same path takes the redirects to this action.
      Call("POST", _prefix + { _defaultPrefix } + "setup/workspace")
    }

  }


}

/*
 * Builds the Play Calls for appsync: start is a GET and execute a POST on the same path, using the
 * by-name prefix read afresh on each call.
 */
import play.api.mvc.Call


package controllers {

  class ReverseAppSync(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def start(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "appsync")
    }

    def execute(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "appsync")
    }

  }


}

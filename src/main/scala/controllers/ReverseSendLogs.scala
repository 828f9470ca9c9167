/*
 * Gives Play Call targets for the "sendlogs" path, with GET for the page and POST for sending,
 * after the supplied prefix.
 */
import play.api.mvc.Call


package controllers {

  class ReverseSendLogs(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "sendlogs")
    }
  
    def sendLogs(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "sendlogs")
    }
  
  }


}

/*
 * Builds the reverse-route Call for a POST to raisin/apiEndpoint, reading the by-name prefix again
 * on every call.
 */
import play.api.mvc.Call

package controllers.branding.raisin {

  class ReverseRaisinApiEndpoint(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * A null event leaves the query string out, while event "x" gives raisin/apiEndpoint?event=x.
     */
    def processApiEvent(event:String = null): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "raisin/apiEndpoint" + play.core.routing.queryString(List(if(event == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("event", event)))))
    }
  
  }

}

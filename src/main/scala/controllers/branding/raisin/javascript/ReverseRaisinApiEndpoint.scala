/*
 * Produces JavaScript function source that builds the same POST raisin/apiEndpoint URL in the
 * browser, with the Scala-side prefix spliced in as text each time the route is read.
 */
import play.api.routing.JavaScriptReverseRoute

package controllers.branding.raisin.javascript {

  class ReverseRaisinApiEndpoint(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * A null or undefined event0 puts null in the _qS list, so no event parameter is added.
     */
    def processApiEvent: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.branding.raisin.RaisinApiEndpoint.processApiEvent",
      """
        function(event0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "raisin/apiEndpoint" + _qS([(event0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("event", event0))])})
        }
      """
    )
  
  }

}

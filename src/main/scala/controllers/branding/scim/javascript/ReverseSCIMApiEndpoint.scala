/*
 * Produces JavaScript function sources that rebuild the scim/v2 URLs in the browser, one for each
 * SCIM operation and using the same HTTP methods as the Scala reverse routes. Each function string
 * is assembled whenever its def is read: the prefix and the bindables' javascriptUnbind code are
 * spliced in as text. The generated code returns whatever _wA gives for the method and URL it
 * builds, and passes any query parts through _qS.
 */
import play.api.routing.JavaScriptReverseRoute

package controllers.branding.scim.javascript {

  class ReverseSCIMApiEndpoint(_prefix: => String) {

    /**
     * Uses the same slash rule as the Scala reverse routes. Its result is fixed into the generated
     * JavaScript when a route is read, not when that function runs.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The path value goes through javascriptUnbind and then encodeURIComponent, so a slash in
     * resourceType0 becomes %2F and stays within one segment.
     */
    def create: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.branding.scim.SCIMApiEndpoint.create",
      """
        function(resourceType0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "scim/v2/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("resourceType", resourceType0))})
        }
      """
    )
  
    /**
     * The JavaScript parameter names carry their position as a suffix, but the quoted names passed
     * to the unbind code stay resourceType and uuid.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.branding.scim.SCIMApiEndpoint.delete",
      """
        function(resourceType0,uuid1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "scim/v2/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("resourceType", resourceType0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("uuid", uuid1))})
        }
      """
    )
  
    /**
     * Uses the same two-segment URL as delete; only the method string differs.
     */
    def read: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.branding.scim.SCIMApiEndpoint.read",
      """
        function(resourceType0,uuid1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "scim/v2/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("resourceType", resourceType0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("uuid", uuid1))})
        }
      """
    )
  
    /**
     * PATCH on the two-segment resourceType/uuid URL.
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.branding.scim.SCIMApiEndpoint.update",
      """
        function(resourceType0,uuid1) {
          return _wA({method:"PATCH", url:"""" + _prefix + { _defaultPrefix } + """" + "scim/v2/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("resourceType", resourceType0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("uuid", uuid1))})
        }
      """
    )
  
    /**
     * Uses the same URL as update; only the PUT method tells them apart.
     */
    def replace: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.branding.scim.SCIMApiEndpoint.replace",
      """
        function(resourceType0,uuid1) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "scim/v2/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("resourceType", resourceType0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("uuid", uuid1))})
        }
      """
    )
  
    /**
     * Each optional argument is tested with == null, which catches both null and undefined, and in
     * that case null goes into the _qS list in place of a parameter. So trailing arguments left
     * out of a call add no query parameters. startIndex4 and count5 are unbound with the Integer
     * bindable's code rather than the String one.
     */
    def search: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.branding.scim.SCIMApiEndpoint.search",
      """
        function(resourceType0,filter1,sortBy2,sortOrder3,startIndex4,count5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "scim/v2/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("resourceType", resourceType0)) + _qS([(filter1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("filter", filter1)), (sortBy2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("sortBy", sortBy2)), (sortOrder3 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("sortOrder", sortOrder3)), (startIndex4 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("startIndex", startIndex4)), (count5 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("count", count5))])})
        }
      """
    )
  
  }

}

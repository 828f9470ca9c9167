/*
 * Builds reverse-route Call values for the scim/v2/<resourceType> endpoints: POST creates and GET
 * searches on that path, while GET, DELETE, PATCH and PUT act on scim/v2/<resourceType>/<uuid>.
 * Each method reads the by-name prefix anew and adds a slash through _defaultPrefix when needed.
 * Each path segment is encoded through the String PathBindable and dynamicString. Only search
 * carries a query string.
 */
import play.api.mvc.Call

package controllers.branding.scim {

  class ReverseSCIMApiEndpoint(_prefix: => String) {

    /**
     * Keeps the slash single: prefix "/app" gives "/", so URLs read /app/scim/v2/..., while prefix
     * "/" gives "", so they read /scim/v2/...
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def create(resourceType:String): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "scim/v2/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("resourceType", resourceType)))
    }
  
    /**
     * resourceType and uuid are encoded as separate segments, so a slash inside either is escaped
     * and does not add a path level.
     */
    def delete(resourceType:String, uuid:String): Call = {
      Call("DELETE", _prefix + { _defaultPrefix } + "scim/v2/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("resourceType", resourceType)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("uuid", uuid)))
    }
  
    def read(resourceType:String, uuid:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "scim/v2/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("resourceType", resourceType)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("uuid", uuid)))
    }
  
    def update(resourceType:String, uuid:String): Call = {
      Call("PATCH", _prefix + { _defaultPrefix } + "scim/v2/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("resourceType", resourceType)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("uuid", uuid)))
    }
  
    def replace(resourceType:String, uuid:String): Call = {
      Call("PUT", _prefix + { _defaultPrefix } + "scim/v2/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("resourceType", resourceType)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("uuid", uuid)))
    }
  
    /**
     * Each null optional is dropped from the query, and the rest keep the declared order. For
     * example, with prefix "/", search("Users", filter = "x", count = 10) yields
     * /scim/v2/Users?filter=x&count=10.
     */
    def search(resourceType:String, filter:String = null, sortBy:String = null, sortOrder:String = null, startIndex:Integer = null, count:Integer = null): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "scim/v2/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("resourceType", resourceType)) + play.core.routing.queryString(List(if(filter == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("filter", filter)), if(sortBy == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("sortBy", sortBy)), if(sortOrder == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("sortOrder", sortOrder)), if(startIndex == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("startIndex", startIndex)), if(count == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[java.lang.Integer]].unbind("count", count)))))
    }
  
  }

}

/*
 * Builds the Call values for the originator routes: the list, creating, editing, deleting and
 * duplicating one, paging, sorting and choosing a tenant. Every URL starts with the prefix and the
 * separator from _defaultPrefix. Ids and the type go into path segments or the query through
 * Play's PathBindable and QueryStringBindable. Optional query parameters are dropped when they
 * hold their default.
 */
import play.api.mvc.Call


package controllers {

  class ReverseOriginators(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "originators")
    }

    def saveNew(_pf_escape_type:String): Call = {

      // The type becomes one path segment. dynamicString escapes it for that place, so a slash
      // inside the value does not start a new segment.
      Call("POST", _prefix + { _defaultPrefix } + "originators/create/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("type", _pf_escape_type)))
    }

    def delete(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "originators/delete")
    }

    def duplicate(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "originators/duplicate")
    }

    def create(_pf_escape_type:String): Call = {

      // Here the type goes into the query instead, and it is always sent: create("x") gives
      // "/originators/new?type=x".
      Call("GET", _prefix + { _defaultPrefix } + "originators/new" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("type", _pf_escape_type)))))
    }

    /**
     * update binds a java.lang.Integer, while edit binds a Scala Int. Both put the id as a path
     * segment, and update POSTs to a different path than edit.
     */
    def update(id:Integer): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "originators/update/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }

    def edit(id:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "originators/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }

    def deleteOriginator(id:Integer): Call = {

      // The id sits between "originators/" and "/delete", for example "/originators/7/delete". The
      // id-less delete() posts to "originators/delete" instead.
      Call("POST", _prefix + { _defaultPrefix } + "originators/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/delete")
    }

    def duplicateOriginator(id:Integer): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "originators/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/duplicate")
    }

    def editMode(id:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "originators/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/edit")
    }

    def indexWithPage(pageNumber:Int = 0, pageSize:Int = 200): Call = {

      // Defaults are pageNumber 0 and pageSize 200, and each is omitted when it holds that value.
      // indexWithPage(1) gives "/originators_pages?pageNumber=1".
      Call("GET", _prefix + { _defaultPrefix } + "originators_pages" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }

    def indexSort(sort:Int = -1, ascending:Boolean = true): Call = {

      // Same scheme as the other sort routes: -1 and true are left out, so indexSort() gives
      // "/originators_sort".
      Call("GET", _prefix + { _defaultPrefix } + "originators_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }

    def indexWithTenant(tenantId:Integer = null): Call = {

      // A null tenantId gives "/originators_tenant" with no query. indexWithTenant(7) gives
      // "/originators_tenant?tenantId=7".
      Call("GET", _prefix + { _defaultPrefix } + "originators_tenant" + play.core.routing.queryString(List(if(tenantId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("tenantId", tenantId)))))
    }

  }


}

/*
 * Builds Play `Call` values (an HTTP method plus a URL) for the fetch-schedule actions, so views
 * and controllers can make links and form targets without writing paths by hand. Each method joins
 * the by-name prefix, the separator from `_defaultPrefix` and a fixed path. Path values are
 * encoded through `PathBindable` and `dynamicString`, and optional parameters go through
 * `QueryStringBindable` and `queryString`. A query parameter equal to its default is left out, so
 * default requests keep a bare URL. No state is kept, and the prefix is read again on every call.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }


package controllers {

  /**
   * `_prefix` is by-name, so it is evaluated on each use, once directly and once inside
   * `_defaultPrefix` per built `Call`.
   */
  class ReverseFetchSchedule(_prefix: => String) {
  
    /**
     * Adds a slash only when the prefix lacks one: prefix "/" gives "/fetchschedule", and prefix
     * "/app" gives "/app/fetchschedule".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }
  
  
    def fetch(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/fetch")
    }
  
    def resetSchedulers(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/resetschedulers")
    }
  
    def adjustAssignedUsers(tenantId:Integer = null): Call = {
      
      // A null `tenantId` adds no parameter, giving "fetchschedule/adjustUsers"; `tenantId` 5
      // gives "fetchschedule/adjustUsers?tenantId=5".
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/adjustUsers" + queryString(List(if(tenantId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("tenantId", tenantId)))))
    }
  
    def index_filter(active:Boolean): Call = {
      (active: @unchecked) match {
      
        // The flag never appears in the URL; it only picks the method, GET for false and POST for
        // true, on the same path.
        case (active) if active == false =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("active", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/filter")
      
        case (active) if active == true =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("active", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/filter")
      
      }
    
    }
  
    def fetchSchedule(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/fetch")
    }
  
    def createMissingSchedulesPage(ids:String, tenantId:Integer = null): Call = {
      
      ((ids, tenantId): @unchecked) match {
      
        // An empty `ids` drops the path segment entirely; any other value, with reserved
        // characters escaped by `dynamicString`, becomes one segment before the optional
        // `tenantId` query.
        case (ids, tenantId) if ids == "" =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("ids", ""))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/createMissingSchedules" + queryString(List(if(tenantId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("tenantId", tenantId)))))
      
        case (ids, tenantId) =>
          
          Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/createMissingSchedules/" + dynamicString(implicitly[PathBindable[String]].unbind("ids", ids)) + queryString(List(if(tenantId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("tenantId", tenantId)))))
      
      }
    
    }
  
    def createMissingSchedules(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/createMissingSchedules")
    }
  
    def index_tenant(tenantId:Int = -1): Call = {
      
      // -1 marks "no tenant" and leaves out the parameter, so `index_tenant()` yields
      // "fetchschedule_tenant".
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule_tenant" + queryString(List(if(tenantId == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def indexSort(sort:Int = -1, ascending:Boolean = true): Call = {
      
      // Each default is dropped on its own: sort 3 with ascending false gives
      // "?sort=3&ascending=false", while sort -1 with ascending false gives only
      // "?ascending=false".
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule_sort" + queryString(List(if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def editMode(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/edit")
    }
  
    def getExampleExportDir(pattern:String): Call = {
      
      (pattern: @unchecked) match {
      
        // A null `pattern` maps to the path ending in "example/" with no further segment; any
        // other string, including an empty one, is appended after the slash.
        case (pattern) if pattern == null =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("pattern", null))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/example/")
      
        case (pattern) =>
          
          Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/example/" + dynamicString(implicitly[PathBindable[String]].unbind("pattern", pattern)))
      
      }
    
    }
  
    def indexPageSize(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      // `pageNumber` 0 and `pageSize` 200 are omitted; page 2 of size 200 gives
      // "fetchschedule_pagesize?pageNumber=2".
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule_pagesize" + queryString(List(if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def update(id:Integer): Call = {
      
      // Unlike `edit`, the id follows "update/" and the request is a POST.
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/update/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def edit(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def newScheduler(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/new")
    }
  
    def deleteSchedule(id:Integer): Call = {
      
      // Deleting a single schedule uses GET with the id in the path; the POST `delete` below
      // carries no id.
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/delete")
    }
  
    def reschedule(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/reschedule/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def delete(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "fetchschedule/delete")
    }
  
    def index(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule")
    }
  
    def newSchedulerForm(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "fetchschedule/new")
    }
  
  }


}

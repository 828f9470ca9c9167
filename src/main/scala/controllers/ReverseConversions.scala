/*
 * Builds reverse routes for the conversion pages. Each method returns a Play Call that pairs an
 * HTTP verb with a URL made of the prefix, a joining slash when needed, and a fixed path under
 * cm/conversions. Path arguments are encoded through PathBindable and wrapped in dynamicString.
 * Query parameters are left out when they equal their defaults, so queryString emits only the
 * values that differ.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  /**
   * The prefix is by-name, so every route reads its current value when the route is built, not
   * when the class is constructed.
   */
  class ReverseConversions(_prefix: => String) {
    /**
     * Adds "/" only when the prefix lacks a trailing slash. A prefix of "/app" gives "/app/cm/..."
     * and "/app/" also gives "/app/cm/...", with no double slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def importConversion(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions/import")
    }
  
    def askDelete(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "cm/conversions/ask")
    }
  
    def duplicate(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "cm/conversions/duplicate")
    }
  
    def askDeleteConversion(id:Integer): Call = {
      
      // The id becomes one encoded path segment, so an id of 5 yields ".../cm/conversions/5/ask".
      Call("POST", _prefix + { _defaultPrefix } + "cm/conversions/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/ask")
    }
  
    def newConversion(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions/new")
    }
  
    def postForm(id:Integer): Call = {
      (id: @unchecked) match {
      
        // Without an id the form posts to the creation route
        case (null)  =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("id", null))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "cm/conversions/new")
        
        // A non-null id is placed in the edit path, so 12 yields "cm/conversions/edit/12".
        case (id)  =>
          
          Call("POST", _prefix + { _defaultPrefix } + "cm/conversions/edit/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
        
      
      }
    }
  
    def index_sort(sort:Int = -1, ascending:Boolean = true): Call = {
      
      // The defaults produce a bare "cm/conversions_sort". index_sort(3, false) yields
      // "cm/conversions_sort?sort=3&ascending=false".
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions_sort" + queryString(List(if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def duplicateId(id:Integer): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "cm/conversions/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/duplicate")
    }
  
    def editEditMode(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions/edit/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/editMode")
    }
  
    def edit(id:Integer): Call = {
      (id: @unchecked) match {
      
        // A null id yields the edit path ending in a slash, with no segment after it.
        case (null)  =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("id", null))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "cm/conversions/edit/")
        
        case (id)  =>
          
          Call("GET", _prefix + { _defaultPrefix } + "cm/conversions/edit/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
        
      
      }
    }
  
    def exportConversions(idsList:String): Call = {
      
      // The whole list is unbound as a single segment, and dynamicString encodes any slash inside
      // it so it stays one segment.
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions/export/" + dynamicString(implicitly[PathBindable[String]].unbind("idsList", idsList)))
    }
  
    def index_pageSize(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      // A pageNumber of 0 and a pageSize of 200 are both omitted, so index_pageSize(2) yields
      // "?pageNumber=2" only.
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions_pagesize" + queryString(List(if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def getExampleDate(pattern:String): Call = {
      (pattern: @unchecked) match {
      
        // A null pattern yields "cm/conversions/date/" with an empty final segment.
        case (null)  =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("pattern", null))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "cm/conversions/date/")
        
        case (pattern)  =>
          
          Call("GET", _prefix + { _defaultPrefix } + "cm/conversions/date/" + dynamicString(implicitly[PathBindable[String]].unbind("pattern", pattern)))
        
      
      }
    }
  
    def importFile(): Call = {
      
      // Uses the same path as importConversion but with POST, so only the verb separates showing
      // the import page from submitting a file.
      Call("POST", _prefix + { _defaultPrefix } + "cm/conversions/import")
    }
  
    def delete(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "cm/conversions/delete")
    }
  
    def index(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions")
    }
  
    def index_Tenant(tenantId:Int = -1): Call = {
      
      // A tenantId of -1 is left out, which leaves the URL without a query string.
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions_tenant" + queryString(List(if(tenantId == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def defaultConversions(french:Boolean = false): Call = {
      
      // Only french=true adds "?french=true". The default false leaves the URL bare.
      Call("GET", _prefix + { _defaultPrefix } + "cm/conversions/create_default" + queryString(List(if(french == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("french", french)))))
    }
  
  }

}

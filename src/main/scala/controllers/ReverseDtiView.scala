/*
 * Builds Play Call values (HTTP method plus URL) for the cm/dti endpoints, so callers get URLs
 * from typed arguments instead of assembling strings. Each method joins the by-name prefix, a
 * separator from _defaultPrefix, a fixed path, and path or query values unbound through Play's
 * PathBindable and QueryStringBindable. Optional query parameters equal to their default are left
 * out, so these defaults must match what the receiving side assumes when a key is absent.
 */
import play.api.mvc.Call
import play.core.routing.{ ReverseRouteContext, queryString }

package controllers {

  class ReverseDtiView(_prefix: => String) {

    /**
     * Adds a slash only when the prefix lacks a trailing one, so "/app" and "/app/" both yield
     * "/app/cm/..." without a double slash; the prefix is re-evaluated on every call.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * id is always sent, stmt and bookingId are dropped when null, sort when -1, and ascending is
     * written only when false; e.g. dti_sort(5, sort = 2) gives GET .../cm/dti_sort?id=5&sort=2.
     */
    def dti_sort(id:Integer, stmt:Integer = null, bookingId:Integer = null, sort:Int = -1, ascending:Boolean = true): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/dti_sort" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("id", id)), (if(stmt == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("stmt", stmt))), (if(bookingId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("bookingId", bookingId))), (if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort))), (if(ascending) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending))))))
    
    }
  
    /**
     * The first matching case picks the URL shape, so the more specific id == -1 case must stay
     * ahead of the plain stmt == null case.
     */
    def dti(id:Integer, stmt:Integer, selectedIds:String = null): Call = {
      
      (id: @unchecked, stmt: @unchecked, selectedIds: @unchecked) match {
      
        // id -1 with no stmt maps to the bare cm/dti path, so -1 never appears in the URL, e.g.
        // dti(-1, null) gives .../cm/dti.
        case (id, stmt, selectedIds) if id == -1 && stmt == null =>
          // Route context with the fixed parameters of this route
          implicit lazy val _rrc = new ReverseRouteContext(Map(("id", -1), ("stmt", null))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "cm/dti" + queryString(List((if(selectedIds == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("selectedIds", selectedIds))))))
      
        // Any other id without stmt goes into the path, e.g. dti(7, null) gives .../cm/dti/7.
        case (id, stmt, selectedIds) if stmt == null =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("stmt", null))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "cm/dti/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + queryString(List((if(selectedIds == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("selectedIds", selectedIds))))))
      
        // Both values go into the path, e.g. dti(7, 3, "a") gives .../cm/dti/7/3?selectedIds=a.
        case (id, stmt, selectedIds)  =>
          
          Call("GET", _prefix + { _defaultPrefix } + "cm/dti/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("stmt", stmt)) + queryString(List((if(selectedIds == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("selectedIds", selectedIds))))))
      
      }
    
    }
  
    def dti_filterForm(id:Integer, stmt:Integer = null, bookingId:Integer = null, filterActive:Boolean = false): Call = {
      
      (id: @unchecked, stmt: @unchecked, bookingId: @unchecked, filterActive: @unchecked) match {
      
        case (id, stmt, bookingId, filterActive)  =>
          
          // Unlike the other calls this is a POST; filterActive is added only when true.
          Call("POST", _prefix + { _defaultPrefix } + "cm/dti_filterForm" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("id", id)), (if(stmt == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("stmt", stmt))), (if(bookingId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("bookingId", bookingId))), (if(!filterActive) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("filterActive", filterActive))))))
      
      }
    
    }
  
    def dtiByBooking(id:Integer): Call = {
      
      (id: @unchecked) match {
      
        case (id)  =>
          
          // Only the id is in the path here, under cm/dti/b/, with no query string.
          Call("GET", _prefix + { _defaultPrefix } + "cm/dti/b/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
      
      }
    
    }
  
    def dti_pageSize(id:Integer, stmt:Integer = null, bookingId:Integer = null, pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      // The path is lowercase cm/dti_pagesize; pageNumber is dropped when 0 and pageSize when 200,
      // so dti_pageSize(5, pageSize = 50) gives .../cm/dti_pagesize?id=5&pageSize=50.
      Call("GET", _prefix + { _defaultPrefix } + "cm/dti_pagesize" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("id", id)), (if(stmt == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("stmt", stmt))), (if(bookingId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("bookingId", bookingId))), (if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber))), (if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize))))))
    
    }
  
  }


}

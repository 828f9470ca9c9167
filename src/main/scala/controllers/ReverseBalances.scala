/*
 * Builds Play Call values (HTTP method plus URL) for the balance routes, so views and redirects
 * can link to them without hand-written paths. Each method joins the by-name prefix, the separator
 * from _defaultPrefix and a fixed path, then adds either a URL-encoded id segment or a query
 * string. No state is kept between calls.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

package controllers {

  class ReverseBalances(_prefix: => String) {

    /**
     * Returns "/" only when the prefix lacks a trailing slash: "/app" gives "/app/cm/..." and "/"
     * gives "/cm/..." with no double slash. Because _prefix is by-name, it is re-read on every
     * call.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def createCSVExport(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/balances/csv/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def recalculateValueBalances(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/balances/recalculate/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    /**
     * Parameters equal to their defaults are left out: balances_sort(7) yields
     * "cm/balances_sort?id=7", while balances_sort(7, 2, false) yields
     * "cm/balances_sort?id=7&sort=2&ascending=false".
     */
    def balances_sort(id:Integer, sort:Int = -1, ascending:Boolean = true): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/balances_sort" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("id", id)), if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def balances(id:Integer): Call = {
      
      (id: @unchecked) match {
        // an id of -1 maps to the route without an id segment
        case (id) if id == -1 =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("id", -1))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "cm/balances")
        case (id) =>
          Call("GET", _prefix + { _defaultPrefix } + "cm/balances/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
      }
    }
  
    /**
     * Same omission rule: pageNumber 0 and pageSize 200 are dropped, so id is the only parameter
     * always written.
     */
    def balances_pageSize(id:Integer, pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "cm/balances_pagesize" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("id", id)), if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
  }

}

/*
 * Builds Play Call values, each an HTTP method plus a URL, for the balance-list endpoints under
 * "cm/balancelists". Every method joins the caller's prefix, a separator from _defaultPrefix, a
 * fixed path and a query string. The valueBalances flag, which every method takes, is written to
 * the query only when it is false, so a URL with no flag stands for true. The class keeps no
 * state; _prefix is re-read on every call.
 */
import play.api.mvc.Call

package controllers {

  class ReverseBalanceLists(_prefix: => String) {
  
    /**
     * Picks the separator between prefix and path: "/app" gives "/" and so "/app/cm/balancelists",
     * while "/" gives "" and so "/cm/balancelists", avoiding a doubled slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }
  
  
    def createCSVExport(valueBalances:Boolean = true): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "cm/balancelists/csv" + play.core.routing.queryString(List(if(valueBalances == (true)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances))))))
    
    }
  
    /**
     * Each of the three parameters is left out of the query when it holds its default (true, -1,
     * true); balancelists_sort(false, 3) yields "cm/balancelists_sort?valueBalances=false&sort=3",
     * with parameters in list order.
     */
    def balancelists_sort(valueBalances:Boolean = true, sort:Int = -1, ascending:Boolean = true): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "cm/balancelists_sort" + play.core.routing.queryString(List(if(valueBalances == (true)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)), if(sort == (-1)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == (true)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending))))))
    
    }
  
    /**
     * group has no default and is always written, so the query is never empty here.
     */
    def balancelists_group(group:Int, valueBalances:Boolean = true): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "cm/balancelists_group" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("group", group)), if(valueBalances == (true)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances))))))
    
    }
  
    def newGroup(valueBalances:Boolean = true): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "cm/balancelists/newgroup" + play.core.routing.queryString(List(if(valueBalances == (true)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances))))))
    
    }
  
    /**
     * pageNumber and pageSize are boxed Integers and both are always written; only valueBalances
     * can be dropped.
     */
    def balancelists_page(pageNumber:Integer, pageSize:Integer, valueBalances:Boolean = true): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "cm/balancelists_page" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageSize", pageSize)), if(valueBalances == (true)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances))))))
    
    }
  
    def deleteGroup(valueBalances:Boolean = true): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "cm/balancelists/deletegroup" + play.core.routing.queryString(List(if(valueBalances == (true)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances))))))
    
    }
  
    def editGroup(valueBalances:Boolean = true): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "cm/balancelists/editgroup" + play.core.routing.queryString(List(if(valueBalances == (true)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances))))))
    
    }
  
    def balancelists(valueBalances:Boolean = true): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "cm/balancelists" + play.core.routing.queryString(List(if(valueBalances == (true)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances))))))
    
    }
  
    /**
     * Same path as balancelists, but POST, so the two differ only by HTTP method.
     */
    def balancelists_form(valueBalances:Boolean = true): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "cm/balancelists" + play.core.routing.queryString(List(if(valueBalances == (true)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances))))))
    
    }
  

  }

}

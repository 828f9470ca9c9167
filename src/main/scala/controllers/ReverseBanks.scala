/*
 * Builds Play `Call` values, each an HTTP method plus URL, for the bank routes. Every method joins
 * the by-name prefix, the separator from `_defaultPrefix`, a fixed path and any bound arguments.
 * Path arguments go through `PathBindable.unbind` and, in most methods, `dynamicString`. Query
 * arguments go through `QueryStringBindable.unbind` and `queryString`. No state is shared except
 * the prefix, which is evaluated again on every use because it is passed by name.
 */
import play.api.mvc.Call


import _root_.play.core.routing.{ReverseRouteContext, dynamicString, queryString}

package controllers {

  class ReverseBanks(_prefix: => String) {

    /**
     * Avoids a doubled or missing slash: prefix "/app" gives "/", so `index()` yields
     * "/app/banks"; prefix "/" gives "", so it yields "/banks".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def lockBankGet(id:Int): Call = {
      // The Int is unbound to its text and encoded as one path segment, so id 42 yields GET
      // ".../banks/lockBank/42".
      Call("GET", _prefix + { _defaultPrefix } + "banks/lockBank/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }
  
    def updateBankKeys(ids:String): Call = {
      // The single query parameter is rendered as "?ids=" followed by the encoded string.
      Call("POST", _prefix + { _defaultPrefix } + "banks/updateBankKeys" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("ids", ids)))))
    }
  
    def runHTDUpdate(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/htdUpdate")
    }
  
    def activateQuestion(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/activateQuestion")
    }
  
    def deleteQuestion(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/deleteQuestion")
    }
  
    def reIniGet(id:Int): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "banks/reIni/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }
  
    def downgradeProtocolVersionPost(id:Int, target:String): Call = {
      // Two path segments in order: id 7 and target "x" yield POST
      // ".../banks/protocol_downgrade/7/x".
      Call("POST", _prefix + { _defaultPrefix } + "banks/protocol_downgrade/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("target", target)))
    }
  
    /**
     * Same URL as `changeSignatureVersionGet`; only the HTTP method tells the two routes apart.
     */
    def changeSignatureVersionPost(id:Int): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/renewKeys/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }
  
    def saveNewBank(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/add")
    }
  
    def changeSignatureVersionGet(id:Int): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "banks/renewKeys/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }
  
    def index_pageSize(pageNumber:Integer, pageSize:Integer): Call = {
      // Both boxed Integers become query pairs in this order, e.g. 2 and 20 yield
      // "banks_pagesize?pageNumber=2&pageSize=20".
      Call("GET", _prefix + { _defaultPrefix } + "banks_pagesize" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageSize", pageSize)))))
    }
  
    def changeProtocolVersionGet(id:Int, toVersion:String): Call = {
      // Shares the "banks/protocol/{id}" prefix with `updateProtocolVersionGet`, but adds the
      // version as a second segment.
      Call("GET", _prefix + { _defaultPrefix } + "banks/protocol/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("toVersion", toVersion)))
    }
  
    def determineProtocolVersion(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/findVersion")
    }
  
    def activate(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/activate")
    }
  
    def upgradeProtocolVersionGet(id:Int, target:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "banks/protocol_upgrade/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("target", target)))
    }
  
    def updateProtocolVersionGet(id:Int): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "banks/protocol/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }
  
    def showIniLetter(id:Int): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "banks/iniLetter/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }
  
    def deactivateQuestion(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/deactivateQuestion")
    }
  
    def upgradeProtocolVersionPost(id:Int, target:String): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/protocol_upgrade/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("target", target)))
    }
  
    def reIniPost(id:Int): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/reIni/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }
  
    def printHTD(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/printHTD")
    }
  
    // A null name selects the route without the name segment.
    def createBank(name:String): Call = {
      
      (name: @unchecked) match {
      
        // A null name takes this branch and yields the bare "banks/add" URL. The route context
        // built here maps name to null and is not passed to `Call`.
        case (name) if name == null =>
          implicit lazy val _rrc = new ReverseRouteContext(Map(("name", null))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "banks/add")
      
        case (name)  =>
          // The unbound name is appended directly, without `dynamicString`, so "foo" yields GET
          // ".../banks/add/foo".
          Call("GET", _prefix + { _defaultPrefix } + "banks/add/" + implicitly[play.api.mvc.PathBindable[String]].unbind("name", name))
      
      }
      
    }
  
    def deactivate(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/deactivate")
    }
  
    def index_tenant(tenant:Integer): Call = {
      // One query pair: tenant 5 yields "banks_tenant?tenant=5".
      Call("GET", _prefix + { _defaultPrefix } + "banks_tenant" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("tenant", tenant)))))
    }
  
    def lockBankPost(id:Int): Call = {
      // POST twin of `lockBankGet`, with the same path and id binding.
      Call("POST", _prefix + { _defaultPrefix } + "banks/lockBank/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }
  
    def createBankFromLicense(): Call = {
      // The path is fixed; `createBank("fromlicense")` would build the same GET URL.
      Call("GET", _prefix + { _defaultPrefix } + "banks/add/fromlicense")
    }
  
    def index_sort(sort:Integer, ascending:Boolean): Call = {
      // The Integer and Boolean are unbound in order, so 3 and true yield
      // "banks_sort?sort=3&ascending=true".
      Call("GET", _prefix + { _defaultPrefix } + "banks_sort" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def delete(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "banks/delete")
    }
  
    def index(): Call = {
      // No arguments and no query string: the bank list path alone.
      Call("GET", _prefix + { _defaultPrefix } + "banks")
    }
  
  }

}

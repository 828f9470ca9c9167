/*
 * Builds Play `Call` values (HTTP verb plus URL) for the recipient endpoints, so links and form
 * targets can be made without writing paths by hand. Each method joins the prefix, the separator
 * from `_defaultPrefix`, a fixed path, and any path segment bound through `PathBindable` and
 * escaped by `dynamicString`. It then adds a query string that `queryString` builds from a list of
 * options, where `None` leaves a parameter out. The methods keep no mutable state and can be
 * called in any order.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, dynamicString, queryString }

package controllers {

  /**
   * `_prefix` is by-name, so it is evaluated again each time a method reads it, and again inside
   * `_defaultPrefix`; a prefix that changes is picked up by every later call.
   */
  class ReverseRecipients(_prefix: => String) {
    /**
     * Adds a slash only when the prefix lacks one: prefix "/" gives "" and so "/recipients", while
     * prefix "/app" gives "/" and so "/app/recipients".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * `sort` and `ascending` are always sent, and `onlyMandates` only when true. With prefix "/",
     * `indexSort(2, true)` gives GET "/recipients_sort?sort=2&ascending=true".
     */
    def indexSort(sort:Integer, ascending:Boolean, onlyMandates:Boolean = false): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "recipients_sort" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)), if(onlyMandates == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("onlyMandates", onlyMandates)))))
    }
                      

    /**
     * The type goes into the path, escaped as one segment, while `mandates` is always sent as a
     * query parameter.
     */
    def saveNew(_pf_escape_type:String, mandates:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/create/" + dynamicString(implicitly[PathBindable[String]].unbind("type", _pf_escape_type)) + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
                      

    /**
     * The id sits between "recipients/" and "/export", and `mandate` is always sent in the query.
     */
    def exportRecipient(mandate:Boolean, id:Integer): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/export" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandate", mandate)))))
    }
                      

    def rejectRecipient(id:Integer, mandate:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/reject/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandate", mandate)))))
    }
                      

    /**
     * Unlike `index`, both parameters are always present, so `onlyMandates=false` appears in the
     * URL.
     */
    def indexWithTenant(tenant:Integer, onlyMandates:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "recipients_tenant" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("tenant", tenant)), Some(implicitly[QueryStringBindable[Boolean]].unbind("onlyMandates", onlyMandates)))))
    }
                      

    /**
     * `index()` yields "/recipients" with no query string, and `index(true)` yields
     * "/recipients?onlyMandates=true".
     */
    def index(onlyMandates:Boolean = false): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "recipients" + queryString(List(if(onlyMandates == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("onlyMandates", onlyMandates)))))
    }
                      

    /**
     * This is a POST, and both flags are always written, including false values.
     */
    def indexWithFilter(active:Boolean, onlyMandates:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients_filter" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("active", active)), Some(implicitly[QueryStringBindable[Boolean]].unbind("onlyMandates", onlyMandates)))))
    }
                      

    def exportIds(mandate:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/export" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandate", mandate)))))
    }
                      

    /**
     * The same id path as `edit`, plus an "/edit" suffix.
     */
    def editMode(id:Integer, mandates:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "recipients/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/edit" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
                      

    def duplicateRecipient(mandates:Boolean, id:Integer): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/duplicate" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
                      

    /**
     * `indexWithPage(3, 20)` gives GET "/recipients_pages?pageNumber=3&pageSize=20";
     * `onlyMandates` is added only when true.
     */
    def indexWithPage(pageNumber:Integer, pageSize:Integer, onlyMandates:Boolean = false): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "recipients_pages" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[QueryStringBindable[Integer]].unbind("pageSize", pageSize)), if(onlyMandates == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("onlyMandates", onlyMandates)))))
    }
                      

    def update(id:Integer, mandates:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/update/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
                      

    /**
     * Only the id is encoded, in the path; there is no query string.
     */
    def convertDTAZVToSEPA(id:Integer): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/convert")
    }
                      

    /**
     * A null type leaves out the `type` parameter. Because `mandates` has no default, a call
     * relying on the default type must name it: `create(mandates = true)` gives
     * "/recipients/new?mandates=true".
     */
    def create(_pf_escape_type:String = null, mandates:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "recipients/new" + queryString(List(if(_pf_escape_type == null) None else Some(implicitly[QueryStringBindable[String]].unbind("type", _pf_escape_type)), Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
                      

    def importFileConfig(mandate:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/importconfig" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandate", mandate)))))
    }
                      

    /**
     * The type goes into the path, and `tenantId` is dropped when null, while `fileId` and
     * `mandate` are always sent. `importFileStore("csv", null, "f1", false)` gives
     * ".../importstore/csv?fileId=f1&mandate=false".
     */
    def importFileStore(_pf_escape_type:String, tenantId:Integer = null, fileId:String, mandate:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/importstore/" + dynamicString(implicitly[PathBindable[String]].unbind("type", _pf_escape_type)) + queryString(List(if(tenantId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("tenantId", tenantId)), Some(implicitly[QueryStringBindable[String]].unbind("fileId", fileId)), Some(implicitly[QueryStringBindable[Boolean]].unbind("mandate", mandate)))))
    }
                      

    def convertDTAZVToSEPAForeign(id:Integer): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/convertsepaforeign")
    }
                      

    /**
     * Fixed path under "ws/", with no parameters.
     */
    def csvImportController(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "ws/recipients/csvimportcontroller")
    }
                      

    /**
     * Same shape as `exportRecipient`: the id in the path, `mandate` in the query.
     */
    def deleteRecipient(mandate:Boolean, id:Integer): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/delete" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandate", mandate)))))
    }
                      

    def duplicate(mandates:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/duplicate" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
                      

    /**
     * Unlike `deleteRecipient`, there is no id segment; only the `mandate` flag is encoded.
     */
    def delete(mandate:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/delete" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandate", mandate)))))
    }
                      

    def importFile(mandate:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "recipients/import" + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandate", mandate)))))
    }
                      

    def confirmRecipient(id:Integer, mandate:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/confirm/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandate", mandate)))))
    }
                      

    /**
     * The id alone forms the last path segment, with `mandates` always in the query.
     */
    def edit(id:Integer, mandates:Boolean): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "recipients/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(Some(implicitly[QueryStringBindable[Boolean]].unbind("mandates", mandates)))))
    }
                      

    /**
     * Chooses between two URL shapes by the value of `ids` rather than by building a query string.
     */
    def updateVopNamesPage(ids:String): Call = {
      import ReverseRouteContext.empty
    
      (ids: @unchecked) match {
      
        // an empty id list maps to the route without the path segment
        case ("")  =>
          lazy val _rrc = new ReverseRouteContext(Map(("ids", ""))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "recipients/checkvopnames")
      
        // Any other value, even whitespace, is escaped and appended as one path segment: "7" gives
        // "/recipients/checkvopnames/7".
        case (ids)  =>
          Call("GET", _prefix + { _defaultPrefix } + "recipients/checkvopnames/" + dynamicString(implicitly[PathBindable[String]].unbind("ids", ids)))
      
      }
    
    }
                        
  
    /**
     * With the default null id the result is POST "/recipients/vopnames"; `updateVopNames(5)` adds
     * "?id=5".
     */
    def updateVopNames(id:Integer = null): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "recipients/vopnames" + queryString(List(if(id == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("id", id)))))
    }
                        
  
  }

}

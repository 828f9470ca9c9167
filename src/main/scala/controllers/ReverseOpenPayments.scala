/*
 * Builds Play reverse-routing Call values (HTTP verb plus URL) for the open payments pages and
 * actions, so views and controllers can link to them without hard-coding paths. Each method joins
 * the prefix, the separator from _defaultPrefix and a fixed path, then adds path segments or a
 * query string built from its arguments. The prefix is passed by name, so it is read again on
 * every call and later changes to it show up in later URLs. No state is kept, so the methods can
 * be called in any order.
 */
import play.api.mvc.Call

package controllers {

  // Builds the reverse-routed calls for the open payments routes.
  class ReverseOpenPayments(_prefix: => String) {

    /**
     * Gives the separator between prefix and route path: empty when the prefix already ends in a
     * slash, otherwise a slash. A prefix of "/" gives "/openpayments", and "/app" gives
     * "/app/openpayments", so the URL never has a doubled or missing slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * PathBindable[Integer] turns the id into text and dynamicString escapes it as a path segment,
     * so id 42 yields POST {prefix}/openpayments/transformCip/42. The other id routes build their
     * segment the same way.
     */
    def transformToInstantTransfer(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/transformCip/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def savePayment(id:Integer): Call = {
      // Here the id sits inside the path, so id 7 gives openpayments/7/save; the other /{id}/...
      // routes follow this pattern.
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/save")
    }
  
    /**
     * Routes without arguments, like this one, produce a fixed URL under openpayments/.
     */
    def duplicate(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/duplicate")
    }
  
    def prepareSignPayment(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/preparesign")
    }
  
    def fixPaymentsAndPrepareSign(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/fixandprepare")
    }
  
    /**
     * queryString drops None entries, so the default false leaves the plain /openpayments URL and
     * true adds ?selection=true. Because the test compares with the default, an explicit false
     * also adds nothing.
     */
    def index(selection:Boolean = false): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "openpayments" + play.core.routing.queryString(List(if(selection == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("selection", selection)))))
    }
  
    /**
     * Same omission rule as index: false gives openpayments_filterForm with no query, true adds
     * ?filterActive=true.
     */
    def filterForm(filterActive:Boolean = false): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments_filterForm" + play.core.routing.queryString(List(if(filterActive == false) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("filterActive", filterActive)))))
    }
  
    def prepareSign(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/preparesign")
    }
  
    def createNewFolder(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/newfolder")
    }
  
    def transformToUrgentTransfer(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/transformCcu/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def moveToFolder(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/move")
    }
  
    def signOrder(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/sign")
    }
  
    def deletePayment(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/delete")
    }
  
    def printHTDReport(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "openpayments/printHTDReport")
    }
  
    /**
     * accountId is always written; statementId is added only when not null, its default. accountId
     * 3 alone ends in fromdti?accountId=3, and with statementId 9 it becomes
     * ?accountId=3&statementId=9.
     */
    def createFromDti(accountId:Integer, statementId:Integer = null): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/fromdti" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("accountId", accountId)), if(statementId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("statementId", statementId)))))
    }
  
    def paymentEdit(id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "openpayments/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/edit")
    }
  
    def duplicatePayment(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/duplicate")
    }
  
    def printOverview(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/printoverview")
    }
  
    def changeFolderName(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/changefolder/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    /**
     * pmtType is always sent as a query parameter and escaped by the String binder; saveNewPayment
     * posts to savenew with the same parameter.
     */
    def newPayment(pmtType:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "openpayments/new" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("pmtType", pmtType)))))
    }
  
    def payment(id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "openpayments/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    /**
     * Both parameters are required and appear in this order, so sort 2 descending gives
     * openpayments_sort?sort=2&ascending=false.
     */
    def indexSort(sort:Integer, ascending:Boolean): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "openpayments_sort" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def saveNewPayment(pmtType:String): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/savenew" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("pmtType", pmtType)))))
    }
  
    def unlockPayments(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/unlockpayments")
    }
  
    /**
     * The IBAN goes in the query string of a GET, escaped by the String binder.
     */
    def getBicFromIban(iban:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "openpayments/bicfromiban" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("iban", iban)))))
    }
  
    def update(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/update/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def transformToTransfer(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/transformCct/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def fixPaymentsAndPrepareSignPayment(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/fixandprepare")
    }
  
    def deleteFolder(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/deletefolder/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    /**
     * All three paging values are required and written in this order, so 1, 20, 5 gives
     * openpayments_pages?pageNumber=1&pageSize=20&folderId=5.
     */
    def indexWithPage(pageNumber:Integer, pageSize:Integer, folderId:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "openpayments_pages" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageSize", pageSize)), Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("folderId", folderId)))))
    }
  
    def deletePayments(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/delete")
    }
  
    /**
     * Only accountId is required; statementId, pageId and folder are each left out when null. With
     * accountId 3 and folder 8 only, the query is ?accountId=3&folder=8, because the skipped
     * entries are None and drop out of the list.
     */
    def createFromBookings(accountId:Integer, statementId:Integer = null, pageId:Integer = null, folder:Integer = null): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/frombookings" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("accountId", accountId)), if(statementId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("statementId", statementId)), if(pageId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageId", pageId)), if(folder == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("folder", folder)))))
    }
  
    def modifyPayments(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/modify")
    }
  
    def savePayments(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/save")
    }
  
    /**
     * Like printOverview, this is a POST whose URL carries no arguments.
     */
    def exportOverview(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "openpayments/exportoverview")
    }
  
  }


}

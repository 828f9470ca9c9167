/*
 * Builds reverse routes for the signed payment pages, turning arguments into Play Call values made
 * of an HTTP method and a URL. Each URL joins the by-name prefix, the separator from
 * _defaultPrefix and a fixed path. Ids go into path segments and other values into the query
 * string. No other state is kept, so the calls need no order.
 */
import play.api.mvc.{Call, PathBindable, QueryStringBindable}


import _root_.play.core.routing.HandlerInvokerFactory._
import _root_.play.core.routing._

package controllers {

  class ReverseSignedPayments(_prefix: => String) {
    /**
     * Yields "" when the prefix already ends in "/" and "/" otherwise, so joining it to the path
     * never doubles or drops the slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def protocol(id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "signedpayments/protocol/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
      
  
    /**
     * Defaults to false, which is left out of the URL, so only true adds "?selection=true".
     */
    def index(selection:Boolean = false): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "signedpayments" + queryString(List(if(selection == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("selection", selection)))))
    }
      
  
    def filterForm(filterActive:Boolean = false): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "signedpayments_filterForm" + queryString(List(if(filterActive == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("filterActive", filterActive)))))
    }
      
  
    def createNewFolder(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "signedpayments/newfolder")
    }
  
    def moveToFolder(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "signedpayments/move")
    }
  
    /**
     * The id is a primitive Int bound with PathBindable[Int], and a null send is left out. So
     * payment(5) gives "signedpayments/5", and payment(5, "x") adds "?send=x".
     */
    def payment(id:Int, send:String = null): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "signedpayments/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + queryString(List(if(send == null) None else Some(implicitly[QueryStringBindable[String]].unbind("send", send)))))
    }
  
    def printOverview(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "signedpayments/printoverview")
    }
  
    def changeFolderName(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "signedpayments/changefolder" + "/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }

    /**
     * Both values are always sent, so sort 2 with ascending false gives
     * "signedpayments_sort?sort=2&ascending=false".
     */
    def indexSort(sort:Integer, ascending:Boolean): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "signedpayments_sort" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def deleteFolder(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "signedpayments/deletefolder" + "/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    /**
     * Every paging value is always put in the query string, in the order pageNumber, pageSize,
     * folderId, with none left out for a default.
     */
    def indexWithPage(pageNumber:Integer, pageSize:Integer, folderId:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "signedpayments_pages" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[QueryStringBindable[Integer]].unbind("pageSize", pageSize)), Some(implicitly[QueryStringBindable[Integer]].unbind("folderId", folderId)))))
    }
  
    def repairOverview(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "signedpayments/repair")
    }
  
    def printProtocol(id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "signedpayments/printptk/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def exportOverview(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "signedpayments/exportoverview")
    }
  
  }

}

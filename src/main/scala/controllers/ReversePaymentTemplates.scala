/*
 * Builds reverse routes for the payment template pages: each method turns its arguments into a
 * Play Call that holds an HTTP method and a URL. Every URL joins three parts: the by-name prefix,
 * the separator from _defaultPrefix, and a fixed path. Ids go into path segments through
 * PathBindable, and other values go into the query string through QueryStringBindable. Besides the
 * prefix, which is re-read on each use, no state is held, so the methods can be called in any
 * order.
 */
import play.api.mvc.{Call, PathBindable, QueryStringBindable}


import _root_.play.core.routing.HandlerInvokerFactory._
import _root_.play.core.routing._

package controllers {

  /**
   * The prefix is passed by name, so later calls see a changed value, and each method reads it
   * twice: once for the URL and once inside _defaultPrefix.
   */
  class ReversePaymentTemplates(_prefix: => String) {
    /**
     * Adds a slash only when the prefix lacks a trailing one: "/" gives
     * "/paymenttemplates/duplicate", and "/app" gives "/app/paymenttemplates/duplicate". An empty
     * prefix also gets "/".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def duplicate(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/duplicate")
    }
  
    def create(pmtTypeType:String): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/create" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("pmtTypeType", pmtTypeType)))))
    }
      
  
    /**
     * A false selection becomes None, which queryString drops, so index() is just
     * "/paymenttemplates" under a "/" prefix, while index(true) appends "?selection=true".
     */
    def index(selection:Boolean = false): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "paymenttemplates" + queryString(List(if(selection == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("selection", selection)))))
    }
      
  
    def filterForm(filterActive:Boolean = false): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "paymentstemplates_filterForm" + queryString(List(if(filterActive == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("filterActive", filterActive)))))
    }
      
  
    /**
     * The id is unbound as a path segment and passed through dynamicString, so id 7 gives
     * "/paymenttemplates/7" under a "/" prefix.
     */
    def details(id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "paymenttemplates/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
      
  
    def createNewFolder(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/newfolder")
    }
  
    def moveToFolder(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/move")
    }
  
    def deletePayment(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/delete")
    }
  
    def detailsEdit(id:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "paymenttemplates/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/edit")
    }
  
    def duplicatePayment(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/duplicate")
    }
  
    def changeFolderName(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/changefolder" + "/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }

    def indexSort(sort:Integer, ascending:Boolean): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "paymenttemplates_sort" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def update(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/update" + "/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def deleteFolder(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/deletefolder" + "/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def newTemplate(pmtType:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "paymenttemplates/new" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("pmtType", pmtType)))))
    }
  
    def generatePayment(id:Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/generate")
    }
  
    /**
     * All three values are always sent in this order, so 1, 20, 3 give
     * "paymenttemplates_page?pageNumber=1&pageSize=20&folderId=3".
     */
    def indexPage(pageNumber:Integer, pageSize:Integer, folderId:Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "paymenttemplates_page" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[QueryStringBindable[Integer]].unbind("pageSize", pageSize)), Some(implicitly[QueryStringBindable[Integer]].unbind("folderId", folderId)))))
    }
  
    def delete(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/delete")
    }
  
    def generate(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "paymenttemplates/generate")
    }
  
  }

}

/*
 * Builds Play `Call` values, each pairing an HTTP method with a URL, for the periodic payment
 * actions, so views and redirects can link to them without writing paths by hand. Each method
 * joins the by-name `_prefix`, a separator from `_defaultPrefix` and a fixed path. Path arguments
 * are turned into text by a `PathBindable` and passed through `dynamicString`. Query arguments are
 * turned into text by a `QueryStringBindable` and collected by `queryString`. No state is kept
 * beyond the prefix expression, which is evaluated again on every call, so a prefix that changes
 * at runtime is picked up.
 */
import play.core.routing._
import play.core.routing.HandlerInvokerFactory._

import play.api.mvc._

package controllers {

  // Reverse routes for the periodic payment actions
  class ReversePeriodicPayments(_prefix: => String) {
    /**
     * Adds a slash only when the prefix lacks a trailing one, so the join never doubles it: prefix
     * "/app" gives "/app/periodicpayments", prefix "/" gives "/periodicpayments".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Both query parameters are always wrapped in `Some`, so they always appear, in this order:
     * pmtType "A" with paymentContext "x" gives
     * "periodicpayments/create?pmtType=A&paymentContext=x".
     */
    def saveNewPayment(pmtType:String, paymentContext:String): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/create" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("pmtType", pmtType)), Some(implicitly[QueryStringBindable[String]].unbind("paymentContext", paymentContext)))))
    }
  
    def savePayment(id:java.lang.Integer): Call = {
      // The id is the middle path segment: id 7 gives "periodicpayments/7/save".
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/save")
    }
  
    def duplicate(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/duplicate")
    }
  
    /**
     * A false `selection` maps to `None`, and `queryString` drops `None` entries, so index()
     * yields a bare "periodicpayments" while index(true) yields "periodicpayments?selection=true".
     */
    def index(selection:Boolean = false): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "periodicpayments" + queryString(List(if(selection == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("selection", selection)))))
    }
  
    def filterForm(filterActive:Boolean = false): Call = {
      // Works like `index`: the parameter is written only when `filterActive` is true.
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments_filterForm" + queryString(List(if(filterActive == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("filterActive", filterActive)))))
    }
  
    def createNewFolder(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/newfolder")
    }
  
    def moveToFolder(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/move")
    }
  
    def deletePayment(id:java.lang.Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/delete")
    }
  
    def generatePaymentNow(id:java.lang.Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/generate")
    }
  
    def paymentEdit(id:java.lang.Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "periodicpayments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/edit")
    }
  
    def duplicatePayment(id:java.lang.Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/duplicate")
    }
  
    def printOverview(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/printoverview")
    }
  
    def changeFolderName(id:java.lang.Integer): Call = {
      // Here the id is the last segment, after "changefolder", rather than sitting before an
      // action word.
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/changefolder/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    def newPayment(pmtType:String): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "periodicpayments/new" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("pmtType", pmtType)))))
    }
  
    def payment(id:java.lang.Integer): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "periodicpayments/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    def indexSort(sort:java.lang.Integer, ascending:Boolean): Call = {
      // Both values are always sent: sort 3 with ascending false gives
      // "periodicpayments_sort?sort=3&ascending=false".
      Call("GET", _prefix + { _defaultPrefix } + "periodicpayments_sort" + queryString(List(Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("sort", sort)), Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def update(id:java.lang.Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/update/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    def generateNow(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/generate")
    }
  
    def deleteFolder(id:java.lang.Integer): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/deletefolder/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
    }
  
    def indexWithPage(pageNumber:java.lang.Integer, pageSize:java.lang.Integer, folderId:java.lang.Integer): Call = {
      // All three paging values are always written, in this order: 2, 20, 5 give
      // "periodicpayments_pages?pageNumber=2&pageSize=20&folderId=5".
      Call("GET", _prefix + { _defaultPrefix } + "periodicpayments_pages" + queryString(List(Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageSize", pageSize)), Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("folderId", folderId)))))
    }
  
    def findPeriods(firstExecution:String, previousExecution:String, nextExecution:String, executionInterval:String, executionCount:java.lang.Integer, calculateNextExecutionDate:Boolean): Call = {
      // Unlike the others, this path lies outside "periodicpayments". All six parameters are
      // always present in the order declared, and the date and interval strings are passed to the
      // binder as given.
      Call("GET", _prefix + { _defaultPrefix } + "find/payment/period" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("firstExecution", firstExecution)), Some(implicitly[QueryStringBindable[String]].unbind("previousExecution", previousExecution)), Some(implicitly[QueryStringBindable[String]].unbind("nextExecution", nextExecution)), Some(implicitly[QueryStringBindable[String]].unbind("executionInterval", executionInterval)), Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("executionCount", executionCount)), Some(implicitly[QueryStringBindable[Boolean]].unbind("calculateNextExecutionDate", calculateNextExecutionDate)))))
    }
  
    def delete(): Call = {
      // Takes no id, so it targets "periodicpayments/delete" and not the per-payment
      // "periodicpayments/{id}/delete" built by `deletePayment`.
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/delete")
    }
  
    def savePayments(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/save")
    }
  
    def exportOverview(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "periodicpayments/exportoverview")
    }
  
  }

}

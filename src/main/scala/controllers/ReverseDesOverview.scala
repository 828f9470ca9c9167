/*
 * Builds Play Call values for the order overview screens, mostly under "desoverview", plus two
 * cancel endpoints under "signedpayments" and "sent". Methods differ in where values go: ids
 * become path segments via PathBindable and dynamicString, while other values go into the query
 * via QueryStringBindable and queryString, which drops None entries. Parameters with a default are
 * left out of the URL when they equal it. The class holds no state; the by-name _prefix is
 * evaluated again on each call.
 */
import play.api.mvc.Call

package controllers {

  class ReverseDesOverview(_prefix: => String) {
  
    /**
     * Returns "" when the prefix already ends in "/", otherwise "/", so prefix and path always
     * join with exactly one slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }
  
  
    def cancelDesOrders(): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "desoverview/cancelorders"))
    
    }
  
    /**
     * The id is bound as a path segment, so 7 gives "desoverview/cancel/7" rather than a query
     * parameter.
     */
    def cancelDesOrder(id:Integer): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "desoverview/cancel/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id))))
    
    }
  
    def exportOverview(id:Integer): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "desoverview/exportcsv/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id))))
    
    }
  
    def orderDetails(id:Integer): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "desoverview/details/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id))))
    
    }
  
    def prepareCancelSignedPayment(id:Integer): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "desoverview/preparecancelsigned/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id))))
    
    }
  
    /**
     * Unlike orderDetails, the id goes into the query: 7 gives "desoverview/fetchpayment?id=7".
     */
    def fetchPaymentDetails(id:Integer): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "desoverview/fetchpayment" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("id", id))))))
    
    }
  
    def prepareCancelSent(): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "desoverview/preparecancelsent"))
    
    }
  
    /**
     * Both defaults are omitted: indexWithPage() gives plain "desoverview_pagesize", and
     * indexWithPage(2) gives "desoverview_pagesize?pageNumber=2".
     */
    def indexWithPage(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "desoverview_pagesize" + play.core.routing.queryString(List(if(pageNumber == (0)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == (200)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize))))))
    
    }
  
    def fetchDesOverview(): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "desoverview/fetch"))
    
    }
  
    /**
     * active has no default, yet true is still dropped from the query, so filter(true) yields
     * "desoverview/filter" and only false appears as "?active=false".
     */
    def filter(active:Boolean): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "desoverview/filter" + play.core.routing.queryString(List(if(active == (true)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("active", active))))))
    
    }
  
    def signDesOrders(): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "desoverview/signorders"))
    
    }
  
    def indexSort(sort:Integer, ascending:Boolean): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "desoverview_sort" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending))))))
    
    }
  
    /**
     * operation is always written; showOrder is left out when it is -1.
     */
    def prepareDesOperation(operation:String, showOrder:Int = -1): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "desoverview/prepareorders" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("operation", operation)), if(showOrder == (-1)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("showOrder", showOrder))))))
    
    }
  
    /**
     * Mixes both binding styles: id fills the path segment, then pageNumber, originalOrders and
     * operation are always appended to the query in that order.
     */
    def paymentDetails(id:Integer, pageNumber:Integer, originalOrders:String, operation:String): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "desoverview/payment/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("originalOrders", originalOrders)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("operation", operation))))))
    
    }
  
    def signDesOrder(id:Integer): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "desoverview/sign/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id))))
    
    }
  
    def loadPayments(ids:String): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "desoverview/orderpayments/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("ids", ids))))
    
    }
  
    def save(ids:String): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "desoverview/save/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("ids", ids))))
    
    }
  
    /**
     * Its path sits under "signedpayments", not "desoverview", though it is built by this class.
     */
    def cancelSignedPayments(): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "signedpayments/cancelorders"))
    
    }
  
    def print(ids:String): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "desoverview/print/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("ids", ids))))
    
    }
  
    /**
     * With the default -1 the URL is bare "sent/cancelorders"; any other id adds "?id=" and the
     * value.
     */
    def cancelSentOrders(id:Integer = -1): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "sent/cancelorders" + play.core.routing.queryString(List(if(id == (-1)) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("id", id))))))
    
    }
  
    def index(): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "desoverview"))
    
    }
  
    /**
     * Shares its path with the single-order variant, which just adds "/" and the id segment.
     */
    def prepareCancelSignedPayments(): Call = {
      
      (Call("POST", _prefix + { _defaultPrefix } + "desoverview/preparecancelsigned"))
    
    }
  
    def updateVopNamesPage(ids:String): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "desoverview/checkvopnames/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("ids", ids))))
    
    }
  
    def fetchDisplayFile(id:Integer): Call = {
      
      (Call("GET", _prefix + { _defaultPrefix } + "desoverview/displayfile/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id))))
    
    }
  

  }

}

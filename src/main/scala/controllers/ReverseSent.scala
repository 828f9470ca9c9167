/*
 * Builds Play `Call` values that pair an HTTP verb with a URL for the sent-orders actions. Each
 * method joins the lazily evaluated prefix, a separator from `_defaultPrefix`, a fixed route path
 * and then any path segment or query string made by Play's bindables. Nothing is cached: `_prefix`
 * is by-name, so every call re-reads it and the URL follows any change in the prefix.
 */
import play.api.mvc.{QueryStringBindable, PathBindable, Call}
import play.core.routing.{queryString, dynamicString}

package controllers {

  // Builds the reverse-routed calls for the sent orders pages
  class ReverseSent(_prefix: => String) {
    /**
     * Adds a slash only when the prefix lacks a trailing one, so the result holds a single
     * separator: prefix "/" gives "/sent", and prefix "/app" gives "/app/sent".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The id is unbound through `PathBindable` and passed to `dynamicString`, which escapes it as
     * one path segment. For example, id 42 gives ".../sent/print/42".
     */
    def printOrder(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "sent/print/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def protocol(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "sent/protocol/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def orderDetails(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "sent/details/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def prepareCallbackOrders(context:String): Call = {
      
      // Play's `queryString` joins the defined pairs with "&" behind a leading "?". The context is
      // always present, so the URL always carries `?context=...`.
      Call("POST", _prefix + { _defaultPrefix } + "sent/prepareCallbackOrders" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("context", context)))))
    }
  
    def prepareSendFile(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "sent/checksend")
    }
  
    def prepareSendFromCsvOrder(bankId:Integer, pmtTypeName:String, orderOrFileType:String, converterFormatId:Integer, md5:String, fileId:String, encoding:String, originalFileName:String): Call = {
      
      // All eight parameters are always emitted in this fixed order, each as a `Some`. None of
      // them is dropped when it holds an empty or default value.
      Call("POST", _prefix + { _defaultPrefix } + "sent/checksend/csv" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("bankId", bankId)), Some(implicitly[QueryStringBindable[String]].unbind("pmtTypeName", pmtTypeName)), Some(implicitly[QueryStringBindable[String]].unbind("orderOrFileType", orderOrFileType)), Some(implicitly[QueryStringBindable[Integer]].unbind("converterFormatId", converterFormatId)), Some(implicitly[QueryStringBindable[String]].unbind("md5", md5)), Some(implicitly[QueryStringBindable[String]].unbind("fileId", fileId)), Some(implicitly[QueryStringBindable[String]].unbind("encoding", encoding)), Some(implicitly[QueryStringBindable[String]].unbind("originalFileName", originalFileName)))))
    }
  
    def printOrders(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "send/print")
    }
  
    def paymentDetails(id:Integer, pageNumber:Integer): Call = {
      
      // Mixes both kinds of binding: the id becomes a path segment and the page number becomes a
      // query parameter, for example ".../sent/paymentdetails/7?pageNumber=3".
      Call("GET", _prefix + { _defaultPrefix } + "sent/paymentdetails/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)))))
    }
  
    /**
     * A parameter that still holds its default is left out of the query, so the URL stays short
     * and matches the route's defaults. `indexSort()` gives ".../sent/sort` with no query, while
     * `indexSort(3, false)` gives "?sort=3&ascending=false".
     */
    def indexSort(sort:Int = -1, ascending:Boolean = true): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "sent/sort" + queryString(List(if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def signPaymentsController(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/sent/sendcontroller")
    }
  
    def filter(active:Boolean): Call = {
      
      // `active` appears only when it is false, since true is taken as the route default.
      // `filter(true)` therefore gives a bare ".../sent/filter".
      Call("POST", _prefix + { _defaultPrefix } + "sent/filter" + queryString(List(if(active == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("active", active)))))
    }
  
    def exportSend(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "sent/paymentdetails/exportcsv/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def callbackOrders(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "sent/callbackOrders")
    }
  
    def indexPageSize(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      // As with `indexSort`, a page number of 0 or a page size of 200 is omitted.
      // `indexPageSize(2)` yields "?pageNumber=2", and if both values hold their defaults, no
      // query string is added.
      Call("GET", _prefix + { _defaultPrefix } + "sent/pagesize" + queryString(List(if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def printTicket(id:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "sent/printticket/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
    }
  
    def sendFile(csvMd5Hash:String): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "sent/send" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("csvMd5Hash", csvMd5Hash)))))
    }
  
    def update(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "sent/update")
    }
  
    def index_tenant(tenant:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "sent_tenant" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("tenant", tenant)))))
    }
  
    def sendFileForm(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "sent/send")
    }
  
    def save(idsString:String): Call = {
      
      // The whole `idsString` is bound as a single path segment, so `dynamicString` escapes any
      // separators inside it rather than letting them split the path.
      Call("GET", _prefix + { _defaultPrefix } + "sent/save/" + dynamicString(implicitly[PathBindable[String]].unbind("idsString", idsString)))
    }
  
    def index(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "sent")
    }
  
    def prepareSendSelectBank(id:String): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "sent/checksend/bank" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("id", id)))))
    }
  
    def printProtocol(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "sent/printprotocol/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def exportOverview(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "sent/exportOverview")
    }
  
  }

}

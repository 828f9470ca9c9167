/*
 * Builds Play Call values (an HTTP method plus a URL) for payment and lookup endpoints, so callers
 * can link to them without hard-coding paths. Each method joins the by-name prefix, a slash from
 * _defaultPrefix when needed, a fixed route path, any path segment encoded with dynamicString, and
 * query parameters unbound through the implicit QueryStringBindable for each argument type. The
 * methods share no state except the prefix, so they can be called in any order. Each one only
 * builds a URL and sends no request.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ ReverseRouteContext, queryString, dynamicString }

import ReverseRouteContext.empty

package controllers {

  /**
   * The prefix is by-name, so every method reads it again, once directly and once in
   * _defaultPrefix. A prefix that changes shows up in the next URL built.
   */
  class ReversePayments(_prefix: => String) {

    /**
     * Picks the separator between the prefix and the route path. With prefix "/" it is empty,
     * giving "/find/blz". With prefix "/app" it is "/", giving "/app/find/blz". This keeps the URL
     * from having a doubled or missing slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def findBankFromBic(bic:String): Call = {
      import ReverseRouteContext.empty
      // Each parameter is wrapped in Some, so queryString always writes it. For bic "X" the URL is
      // the prefix plus "find/bankfrombic?bic=X".
      Call("GET", _prefix + { _defaultPrefix } + "find/bankfrombic" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("bic", bic)))))
    }
  
    def findBics(search:String, service:String): Call = {
      import ReverseRouteContext.empty
      // Parameters appear in argument order, as in find/bic?search=...&service=...
      Call("GET", _prefix + { _defaultPrefix } + "find/bic" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("search", search)), Some(implicitly[QueryStringBindable[String]].unbind("service", service)))))
    }
  
    def determineTaxPurpose(): Call = {
      import ReverseRouteContext.empty
      // No arguments are bound, so the URL is only the prefix plus find/taxpurpose, with no query
      // string.
      Call("POST", _prefix + { _defaultPrefix } + "find/taxpurpose")
    }
  
    def findDtazvCustomerNumberForOriginatorAccount(accountId:Int): Call = {
      import ReverseRouteContext.empty
      // accountId goes through the Int binder, so it is written as its decimal text.
      Call("GET", _prefix + { _defaultPrefix } + "find/dtazv/originatornumber" + queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("accountId", accountId)))))
    }
  
    def convertAmount(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "find/convertAmount")
    }
  
    def editPaymentController(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "ws/payments/editcontroller")
    }
  
    def bankNameForIban(iban:String): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "payments/bankname" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("iban", iban)))))
    }
  
    // The default payment context type is left out of the query string
    def importCsvPayment(paymentContextType:String = "OPEN_PAYMENT", bankId:Integer, pmtType:String, folderId:Integer, templateName:String, firstExecution:String, nextExecution:String, lastExecution:String, executionInverval:String, saveRecipient:Boolean, saveOriginator:Boolean, converterFormatId:Integer, fileId:String, encoding:String): Call = {
      import ReverseRouteContext.empty
      // The default is dropped by passing None, which queryString skips. The other thirteen
      // parameters are always present, and the boxed Integer arguments use the Integer binder
      // rather than the Int one.
      Call("POST", _prefix + { _defaultPrefix } + "payments/importcsv" + queryString(List(if(paymentContextType == "OPEN_PAYMENT") None else Some(implicitly[QueryStringBindable[String]].unbind("paymentContextType", paymentContextType)), Some(implicitly[QueryStringBindable[Integer]].unbind("bankId", bankId)), Some(implicitly[QueryStringBindable[String]].unbind("pmtType", pmtType)), Some(implicitly[QueryStringBindable[Integer]].unbind("folderId", folderId)), Some(implicitly[QueryStringBindable[String]].unbind("templateName", templateName)), Some(implicitly[QueryStringBindable[String]].unbind("firstExecution", firstExecution)), Some(implicitly[QueryStringBindable[String]].unbind("nextExecution", nextExecution)), Some(implicitly[QueryStringBindable[String]].unbind("lastExecution", lastExecution)), Some(implicitly[QueryStringBindable[String]].unbind("executionInverval", executionInverval)), Some(implicitly[QueryStringBindable[Boolean]].unbind("saveRecipient", saveRecipient)), Some(implicitly[QueryStringBindable[Boolean]].unbind("saveOriginator", saveOriginator)), Some(implicitly[QueryStringBindable[Integer]].unbind("converterFormatId", converterFormatId)), Some(implicitly[QueryStringBindable[String]].unbind("fileId", fileId)), Some(implicitly[QueryStringBindable[String]].unbind("encoding", encoding)))))
    }
  
    def findGermanBankcodes(search:String): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "find/blz" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("search", search)))))
    }
  
    def saveAsPaymentTemplate(id:Integer, paymentContextType:String): Call = {
      import ReverseRouteContext.empty
      // Unlike saveAsOpenPayment and printPayment, this method sends the id in the query string,
      // not in the path.
      Call("POST", _prefix + { _defaultPrefix } + "payments/savetemplate" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("id", id)), Some(implicitly[QueryStringBindable[String]].unbind("paymentContextType", paymentContextType)))))
    }
  
    def importPayment(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "payments/import")
    }
  
    def findBankFromBlz(blz:String): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "find/bankfromblz" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("blz", blz)))))
    }
  
    def saveAsOpenPayments(paymentContextType:String): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "payments/saveopen" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("paymentContextType", paymentContextType)))))
    }
  
    def calculateIbanAndBicForSepa(accountNumber:String, bankCode:String): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "find/iban" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("accountNumber", accountNumber)), Some(implicitly[QueryStringBindable[String]].unbind("bankCode", bankCode)))))
    }
  
    def saveAsOpenPayment(id:Integer, paymentContextType:String): Call = {
      import ReverseRouteContext.empty
      // The id becomes a path segment, and dynamicString escapes it so it cannot split the path.
      // For example, id 42 gives payments/saveopen/42?paymentContextType=...
      Call("POST", _prefix + { _defaultPrefix } + "payments/saveopen/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("paymentContextType", paymentContextType)))))
    }
  
    def csvImportController(): Call = {
      import ReverseRouteContext.empty
      Call("GET", _prefix + { _defaultPrefix } + "ws/payments/csvimportcontroller")
    }
  
    def findRecipients(search:String, tenantId:Int, types:String): Call = {
      import ReverseRouteContext.empty
      // types becomes the path segment, and search and tenantId follow as query parameters, as in
      // find/recipient/T?search=S&tenantId=7.
      Call("GET", _prefix + { _defaultPrefix } + "find/recipient/" + dynamicString(implicitly[PathBindable[String]].unbind("types", types)) + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("search", search)), Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def calculateDiscount(): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "find/calculateDiscount")
    }
  
    def printPayment(id:Integer, paymentContextType:String): Call = {
      import ReverseRouteContext.empty
      Call("POST", _prefix + { _defaultPrefix } + "payments/print/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("paymentContextType", paymentContextType)))))
    }
  
    def print(paymentContextType:String): Call = {
      import ReverseRouteContext.empty
      // This uses the same path as printPayment but has no id segment, so only paymentContextType
      // is sent.
      Call("POST", _prefix + { _defaultPrefix } + "payments/print" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("paymentContextType", paymentContextType)))))
    }
  
    def importForm(paymentContextType:String = "OPEN_PAYMENT"): Call = {
      import ReverseRouteContext.empty
      // The OPEN_PAYMENT default is left out. importForm() gives payments/import with no query,
      // and importForm("X") gives payments/import?paymentContextType=X.
      Call("GET", _prefix + { _defaultPrefix } + "payments/import" + queryString(List(if(paymentContextType == "OPEN_PAYMENT") None else Some(implicitly[QueryStringBindable[String]].unbind("paymentContextType", paymentContextType)))))
    }
  
    def saveAsPeriodicPayment(id:Integer, paymentContextType:String): Call = {
      import ReverseRouteContext.empty
      // As in saveAsPaymentTemplate, the id travels as a query parameter ahead of
      // paymentContextType.
      Call("POST", _prefix + { _defaultPrefix } + "payments/saveperiodic" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("id", id)), Some(implicitly[QueryStringBindable[String]].unbind("paymentContextType", paymentContextType)))))
    }
  
    def findOriginators(search:String, tenantId:Int, types:String): Call = {
      import ReverseRouteContext.empty
      // This has the same shape as findRecipients under find/originator: types goes in the path,
      // and search and tenantId go in the query.
      Call("GET", _prefix + { _defaultPrefix } + "find/originator/" + dynamicString(implicitly[PathBindable[String]].unbind("types", types)) + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("search", search)), Some(implicitly[QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
  }

}

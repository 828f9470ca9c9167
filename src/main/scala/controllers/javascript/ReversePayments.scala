/*
 * Builds, for each payment-related server action, a JavaScriptReverseRoute that pairs the action's
 * name with the source of a JavaScript function, which puts together the HTTP method and URL and
 * hands them to _wA. Each route method builds the URL from the by-name _prefix, the slash chosen
 * by _defaultPrefix and a fixed path. Path segments are then added through encodeURIComponent and
 * query parameters through _qS. The unbind code for each parameter is taken from the implicit
 * PathBindable or QueryStringBindable for its Scala type and spliced into the function source as
 * text. The methods share no state besides _prefix and can be called in any order.
 */
import play.api.routing.JavaScriptReverseRoute

package controllers.javascript {
  import play.core.routing.ReverseRouteContext.empty

  /**
   * _prefix is by-name, so each route method reads it when it is called, not when this class is
   * created: once directly and once more through _defaultPrefix.
   */
  class ReversePayments(_prefix: => String) {

    // Slash to put between the prefix and a route path, unless the prefix already ends with one
    def _defaultPrefix: String = {
      // With prefix "/app" this gives "/", so URLs start with "/app/"; with prefix "/" it gives
      // "", so the result is "/find/..." rather than "//find/...".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The Scala concatenation runs when findBankFromBic is called, and the emitted JavaScript
     * unbinds bic0 with the String binder under the key "bic". That single pair is then passed in
     * a list to _qS to form the query string.
     */
    def findBankFromBic: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.findBankFromBic",
      """
        function(bic0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "find/bankfrombic" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("bic", bic0)])})
        }
      """
    )
  
    /**
     * Query pairs are listed in argument order, so "search" comes before "service" in the list
     * passed to _qS.
     */
    def findBics: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.findBics",
      """
        function(search0,service1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "find/bic" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("search", search0), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("service", service1)])})
        }
      """
    )
  
    /**
     * A POST route with no parameters in its URL, so the returned function takes no arguments and
     * puts no data into the URL.
     */
    def determineTaxPurpose: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.determineTaxPurpose",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "find/taxpurpose"})
        }
      """
    )
  
    /**
     * accountId uses the Scala Int binder, unlike the routes that use Integer, so its unbind code
     * comes from the Int QueryStringBindable.
     */
    def findDtazvCustomerNumberForOriginatorAccount: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.findDtazvCustomerNumberForOriginatorAccount",
      """
        function(accountId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "find/dtazv/originatornumber" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("accountId", accountId0)])})
        }
      """
    )
  
    /**
     * Same shape as determineTaxPurpose: a fixed POST URL with no parameters.
     */
    def convertAmount: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.convertAmount",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "find/convertAmount"})
        }
      """
    )
  
    /**
     * A GET route with no parameters, so for a given prefix the function always produces the same
     * URL.
     */
    def editPaymentController: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.editPaymentController",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/payments/editcontroller"})
        }
      """
    )
  
    /**
     * Sits under "payments/" rather than "find/", unlike the other lookup routes; the iban value
     * goes into the query under the key "iban".
     */
    def bankNameForIban: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.bankNameForIban",
      """
        function(iban0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "payments/bankname" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("iban", iban0)])})
        }
      """
    )
  
    /**
     * The fourteen arguments map one-to-one, and in order, onto fourteen query keys. Only
     * paymentContextType0 is checked: when it is null, the list passed to _qS gets null in that
     * slot instead of an unbound pair, while every other argument is unbound whatever its value.
     * bankId, folderId and converterFormatId use the Integer binder, saveRecipient and
     * saveOriginator use the Boolean binder, and the rest use String.
     */
    def importCsvPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.importCsvPayment",
      """
        function(paymentContextType0,bankId1,pmtType2,folderId3,templateName4,firstExecution5,nextExecution6,lastExecution7,executionInverval8,saveRecipient9,saveOriginator10,converterFormatId11,fileId12,encoding13) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "payments/importcsv" + _qS([(paymentContextType0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("paymentContextType", paymentContextType0)), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("bankId", bankId1), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("pmtType", pmtType2), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("folderId", folderId3), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("templateName", templateName4), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("firstExecution", firstExecution5), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("nextExecution", nextExecution6), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("lastExecution", lastExecution7), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("executionInverval", executionInverval8), (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("saveRecipient", saveRecipient9), (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("saveOriginator", saveOriginator10), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("converterFormatId", converterFormatId11), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("fileId", fileId12), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("encoding", encoding13)])})
        }
      """
    )
  
    /**
     * A single String query parameter, "search", added after the fixed path "find/blz".
     */
    def findGermanBankcodes: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.findGermanBankcodes",
      """
        function(search0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "find/blz" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("search", search0)])})
        }
      """
    )
  
    /**
     * Here id is sent as an Integer query parameter, whereas saveAsOpenPayment and printPayment
     * put their id in the path.
     */
    def saveAsPaymentTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.saveAsPaymentTemplate",
      """
        function(id0,paymentContextType1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "payments/savetemplate" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("id", id0), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("paymentContextType", paymentContextType1)])})
        }
      """
    )
  
    /**
     * Shares the path "payments/import" with importForm; only the HTTP method tells the two apart,
     * POST here and GET there.
     */
    def importPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.importPayment",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "payments/import"})
        }
      """
    )
  
    /**
     * The counterpart of findBankFromBic, keyed by "blz" under "find/bankfromblz".
     */
    def findBankFromBlz: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.findBankFromBlz",
      """
        function(blz0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "find/bankfromblz" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("blz", blz0)])})
        }
      """
    )
  
    /**
     * Posts to "payments/saveopen" with no id, while saveAsOpenPayment adds "/" and an id segment
     * to the same base.
     */
    def saveAsOpenPayments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.saveAsOpenPayments",
      """
        function(paymentContextType0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "payments/saveopen" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("paymentContextType", paymentContextType0)])})
        }
      """
    )
  
    /**
     * Two String query parameters, accountNumber then bankCode, in argument order.
     */
    def calculateIbanAndBicForSepa: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.calculateIbanAndBicForSepa",
      """
        function(accountNumber0,bankCode1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "find/iban" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("accountNumber", accountNumber0), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("bankCode", bankCode1)])})
        }
      """
    )
  
    /**
     * The id is unbound with the Integer PathBindable and wrapped in encodeURIComponent, then
     * placed directly after "payments/saveopen/". After that segment, paymentContextType is added
     * as a query parameter through _qS.
     */
    def saveAsOpenPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.saveAsOpenPayment",
      """
        function(id0,paymentContextType1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "payments/saveopen/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("paymentContextType", paymentContextType1)])})
        }
      """
    )
  
    /**
     * A fixed GET URL under "ws/payments/", like editPaymentController.
     */
    def csvImportController: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.csvImportController",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/payments/csvimportcontroller"})
        }
      """
    )
  
    /**
     * Argument order and URL order differ here. types2, the third argument, becomes the escaped
     * path segment after "find/recipient/". search0 and tenantId1 go into the query, with tenantId
     * unbound through the Int binder.
     */
    def findRecipients: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.findRecipients",
      """
        function(search0,tenantId1,types2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "find/recipient/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("types", types2)) + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("search", search0), (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1)])})
        }
      """
    )
  
    /**
     * A no-argument POST to "find/calculateDiscount", built the same way as convertAmount.
     */
    def calculateDiscount: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.calculateDiscount",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "find/calculateDiscount"})
        }
      """
    )
  
    /**
     * Uses the same URL scheme as saveAsOpenPayment, but under "payments/print/"; print posts to
     * the same base without an id segment.
     */
    def printPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.printPayment",
      """
        function(id0,paymentContextType1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "payments/print/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("paymentContextType", paymentContextType1)])})
        }
      """
    )
  
    /**
     * Sends no id; paymentContextType is the only value, passed as a query parameter to
     * "payments/print".
     */
    def print: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.print",
      """
        function(paymentContextType0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "payments/print" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("paymentContextType", paymentContextType0)])})
        }
      """
    )
  
    /**
     * As in importCsvPayment, a null paymentContextType0 puts null into the _qS list instead of an
     * unbound pair.
     */
    def importForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.importForm",
      """
        function(paymentContextType0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "payments/import" + _qS([(paymentContextType0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("paymentContextType", paymentContextType0))])})
        }
      """
    )
  
    /**
     * Mirrors saveAsPaymentTemplate: the Integer id and the String paymentContextType both go into
     * the query, under "payments/saveperiodic".
     */
    def saveAsPeriodicPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.saveAsPeriodicPayment",
      """
        function(id0,paymentContextType1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "payments/saveperiodic" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("id", id0), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("paymentContextType", paymentContextType1)])})
        }
      """
    )
  
    /**
     * Same shape as findRecipients, differing only in the "find/originator/" base; types2 again
     * fills the path segment, while search and tenantId go into the query.
     */
    def findOriginators: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Payments.findOriginators",
      """
        function(search0,tenantId1,types2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "find/originator/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("types", types2)) + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("search", search0), (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1)])})
        }
      """
    )
  
  }


}

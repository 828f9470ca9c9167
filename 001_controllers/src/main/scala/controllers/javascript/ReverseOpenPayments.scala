package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseOpenPayments(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.index",
      """
        function(selection0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments" + _qS([(selection0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("selection", selection0))])})
        }
      """
    )

    def getBicFromIban: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.getBicFromIban",
      """
        function(iban0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/bicfromiban" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("iban", iban0)])})
        }
      """
    )

    def changeFolderName: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.changeFolderName",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/changefolder/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def deletePayments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.deletePayments",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/delete"})
        }
      """
    )

    def deleteFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.deleteFolder",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/deletefolder/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def duplicate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.duplicate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/duplicate"})
        }
      """
    )

    def exportOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.exportOverview",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/exportoverview"})
        }
      """
    )

    def fixPaymentsAndPrepareSign: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.fixPaymentsAndPrepareSign",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/fixandprepare"})
        }
      """
    )

    def createFromBookings: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.createFromBookings",
      """
        function(accountId0,statementId1,pageId2,folder3) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/frombookings" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("accountId", accountId0), (statementId1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("statementId", statementId1)), (pageId2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageId", pageId2)), (folder3 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("folder", folder3))])})
        }
      """
    )

    def createFromDti: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.createFromDti",
      """
        function(accountId0,statementId1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/fromdti" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("accountId", accountId0), (statementId1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("statementId", statementId1))])})
        }
      """
    )

    def modifyPayments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.modifyPayments",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/modify"})
        }
      """
    )

    def moveToFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.moveToFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/move"})
        }
      """
    )

    def newPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.newPayment",
      """
        function(pmtType0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/new" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("pmtType", pmtType0)])})
        }
      """
    )

    def createNewFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.createNewFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/newfolder"})
        }
      """
    )

    def prepareSign: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.prepareSign",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/preparesign"})
        }
      """
    )

    def printHTDReport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.printHTDReport",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/printHTDReport"})
        }
      """
    )

    def printOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.printOverview",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/printoverview"})
        }
      """
    )

    def savePayments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.savePayments",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/save"})
        }
      """
    )

    def saveNewPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.saveNewPayment",
      """
        function(pmtType0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/savenew" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("pmtType", pmtType0)])})
        }
      """
    )

    def signOrder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.signOrder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/sign"})
        }
      """
    )

    def transformToTransfer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.transformToTransfer",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/transformCct/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def transformToUrgentTransfer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.transformToUrgentTransfer",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/transformCcu/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def transformToInstantTransfer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.transformToInstantTransfer",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/transformCip/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def unlockPayments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.unlockPayments",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/unlockpayments"})
        }
      """
    )

    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.update",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/update/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def payment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.payment",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def deletePayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.deletePayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )

    def duplicatePayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.duplicatePayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/duplicate"})
        }
      """
    )

    def paymentEdit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.paymentEdit",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/edit"})
        }
      """
    )

    def fixPaymentsAndPrepareSignPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.fixPaymentsAndPrepareSignPayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/fixandprepare"})
        }
      """
    )

    def prepareSignPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.prepareSignPayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/preparesign"})
        }
      """
    )

    def savePayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.savePayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/save"})
        }
      """
    )

    def filterForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.filterForm",
      """
        function(filterActive0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments_filterForm" + _qS([(filterActive0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("filterActive", filterActive0))])})
        }
      """
    )

    def indexWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.indexWithPage",
      """
        function(pageNumber0,pageSize1,folderId2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments_pages" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageSize", pageSize1), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("folderId", folderId2)])})
        }
      """
    )

    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.OpenPayments.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "openpayments_sort" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1)])})
        }
      """
    )

  }


}

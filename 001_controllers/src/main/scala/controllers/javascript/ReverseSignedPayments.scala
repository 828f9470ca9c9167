package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseSignedPayments(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.index",
      """
        function(selection0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments" + _qS([(selection0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("selection", selection0))])})
        }
      """
    )

    def changeFolderName: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.changeFolderName",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments/changefolder/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def deleteFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.deleteFolder",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments/deletefolder/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def exportOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.exportOverview",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments/exportoverview"})
        }
      """
    )

    def moveToFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.moveToFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments/move"})
        }
      """
    )

    def createNewFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.createNewFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments/newfolder"})
        }
      """
    )

    def printOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.printOverview",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments/printoverview"})
        }
      """
    )

    def printProtocol: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.printProtocol",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments/printptk/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def protocol: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.protocol",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments/protocol/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def repairOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.repairOverview",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments/repair"})
        }
      """
    )

    def payment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.payment",
      """
        function(id0,send1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + _qS([(send1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("send", send1))])})
        }
      """
    )

    def filterForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.filterForm",
      """
        function(filterActive0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments_filterForm" + _qS([(filterActive0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("filterActive", filterActive0))])})
        }
      """
    )

    def indexWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.indexWithPage",
      """
        function(pageNumber0,pageSize1,folderId2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments_pages" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageSize", pageSize1), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("folderId", folderId2)])})
        }
      """
    )

    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.SignedPayments.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "signedpayments_sort" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1)])})
        }
      """
    )

  }


}

package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseApplication(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + """"})
        }
      """
    )

    def qrCode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.qrCode",
      """
        function(toEncode0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "appsync/qr" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("toEncode", toEncode0)])})
        }
      """
    )

    def handleAccountTableBookingBalance: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.handleAccountTableBookingBalance",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "bookbalance"})
        }
      """
    )

    def accountsWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.accountsWithPage",
      """
        function(pageNumber0,pageSize1,valueBalances2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "bookbalance/page" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageSize", pageSize1), (valueBalances2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances2))])})
        }
      """
    )

    def accountsWithSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.accountsWithSort",
      """
        function(valueBalances0,sort1,ascending2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "bookbalance/sort" + _qS([(valueBalances0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("valueBalances", valueBalances0)), (sort1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort1)), (ascending2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending2))])})
        }
      """
    )

    def disableVopHint: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.disableVopHint",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "disableVopHint"})
        }
      """
    )

    def addDecimals: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.addDecimals",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "find/addDecimals"})
        }
      """
    )

    def addSumsWithCurrencyDecimals: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.addSumsWithCurrencyDecimals",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "find/addSumsWithCur"})
        }
      """
    )

    def multiplyDecimals: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.multiplyDecimals",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "find/multiplyDecimals"})
        }
      """
    )

    def fetchDesOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.fetchDesOverview",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "index/fetch_desoverview"})
        }
      """
    )

    def usersFilter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.usersFilter",
      """
        function(filterActive0) {

          if (filterActive0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "index_filter"})
          }

          if (filterActive0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "index_filter"})
          }

        }
      """
    )

    def usersWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.usersWithPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "page" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def registerUserNotification: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.registerUserNotification",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "register_user_notification"})
        }
      """
    )

    def usersSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.usersSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

    def setTableColumns: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.setTableColumns",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "sorting/setTableColumns"})
        }
      """
    )

    def handleAccountTableValueBalance: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Application.handleAccountTableValueBalance",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "valueBalance"})
        }
      """
    )

  }


}

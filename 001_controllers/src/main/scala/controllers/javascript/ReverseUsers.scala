package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseUsers(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users"})
        }
      """
    )

    def cloneUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.cloneUser",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "users/clone"})
        }
      """
    )

    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "users/delete"})
        }
      """
    )

    def exportOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.exportOverview",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "users/exportoverview"})
        }
      """
    )

    def createImport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.createImport",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users/import"})
        }
      """
    )

    def saveImport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.saveImport",
      """
        function(tenantIds0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "users/import" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("tenantIds", tenantIds0)])})
        }
      """
    )

    def importForTenants: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.importForTenants",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "users/import/tenants"})
        }
      """
    )

    def lockLogin: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.lockLogin",
      """
        function(redirectToEditUserPage0,openTab1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "users/lock" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("redirectToEditUserPage", redirectToEditUserPage0), (openTab1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("openTab", openTab1))])})
        }
      """
    )

    def create: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.create",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users/new"})
        }
      """
    )

    def saveNew: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.saveNew",
      """
        function(tenantIds0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "users/new" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("tenantIds", tenantIds0)])})
        }
      """
    )

    def createForTenants: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.createForTenants",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "users/new/tenants"})
        }
      """
    )

    def createBankAdmin: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.createBankAdmin",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users/newbankadmin"})
        }
      """
    )

    def saveBankAdmin: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.saveBankAdmin",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "users/newbankadmin"})
        }
      """
    )

    def resetUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.resetUser",
      """
        function(redirectToEditUserPage0,openTab1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "users/reset" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("redirectToEditUserPage", redirectToEditUserPage0), (openTab1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("openTab", openTab1))])})
        }
      """
    )

    def edit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.edit",
      """
        function(id0,openTab1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + _qS([(openTab1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("openTab", openTab1))])})
        }
      """
    )

    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.update",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "users/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def cloneUserinDetail: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.cloneUserinDetail",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/clone"})
        }
      """
    )

    def deleteUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.deleteUser",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "users/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )

    def editMode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.editMode",
      """
        function(id0,openTab1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/edit" + _qS([(openTab1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("openTab", openTab1))])})
        }
      """
    )

    def impersonate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.impersonate",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/impersonate"})
        }
      """
    )

    def updateLicense: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.updateLicense",
      """
        function(id0,openTab1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/license" + _qS([(openTab1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("openTab", openTab1))])})
        }
      """
    )

    def resetErrorCounter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.resetErrorCounter",
      """
        function(id0,redirectToEditUserPage1,openTab2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/unlock" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("redirectToEditUserPage", redirectToEditUserPage1), (openTab2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("openTab", openTab2))])})
        }
      """
    )

    def index_filter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.index_filter",
      """
        function(active0) {

          if (active0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users_filter"})
          }

          if (active0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "users_filter"})
          }

        }
      """
    )

    def indexWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.indexWithPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

    def switchTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Users.switchTenant",
      """
        function(tenantId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "users_tenant" + _qS([(tenantId0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("tenantId", tenantId0))])})
        }
      """
    )

  }


}

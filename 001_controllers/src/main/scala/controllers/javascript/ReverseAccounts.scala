package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseAccounts(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts"})
        }
      """
    )

    def calculateBic: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.calculateBic",
      """
        function(type0,newAccount1,id2,context3) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/calculatebic" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("type", type0), (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("newAccount", newAccount1), (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("id", id2), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("context", context3)])})
        }
      """
    )

    def calculateIban: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.calculateIban",
      """
        function(type0,newAccount1,id2,context3) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/calculateiban" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("type", type0), (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("newAccount", newAccount1), (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("id", id2), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("context", context3)])})
        }
      """
    )

    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/delete"})
        }
      """
    )

    def deleteQuestion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.deleteQuestion",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/deleteQuestion"})
        }
      """
    )

    def create: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.create",
      """
        function(type0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/new/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("type", type0))})
        }
      """
    )

    def saveNew: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.saveNew",
      """
        function(type0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/new/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("type", type0))})
        }
      """
    )

    def view: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.view",
      """
        function(id0,context1,tab2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("context", context1), (tab2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("tab", tab2))])})
        }
      """
    )

    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.update",
      """
        function(id0,type1,context2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("type", type1), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("context", context2)])})
        }
      """
    )

    def deleteSingleAccountQuestion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.deleteSingleAccountQuestion",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/deleteQuestion"})
        }
      """
    )

    def edit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.edit",
      """
        function(id0,context1,tab2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/edit" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("context", context1), (tab2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("tab", tab2))])})
        }
      """
    )

    def indexWithFilter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.indexWithFilter",
      """
        function(active0) {

          if (active0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts_filter"})
          }

          if (active0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts_filter"})
          }

        }
      """
    )

    def indexWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.indexWithPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

    def index_tenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Accounts.index_tenant",
      """
        function(tenant0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "accounts_tenant" + _qS([(tenant0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("tenant", tenant0))])})
        }
      """
    )

  }


}

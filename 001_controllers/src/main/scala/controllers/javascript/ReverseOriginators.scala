package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseOriginators(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators"})
        }
      """
    )

    def saveNew: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.saveNew",
      """
        function(type0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/create/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("type", type0))})
        }
      """
    )

    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/delete"})
        }
      """
    )

    def duplicate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.duplicate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/duplicate"})
        }
      """
    )

    def create: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.create",
      """
        function(type0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/new" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("type", type0)])})
        }
      """
    )

    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.update",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/update/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def edit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.edit",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def deleteOriginator: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.deleteOriginator",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )

    def duplicateOriginator: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.duplicateOriginator",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/duplicate"})
        }
      """
    )

    def editMode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.editMode",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/edit"})
        }
      """
    )

    def indexWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.indexWithPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators_pages" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

    def indexWithTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Originators.indexWithTenant",
      """
        function(tenantId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "originators_tenant" + _qS([(tenantId0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("tenantId", tenantId0))])})
        }
      """
    )

  }


}

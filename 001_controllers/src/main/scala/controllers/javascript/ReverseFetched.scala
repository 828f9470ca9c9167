package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseFetched(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Fetched.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched"})
        }
      """
    )

    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Fetched.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched/delete"})
        }
      """
    )

    def fetchFileForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Fetched.fetchFileForm",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched/fetch"})
        }
      """
    )

    def fetchFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Fetched.fetchFile",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched/fetch"})
        }
      """
    )

    def restartPostProcessing: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Fetched.restartPostProcessing",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched/restart"})
        }
      """
    )

    def getZipFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Fetched.getZipFile",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched/zip"})
        }
      """
    )

    def getFetchedFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Fetched.getFetchedFile",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def deleteFetchedFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Fetched.deleteFetchedFile",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )

    def print: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Fetched.print",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/print"})
        }
      """
    )

    def filter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Fetched.filter",
      """
        function(active0) {

          if (active0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched_filter"})
          }

          if (active0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched_filter"})
          }

        }
      """
    )

    def index_pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Fetched.index_pageSize",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def index_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Fetched.index_sort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

    def index_tenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Fetched.index_tenant",
      """
        function(tenant0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetched_tenant" + _qS([(tenant0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("tenant", tenant0))])})
        }
      """
    )

  }


}

package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseAutomaticExports(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports"})
        }
      """
    )

    def activate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.activate",
      """
        function(active0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/activate" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("active", active0)])})
        }
      """
    )

    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/delete"})
        }
      """
    )

    def edit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.edit",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/edit/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def postForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.postForm",
      """
        function(id0) {

          if (id0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/new"})
          }

          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/edit/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
          }

        }
      """
    )

    def editMode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.editMode",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/edit/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/editMode"})
        }
      """
    )

    def getExampleFileName: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.getExampleFileName",
      """
        function(pattern0,exportName1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/example" + _qS([(pattern0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("pattern", pattern0)), (exportName1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("exportName", exportName1))])})
        }
      """
    )

    def files: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.files",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/files"})
        }
      """
    )

    def filesByID: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.filesByID",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/files"})
        }
      """
    )

    def deleteFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.deleteFile",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/files/delete"})
        }
      """
    )

    def getZipFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.getZipFile",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/files/zip"})
        }
      """
    )

    def downloadFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.downloadFile",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/files/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def deleteFileSingle: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.deleteFileSingle",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/files/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )

    def filesFilter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.filesFilter",
      """
        function(active0) {

          if (active0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/files_filter"})
          }

          if (active0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/files_filter"})
          }

        }
      """
    )

    def files_pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.files_pageSize",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/files_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def files_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.files_sort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/files_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

    def files_tenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.files_tenant",
      """
        function(tenant0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/files_tenant" + _qS([(tenant0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("tenant", tenant0))])})
        }
      """
    )

    def newAutExport: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.newAutExport",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports/new"})
        }
      """
    )

    def index_pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.index_pageSize",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def index_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.index_sort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

    def index_tenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.AutomaticExports.index_tenant",
      """
        function(tenantId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/automaticexports_tenant" + _qS([(tenantId0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId0))])})
        }
      """
    )

  }


}

package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseConversions(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions"})
        }
      """
    )

    def askDelete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.askDelete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/ask"})
        }
      """
    )

    def defaultConversions: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.defaultConversions",
      """
        function(french0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/create_default" + _qS([(french0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("french", french0))])})
        }
      """
    )

    def getExampleDate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.getExampleDate",
      """
        function(pattern0) {

          if (pattern0 == """ + implicitly[play.api.mvc.JavascriptLiteral[String]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/date/"})
          }

          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/date/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("pattern", pattern0))})
          }

        }
      """
    )

    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/delete"})
        }
      """
    )

    def duplicate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.duplicate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/duplicate"})
        }
      """
    )

    def edit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.edit",
      """
        function(id0) {

          if (id0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/edit/"})
          }

          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/edit/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
          }

        }
      """
    )

    def postForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.postForm",
      """
        function(id0) {

          if (id0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/new"})
          }

          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/edit/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
          }

        }
      """
    )

    def editEditMode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.editEditMode",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/edit/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/editMode"})
        }
      """
    )

    def exportConversions: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.exportConversions",
      """
        function(idsList0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/export/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("idsList", idsList0))})
        }
      """
    )

    def importConversion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.importConversion",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/import"})
        }
      """
    )

    def importFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.importFile",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/import"})
        }
      """
    )

    def newConversion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.newConversion",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/new"})
        }
      """
    )

    def askDeleteConversion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.askDeleteConversion",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/ask"})
        }
      """
    )

    def duplicateId: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.duplicateId",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/duplicate"})
        }
      """
    )

    def index_pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.index_pageSize",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def index_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.index_sort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

    def index_Tenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Conversions.index_Tenant",
      """
        function(tenantId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/conversions_tenant" + _qS([(tenantId0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId0))])})
        }
      """
    )

  }


}

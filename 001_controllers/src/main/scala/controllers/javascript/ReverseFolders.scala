package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseFolders(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders"})
        }
      """
    )

    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/delete"})
        }
      """
    )

    def listFiles: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.listFiles",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/files"})
        }
      """
    )

    def createBankOrders: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.createBankOrders",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/files/createorders"})
        }
      """
    )

    def deleteFiles: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.deleteFiles",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/files/delete"})
        }
      """
    )

    def sendFiles: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.sendFiles",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/files/send"})
        }
      """
    )

    def listFilesPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.listFilesPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/files_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def listFilesSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.listFilesSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/files_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

    def newFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.newFolder",
      """
        function(post0) {

          if (post0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/new"})
          }

          if (post0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/new"})
          }

        }
      """
    )

    def edit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.edit",
      """
        function(id0,post1) {

          if (post1 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
          }

          if (post1 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
          }

        }
      """
    )

    def deleteFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.deleteFolder",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )

    def editMode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.editMode",
      """
        function(id0,post1) {

          if (post1 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/edit"})
          }

          if (post1 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/edit"})
          }

        }
      """
    )

    def uploadChunk: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.uploadChunk",
      """
        function(scannerId0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("scannerId", scannerId0)) + "/upload"})
        }
      """
    )

    def uploadDone: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.uploadDone",
      """
        function(scannerId0,dzuuid1,filename2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("scannerId", scannerId0)) + "/upload" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("dzuuid", dzuuid1), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("filename", filename2)])})
        }
      """
    )

    def indexPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.indexPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

    def index_tenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Folders.index_tenant",
      """
        function(tenant0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "folders_tenant" + _qS([(tenant0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("tenant", tenant0))])})
        }
      """
    )

  }


}

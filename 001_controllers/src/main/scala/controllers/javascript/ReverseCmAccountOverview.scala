package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseCmAccountOverview(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm"})
        }
      """
    )

    def getBalanceSums: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.getBalanceSums",
      """
        function(selectedAccountIds0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/balance_sums" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("selectedAccountIds", selectedAccountIds0)])})
        }
      """
    )

    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/delete"})
        }
      """
    )

    def exportAccounts: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.exportAccounts",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/export"})
        }
      """
    )

    def exportOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.exportOverview",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/export_overview"})
        }
      """
    )

    def exportStatements: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.exportStatements",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/exportsingle"})
        }
      """
    )

    def importStatementsForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.importStatementsForm",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/importstatments"})
        }
      """
    )

    def importStatements: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.importStatements",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/importstatments"})
        }
      """
    )

    def markStatementsAsRead: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.markStatementsAsRead",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/markasread"})
        }
      """
    )

    def moveToFolderPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.moveToFolderPost",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/movetofolder"})
        }
      """
    )

    def print: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.print",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/print"})
        }
      """
    )

    def printOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.printOverview",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/print_overview"})
        }
      """
    )

    def runExports: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.runExports",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/runexports"})
        }
      """
    )

    def index_deleteFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.index_deleteFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm_deletefolder"})
        }
      """
    )

    def index_filter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.index_filter",
      """
        function(active0) {

          if (active0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm_filter"})
          }

          if (active0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm_filter"})
          }

        }
      """
    )

    def index_folder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.index_folder",
      """
        function(folderId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm_folder" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("folderId", folderId0)])})
        }
      """
    )

    def index_newFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.index_newFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm_newfolder"})
        }
      """
    )

    def index_pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.index_pageSize",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def index_renameFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.index_renameFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm_renamefolder"})
        }
      """
    )

    def index_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.CmAccountOverview.index_sort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

  }


}

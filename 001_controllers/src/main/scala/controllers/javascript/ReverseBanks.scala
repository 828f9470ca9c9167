package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseBanks(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks"})
        }
      """
    )

    def activate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.activate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/activate"})
        }
      """
    )

    def activateQuestion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.activateQuestion",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/activateQuestion"})
        }
      """
    )

    def saveNewBank: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.saveNewBank",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/add"})
        }
      """
    )

    def createBank: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.createBank",
      """
        function(name0) {

          if (name0 == """ + implicitly[play.api.mvc.JavascriptLiteral[String]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/add"})
          }

          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/add/" + (""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("name", name0)})
          }

        }
      """
    )

    def createBankFromLicense: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.createBankFromLicense",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/add/fromlicense"})
        }
      """
    )

    def deactivate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.deactivate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/deactivate"})
        }
      """
    )

    def deactivateQuestion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.deactivateQuestion",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/deactivateQuestion"})
        }
      """
    )

    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/delete"})
        }
      """
    )

    def deleteQuestion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.deleteQuestion",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/deleteQuestion"})
        }
      """
    )

    def determineProtocolVersion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.determineProtocolVersion",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/findVersion"})
        }
      """
    )

    def runHTDUpdate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.runHTDUpdate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/htdUpdate"})
        }
      """
    )

    def showIniLetter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.showIniLetter",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/iniLetter/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def lockBankGet: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.lockBankGet",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/lockBank/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def lockBankPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.lockBankPost",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/lockBank/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def printHTD: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.printHTD",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/printHTD"})
        }
      """
    )

    def updateProtocolVersionGet: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.updateProtocolVersionGet",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/protocol/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def changeProtocolVersionGet: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.changeProtocolVersionGet",
      """
        function(id0,toVersion1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/protocol/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("toVersion", toVersion1))})
        }
      """
    )

    def downgradeProtocolVersionPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.downgradeProtocolVersionPost",
      """
        function(id0,target1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/protocol_downgrade/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("target", target1))})
        }
      """
    )

    def upgradeProtocolVersionGet: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.upgradeProtocolVersionGet",
      """
        function(id0,target1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/protocol_upgrade/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("target", target1))})
        }
      """
    )

    def upgradeProtocolVersionPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.upgradeProtocolVersionPost",
      """
        function(id0,target1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/protocol_upgrade/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("target", target1))})
        }
      """
    )

    def reIniGet: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.reIniGet",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/reIni/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def reIniPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.reIniPost",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/reIni/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def changeSignatureVersionPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.changeSignatureVersionPost",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/renewKeys/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def changeSignatureVersionGet: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.changeSignatureVersionGet",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/renewKeys/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def updateBankKeys: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.updateBankKeys",
      """
        function(ids0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/updateBankKeys" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("ids", ids0)])})
        }
      """
    )

    def index_pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.index_pageSize",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks_pagesize" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageSize", pageSize1)])})
        }
      """
    )

    def index_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.index_sort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks_sort" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1)])})
        }
      """
    )

    def index_tenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Banks.index_tenant",
      """
        function(tenant0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks_tenant" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("tenant", tenant0)])})
        }
      """
    )

  }


}

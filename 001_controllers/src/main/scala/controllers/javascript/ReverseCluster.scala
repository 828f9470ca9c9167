package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseCluster(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def changeEncryption: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Cluster.changeEncryption",
      """
        function(encryptLocalFiles0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cluster/changeEncryption/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Boolean]].javascriptUnbind + """)("encryptLocalFiles", encryptLocalFiles0))})
        }
      """
    )

    def getFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Cluster.getFile",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cluster/file/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def updatePasswordRequirements: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Cluster.updatePasswordRequirements",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cluster/pwdRequirements"})
        }
      """
    )

    def getNextSchedulerDates: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Cluster.getNextSchedulerDates",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cluster/scheduler"})
        }
      """
    )

    def removeScheduler: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Cluster.removeScheduler",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cluster/scheduler/remove"})
        }
      """
    )

    def getSchedulerStatistics: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Cluster.getSchedulerStatistics",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cluster/scheduler/statistics"})
        }
      """
    )

    def updateScheduler: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Cluster.updateScheduler",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cluster/scheduler/update/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def syncWorkspace: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Cluster.syncWorkspace",
      """
        function(all0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cluster/sync" + _qS([(all0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("all", all0))])})
        }
      """
    )

    def updateCheck: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Cluster.updateCheck",
      """
        function(newVersion0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cluster/updateCheck/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("newVersion", newVersion0))})
        }
      """
    )

  }


}

package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseFetchSchedule(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule"})
        }
      """
    )

    def adjustAssignedUsers: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.adjustAssignedUsers",
      """
        function(tenantId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/adjustUsers" + _qS([(tenantId0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("tenantId", tenantId0))])})
        }
      """
    )

    def createMissingSchedulesPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.createMissingSchedulesPage",
      """
        function(ids0,tenantId1) {

          if (ids0 == """ + implicitly[play.api.mvc.JavascriptLiteral[String]].to("") + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/createMissingSchedules" + _qS([(tenantId1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("tenantId", tenantId1))])})
          }

          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/createMissingSchedules/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("ids", ids0)) + _qS([(tenantId1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("tenantId", tenantId1))])})
          }

        }
      """
    )

    def createMissingSchedules: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.createMissingSchedules",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/createMissingSchedules"})
        }
      """
    )

    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/delete"})
        }
      """
    )

    def getExampleExportDir: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.getExampleExportDir",
      """
        function(pattern0) {

          if (pattern0 == """ + implicitly[play.api.mvc.JavascriptLiteral[String]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/example/"})
          }

          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/example/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("pattern", pattern0))})
          }

        }
      """
    )

    def fetch: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.fetch",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/fetch"})
        }
      """
    )

    def index_filter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.index_filter",
      """
        function(active0) {

          if (active0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/filter"})
          }

          if (active0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/filter"})
          }

        }
      """
    )

    def newScheduler: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.newScheduler",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/new"})
        }
      """
    )

    def newSchedulerForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.newSchedulerForm",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/new"})
        }
      """
    )

    def reschedule: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.reschedule",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/reschedule/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def resetSchedulers: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.resetSchedulers",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/resetschedulers"})
        }
      """
    )

    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.update",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/update/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def edit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.edit",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def deleteSchedule: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.deleteSchedule",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )

    def editMode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.editMode",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/edit"})
        }
      """
    )

    def fetchSchedule: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.fetchSchedule",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/fetch"})
        }
      """
    )

    def indexPageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.indexPageSize",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

    def index_tenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.FetchSchedule.index_tenant",
      """
        function(tenantId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "fetchschedule_tenant" + _qS([(tenantId0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId0))])})
        }
      """
    )

  }


}

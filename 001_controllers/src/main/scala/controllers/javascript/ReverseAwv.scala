package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseAwv(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def notifications: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.notifications",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications"})
        }
      """
    )

    def createCancellation: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.createCancellation",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/cancel"})
        }
      """
    )

    def deleteNotifications: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.deleteNotifications",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/delete"})
        }
      """
    )

    def createFromBookings: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.createFromBookings",
      """
        function(accountId0,statementId1,pageId2,folder3) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/frombookings" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("accountId", accountId0), (statementId1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("statementId", statementId1)), (pageId2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageId", pageId2)), (folder3 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("folder", folder3))])})
        }
      """
    )

    def createFromDti: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.createFromDti",
      """
        function(accountId0,statementId1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/fromdti" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("accountId", accountId0), (statementId1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("statementId", statementId1))])})
        }
      """
    )

    def createFromSignedPayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.createFromSignedPayment",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/fromsignedpayment/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def createFromSignedPayments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.createFromSignedPayments",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/fromsignedpayments"})
        }
      """
    )

    def newNotification: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.newNotification",
      """
        function(type0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/new/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("type", type0))})
        }
      """
    )

    def postNewNotification: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.postNewNotification",
      """
        function(type0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/new/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("type", type0))})
        }
      """
    )

    def createReportFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.createReportFile",
      """
        function(month0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/report/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("month", month0))})
        }
      """
    )

    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.update",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/update"})
        }
      """
    )

    def notification: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.notification",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def postNotification: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.postNotification",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def createCancellationSingle: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.createCancellationSingle",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/cancel"})
        }
      """
    )

    def changeNotificationType: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.changeNotificationType",
      """
        function(id0,newType1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/changetype/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("newType", newType1))})
        }
      """
    )

    def postChangeNotificationType: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.postChangeNotificationType",
      """
        function(id0,newType1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/changetype/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("newType", newType1))})
        }
      """
    )

    def deleteNotification: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.deleteNotification",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )

    def notificationEdit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.notificationEdit",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/edit"})
        }
      """
    )

    def notificationsPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.notificationsPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def notificationsSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.notificationsSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/notifications_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

    def participants: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.participants",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/participants"})
        }
      """
    )

    def deleteParticipants: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.deleteParticipants",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/participants/delete"})
        }
      """
    )

    def newParticipant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.newParticipant",
      """
        function(post0) {

          if (post0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/participants/new"})
          }

          if (post0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/participants/new"})
          }

        }
      """
    )

    def participant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.participant",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/participants/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def postParticipant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.postParticipant",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/participants/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def deleteParticipant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.deleteParticipant",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/participants/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )

    def participantEdit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.participantEdit",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/participants/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/edit"})
        }
      """
    )

    def participantsPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.participantsPage",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/participants_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )

    def participantsSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.participantsSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/participants_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )

    def participantsTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.participantsTenant",
      """
        function(tenantId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/participants_tenant" + _qS([(tenantId0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("tenantId", tenantId0))])})
        }
      """
    )

    def serviceCodes: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.serviceCodes",
      """
        function(entryType0,category1,search2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/servicecodes/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("entryType", entryType0)) + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("category", category1), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("search", search2)])})
        }
      """
    )

    def wareCodeNames: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Awv.wareCodeNames",
      """
        function(search0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "awv/warecodes" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("search", search0)])})
        }
      """
    )

  }


}

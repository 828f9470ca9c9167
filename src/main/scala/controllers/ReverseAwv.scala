/*
 * Builds Play Call values for the awv notification and participant routes and for the service code
 * lookup. Each method concatenates the by-name _prefix, the separator from _defaultPrefix and a
 * fixed path under awv/. It then adds URL-encoded path segments through dynamicString and query
 * parameters through queryString. Nullable Integer parameters that are null, and paging or sorting
 * values at their defaults, are left out of the query, and newParticipant picks GET or POST from
 * its flag. Nothing is kept between calls.
 */
import play.api.mvc.Call


package controllers {

  class ReverseAwv(_prefix: => String) {
    /**
     * Gives "" when the prefix ends with a slash, else "/", so prefix "/" gives /awv/notifications
     * and prefix "/x" gives /x/awv/notifications.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def notifications(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/notifications")
    }

    def createCancellation(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "awv/notifications/cancel")
    }

    def deleteNotifications(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "awv/notifications/delete")
    }

    /**
     * accountId is always sent; statementId, pageId and folder are added only when non-null, in
     * that order. createFromBookings(5) gives ?accountId=5, and createFromBookings(5, null, 9)
     * gives ?accountId=5&pageId=9.
     */
    def createFromBookings(accountId:Integer, statementId:Integer = null, pageId:Integer = null, folder:Integer = null): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "awv/notifications/frombookings" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("accountId", accountId)), if(statementId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("statementId", statementId)), if(pageId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageId", pageId)), if(folder == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("folder", folder)))))
    }

    /**
     * Works like createFromBookings with only the optional statementId: createFromDti(5) gives
     * ?accountId=5, and createFromDti(5, 8) gives ?accountId=5&statementId=8.
     */
    def createFromDti(accountId:Integer, statementId:Integer = null): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "awv/notifications/fromdti" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("accountId", accountId)), if(statementId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("statementId", statementId)))))
    }

    /**
     * The type is sent as one URL-encoded path segment under the name "type", because the keyword
     * can't name a parameter; newNotification and postNewNotification build the same URL, GET
     * versus POST.
     */
    def newNotification(_pf_escape_type:String): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/notifications/new/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("type", _pf_escape_type)))
    }

    def postNewNotification(_pf_escape_type:String): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "awv/notifications/new/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("type", _pf_escape_type)))
    }

    /**
     * month becomes a single encoded path segment, so characters such as a slash are escaped
     * rather than splitting the path.
     */
    def createReportFile(month:String): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "awv/notifications/report/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("month", month)))
    }

    def update(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/notifications/update")
    }

    /**
     * notification and postNotification build the same awv/notifications/<id> URL and differ only
     * in method, GET versus POST.
     */
    def notification(id:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/notifications/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }

    def postNotification(id:Int): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "awv/notifications/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }

    /**
     * Takes a nullable Integer, unlike the Int id of notification, and appends /cancel, e.g.
     * createCancellationSingle(4) gives GET /awv/notifications/4/cancel.
     */
    def createCancellationSingle(id:Integer): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/notifications/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/cancel")
    }

    /**
     * Builds two path segments, each encoded on its own: changeNotificationType(4, "b") gives
     * /awv/notifications/4/changetype/b, and postChangeNotificationType builds the same URL as a
     * POST.
     */
    def changeNotificationType(id:Int, newType:String): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/notifications/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/changetype/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("newType", newType)))
    }

    def postChangeNotificationType(id:Int, newType:String): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "awv/notifications/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/changetype/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("newType", newType)))
    }

    /**
     * A POST to awv/notifications/<id>/delete, while deleteNotifications posts to the shared
     * awv/notifications/delete path with no id.
     */
    def deleteNotification(id:Integer): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "awv/notifications/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/delete")
    }

    def notificationEdit(id:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/notifications/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/edit")
    }

    /**
     * pageNumber 0 and pageSize 200 are dropped: notificationsPage(1, 50) gives
     * ?pageNumber=1&pageSize=50, and notificationsPage() gives the bare path.
     */
    def notificationsPage(pageNumber:Int = 0, pageSize:Int = 200): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/notifications_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }

    /**
     * sort -1 and ascending true are dropped: notificationsSort(ascending = false) gives
     * ?ascending=false, and notificationsSort(2) gives ?sort=2.
     */
    def notificationsSort(sort:Int = -1, ascending:Boolean = true): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/notifications_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }

    def participants(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/participants")
    }

    def deleteParticipants(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "awv/participants/delete")
    }

    /**
     * false gives GET and true gives POST on awv/participants/new. The flag is not written into
     * the URL, and the two guards cover every Boolean.
     */
    def newParticipant(post:Boolean): Call = {

      ((post): @unchecked) match {

        case (post) if post == false =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "awv/participants/new")

        case (post) if post == true =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "awv/participants/new")

      }

    }

    /**
     * participant and postParticipant share awv/participants/<id> and differ only in method, GET
     * versus POST.
     */
    def participant(id:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/participants/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }

    def postParticipant(id:Int): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "awv/participants/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }

    /**
     * Takes a nullable Integer, unlike the Int id of participant, and appends /delete, e.g.
     * deleteParticipant(6) gives POST /awv/participants/6/delete.
     */
    def deleteParticipant(id:Integer): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "awv/participants/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/delete")
    }

    def participantEdit(id:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/participants/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/edit")
    }

    /**
     * Follows the same default rule as notificationsPage, with 0 and 200 left out, on
     * awv/participants_pagesize.
     */
    def participantsPage(pageNumber:Int = 0, pageSize:Int = 200): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/participants_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }

    /**
     * Follows the same default rule as notificationsSort, with -1 and true left out, on
     * awv/participants_sort.
     */
    def participantsSort(sort:Int = -1, ascending:Boolean = true): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/participants_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }

    /**
     * A null tenantId is dropped: participantsTenant() gives /awv/participants_tenant, and
     * participantsTenant(3) gives /awv/participants_tenant?tenantId=3.
     */
    def participantsTenant(tenantId:Integer = null): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/participants_tenant" + play.core.routing.queryString(List(if(tenantId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("tenantId", tenantId)))))
    }

    /**
     * entryType is a path segment, while category and search are always sent as query keys:
     * serviceCodes("a", 2, "x") gives /awv/servicecodes/a?category=2&search=x.
     */
    def serviceCodes(entryType:String, category:Integer, search:String): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "awv/servicecodes/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("entryType", entryType)) + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("category", category)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("search", search)))))
    }

  }


}

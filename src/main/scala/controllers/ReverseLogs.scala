/*
 * Builds Play Call values, each an HTTP method plus a URL, for the log list routes, so that views
 * and controllers can link to them without writing paths by hand. Each method joins the by-name
 * prefix, the separator from _defaultPrefix and a fixed path. Query parameters are added only when
 * they differ from their defaults.
 */
import play.api.mvc.Call


package controllers {

  class ReverseLogs(_prefix: => String) {
    def _defaultPrefix: String = {
      // _prefix is by-name, so it is read again on each call. The check keeps the slash from being
      // doubled: prefix "/" gives "/logs", while prefix "/app" gives "/app/logs".
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "logs")
    }

    /**
     * One path serves both cases: false gives a GET to logs_filter, and true gives a POST to the
     * same path.
     */
    def filterForm(filterActive:Boolean): Call = {

      ((filterActive): @unchecked) match {

        case (filterActive) if filterActive == false =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("filterActive", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "logs_filter")

        case (filterActive) if filterActive == true =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("filterActive", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "logs_filter")

      }

    }

    def indexPage(pageNumber:Int = 0, pageSize:Int = 200): Call = {

      // Default values are left out of the query string: indexPage() gives "/logs_pagesize", and
      // indexPage(2, 50) gives "/logs_pagesize?pageNumber=2&pageSize=50".
      Call("GET", _prefix + { _defaultPrefix } + "logs_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }

    def indexSort(sort:Int = -1, ascending:Boolean = true): Call = {

      // A sort of -1 with ascending true gives a bare "/logs_sort". indexSort(3, false) gives
      // "/logs_sort?sort=3&ascending=false".
      Call("GET", _prefix + { _defaultPrefix } + "logs_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }

  }


}

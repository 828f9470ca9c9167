/*
 * Builds Play Call values for the fetched routes by joining the by-name _prefix, the separator
 * from _defaultPrefix and a fixed path. Ids go in as URL-encoded path segments and list options as
 * query parameters. Options at their defaults are left out of the URL, and filter picks GET or
 * POST from its flag. Nothing is stored between calls.
 */
import play.api.mvc.Call


package controllers {

  class ReverseFetched(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "fetched")
    }

    def delete(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "fetched/delete")
    }

    /**
     * fetchFileForm and fetchFile share fetched/fetch and differ only in method, GET versus POST.
     */
    def fetchFileForm(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "fetched/fetch")
    }

    def fetchFile(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "fetched/fetch")
    }

    def restartPostProcessing(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "fetched/restart")
    }

    def getZipFile(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "fetched/zip")
    }

    /**
     * Takes an Int id, so the segment is always present: getFetchedFile(3) gives /fetched/3, and
     * print(3) gives /fetched/3/print.
     */
    def getFetchedFile(id:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "fetched/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }

    def deleteFetchedFile(id:Integer): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "fetched/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/delete")
    }

    def print(id:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "fetched/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/print")
    }

    /**
     * false gives GET and true gives POST on fetched_filter; the flag itself is not in the URL.
     */
    def filter(active:Boolean): Call = {

      ((active): @unchecked) match {

        case (active) if active == false =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("active", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "fetched_filter")

        case (active) if active == true =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("active", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "fetched_filter")

      }

    }

    /**
     * pageNumber 0 and pageSize 200 are dropped, so index_pageSize(0, 100) gives
     * /fetched_pagesize?pageSize=100.
     */
    def index_pageSize(pageNumber:Int = 0, pageSize:Int = 200): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "fetched_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }

    /**
     * sort -1 and ascending true are dropped, so index_sort(1) gives /fetched_sort?sort=1.
     */
    def index_sort(sort:Int = -1, ascending:Boolean = true): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "fetched_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }

    /**
     * A null tenant gives the bare fetched_tenant path; any other value adds tenant=<n>.
     */
    def index_tenant(tenant:Integer = null): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "fetched_tenant" + play.core.routing.queryString(List(if(tenant == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("tenant", tenant)))))
    }

  }


}

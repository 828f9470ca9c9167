/*
 * Builds Play Call values for the folders routes and for the file list beneath them. Each URL is
 * the by-name _prefix, the separator from _defaultPrefix and a fixed path. Ids go in as
 * URL-encoded path segments, and paging, sorting and tenant choices as query parameters that are
 * left out at their defaults. newFolder, edit and editMode take a post flag that picks GET or POST
 * for the same URL. No state is kept between calls.
 */
import play.api.mvc.Call


package controllers {

  class ReverseFolders(_prefix: => String) {
    /**
     * Gives "" if the prefix ends with a slash, else "/": prefix "/" gives /folders, and prefix
     * "/p" gives /p/folders.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "folders")
    }

    def delete(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "folders/delete")
    }

    def listFiles(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "folders/files")
    }

    def createBankOrders(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "folders/files/createorders")
    }

    def deleteFiles(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "folders/files/delete")
    }

    def sendFiles(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "folders/files/send")
    }

    /**
     * 0 and 200 are dropped, so listFilesPage(2) gives /folders/files_pagesize?pageNumber=2 and
     * listFilesPage() gives the bare path.
     */
    def listFilesPage(pageNumber:Int = 0, pageSize:Int = 200): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "folders/files_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }

    /**
     * -1 and true are dropped, so listFilesSort(4, false) gives
     * /folders/files_sort?sort=4&ascending=false.
     */
    def listFilesSort(sort:Int = -1, ascending:Boolean = true): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "folders/files_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }

    /**
     * post false gives GET and true gives POST on folders/new; the flag is never written into the
     * URL.
     */
    def newFolder(post:Boolean): Call = {

      ((post): @unchecked) match {

        case (post) if post == false =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "folders/new")

        case (post) if post == true =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "folders/new")

      }

    }

    /**
     * id is bound into the path in both cases, and post only picks the method: edit(5, false)
     * gives GET /folders/5, and edit(5, true) gives POST /folders/5.
     */
    def edit(id:Integer, post:Boolean): Call = {

      ((id, post): @unchecked) match {

        case (id, post) if post == false =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "folders/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))

        case (id, post) if post == true =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "folders/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))

      }

    }

    def deleteFolder(id:Integer): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "folders/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/delete")
    }

    /**
     * Makes the same choice as edit with /edit appended, e.g. editMode(5, true) gives POST
     * /folders/5/edit.
     */
    def editMode(id:Integer, post:Boolean): Call = {

      ((id, post): @unchecked) match {

        case (id, post) if post == false =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "folders/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/edit")

        case (id, post) if post == true =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("post", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "folders/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/edit")

      }

    }

    /**
     * The scanner id fills the folders/<n> segment used by the folder routes above, giving POST
     * /folders/<scannerId>/upload.
     */
    def uploadChunk(scannerId:Integer): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "folders/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("scannerId", scannerId)) + "/upload")
    }

    /**
     * Follows the same default rule as listFilesPage, on folders_pagesize: 0 and 200 are left out.
     */
    def indexPage(pageNumber:Int = 0, pageSize:Int = 200): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "folders_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }

    /**
     * Follows the same default rule as listFilesSort, on folders_sort: -1 and true are left out.
     */
    def indexSort(sort:Int = -1, ascending:Boolean = true): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "folders_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }

    /**
     * A null tenant is dropped, so index_tenant(2) gives /folders_tenant?tenant=2 and
     * index_tenant() gives /folders_tenant.
     */
    def index_tenant(tenant:Integer = null): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "folders_tenant" + play.core.routing.queryString(List(if(tenant == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("tenant", tenant)))))
    }

  }


}

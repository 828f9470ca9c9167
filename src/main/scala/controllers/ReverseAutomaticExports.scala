/*
 * Builds Play Call values for the automatic export routes under cm/automaticexports and for the
 * export files listed beneath them. Each method joins the by-name _prefix, the slash chosen by
 * _defaultPrefix and a fixed path. It adds URL-encoded path segments through dynamicString and
 * query parameters through queryString. Parameters equal to their defaults are left out of the
 * URL, and postForm, filesFilter and the paging helpers shape the URL from their arguments.
 * Nothing is stored between calls.
 */
import play.api.mvc.Call


package controllers {

  class ReverseAutomaticExports(_prefix: => String) {
    /**
     * Empty when the prefix already ends in a slash, else "/": prefix "/" gives
     * /cm/automaticexports, and prefix "/base" gives /base/cm/automaticexports.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports")
    }

    /**
     * active is always sent, e.g. activate(false) gives POST
     * /cm/automaticexports/activate?active=false.
     */
    def activate(active:Boolean): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "cm/automaticexports/activate" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("active", active)))))
    }

    def delete(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "cm/automaticexports/delete")
    }

    def edit(id:Integer): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports/edit/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }

    /**
     * postForm(null) targets cm/automaticexports/new and postForm(12) targets
     * cm/automaticexports/edit/12, both as POST. The null guard has to stay first, because the
     * unguarded second case matches any value.
     */
    def postForm(id:Integer): Call = {

      ((id): @unchecked) match {

        case (id) if id == null =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("id", null))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "cm/automaticexports/new")

        case (id)  =>

          Call("POST", _prefix + { _defaultPrefix } + "cm/automaticexports/edit/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))

      }

    }

    /**
     * Uses the same edit/<id> segment as edit with /editMode appended, e.g. editMode(4) gives
     * /cm/automaticexports/edit/4/editMode.
     */
    def editMode(id:Integer): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports/edit/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/editMode")
    }

    /**
     * Each argument is added only when non-null and is URL-encoded by the String binder.
     * getExampleFileName("p") gives ?pattern=p, getExampleFileName(null, "e") gives ?exportName=e,
     * and no arguments give the bare example path.
     */
    def getExampleFileName(pattern:String = null, exportName:String = null): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports/example" + play.core.routing.queryString(List(if(pattern == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("pattern", pattern)), if(exportName == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("exportName", exportName)))))
    }

    def files(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports/files")
    }

    /**
     * files and filesByID share the files path and differ only in method, GET versus POST.
     */
    def filesByID(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "cm/automaticexports/files")
    }

    def deleteFile(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "cm/automaticexports/files/delete")
    }

    def getZipFile(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "cm/automaticexports/files/zip")
    }

    /**
     * Takes an Int, so the id segment is always present, e.g. downloadFile(3) gives
     * /cm/automaticexports/files/3.
     */
    def downloadFile(id:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports/files/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }

    /**
     * false gives GET and true gives POST on files_filter; the flag itself never appears in the
     * URL, and the two guards cover every Boolean.
     */
    def filesFilter(active:Boolean): Call = {

      ((active): @unchecked) match {

        case (active) if active == false =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("active", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports/files_filter")

        case (active) if active == true =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("active", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "cm/automaticexports/files_filter")

      }

    }

    /**
     * pageNumber 0 and pageSize 200 are dropped, so files_pageSize(1) gives ?pageNumber=1 and
     * files_pageSize() gives no query at all.
     */
    def files_pageSize(pageNumber:Int = 0, pageSize:Int = 200): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports/files_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }

    /**
     * sort -1 and ascending true are dropped: files_sort(2, false) gives ?sort=2&ascending=false,
     * and files_sort() gives the bare path.
     */
    def files_sort(sort:Int = -1, ascending:Boolean = true): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports/files_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }

    /**
     * A null tenant is dropped; any other value is sent as tenant=<n>.
     */
    def files_tenant(tenant:Integer = null): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports/files_tenant" + play.core.routing.queryString(List(if(tenant == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("tenant", tenant)))))
    }

    def newAutExport(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports/new")
    }

    /**
     * Same default rule as files_pageSize, on cm/automaticexports_pagesize: 0 and 200 are left
     * out.
     */
    def index_pageSize(pageNumber:Int = 0, pageSize:Int = 200): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }

    /**
     * Same default rule as files_sort, on cm/automaticexports_sort: -1 and true are left out.
     */
    def index_sort(sort:Int = -1, ascending:Boolean = true): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }

    /**
     * Unlike files_tenant, this uses an Int with -1 as the omitted value and the key tenantId:
     * index_tenant() gives /cm/automaticexports_tenant, and index_tenant(4) gives ?tenantId=4.
     */
    def index_tenant(tenantId:Int = -1): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/automaticexports_tenant" + play.core.routing.queryString(List(if(tenantId == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }

  }


}

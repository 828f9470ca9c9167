/*
 * Builds the Call values for the user administration routes. These cover the list, cloning,
 * deleting, importing, creating, locking, resetting, editing, licensing, unlocking, impersonating,
 * filter, paging, sorting and switching tenant. Each URL is the prefix, the separator from
 * _defaultPrefix and a path. User ids are escaped into path segments, and flags and tab names go
 * into the query. A query value equal to its default, such as openTab "tabgeneral", is left out.
 */
import play.api.mvc.Call


package controllers {

  class ReverseUsers(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "users")
    }

    def cloneUser(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "users/clone")
    }

    def delete(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "users/delete")
    }

    def exportOverview(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "users/exportoverview")
    }

    def createImport(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "users/import")
    }

    def saveImport(tenantIds:String): Call = {

      // tenantIds is always sent as one query value, escaped by the binder: saveImport("1,2")
      // gives "/users/import?tenantIds=1%2C2".
      Call("POST", _prefix + { _defaultPrefix } + "users/import" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("tenantIds", tenantIds)))))
    }

    def importForTenants(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "users/import/tenants")
    }

    def lockLogin(redirectToEditUserPage:Boolean, openTab:String = "tabgeneral"): Call = {

      // redirectToEditUserPage is always sent, and openTab only when it is not "tabgeneral".
      // lockLogin(true) gives "/users/lock?redirectToEditUserPage=true", and lockLogin(false,
      // "tabx") appends "&openTab=tabx".
      Call("POST", _prefix + { _defaultPrefix } + "users/lock" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("redirectToEditUserPage", redirectToEditUserPage)), if(openTab == "tabgeneral") None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("openTab", openTab)))))
    }

    def create(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "users/new")
    }

    def saveNew(tenantIds:String): Call = {

      // POSTs to the same path that create() GETs, adding the tenantIds query.
      Call("POST", _prefix + { _defaultPrefix } + "users/new" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("tenantIds", tenantIds)))))
    }

    def createForTenants(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "users/new/tenants")
    }

    def createBankAdmin(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "users/newbankadmin")
    }

    def saveBankAdmin(): Call = {

      // Same path as createBankAdmin. The POST method alone selects this route.
      Call("POST", _prefix + { _defaultPrefix } + "users/newbankadmin")
    }

    def resetUser(redirectToEditUserPage:Boolean, openTab:String = "tabgeneral"): Call = {

      // Builds its query the same way as lockLogin, but on the "users/reset" path.
      Call("POST", _prefix + { _defaultPrefix } + "users/reset" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("redirectToEditUserPage", redirectToEditUserPage)), if(openTab == "tabgeneral") None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("openTab", openTab)))))
    }

    def edit(id:Int, openTab:String = "tabgeneral"): Call = {

      // The id is a path segment and openTab an optional query value: edit(5) gives "/users/5",
      // and edit(5, "tabx") gives "/users/5?openTab=tabx".
      Call("GET", _prefix + { _defaultPrefix } + "users/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + play.core.routing.queryString(List(if(openTab == "tabgeneral") None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("openTab", openTab)))))
    }

    def update(id:Int): Call = {

      // POSTs to the same "/users/{id}" path that edit GETs, never with a query.
      Call("POST", _prefix + { _defaultPrefix } + "users/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }

    def cloneUserinDetail(id:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "users/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/clone")
    }

    def deleteUser(id:Integer): Call = {

      // Binds a java.lang.Integer rather than an Int, giving "/users/{id}/delete".
      Call("POST", _prefix + { _defaultPrefix } + "users/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/delete")
    }

    def editMode(id:Int, openTab:String = "tabgeneral"): Call = {

      // Like edit, but with "/edit" after the id: editMode(5) gives "/users/5/edit".
      Call("GET", _prefix + { _defaultPrefix } + "users/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/edit" + play.core.routing.queryString(List(if(openTab == "tabgeneral") None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("openTab", openTab)))))
    }

    def impersonate(id:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "users/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/impersonate")
    }

    def updateLicense(id:Int, openTab:String = "tabgeneral"): Call = {

      // A GET on "/users/{id}/license", with openTab omitted when it is "tabgeneral".
      Call("GET", _prefix + { _defaultPrefix } + "users/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/license" + play.core.routing.queryString(List(if(openTab == "tabgeneral") None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("openTab", openTab)))))
    }

    def resetErrorCounter(id:Int, redirectToEditUserPage:Boolean, openTab:String = "tabgeneral"): Call = {

      // Unlike lockLogin and resetUser this is a GET. resetErrorCounter(5, true) gives
      // "/users/5/unlock?redirectToEditUserPage=true".
      Call("GET", _prefix + { _defaultPrefix } + "users/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/unlock" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("redirectToEditUserPage", redirectToEditUserPage)), if(openTab == "tabgeneral") None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("openTab", openTab)))))
    }

    /**
     * false gives a GET and true a POST, both to "users_filter".
     */
    def index_filter(active:Boolean): Call = {

      ((active): @unchecked) match {

        case (active) if active == false =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("active", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "users_filter")

        case (active) if active == true =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("active", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "users_filter")

      }

    }

    def indexWithPage(pageNumber:Int = 0, pageSize:Int = 200): Call = {

      // Defaults are 0 and 200, and only the values that differ are added: indexWithPage(0, 50)
      // gives "/users_pagesize?pageSize=50".
      Call("GET", _prefix + { _defaultPrefix } + "users_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }

    def indexSort(sort:Int = -1, ascending:Boolean = true): Call = {

      // indexSort(-1, false) gives "/users_sort?ascending=false", since the sort of -1 is dropped.
      Call("GET", _prefix + { _defaultPrefix } + "users_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }

    def switchTenant(tenantId:Integer = null): Call = {

      // A null tenantId gives a bare "/users_tenant". switchTenant(3) gives
      // "/users_tenant?tenantId=3".
      Call("GET", _prefix + { _defaultPrefix } + "users_tenant" + play.core.routing.queryString(List(if(tenantId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("tenantId", tenantId)))))
    }

  }


}

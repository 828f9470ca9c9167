/*
 * Builds Play Call values, each an HTTP method plus URL, for tenant routes, so views and
 * controllers can link or post without writing paths by hand. Each method joins the supplied
 * prefix, a separator from _defaultPrefix, a fixed path, any path segments encoded through
 * PathBindable, and a query string built from QueryStringBindable values. Parameters that have
 * defaults are left out of the query when they hold the default value, so a plain call yields a
 * bare path. The only state is the prefix expression, which is evaluated again on every use.
 */
import play.api.mvc.Call


package controllers {

  class ReverseTenants(_prefix: => String) {
    /**
     * _prefix is by-name, so it is evaluated here and again in each URL concatenation; a prefix
     * ending in "/" gets no extra slash, so "/" yields "/tenants" and "/app" yields
     * "/app/tenants".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def toggleUserPermission(userId:Int, tenantId:Int): Call = {
      
      // Both ids are always sent, userId first, so (5, 2) gives
      // "tenants/toggleUserPermission?userId=5&tenantId=2" after the prefix.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/toggleUserPermission" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("userId", userId)), Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def deleteTenant(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "tenants/delete")
    }
  
    def toggleTenantUserPermissionModal(userId:Int, tenantId:Int): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "tenants/toggleTenantUserPermissionModal" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("userId", userId)), Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def editTenantSort(id:Integer, sort:Int = -1, ascending:Boolean = true): Call = {
      
      // The id goes into the path, and sort -1 and ascending true are dropped from the query, so
      // editTenantSort(7) gives "tenants/edit_sort/7" while editTenantSort(7, 2, false) adds
      // "?sort=2&ascending=false".
      Call("GET", _prefix + { _defaultPrefix } + "tenants/edit_sort/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def editTenantModalOK(id:Integer): Call = {
      
      // The id here is a path segment, while editTenantModalOKOverview passes it as a query
      // parameter.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/editTenant_ok")
    }
  
    def prepareDeleteTenantDetails(id:Int): Call = {
      
      // The id goes into the path; prepareDeleteTenant sends the same id as a query parameter.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)) + "/preparedelete")
    }
  
    def indexSort(sort:Int = -1, ascending:Boolean = true): Call = {
      
      // queryString keeps only the Some entries, so indexSort() yields a bare "tenants_sort" with
      // no "?".
      Call("GET", _prefix + { _defaultPrefix } + "tenants_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    // The same path is served by GET or POST depending on the filter flag
    def filter(filterActive:Boolean): Call = {
      
      filterActive match {
      
        case (false) =>
          // The context records the filterActive value that picked this branch; the flag is fixed
          // by the branch and never appears in the URL, only in the method.
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("filterActive", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "tenants_filter")
      
        case (true) =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("filterActive", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "tenants_filter")
      
      }
    
    }
  
    def indexPageSize(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      // pageNumber 0 and pageSize 200 are omitted, so indexPageSize(3) gives
      // "tenants_pagesize?pageNumber=3" and indexPageSize(0, 50) gives
      // "tenants_pagesize?pageSize=50".
      Call("GET", _prefix + { _defaultPrefix } + "tenants_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def addUser(tenant:Int): Call = {
      
      // The tenant id travels in the query string even though this is a POST target.
      Call("POST", _prefix + { _defaultPrefix } + "tenants/adduser" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("tenant", tenant)))))
    }
  
    def importCustomer(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "tenants/import")
    }
  
    def newTenantModalOK(tenantName:String, tenantId:Integer = null): Call = {
      
      // tenantName is always sent; a null tenantId, the default, is left out and never reaches
      // unbind.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/newTenant_ok" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("tenantName", tenantName)), (if(tenantId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("tenantId", tenantId))))))
    }
  
    def exportUser(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "tenants/exportUser")
    }
  
    def switchToUserAdministration(tenantId:Int): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "tenants/switchUserAdministration" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def save(id:Integer): Call = {
      
      // POST target sharing the "tenants/edit/<id>" path that editTenant reaches by GET.
      Call("POST", _prefix + { _defaultPrefix } + "tenants/edit/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def editTenantWithPage(id:Integer, pageNumber:Int = 0, pageSize:Int = 200): Call = {
      
      // Same default-dropping rule as indexPageSize, with the id added as a path segment, so
      // editTenantWithPage(4, 1) gives "tenants/edit_page/4?pageNumber=1".
      Call("GET", _prefix + { _defaultPrefix } + "tenants/edit_page/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def addWebAuthnPage(userId:Int, tenantId:Int): Call = {
      
      // GET target for the same path and query that addWebAuthn posts to.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/addWebAuthn" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("userId", userId)), Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def moveBankToTenant(bankId:Int, tenantId:Int): Call = {
      
      // Builds a path under "banks/" with two encoded segments, so (4, 9) gives
      // "banks/4/movetotenant/9".
      Call("GET", _prefix + { _defaultPrefix } + "banks/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("bankId", bankId)) + "/movetotenant/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("tenantId", tenantId)))
    }
  
    def newTenantModal(name:String, maxUserCount:Integer, customerId:String = null): Call = {
      
      // name and maxUserCount are always present, in that order; customerId is appended only when
      // it is non-null.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/new" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("name", name)), Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("maxUserCount", maxUserCount)), (if(customerId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("customerId", customerId))))))
    }
  
    def editTenantModal(id:Integer, name:String, maxUserCount:Integer, overview:Boolean): Call = {
      
      // overview is sent only when true, as "overview=true"; false leaves it out entirely.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/editTenant/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("name", name)), Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("maxUserCount", maxUserCount)), if(!overview) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("overview", overview)))))
    }
  
    def editTenant(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "tenants/edit/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)))
    }
  
    def addWebAuthn(userId:Int, tenantId:Int): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "tenants/addWebAuthn" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("userId", userId)), Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def dropUser(tenant:Int): Call = {
      
      // As with addUser, the tenant id is a query parameter of a POST.
      Call("POST", _prefix + { _defaultPrefix } + "tenants/dropuser" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("tenant", tenant)))))
    }
  
    def index(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "tenants")
    }
  
    def newTenantDirect(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "tenants/newTenant")
    }
  
    def exportCustomer(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "tenants/exportCustomer")
    }
  
    def prepareDeleteTenant(id:Int): Call = {
      
      // The id goes into the query string; prepareDeleteTenantDetails puts it in the path.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/preparedelete" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("id", id)))))
    }
  
    def toggleManagingUserPermission(userId:Int, tenantId:Int): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "tenants/toggleManagingUserPermission" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("userId", userId)), Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("tenantId", tenantId)))))
    }
  
    def editTenantModalOKOverview(id:Integer): Call = {
      
      // The id is passed as "?id=..." on a fixed path, while editTenantModalOK places it in the
      // path.
      Call("GET", _prefix + { _defaultPrefix } + "tenants/editTenant_ok" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("id", id)))))
    }
  
  }


}

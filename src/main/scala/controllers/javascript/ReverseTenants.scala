/*
 * Supplies JavaScript reverse routes for the tenant-management endpoints. Each method returns a
 * JavaScriptReverseRoute pairing a controller action name with JS function source, and that
 * function builds a URL from the by-name prefix, the separator from _defaultPrefix and a fixed
 * path, then returns `_wA` with the HTTP method and URL. Path parameters are serialised by the
 * PathBindable's javascriptUnbind and wrapped in encodeURIComponent. Query parameters are passed
 * as a list to `_qS`, with null in place of any optional value the caller left null. The Scala
 * concatenation runs when each method is called, so the prefix is read at that moment.
 */
package controllers.javascript {

  import play.api.mvc.{PathBindable, QueryStringBindable}
  import play.api.routing.JavaScriptReverseRoute

  /**
   * The prefix is a by-name parameter, so a change in its value shows up the next time any route
   * below is built.
   */
  class ReverseTenants(_prefix: => String) {

    // Separator needed between the prefix and the route path
    def _defaultPrefix: String = {
      // Example: prefix "/" yields "" and URL "/tenants"; prefix "/admin" yields "/" and URL
      // "/admin/tenants".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Both userId and tenantId are required Int query parameters, so the JS lists both in the
     * `_qS` call with no null check; toggleTenantUserPermissionModal, addWebAuthnPage, addWebAuthn
     * and toggleManagingUserPermission follow the same pattern under other paths.
     */
    def toggleUserPermission: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.toggleUserPermission",
      """
        function(userId0,tenantId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/toggleUserPermission" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("userId", userId0), (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1)])})
        }
      """
    )
  
    /**
     * Takes no arguments: the tenant to delete is not part of the URL, which is a POST to prefix +
     * "tenants/delete".
     */
    def deleteTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.deleteTenant",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/delete"})
        }
      """
    )
  
    def toggleTenantUserPermissionModal: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.toggleTenantUserPermissionModal",
      """
        function(userId0,tenantId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/toggleTenantUserPermissionModal" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("userId", userId0), (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1)])})
        }
      """
    )
  
    /**
     * The id is a path segment bound as java.lang.Integer and percent-encoded; sort and ascending
     * are optional, and each becomes null in the `_qS` list when the caller passes null. E.g. (7,
     * null, true) gives "tenants/edit_sort/7" with null for sort and the unbound ascending entry
     * in the list.
     */
    def editTenantSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.editTenantSort",
      """
        function(id0,sort1,ascending2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/edit_sort/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + _qS([(sort1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort1)), (ascending2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending2))])})
        }
      """
    )
  
    /**
     * Unlike editTenantModalOKOverview, the id sits inside the path, between "tenants/" and
     * "/editTenant_ok".
     */
    def editTenantModalOK: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.editTenantModalOK",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/editTenant_ok"})
        }
      """
    )
  
    /**
     * Carries id as a path segment bound as Int, whereas prepareDeleteTenant sends it as the id
     * query parameter of "tenants/preparedelete".
     */
    def prepareDeleteTenantDetails: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.prepareDeleteTenantDetails",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/preparedelete"})
        }
      """
    )
  
    /**
     * Both sort and ascending are optional; each is tested against null in JS before being
     * unbound, and a null keeps its place in the `_qS` list as null.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants_sort" + _qS([(sort0 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
        }
      """
    )
  
    /**
     * The argument chooses the HTTP method for the same "tenants_filter" URL: the JS compares it
     * with the JavascriptLiteral renderings of false and true, returning a GET for false and a
     * POST for true; any other value matches neither branch, so the function returns undefined.
     */
    def filter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.filter",
      """
        function(filterActive0) {
        
          if (filterActive0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(false) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants_filter"})
          }
        
          if (filterActive0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Boolean]].to(true) + """) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants_filter"})
          }
        
        }
      """
    )
  
    /**
     * pageNumber is bound as java.lang.Integer and pageSize as Int, but both are null-checked in
     * JS and may be omitted.
     */
    def indexPageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.indexPageSize",
      """
        function(pageNumber0,pageSize1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants_pagesize" + _qS([(pageNumber0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
        }
      """
    )
  
    /**
     * The tenant Int goes in the query string even though the request is a POST; dropUser builds
     * the same shape for "tenants/dropuser".
     */
    def addUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.addUser",
      """
        function(tenant0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/adduser" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenant", tenant0)])})
        }
      """
    )
  
    def importCustomer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.importCustomer",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/import"})
        }
      """
    )
  
    /**
     * tenantName is a required String query parameter, while tenantId is optional and may be null.
     */
    def newTenantModalOK: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.newTenantModalOK",
      """
        function(tenantName0,tenantId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/newTenant_ok" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tenantName", tenantName0), (tenantId1 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("tenantId", tenantId1))])})
        }
      """
    )
  
    def exportUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.exportUser",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/exportUser"})
        }
      """
    )
  
    /**
     * Single required Int tenantId query parameter, sent with GET.
     */
    def switchToUserAdministration: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.switchToUserAdministration",
      """
        function(tenantId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/switchUserAdministration" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId0)])})
        }
      """
    )
  
    /**
     * POSTs to "tenants/edit/{id}", the same path that editTenant requests with GET, so the two
     * routes are told apart only by method.
     */
    def save: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.save",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/edit/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * id is required in the path; pageNumber and pageSize are both optional query values. E.g. (3,
     * 2, null) gives "tenants/edit_page/3" with pageNumber 2 and null for pageSize in the `_qS`
     * list.
     */
    def editTenantWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.editTenantWithPage",
      """
        function(id0,pageNumber1,pageSize2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/edit_page/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + _qS([(pageNumber1 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageNumber", pageNumber1)), (pageSize2 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize2))])})
        }
      """
    )
  
    def addWebAuthnPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.addWebAuthnPage",
      """
        function(userId0,tenantId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/addWebAuthn" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("userId", userId0), (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1)])})
        }
      """
    )
  
    /**
     * Sits under "banks/" rather than "tenants/": bankId and tenantId are both Int path segments,
     * each percent-encoded, so (4, 9) gives "banks/4/movetotenant/9".
     */
    def moveBankToTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.moveBankToTenant",
      """
        function(bankId0,tenantId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("bankId", bankId0)) + "/movetotenant/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1))})
        }
      """
    )
  
    /**
     * The `if (true)` guard means the single GET branch is always taken; name and maxUserCount are
     * always listed, and only customerId is null-checked.
     */
    def newTenantModal: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.newTenantModal",
      """
        function(name0,maxUserCount1,customerId2) {
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/new" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("name", name0), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("maxUserCount", maxUserCount1), (customerId2 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("customerId", customerId2))])})
          }
        
        }
      """
    )
  
    /**
     * Same always-taken `if (true)` shape as newTenantModal, with id in the path, name and
     * maxUserCount always in the query, and overview as an optional Boolean.
     */
    def editTenantModal: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.editTenantModal",
      """
        function(id0,name1,maxUserCount2,overview3) {
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/editTenant/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("name", name1), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("maxUserCount", maxUserCount2), (overview3 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("overview", overview3))])})
          }
        
        }
      """
    )
  
    /**
     * GET counterpart of save on the same "tenants/edit/{id}" path.
     */
    def editTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.editTenant",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/edit/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def addWebAuthn: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.addWebAuthn",
      """
        function(userId0,tenantId1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/addWebAuthn" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("userId", userId0), (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1)])})
        }
      """
    )
  
    def dropUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.dropUser",
      """
        function(tenant0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/dropuser" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenant", tenant0)])})
        }
      """
    )
  
    /**
     * The tenant list route: a GET with no parameters to prefix + "tenants".
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants"})
        }
      """
    )
  
    /**
     * Parameterless GET to "tenants/newTenant"; compare newTenantModal, which requests
     * "tenants/new" with query values.
     */
    def newTenantDirect: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.newTenantDirect",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/newTenant"})
        }
      """
    )
  
    /**
     * Like exportUser and importCustomer, a POST with no URL parameters.
     */
    def exportCustomer: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.exportCustomer",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/exportCustomer"})
        }
      """
    )
  
    /**
     * Counterpart of prepareDeleteTenantDetails that carries id in the query rather than the path.
     */
    def prepareDeleteTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.prepareDeleteTenant",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/preparedelete" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("id", id0)])})
        }
      """
    )
  
    def toggleManagingUserPermission: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.toggleManagingUserPermission",
      """
        function(userId0,tenantId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/toggleManagingUserPermission" + _qS([(""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("userId", userId0), (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("tenantId", tenantId1)])})
        }
      """
    )
  
    /**
     * Sends id as a required java.lang.Integer query parameter on the fixed path
     * "tenants/editTenant_ok".
     */
    def editTenantModalOKOverview: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Tenants.editTenantModalOKOverview",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "tenants/editTenant_ok" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)])})
        }
      """
    )
  
  }


}

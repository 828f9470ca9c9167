/*
 * Builds, for each payment-template action, a JavaScriptReverseRoute that pairs the controller
 * action's name with the source of a JavaScript function that rebuilds that action's HTTP method
 * and URL in the browser. Each function joins the path prefix, an optional slash from
 * _defaultPrefix and a fixed path segment, then adds path or query arguments. The argument text
 * comes from the Play binders' javascriptUnbind source. That source is spliced in as a function
 * expression and called with the parameter name and the caller's value. The script that holds
 * these functions must define _wA and _qS, which receive the method/url object and the query-entry
 * list.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }



package controllers.javascript {

  /**
   * _prefix is by-name, so it is re-read on every call to _defaultPrefix and in every route, and a
   * prefix that changes between calls shows up in the JavaScript built afterwards.
   */
  class ReversePaymentTemplates(_prefix: => String) {
    /**
     * Adds a separator only when the prefix lacks a trailing slash. For example, prefix "/" gives
     * "" and duplicate's URL is "/paymenttemplates/duplicate", while prefix "/app" gives "/" and
     * the URL is "/app/paymenttemplates/duplicate".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Routes with no arguments, like this one, bake the whole URL into the JavaScript as one
     * string and need no binders.
     */
    def duplicate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.duplicate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/duplicate"})
        }
      """
    )
  
    /**
     * The pmtTypeType argument is not checked for null, so the String binder's unbind always runs
     * and the parameter is always put in the query list.
     */
    def create: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.create",
      """
        function(pmtTypeType0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/create" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("pmtTypeType", pmtTypeType0)])})
        }
      """
    )
  
    /**
     * A null selection puts null into the list for _qS in place of an encoded "selection" entry.
     * Any other value is encoded by the Boolean query binder.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.index",
      """
        function(selection0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates" + _qS([(selection0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("selection", selection0))])})
        }
      """
    )
  
    /**
     * The request path here is "paymentstemplates_filterForm", unlike the "paymenttemplates"
     * prefix the other routes use. filterActive gets the same null handling as selection in index.
     */
    def filterForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.filterForm",
      """
        function(filterActive0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "paymentstemplates_filterForm" + _qS([(filterActive0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("filterActive", filterActive0))])})
          }
        
        }
      """
    )
  
    /**
     * Path arguments go through the Integer PathBindable unbind and then encodeURIComponent, so
     * reserved characters in the bound text cannot split the path. For example, id 7 gives
     * "paymenttemplates/7".
     */
    def details: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.details",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def createNewFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.createNewFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/newfolder"})
        }
      """
    )
  
    def moveToFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.moveToFolder",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/move"})
        }
      """
    )
  
    /**
     * The same id segment as details, followed by a fixed "/delete" suffix. For example, id 7
     * gives "paymenttemplates/7/delete".
     */
    def deletePayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.deletePayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/delete"})
        }
      """
    )
  
    def detailsEdit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.detailsEdit",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/edit"})
        }
      """
    )
  
    def duplicatePayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.duplicatePayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/duplicate"})
        }
      """
    )
  
    /**
     * Unlike the "<id>/<action>" routes above, this one puts the id last, after a fixed
     * "changefolder/" segment.
     */
    def changeFolderName: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.changeFolderName",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/changefolder/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Both arguments are always bound, with no null check. The entries reach _qS in the order sort
     * then ascending, which is their order in the query string.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.indexSort",
      """
        function(sort0,ascending1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates_sort" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1)])})
        }
      """
    )
  
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.update",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/update/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    def deleteFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.deleteFolder",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/deletefolder/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * Calls the String binder for pmtType, so the query key here is "pmtType". create uses
     * "pmtTypeType" instead.
     */
    def newTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.newTemplate",
      """
        function(pmtType0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/new" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("pmtType", pmtType0)])})
        }
      """
    )
  
    def generatePayment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.generatePayment",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/" + encodeURIComponent((""" + implicitly[PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/generate"})
        }
      """
    )
  
    /**
     * Three Integer query entries are passed in the order pageNumber, pageSize, folderId. A null
     * folderId still goes through the binder, because there is no null guard.
     */
    def indexPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.indexPage",
      """
        function(pageNumber0,pageSize1,folderId2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates_page" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageSize", pageSize1), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("folderId", folderId2)])})
        }
      """
    )
  
    /**
     * Deletes with no id in the path. This differs from deletePayment and deleteFolder, which both
     * encode an id segment.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.delete",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/delete"})
        }
      """
    )
  
    /**
     * "paymenttemplates/generate" takes no id, while generatePayment builds
     * "paymenttemplates/<id>/generate".
     */
    def generate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PaymentTemplates.generate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "paymenttemplates/generate"})
        }
      """
    )
  
  }


}

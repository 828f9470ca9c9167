/*
 * Builds, for each recipient action, the source of a browser-side JavaScript function that turns
 * its arguments into an HTTP method and URL, so client code can reach server routes without
 * hard-coding paths. Each method returns a Play JavaScriptReverseRoute that pairs the action's
 * qualified name with JavaScript text assembled in Scala. That text splices in the prefix,
 * _defaultPrefix and each binder's javascriptUnbind snippet. Path arguments pass through
 * encodeURIComponent, query arguments are gathered into an array for _qS, and the resulting method
 * and url are handed to _wA. The only state the methods share is the prefix, which is read again
 * every time a route is built.
 */
package controllers.javascript {
  import play.api.routing.JavaScriptReverseRoute
  import play.api.mvc.{ QueryStringBindable, PathBindable }

  /**
   * _prefix is a by-name parameter, so every route method re-evaluates it, and a prefix that
   * changes between calls shows up in routes built afterwards.
   */
  class ReverseRecipients(_prefix: => String) {

    /**
     * Picks the separator between prefix and path so exactly one slash joins them: prefix "/"
     * gives "", so URLs start "/recipients", while prefix "/app" gives "/", so URLs start
     * "/app/recipients".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * sort and ascending are always sent, but onlyMandates is null-checked: a null entry is
     * dropped by _qS, so callers may leave it out and the query string then holds only the first
     * two parameters.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.indexSort",
      """
        function(sort0,ascending1,onlyMandates2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients_sort" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1), (onlyMandates2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("onlyMandates", onlyMandates2))])})
        }
      """
    )
  
    /**
     * type becomes an encoded path segment, so a slash inside the value stays within one segment;
     * mandates, plural here, is always sent as a query parameter.
     */
    def saveNew: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.saveNew",
      """
        function(type0,mandates1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/create/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("type", type0)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandates", mandates1)])})
        }
      """
    )
  
    /**
     * The JavaScript takes mandate first and id second, though id comes first in the URL; swapping
     * the arguments puts the flag in the path and the number in the query.
     */
    def exportRecipient: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.exportRecipient",
      """
        function(mandate0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id1)) + "/export" + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandate", mandate0)])})
        }
      """
    )
  
    /**
     * Unlike exportRecipient, id is the first argument here and mandate the second.
     */
    def rejectRecipient: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.rejectRecipient",
      """
        function(id0,mandate1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/reject/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandate", mandate1)])})
        }
      """
    )
  
    /**
     * Both tenant and onlyMandates are sent unconditionally; unlike index, a null onlyMandates is
     * not filtered out before _qS.
     */
    def indexWithTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.indexWithTenant",
      """
        function(tenant0,onlyMandates1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients_tenant" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("tenant", tenant0), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("onlyMandates", onlyMandates1)])})
        }
      """
    )
  
    /**
     * The sole argument is optional: with null, _qS receives only a null item, so the URL is the
     * bare "recipients" path with no question mark.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.index",
      """
        function(onlyMandates0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients" + _qS([(onlyMandates0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("onlyMandates", onlyMandates0))])})
        }
      """
    )
  
    /**
     * Sends both flags as query parameters of a POST; the single if (true) branch always runs, so
     * this route is the one always returned.
     */
    def indexWithFilter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.indexWithFilter",
      """
        function(active0,onlyMandates1) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients_filter" + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("active", active0), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("onlyMandates", onlyMandates1)])})
          }
        
        }
      """
    )
  
    /**
     * Collection-level export with no id segment, in contrast to exportRecipient's per-record
     * "recipients/{id}/export".
     */
    def exportIds: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.exportIds",
      """
        function(mandate0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/export" + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandate", mandate0)])})
        }
      """
    )
  
    /**
     * Shares the "recipients/{id}" path of edit but appends "/edit"; keep the two distinct when
     * changing either.
     */
    def editMode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.editMode",
      """
        function(id0,mandates1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/edit" + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandates", mandates1)])})
        }
      """
    )
  
    /**
     * Argument order is mandates then id, mirroring exportRecipient and deleteRecipient rather
     * than editMode or update.
     */
    def duplicateRecipient: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.duplicateRecipient",
      """
        function(mandates0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id1)) + "/duplicate" + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandates", mandates0)])})
        }
      """
    )
  
    /**
     * pageNumber and pageSize are always included, while onlyMandates is guarded by a null check
     * and omitted when null.
     */
    def indexWithPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.indexWithPage",
      """
        function(pageNumber0,pageSize1,onlyMandates2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients_pages" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageSize", pageSize1), (onlyMandates2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("onlyMandates", onlyMandates2))])})
        }
      """
    )
  
    /**
     * POST with id as an encoded path segment after "update/"; the mandates flag rides in the
     * query string.
     */
    def update: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.update",
      """
        function(id0,mandates1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/update/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandates", mandates1)])})
        }
      """
    )
  
    /**
     * No query parameters, so _qS is not called and the URL ends at "/convert".
     */
    def convertDTAZVToSEPA: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.convertDTAZVToSEPA",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/convert"})
        }
      """
    )
  
    /**
     * Here type is an optional query parameter, dropped when null, whereas saveNew requires it as
     * a path segment.
     */
    def create: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.create",
      """
        function(type0,mandates1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/new" + _qS([(type0 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("type", type0)), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandates", mandates1)])})
        }
      """
    )
  
    /**
     * POST whose only parameter is the mandate flag.
     */
    def importFileConfig: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.importFileConfig",
      """
        function(mandate0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/importconfig" + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandate", mandate0)])})
        }
      """
    )
  
    /**
     * type fills the path, tenantId is omitted when null, and fileId and mandate are always sent;
     * the arguments must be passed in the order type, tenantId, fileId, mandate.
     */
    def importFileStore: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.importFileStore",
      """
        function(type0,tenantId1,fileId2,mandate3) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/importstore/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("type", type0)) + _qS([(tenantId1 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("tenantId", tenantId1)), (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("fileId", fileId2), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandate", mandate3)])})
        }
      """
    )
  
    /**
     * Same shape as convertDTAZVToSEPA, differing only in the "/convertsepaforeign" suffix.
     */
    def convertDTAZVToSEPAForeign: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.convertDTAZVToSEPAForeign",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/convertsepaforeign"})
        }
      """
    )
  
    /**
     * Takes no arguments and always yields the same GET URL under "ws/recipients".
     */
    def csvImportController: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.csvImportController",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/recipients/csvimportcontroller"})
        }
      """
    )
  
    /**
     * Like exportRecipient, takes mandate before id.
     */
    def deleteRecipient: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.deleteRecipient",
      """
        function(mandate0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id1)) + "/delete" + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandate", mandate0)])})
        }
      """
    )
  
    /**
     * Collection-level duplicate with no id, unlike duplicateRecipient.
     */
    def duplicate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.duplicate",
      """
        function(mandates0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/duplicate" + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandates", mandates0)])})
        }
      """
    )
  
    /**
     * Bulk delete without an id segment; compare deleteRecipient, which targets
     * "recipients/{id}/delete".
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.delete",
      """
        function(mandate0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/delete" + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandate", mandate0)])})
        }
      """
    )
  
    /**
     * GET counterpart of the POST import routes, using the same mandate query parameter.
     */
    def importFile: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.importFile",
      """
        function(mandate0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/import" + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandate", mandate0)])})
        }
      """
    )
  
    /**
     * Same layout as rejectRecipient, under "confirm/" instead of "reject/".
     */
    def confirmRecipient: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.confirmRecipient",
      """
        function(id0,mandate1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/confirm/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandate", mandate1)])})
        }
      """
    )
  
    /**
     * The URL has no suffix after the id, which separates it from editMode.
     */
    def edit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.edit",
      """
        function(id0,mandates1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("mandates", mandates1)])})
        }
      """
    )
  
    /**
     * The branch is chosen in the browser: when ids0 equals the JavaScript literal rendered from
     * an empty Scala string, the URL stops at "recipients/checkvopnames"; otherwise ids0 is
     * appended as an encoded segment. The equality test must stay first, because the later branch
     * matches any value.
     */
    def updateVopNamesPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.updateVopNamesPage",
      """
        function(ids0) {
        
          if (ids0 == """ + implicitly[play.api.mvc.JavascriptLiteral[String]].to("") + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/checkvopnames"})
          }
        
          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/checkvopnames/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ids", ids0))})
          }
        
        }
      """
    )
  
    /**
     * id is optional: with null, the URL is plain "recipients/vopnames"; otherwise it carries "id"
     * as a query parameter.
     */
    def updateVopNames: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Recipients.updateVopNames",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "recipients/vopnames" + _qS([(id0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))])})
        }
      """
    )
  
  }

}

/*
 * Builds client-side route functions for bank pages. Each member wraps a name and a JavaScript
 * function source in a JavaScriptReverseRoute, which a JavaScript router script exposes under that
 * dotted name. When called in the browser, the function returns the result of the router's _wA
 * helper for an HTTP method and a URL. The URL is the by-name _prefix, then the separator from
 * _defaultPrefix, then "banks/" and the encoded path segments, then an optional query string from
 * _qS. _prefix is re-read on every route access, so a changed application context is picked up
 * without rebuilding the class.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext


package controllers.javascript {
  import ReverseRouteContext.empty

  // JavaScript reverse routes for the BankDetails controller
  class ReverseBankDetails(_prefix: => String) {

    /**
     * Returns the separator between the prefix and "banks/", so the two never join with a double
     * slash or with none. For example, a prefix of "/" gives "" and the URL "/banks/7", while
     * "/app" gives "/" and "/app/banks/7".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The Scala pieces are spliced in when this source string is built, so with prefix "/app" the
     * JavaScript reads url:"/app/" + "banks/" + ... The id goes through the Int path unbinder's
     * JavaScript, then encodeURIComponent. When tab1 is null, the list passed to _qS holds null,
     * so no tab parameter appears in the query string.
     */
    def reIniGet: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.reIniGet",
      """
        function(id0,tab1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/reIni" + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * Same shape as reIniGet: the id is the only path parameter and tab is optional, but the path
     * ends in "/iniLetter".
     */
    def showIniLetter: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.showIniLetter",
      """
        function(id0,tab1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/iniLetter" + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * POST with only an id, and no query string is built. The id uses the java.lang.Integer
     * unbinder rather than Int, so the matching server route declares a boxed parameter.
     */
    def deleteQuestion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.deleteQuestion",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/deleteQuestion"})
        }
      """
    )
  
    /**
     * POST to the bare "banks/<id>" path, which is also the path that index reads with GET, so the
     * HTTP method alone separates them.
     */
    def submit: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.submit",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )
  
    /**
     * GET on "banks/<id>" with an optional tab, for example id 7 and tab "keys" gives
     * "banks/7?tab=keys" after the prefix.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.index",
      """
        function(id0,tab1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * GET half of a pair with changeSignatureVersionPost, which shares the "/renewKeys" path and
     * takes the same arguments.
     */
    def changeSignatureVersionGet: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.changeSignatureVersionGet",
      """
        function(id0,tab1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/renewKeys" + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * POST half of the "/copyBank" pair, with the same URL as copyBankGet, so a caller chooses the
     * action by picking this route instead of that one.
     */
    def copyBankPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.copyBankPost",
      """
        function(id0,tab1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/copyBank" + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * GET on "/protocol" with no version segment, unlike changeProtocolVersionGet, which adds
     * "/protocol/<toVersion>".
     */
    def updateProtocolVersionGet: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.updateProtocolVersionGet",
      """
        function(id0,tab1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/protocol" + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * Takes two path parameters: the id and target are each unbound and URL-encoded separately, so
     * a target holding "/" stays inside one segment. tab shifts to the third argument, tab2.
     */
    def upgradeProtocolVersionPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.upgradeProtocolVersionPost",
      """
        function(id0,target1,tab2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/protocol_upgrade/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("target", target1)) + _qS([(tab2 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab2))])})
        }
      """
    )
  
    /**
     * Unlike the other routes with a tab, tab1 is unbound without a null check, so the String
     * unbinder always runs and its output is always passed to _qS.
     */
    def printHTD: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.printHTD",
      """
        function(id0,tab1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/printHTD" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1)])})
        }
      """
    )
  
    /**
     * POST counterpart of reIniGet, with the same "/reIni" URL and arguments.
     */
    def reIniPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.reIniPost",
      """
        function(id0,tab1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/reIni" + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * POST with only an id and a fixed "/activateQuestion" suffix. It has no tab argument and no
     * query string.
     */
    def activateQuestion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.activateQuestion",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/activateQuestion"})
        }
      """
    )
  
    /**
     * GET on "/htdUpdate", with the id as an Int path value and an optional tab.
     */
    def runHTDUpdate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.runHTDUpdate",
      """
        function(id0,tab1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/htdUpdate" + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * POST on "/updateBankKeys"; the id uses the java.lang.Integer unbinder, and tab is added only
     * when it is not null.
     */
    def updateBankKeys: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.updateBankKeys",
      """
        function(id0,tab1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/updateBankKeys" + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * GET half of the "/protocol_upgrade/<target>" pair, with the same argument order as
     * upgradeProtocolVersionPost: id, target, then tab.
     */
    def upgradeProtocolVersionGet: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.upgradeProtocolVersionGet",
      """
        function(id0,target1,tab2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/protocol_upgrade/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("target", target1)) + _qS([(tab2 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab2))])})
        }
      """
    )
  
    /**
     * GET half of the "/lockBank" pair, and lockBankPost builds the identical URL.
     */
    def lockBankGet: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.lockBankGet",
      """
        function(id0,tab1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/lockBank" + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * POST with only an id, mirroring activateQuestion but ending in "/deactivateQuestion".
     */
    def deactivateQuestion: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.deactivateQuestion",
      """
        function(id0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/deactivateQuestion"})
        }
      """
    )
  
    /**
     * POST half of the "/renewKeys" pair, so the URL matches changeSignatureVersionGet for the
     * same id and tab.
     */
    def changeSignatureVersionPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.changeSignatureVersionPost",
      """
        function(id0,tab1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/renewKeys" + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * The toVersion argument becomes a path segment after "/protocol/" and is encoded on its own.
     * For example, id 3 and toVersion "H004" give "banks/3/protocol/H004" before any query string.
     */
    def changeProtocolVersionGet: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.changeProtocolVersionGet",
      """
        function(id0,toVersion1,tab2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/protocol/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("toVersion", toVersion1)) + _qS([(tab2 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab2))])})
        }
      """
    )
  
    /**
     * GET on "banks/<id>/edit", with the boxed Integer id unbinder used by index and an optional
     * tab.
     */
    def indexEditMode: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.indexEditMode",
      """
        function(id0,tab1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id0)) + "/edit" + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * GET half of the "/copyBank" pair, and copyBankPost builds the identical URL.
     */
    def copyBankGet: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.copyBankGet",
      """
        function(id0,tab1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/copyBank" + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * POST counterpart of lockBankGet, with the same "/lockBank" URL and arguments.
     */
    def lockBankPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.lockBankPost",
      """
        function(id0,tab1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/lockBank" + _qS([(tab1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab1))])})
        }
      """
    )
  
    /**
     * POST to "/protocol_downgrade/<target>", with id and target encoded as separate segments like
     * the upgrade routes. There is no GET route for this path.
     */
    def downgradeProtocolVersionPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BankDetails.downgradeProtocolVersionPost",
      """
        function(id0,target1,tab2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "banks/" + encodeURIComponent((""" + implicitly[PathBindable[Int]].javascriptUnbind + """)("id", id0)) + "/protocol_downgrade/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("target", target1)) + _qS([(tab2 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("tab", tab2))])})
        }
      """
    )
  
  }

}

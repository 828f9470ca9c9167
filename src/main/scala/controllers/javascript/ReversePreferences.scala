/*
 * Builds Play JavaScriptReverseRoute values for the Preferences controller actions. Each method
 * pairs an action name with the source of a JavaScript function that passes an HTTP method and a
 * URL to _wA. URLs are the by-name _prefix, then _defaultPrefix, then a path under "preferences"
 * or "settings". The only argument in this file is an optional tenantId query parameter. Several
 * paths are shared by a GET and a POST route, so the HTTP method is what tells those actions
 * apart.
 */
import play.api.routing.JavaScriptReverseRoute


import _root_.play.api.mvc.QueryStringBindable

package controllers.javascript {

  class ReversePreferences(_prefix: => String) {

    // Adds a separating slash unless the prefix already ends with one
    def _defaultPrefix: String = {
      // With a prefix of "/" the result is "", so showPreferences resolves to "/preferences" and
      // not "//preferences".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Shares "preferences/defaults" with storeDefaultPreferences; this route uses GET and that one
     * uses POST.
     */
    def loadDefaultPreferences: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Preferences.loadDefaultPreferences",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "preferences/defaults"})
        }
      """
    )
  
    def changePassword: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Preferences.changePassword",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "settings/changepassword"})
        }
      """
    )
  
    /**
     * tenantId is optional. Passing null or leaving it out puts a null entry in the _qS list, so
     * the URL can be just ".../settings/defaults".
     */
    def loadDefaultAdminPreferences: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Preferences.loadDefaultAdminPreferences",
      """
        function(tenantId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "settings/defaults" + _qS([(tenantId0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("tenantId", tenantId0))])})
        }
      """
    )
  
    def unlockAllPayments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Preferences.unlockAllPayments",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "settings/unlockallpayments"})
        }
      """
    )
  
    def cleanupTransfers: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Preferences.cleanupTransfers",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "settings/cleanuptransfer"})
        }
      """
    )
  
    /**
     * Shares the "settings" path and the optional tenantId with updateAdminPreferences and differs
     * from it only by using GET rather than POST.
     */
    def showAdminPreferences: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Preferences.showAdminPreferences",
      """
        function(tenantId0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "settings" + _qS([(tenantId0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("tenantId", tenantId0))])})
        }
      """
    )
  
    def storeDefaultPreferences: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Preferences.storeDefaultPreferences",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "preferences/defaults"})
        }
      """
    )
  
    def cleanupDes: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Preferences.cleanupDes",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "settings/cleanupdes"})
        }
      """
    )
  
    /**
     * The POST still carries tenantId in the query string, bound by the Integer
     * QueryStringBindable. The generated code itself adds nothing to a request body.
     */
    def updateAdminPreferences: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Preferences.updateAdminPreferences",
      """
        function(tenantId0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "settings" + _qS([(tenantId0 == null ? null : (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("tenantId", tenantId0))])})
        }
      """
    )
  
    def showPreferences: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Preferences.showPreferences",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "preferences"})
        }
      """
    )
  
    /**
     * Like the other cleanup and unlock routes, it takes no arguments and issues a GET to a fixed
     * "settings/..." path.
     */
    def cleanupCm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Preferences.cleanupCm",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "settings/cleanupcm"})
        }
      """
    )
  
    /**
     * Shares the "preferences" path with showPreferences, using POST where that route uses GET.
     */
    def updatePreferences: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Preferences.updatePreferences",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "preferences"})
        }
      """
    )
  
  }

}

/*
 * Generates the JavaScript route functions for the Logins controller actions, each a
 * JavaScriptReverseRoute holding the action name and a function body. That body joins the prefix,
 * the separator from _defaultPrefix and a fixed path, then passes the method and URL to _wA.
 * Several URLs are served by both a GET and a POST route, so callers choose the function by the
 * HTTP method it needs, not by its path. The by-name prefix is evaluated again on every route
 * call.
 */
package controllers.javascript {
  import play.api.mvc.{PathBindable, QueryStringBindable}
  import play.api.routing.JavaScriptReverseRoute

  class ReverseLogins(_prefix: => String) {

    /**
     * Gives "" when the prefix already ends in a slash and "/" otherwise, so "/" plus "login"
     * becomes "/login" and "/app" becomes "/app/login".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * POST counterpart of webAuthnMigration on the same "login/migration/<random>" URL. random is
     * unbound as a String path value and then URI-encoded, so a "/" inside it cannot split the
     * segment.
     */
    def webAuthnMigrationPost: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.webAuthnMigrationPost",
      """
        function(random0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login/migration/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("random", random0))})
        }
      """
    )
  
    /**
     * Takes no arguments, so the URL depends only on the prefix read when the route is built.
     */
    def openIdLogOff: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.openIdLogOff",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "logoff/openid"})
        }
      """
    )
  
    def logoff: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.logoff",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "logoff"})
        }
      """
    )
  
    /**
     * Posts to "login/license/<username>" without the "/invalid" suffix that the GET route
     * invalidLicense appends.
     */
    def invalidLicenseUpdate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.invalidLicenseUpdate",
      """
        function(username0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login/license/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("username", username0))})
        }
      """
    )
  
    /**
     * userName has no null guard, so it is always unbound into the query string, unlike the
     * optional arguments of openIdLogin.
     */
    def loginWithYubikey: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.loginWithYubikey",
      """
        function(userName0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login/yubikey" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("userName", userName0)])})
        }
      """
    )
  
    /**
     * Posts to "login/license" with no argument, distinct from the per-user
     * "login/license/<username>" routes.
     */
    def licenseCheck: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.licenseCheck",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login/license"})
        }
      """
    )
  
    /**
     * language is a required query value, so switchLang("de") under prefix "/" yields roughly
     * "/switchlang?language=de".
     */
    def switchLang: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.switchLang",
      """
        function(language0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "switchlang" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("language", language0)])})
        }
      """
    )
  
    /**
     * All three query arguments are optional. Each null argument becomes a null list entry that
     * _qS leaves out, so openIdLogin(null, null, null) gives just "/login/openid" under prefix
     * "/".
     */
    def openIdLogin: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.openIdLogin",
      """
        function(code0,error1,error_description2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login/openid" + _qS([(code0 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("code", code0)), (error1 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("error", error1)), (error_description2 == null ? null : (""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("error_description", error_description2))])})
        }
      """
    )
  
    /**
     * Posts to the fixed "login/setup" URL and takes no arguments.
     */
    def createUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.createUser",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login/setup"})
        }
      """
    )
  
    def deImpersonate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.deImpersonate",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login/deimpersonate"})
        }
      """
    )
  
    /**
     * The encoded username sits between "login/license/" and "/invalid", so "u1" under prefix "/"
     * gives "/login/license/u1/invalid".
     */
    def invalidLicense: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.invalidLicense",
      """
        function(username0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login/license/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("username", username0)) + "/invalid"})
        }
      """
    )
  
    /**
     * Same required userName query as loginWithYubikey, but as a GET to "loginUser".
     */
    def indexUser: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.indexUser",
      """
        function(userName0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "loginUser" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("userName", userName0)])})
        }
      """
    )
  
    /**
     * Shares the "setup/addWebAuthnPage" URL with the GET route addWebAuthnPage, and only the
     * method differs.
     */
    def addWebAuthn: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.addWebAuthn",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/addWebAuthnPage"})
        }
      """
    )
  
    /**
     * GET on the same "login/migration/<random>" URL that webAuthnMigrationPost posts to, with the
     * same encoding of random.
     */
    def webAuthnMigration: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.webAuthnMigration",
      """
        function(random0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login/migration/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("random", random0))})
        }
      """
    )
  
    /**
     * GET on "login", the same URL that the login route posts to.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.index",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "login"})
        }
      """
    )
  
    /**
     * GET side of the URL that addWebAuthn posts to.
     */
    def addWebAuthnPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.addWebAuthnPage",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "setup/addWebAuthnPage"})
        }
      """
    )
  
    /**
     * POST on "login", paired with the GET route index, and takes no arguments.
     */
    def login: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Logins.login",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "login"})
        }
      """
    )
  
  }


}

package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseYubikeys(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.index",
      """
        function(userId0) {

          if (userId0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys"})
          }

          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("userId", userId0))})
          }

        }
      """
    )

    def addTokenPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.addTokenPage",
      """
        function(userId0) {

          if (userId0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/add"})
          }

          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/add/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("userId", userId0))})
          }

        }
      """
    )

    def addToken: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.addToken",
      """
        function(userId0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/add" + _qS([(userId0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("userId", userId0))])})
        }
      """
    )

    def addOath: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.addOath",
      """
        function(token0,encryptedURI1,userId2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/addOath" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("token", token0), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("encryptedURI", encryptedURI1), (userId2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("userId", userId2))])})
        }
      """
    )

    def addOathPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.addOathPage",
      """
        function(userId0) {

          if (userId0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/addOath"})
          }

          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/addOath/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("userId", userId0))})
          }

        }
      """
    )

    def addWebAuthn: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.addWebAuthn",
      """
        function(userId0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/addWebAuthn" + _qS([(userId0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("userId", userId0))])})
        }
      """
    )

    def addWebAuthnPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.addWebAuthnPage",
      """
        function(userId0) {

          if (userId0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/addWebAuthn"})
          }

          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/addWebAuthn/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("userId", userId0))})
          }

        }
      """
    )

    def editDescription: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.editDescription",
      """
        function(tokenId0,userId1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/edit/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("tokenId", tokenId0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("userId", userId1))})
        }
      """
    )

    def removeTokenPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.removeTokenPage",
      """
        function(tokenId0,userId1) {

          if (userId1 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/remove/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("tokenId", tokenId0))})
          }

          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/remove/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("tokenId", tokenId0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("userId", userId1))})
          }

        }
      """
    )

    def removeToken: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.removeToken",
      """
        function(tokenId0,userId1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/remove/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("tokenId", tokenId0)) + _qS([(userId1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("userId", userId1))])})
        }
      """
    )

    def indexFromTenant: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.indexFromTenant",
      """
        function(userId0,tenantId1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("tenantId", tenantId1)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("userId", userId0))})
        }
      """
    )

    def pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.pageSize",
      """
        function(pageNumber0,pageSize1,userId2) {

          if (userId2 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys_page" + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
          }

          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys_page/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("userId", userId2)) + _qS([(pageNumber0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber0)), (pageSize1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize1))])})
          }

        }
      """
    )

    def sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Yubikeys.sort",
      """
        function(sort0,ascending1,userId2) {

          if (userId2 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys_sort" + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
          }

          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "yubikeys_sort/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("userId", userId2)) + _qS([(sort0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort0)), (ascending1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1))])})
          }

        }
      """
    )

  }


}

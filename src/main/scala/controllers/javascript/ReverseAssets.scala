import play.api.routing.JavaScriptReverseRoute

package controllers.javascript {
  import play.core.routing.ReverseRouteContext.empty

  class ReverseAssets(_prefix: => String) {

    // Slash to put between the prefix and a route path, unless the prefix already ends with one
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Unlike other path parameters, file is not passed through encodeURIComponent, so slashes in
     * it remain path separators.
     */
    def versioned: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Assets.versioned",
      """
        function(file1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "assets/1.18.54/" + (""" + implicitly[play.api.mvc.PathBindable[controllers.Assets.Asset]].javascriptUnbind + """)("file", file1)})
        }
      """
    )
  
  }


}

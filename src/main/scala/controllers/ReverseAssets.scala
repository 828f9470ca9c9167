/*
 * Builds the GET Call for a public asset by joining the by-name prefix, a slash only when the
 * prefix lacks one, a fixed versioned segment and the file bound by PathBindable.
 */
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.ReverseRouteContext
import _root_.controllers.Assets.Asset


package controllers {

  class ReverseAssets(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def versioned(file:Asset): Call = {
      // Route context that lets the asset binder resolve files under /public
      implicit lazy val _rrc = new ReverseRouteContext(Map(("path", "/public"))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "assets/1.18.54/" + implicitly[PathBindable[Asset]].unbind("file", file))
    }
  
  }

}

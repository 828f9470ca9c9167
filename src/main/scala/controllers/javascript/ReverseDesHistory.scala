/*
 * Builds the JavaScript route functions for the DesHistory controller actions, each a Play
 * JavaScriptReverseRoute that pairs the action name with a JavaScript function body. Every
 * function joins the prefix, the separator from _defaultPrefix and a fixed path, then hands the
 * method and URL to _wA. Path arguments are URI-encoded, and query arguments are gathered into a
 * list for _qS. The prefix is a by-name parameter, so it is read each time a route is built, not
 * when the JavaScript runs.
 */
package controllers.javascript {
  import play.api.mvc.{PathBindable, QueryStringBindable}
  import play.api.routing.JavaScriptReverseRoute

  class ReverseDesHistory(_prefix: => String) {

    /**
     * Returns the separator so exactly one slash joins the prefix and each path. A prefix of "/"
     * gives "" and the URL "/deshistory", while "/app" gives "/" and "/app/deshistory".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * sort and ascending are always unbound into the query, but signed is tested for null first.
     * _qS drops a null entry, so leaving out signed yields a URL without it.
     */
    def indexSort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.indexSort",
      """
        function(sort0,ascending1,signed2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory_sort" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("sort", sort0), (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending1), (signed2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed2))])})
        }
      """
    )
  
    /**
     * signed comes first even though it lands in the query, and ids becomes the encoded path
     * segment. For save(true, "1,2") under prefix "/", the URL is roughly
     * "/deshistory/save/1%2C2?signed=true". Here signed has no null guard.
     */
    def save: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.save",
      """
        function(signed0,ids1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/save/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ids", ids1)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0)])})
        }
      """
    )
  
    /**
     * Same shape as save, with the fixed segment "deshistory/print/" instead.
     */
    def print: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.print",
      """
        function(signed0,ids1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/print/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("ids", ids1)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0)])})
        }
      """
    )
  
    /**
     * signed is optional: a null argument leaves only a null in the list, so the URL is the bare
     * "deshistory" path.
     */
    def index: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.index",
      """
        function(signed0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory" + _qS([(signed0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0))])})
        }
      """
    )
  
    /**
     * id is unbound as an Integer path value after "deshistory/exportcsv/", while signed stays
     * optional.
     */
    def exportHistory: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.exportHistory",
      """
        function(signed0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/exportcsv/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id1)) + _qS([(signed0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0))])})
        }
      """
    )
  
    /**
     * pageNumber and pageSize are always unbound as Integer query values, and signed only when it
     * is not null.
     */
    def indexPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.indexPage",
      """
        function(pageNumber0,pageSize1,signed2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory_page" + _qS([(""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber0), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageSize", pageSize1), (signed2 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed2))])})
        }
      """
    )
  
    /**
     * The if (true) condition is constant, so this always returns the POST call, and active is
     * left out of the query when null.
     */
    def filterRejected: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.filterRejected",
      """
        function(active0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/filterrejected" + _qS([(active0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("active", active0))])})
          }
        
        }
      """
    )
  
    /**
     * signed and pageNumber are both required query values, and id sits in the path.
     */
    def paymentDetails: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.paymentDetails",
      """
        function(signed0,id1,pageNumber2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/paymentdetails/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0), (""" + implicitly[QueryStringBindable[java.lang.Integer]].javascriptUnbind + """)("pageNumber", pageNumber2)])})
        }
      """
    )
  
    /**
     * Like paymentDetails without the page number, under "deshistory/printprotocol/".
     */
    def printProtocol: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.printProtocol",
      """
        function(signed0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/printprotocol/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0)])})
        }
      """
    )
  
    /**
     * Mirrors filterRejected against "deshistory/filtersigned", and it is always a POST.
     */
    def filterSigned: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.filterSigned",
      """
        function(active0) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/filtersigned" + _qS([(active0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("active", active0))])})
          }
        
        }
      """
    )
  
    /**
     * id is the only segment after "deshistory/", so an id of 7 under prefix "/" gives
     * "/deshistory/7", plus signed only when given.
     */
    def details: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DesHistory.details",
      """
        function(signed0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "deshistory/" + encodeURIComponent((""" + implicitly[PathBindable[java.lang.Integer]].javascriptUnbind + """)("id", id1)) + _qS([(signed0 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("signed", signed0))])})
        }
      """
    )
  
  }


}

package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseDtiView(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def dti: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DtiView.dti",
      """
        function(id0,stmt1,selectedIds2) {

          if (id0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(-1) + """ && stmt1 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti" + _qS([(selectedIds2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("selectedIds", selectedIds2))])})
          }

          if (stmt1 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + _qS([(selectedIds2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("selectedIds", selectedIds2))])})
          }

          if (true) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("stmt", stmt1)) + _qS([(selectedIds2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("selectedIds", selectedIds2))])})
          }

        }
      """
    )

    def dtiByBooking: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DtiView.dtiByBooking",
      """
        function(id0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti/b/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0))})
        }
      """
    )

    def dti_filterForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DtiView.dti_filterForm",
      """
        function(id0,stmt1,bookingId2,filterActive3) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti_filterForm" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("id", id0), (stmt1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("stmt", stmt1)), (bookingId2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("bookingId", bookingId2)), (filterActive3 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("filterActive", filterActive3))])})
        }
      """
    )

    def dti_pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DtiView.dti_pageSize",
      """
        function(id0,stmt1,bookingId2,pageNumber3,pageSize4) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti_pagesize" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("id", id0), (stmt1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("stmt", stmt1)), (bookingId2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("bookingId", bookingId2)), (pageNumber3 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber3)), (pageSize4 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize4))])})
        }
      """
    )

    def dti_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DtiView.dti_sort",
      """
        function(id0,stmt1,bookingId2,sort3,ascending4) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti_sort" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("id", id0), (stmt1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("stmt", stmt1)), (bookingId2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("bookingId", bookingId2)), (sort3 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort3)), (ascending4 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending4))])})
        }
      """
    )

  }


}

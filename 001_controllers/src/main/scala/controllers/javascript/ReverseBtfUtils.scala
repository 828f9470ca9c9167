package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseBtfUtils(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def getDefaultSendParams: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BtfUtils.getDefaultSendParams",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "btf/defaultsendparams"})
        }
      """
    )

    def changeDefaultSendParams: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BtfUtils.changeDefaultSendParams",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "btf/defaultsendparams/change"})
        }
      """
    )

    def mergeBtfString: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BtfUtils.mergeBtfString",
      """
        function(serviceName0,serviceOption1,scope2,container3,message4,variant5,version6,format7,emptyAllowed8) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "btf/merge" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("serviceName", serviceName0), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("serviceOption", serviceOption1), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("scope", scope2), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("container", container3), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("message", message4), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("variant", variant5), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("version", version6), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("format", format7), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("emptyAllowed", emptyAllowed8)])})
        }
      """
    )

    def splitBtfString: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.BtfUtils.splitBtfString",
      """
        function(btfString0,fetchTypeOrPmtTypeName1,bankId2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "btf/split" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("btfString", btfString0), (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("fetchTypeOrPmtTypeName", fetchTypeOrPmtTypeName1), (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("bankId", bankId2)])})
        }
      """
    )

  }


}

/*
 * Builds Play Call values for the btf routes: two POSTs under btf/defaultsendparams, and two GETs
 * whose inputs travel entirely in the query string. Each URL is the by-name _prefix, the separator
 * from _defaultPrefix and the fixed path, with no stored state.
 */
import play.api.mvc.Call


package controllers {

  class ReverseBtfUtils(_prefix: => String) {
    /**
     * Gives empty or "/", depending on whether the prefix already ends with a slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def getDefaultSendParams(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "btf/defaultsendparams")
    }

    def changeDefaultSendParams(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "btf/defaultsendparams/change")
    }

    /**
     * All nine values are always sent, in parameter order from serviceName to emptyAllowed, and
     * each is URL-encoded by the String binder; none is dropped for being empty.
     */
    def mergeBtfString(serviceName:String, serviceOption:String, scope:String, container:String, message:String, variant:String, version:String, format:String, emptyAllowed:String): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "btf/merge" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("serviceName", serviceName)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("serviceOption", serviceOption)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("scope", scope)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("container", container)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("message", message)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("variant", variant)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("version", version)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("format", format)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("emptyAllowed", emptyAllowed)))))
    }

    /**
     * All three values are always sent; bankId is an Int, so bankId 7 adds bankId=7 after the two
     * string keys.
     */
    def splitBtfString(btfString:String, fetchTypeOrPmtTypeName:String, bankId:Int): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "btf/split" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("btfString", btfString)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("fetchTypeOrPmtTypeName", fetchTypeOrPmtTypeName)), Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("bankId", bankId)))))
    }

  }


}

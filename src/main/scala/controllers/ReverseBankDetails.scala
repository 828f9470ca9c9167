/*
 * Builds Play Call values, each pairing an HTTP method with a URL under banks/{id}, so views and
 * controllers can link to or post to these routes without writing paths by hand. Every method
 * joins the by-name prefix, the separator from _defaultPrefix, "banks/", the id encoded through
 * PathBindable, an optional fixed suffix or extra path segment, and finally the query string. The
 * prefix is re-evaluated on each call, so a prefix that changes at runtime is picked up. No state
 * is kept between calls.
 */
package controllers

import play.core.routing._
import play.core.routing.HandlerInvokerFactory._

import play.api.mvc._

// Reverse router for the bank detail routes; a tab equal to its default is left out of the query string.
class ReverseBankDetails(_prefix: => String) {

  /**
   * Adds a slash only when the prefix lacks a trailing one. For example, "/app/" gives
   * "/app/banks/7" and "/app" also gives "/app/banks/7", while an empty prefix gives "/banks/7".
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

/**
 * GET and reIniPost build the same URL and differ only in method. The copyBank, lockBank,
 * renewKeys and protocol_upgrade pairs below follow the same pattern.
 */
def reIniGet(id:Int, tab:String = "bank"): Call = {
   // queryString drops None entries and adds nothing when none remain. For example, id 5 with tab
   // "bank" gives "/banks/5/reIni", and tab "keys" gives "/banks/5/reIni?tab=keys".
   Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/reIni" + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

def showIniLetter(id:Int, tab:String = "bank"): Call = {
   Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/iniLetter" + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

/**
 * Has no tab parameter, so the URL never carries a query string.
 */
def deleteQuestion(id:java.lang.Integer): Call = {
   // dynamicString escapes the unbound id so that it forms a single path segment.
   Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/deleteQuestion")
}
                                                

/**
 * Uses the bare banks/{id} path, the same one index uses with GET, and adds no suffix or query.
 */
def submit(id:java.lang.Integer): Call = {
   Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)))
}
                                                

/**
 * With the default tab the result is just the bank path, for example "/banks/3".
 */
def index(id:java.lang.Integer, tab:String = "bank"): Call = {
   Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

/**
 * Targets the renewKeys path despite the method name, the same path as changeSignatureVersionPost.
 */
def changeSignatureVersionGet(id:Int, tab:String = "bank"): Call = {
   Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/renewKeys" + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

def copyBankPost(id:Int, tab:String = "bank"): Call = {
   Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/copyBank" + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

/**
 * Ends at "protocol" with no further segment, unlike changeProtocolVersionGet, which appends a
 * version segment.
 */
def updateProtocolVersionGet(id:Int, tab:String = "bank"): Call = {
   Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/protocol" + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

/**
 * target becomes its own path segment after "protocol_upgrade/". Because dynamicString escapes it,
 * a "/" inside target does not open a new segment.
 */
def upgradeProtocolVersionPost(id:Int, target:String, tab:String = "bank"): Call = {
   Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/protocol_upgrade/" + dynamicString(implicitly[PathBindable[String]].unbind("target", target)) + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

/**
 * tab has no default here and is always written. For example, id 2 with tab "bank" gives
 * "/banks/2/printHTD?tab=bank", whereas the other methods would drop that value.
 */
def printHTD(id:java.lang.Integer, tab:String): Call = {
   Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/printHTD" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

def reIniPost(id:Int, tab:String = "bank"): Call = {
   Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/reIni" + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

/**
 * Like deleteQuestion and deactivateQuestion, this takes a boxed java.lang.Integer id and adds no
 * query string.
 */
def activateQuestion(id:java.lang.Integer): Call = {
   Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/activateQuestion")
}
                                                

def runHTDUpdate(id:Int, tab:String = "bank"): Call = {
   Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/htdUpdate" + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

/**
 * Sends a POST with a tab query, unlike the question actions, which never carry tab.
 */
def updateBankKeys(id:java.lang.Integer, tab:String = "bank"): Call = {
   Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/updateBankKeys" + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

/**
 * Uses the same path as upgradeProtocolVersionPost and differs only in method.
 */
def upgradeProtocolVersionGet(id:Int, target:String, tab:String = "bank"): Call = {
   Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/protocol_upgrade/" + dynamicString(implicitly[PathBindable[String]].unbind("target", target)) + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

def lockBankGet(id:Int, tab:String = "bank"): Call = {
   Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/lockBank" + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

/**
 * Posts to the "deactivateQuestion" suffix and otherwise matches activateQuestion.
 */
def deactivateQuestion(id:java.lang.Integer): Call = {
   Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/deactivateQuestion")
}
                                                

def changeSignatureVersionPost(id:Int, tab:String = "bank"): Call = {
   Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/renewKeys" + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

/**
 * toVersion is escaped as a path segment after "protocol/". For example, id 4 with toVersion
 * "H005" gives "/banks/4/protocol/H005".
 */
def changeProtocolVersionGet(id:Int, toVersion:String, tab:String = "bank"): Call = {
   Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/protocol/" + dynamicString(implicitly[PathBindable[String]].unbind("toVersion", toVersion)) + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

/**
 * Adds the "/edit" suffix to the index path, and tab follows the same default-omission rule.
 */
def indexEditMode(id:java.lang.Integer, tab:String = "bank"): Call = {
   Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[java.lang.Integer]].unbind("id", id)) + "/edit" + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

def copyBankGet(id:Int, tab:String = "bank"): Call = {
   Call("GET", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/copyBank" + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

/**
 * Shares its URL with lockBankGet, so only the HTTP method tells the two routes apart.
 */
def lockBankPost(id:Int, tab:String = "bank"): Call = {
   Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/lockBank" + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

/**
 * This is the only route under "protocol_downgrade/". target is encoded the same way as in the
 * upgrade routes.
 */
def downgradeProtocolVersionPost(id:Int, target:String, tab:String = "bank"): Call = {
   // Parts are joined in a fixed order: prefix, separator, path, then query. Changing that order
   // would break routes that expect the query last.
   Call("POST", _prefix + { _defaultPrefix } + "banks/" + dynamicString(implicitly[PathBindable[Int]].unbind("id", id)) + "/protocol_downgrade/" + dynamicString(implicitly[PathBindable[String]].unbind("target", target)) + queryString(List(if (tab == "bank") None else Some(implicitly[QueryStringBindable[String]].unbind("tab", tab)))))
}
                                                

}

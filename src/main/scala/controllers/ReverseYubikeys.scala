/*
 * Builds reverse routes for the yubikey pages and actions: each method turns typed arguments into
 * a Play Call, which pairs an HTTP method with a URL. That URL is the constructor prefix, then the
 * separator from _defaultPrefix, then a fixed path and any encoded arguments. Where userId can be
 * null, the null case picks a shorter route with no userId segment. Optional query parameters are
 * left out when they are null or equal their defaults.
 */
package controllers

import play.api.mvc.Call


import _root_.play.core.routing.{ReverseRouteContext, queryString, dynamicString}


/**
 * The prefix is a by-name parameter, so it is evaluated again each time a Call is built rather
 * than once at construction.
 */
class ReverseYubikeys(_prefix: => String) {

  /**
   * Adds a slash only when the prefix lacks one, so "/" gives "/yubikeys" and "/app" gives
   * "/app/yubikeys", never a double slash.
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  
  /**
   * A null userId yields "yubikeys/add"; userId 5 yields "yubikeys/add/5", with the id encoded as
   * a path segment.
   */
  def addTokenPage(userId:Integer): Call = {
    if (userId == null) {
      implicit lazy val _rrc: ReverseRouteContext = new ReverseRouteContext(Map(("userId", null))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "yubikeys/add")
    }
    else Call("GET", _prefix + { _defaultPrefix } + "yubikeys/add/" + dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("userId", userId)))
  }
  
  /**
   * The token and encryptedURI are always sent; userId joins the query string only when non-null,
   * and queryString adds "?" and "&" between the parameters present.
   */
  def addOath(token:String, encryptedURI:String, userId:Integer = null): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "yubikeys/addOath" + queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("token", token)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("encryptedURI", encryptedURI)), (if(userId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("userId", userId))))))
  }
  
  def addWebAuthn(userId:Integer = null): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "yubikeys/addWebAuthn" + queryString(List((if(userId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("userId", userId))))))
  }
  
  /**
   * The tokenId is always a path segment, and userId becomes a second segment only when non-null,
   * as in "yubikeys/remove/3/7".
   */
  def removeTokenPage(tokenId:Int, userId:Integer): Call = {
    if (userId == null) {
      implicit lazy val _rrc: ReverseRouteContext = new ReverseRouteContext(Map(("userId", null))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "yubikeys/remove/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("tokenId", tokenId)))
    }
    else Call("GET", _prefix + { _defaultPrefix } + "yubikeys/remove/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("tokenId", tokenId)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("userId", userId)))
  }
  
  /**
   * Defaults are dropped from the query string: sort(3, true, 7) gives "/yubikeys_sort/7?sort=3",
   * and sort(-1, true, null) gives "/yubikeys_sort" with no "?".
   */
  def sort(sort:Int = -1, ascending:Boolean = true, userId:Integer): Call = {
    if (userId == null) {
      implicit lazy val _rrc: ReverseRouteContext = new ReverseRouteContext(Map(("userId", null))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "yubikeys_sort" + queryString(List((if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort))), (if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending))))))
    }
    else Call("GET", _prefix + { _defaultPrefix } + "yubikeys_sort/" + dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("userId", userId)) + queryString(List((if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort))), (if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending))))))
  }
  
  def index(userId:Integer): Call = {
    if (userId == null) {
      implicit lazy val _rrc: ReverseRouteContext = new ReverseRouteContext(Map(("userId", null))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "yubikeys")
    }
    else Call("GET", _prefix + { _defaultPrefix } + "yubikeys/" + dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("userId", userId)))
  }
  
  /**
   * Unlike most routes here, this one has no null branch: the userId is always placed in the path
   * after the tokenId.
   */
  def editDescription(tokenId:Int, userId:Integer): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "yubikeys/edit/" + dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("tokenId", tokenId)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("userId", userId)))
  }
  
  def addWebAuthnPage(userId:Integer): Call = {
    if (userId == null) {
      implicit lazy val _rrc: ReverseRouteContext = new ReverseRouteContext(Map(("userId", null))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "yubikeys/addWebAuthn")
    }
    else Call("GET", _prefix + { _defaultPrefix } + "yubikeys/addWebAuthn/" + dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("userId", userId)))
  }
  
  /**
   * The tenantId segment comes before the userId segment, as in "yubikeys/2/9" for tenant 2 and
   * user 9.
   */
  def indexFromTenant(userId:Integer, tenantId:Integer): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "yubikeys/" + dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("tenantId", tenantId)) + "/" + dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("userId", userId)))
  }
  
  /**
   * The tokenId goes in the path, while an optional userId is passed as a query parameter, unlike
   * the GET page route, which puts it in the path.
   */
  def removeToken(tokenId:Integer, userId:Integer = null): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "yubikeys/remove/" + dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("tokenId", tokenId)) + queryString(List((if(userId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("userId", userId))))))
  }
  
  def addOathPage(userId:Integer): Call = {
    if (userId == null) {
      implicit lazy val _rrc: ReverseRouteContext = new ReverseRouteContext(Map(("userId", null))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "yubikeys/addOath")
    }
    else Call("GET", _prefix + { _defaultPrefix } + "yubikeys/addOath/" + dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("userId", userId)))
  }
  
  def addToken(userId:Integer = null): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "yubikeys/add" + queryString(List((if(userId == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("userId", userId))))))
  }
  
  /**
   * A pageNumber of 0 and a pageSize of 200 are omitted, so pageSize(1, 200, null) gives
   * "/yubikeys_page?pageNumber=1".
   */
  def pageSize(pageNumber:Integer = 0, pageSize:Int = 200, userId:Integer): Call = {
    if (userId == null) {
      implicit lazy val _rrc: ReverseRouteContext = new ReverseRouteContext(Map(("userId", null))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "yubikeys_page" + queryString(List((if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber))), (if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize))))))
    }
    else Call("GET", _prefix + { _defaultPrefix } + "yubikeys_page/" + dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("userId", userId)) + queryString(List((if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber))), (if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize))))))
  }
  
}

/*
 * Builds Play Call values for the login, logoff, language, license, setup and WebAuthn routes,
 * each an HTTP method plus a URL under the shared prefix. Every URL is assembled the same way:
 * prefix, the separator chosen by _defaultPrefix, a fixed path, then any encoded path segment or
 * query string. Several routes share a path and differ only by method, so callers must use the
 * Call's method as well as its URL.
 */
package controllers

import play.api.mvc.Call
import play.api.libs.json._

class ReverseLogins(_prefix: => String) {

  /**
   * Empty when the prefix already ends in a slash, else a slash, so the join never doubles or
   * drops it.
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  
  def webAuthnMigrationPost(random:String): Call = {
    
    // Same path as webAuthnMigration but sent as POST; random is encoded as a single path segment.
    Call("POST", _prefix + { _defaultPrefix } + "login/migration/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("random", random)))
  }
                        

  
  def openIdLogOff(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "logoff/openid")
  }
                        

  
  def logoff(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "logoff")
  }
                        

  
  def invalidLicenseUpdate(username:String): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "login/license/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("username", username)))
  }
                        

  
  def loginWithYubikey(userName:String): Call = {
    
    // userName is always written to the query string, encoded by the String binder.
    Call("POST", _prefix + { _defaultPrefix } + "login/yubikey" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("userName", userName)))))
  }
                        

  
  def licenseCheck(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "login/license")
  }
                        

  
  def switchLang(language:String): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "switchlang" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("language", language)))))
  }
                        

  
  def openIdLogin(code:String = null, error:String = null, error_description:String = null): Call = {
    
    // Each of code, error and error_description defaults to null and is left out when null, so
    // openIdLogin() gives plain login/openid and openIdLogin(code = "x") gives
    // login/openid?code=x.
    Call("GET", _prefix + { _defaultPrefix } + "login/openid" + play.core.routing.queryString(List(if(code == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("code", code)), if(error == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("error", error)), if(error_description == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("error_description", error_description)))))
  }
                        

  
  def createUser(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "login/setup")
  }
                        

  
  def deImpersonate(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "login/deimpersonate")
  }
                        

  
  def invalidLicense(username:String): Call = {
    
    // The encoded username sits between two fixed parts, giving login/license/<username>/invalid;
    // invalidLicenseUpdate posts to the same path without the trailing part.
    Call("GET", _prefix + { _defaultPrefix } + "login/license/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("username", username)) + "/invalid")
  }
                        

  
  def indexUser(userName:String): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "loginUser" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("userName", userName)))))
  }
                        

  
  def addWebAuthn(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "setup/addWebAuthnPage")
  }
                        

  
  def webAuthnMigration(random:String): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "login/migration/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("random", random)))
  }
                        

  
  def index(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "login")
  }
                        

  
  def addWebAuthnPage(): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "setup/addWebAuthnPage")
  }
                        

  
  def login(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "login")
  }
                        

}

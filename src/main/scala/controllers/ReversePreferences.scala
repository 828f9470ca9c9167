/*
 * Builds Play Call values for the user preference and admin settings routes. Each method appends a
 * fixed path to the by-name prefix, and the three tenant-aware settings routes also add an
 * optional tenantId query parameter. GET and POST routes share paths such as "preferences",
 * "preferences/defaults" and "settings", told apart only by the method in the Call.
 */
import play.api.mvc.{ QueryStringBindable, Call }
import play.core.routing.queryString

package controllers {

  class ReversePreferences(_prefix: => String) {

    /**
     * Returns "" when the prefix already ends in "/", so the URL never gets "//" at the join.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def loadDefaultPreferences(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "preferences/defaults")
    }
  
    def changePassword(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "settings/changepassword")
    }
  
    def loadDefaultAdminPreferences(tenantId:Integer = null): Call = {
      
      // A null tenantId adds no query parameter: loadDefaultAdminPreferences() gives
      // "settings/defaults", while tenantId 4 gives "settings/defaults?tenantId=4".
      Call("GET", _prefix + { _defaultPrefix } + "settings/defaults" + queryString(List(if(tenantId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("tenantId", tenantId)))))
    }
  
    def unlockAllPayments(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings/unlockallpayments")
    }
  
    def cleanupTransfers(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings/cleanuptransfer")
    }
  
    def showAdminPreferences(tenantId:Integer = null): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings" + queryString(List(if(tenantId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("tenantId", tenantId)))))
    }
  
    def storeDefaultPreferences(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "preferences/defaults")
    }
  
    def cleanupDes(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings/cleanupdes")
    }
  
    def updateAdminPreferences(tenantId:Integer = null): Call = {
      
      // Same path and null rule as showAdminPreferences, but sent as POST.
      Call("POST", _prefix + { _defaultPrefix } + "settings" + queryString(List(if(tenantId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("tenantId", tenantId)))))
    }
  
    def showPreferences(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "preferences")
    }
  
    def cleanupCm(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "settings/cleanupcm")
    }
  
    def updatePreferences(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "preferences")
    }
  
  }

}

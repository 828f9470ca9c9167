/*
 * Holds the static reverse-route object for SCIMApiEndpoint, built with the shared name prefix,
 * and a JavaScript reverse-route counterpart in the nested javascript class.
 */
package controllers.branding.scim;

import router.RoutesPrefix;

public class routes {
  
  public static final controllers.branding.scim.ReverseSCIMApiEndpoint SCIMApiEndpoint = new controllers.branding.scim.ReverseSCIMApiEndpoint(RoutesPrefix.byNamePrefix());

  public static class javascript {
    
    public static final controllers.branding.scim.javascript.ReverseSCIMApiEndpoint SCIMApiEndpoint = new controllers.branding.scim.javascript.ReverseSCIMApiEndpoint(RoutesPrefix.byNamePrefix());
  
  }

}

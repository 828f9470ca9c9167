/*
 * Holds the static reverse-route object for RaisinApiEndpoint, built with the shared name prefix,
 * together with a JavaScript reverse-route counterpart in the nested javascript class.
 */
package controllers.branding.raisin;

import router.RoutesPrefix;

public class routes {
  
  public static final controllers.branding.raisin.ReverseRaisinApiEndpoint RaisinApiEndpoint = new controllers.branding.raisin.ReverseRaisinApiEndpoint(RoutesPrefix.byNamePrefix());

  public static class javascript {
    
    public static final controllers.branding.raisin.javascript.ReverseRaisinApiEndpoint RaisinApiEndpoint = new controllers.branding.raisin.javascript.ReverseRaisinApiEndpoint(RoutesPrefix.byNamePrefix());
  
  }

}

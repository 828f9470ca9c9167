/*
 * Checks the proxy settings on a screen before it is left. Nothing is required when proxyActive is
 * false; otherwise a host and a port from 0 to 65535 are needed, and when proxyUseAuthorization is
 * set, a non-empty user and password as well. Each failure shows a localized error and returns
 * false.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_252 extends Script {

  private static final long serialVersionUID = 1;

  private boolean eval(InstallerContext context, InstallerScreen currentScreen, FormEnvironment formEnvironment) throws Exception {
    try {
      if (!context.getBooleanVariable("proxyActive"))
        return true;
      String proxyHost = (String)context.getVariable("proxyHost");
      // proxyPort must be a Long; a value of another type throws ClassCastException, which the
      // outer catch shows as raw text.
      Long proxyPort = (Long)context.getVariable("proxyPort");
      // Port 0 is accepted, and an empty host string counts as missing just like null.
      if (proxyHost == null || proxyHost.length()==0 || (proxyPort == null || proxyPort < 0 || proxyPort > 65535)) {
        Util.showErrorMessage(context.getMessage("proxy.notcomplete"));
        return false;
      }
      if (!context.getBooleanVariable("proxyUseAuthorization"))
        return true;
      String proxyUsername = (String)context.getVariable("proxyUser");
      String proxyPassword = (String)context.getVariable("proxyPassword");
      if (proxyUsername == null || proxyUsername.length()==0 || (proxyPassword == null || proxyPassword.length()==0)) {
        Util.showErrorMessage(context.getMessage("proxy.notcompleteauth"));
        return false;
      }
      return true;
    } catch (final Throwable t) {
      Util.showErrorMessage(t.toString());
      return false;
    }
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallerScreen) params[1], (FormEnvironment) params[2]));
  }
} // I4jScript_Internal_252

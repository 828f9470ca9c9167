/*
 * Returns true when sys.confirmedUpdateInstallation is not set, so a condition on an installer
 * screen using it holds only for installs that are not confirmed updates.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_244 extends Script {

  private static final long serialVersionUID = 1;

  /**
   * currentScreen is not read, and only the context variable decides the outcome.
   */
  private boolean eval(InstallerContext context, InstallerScreen currentScreen) throws Exception {
    return !context.getBooleanVariable("sys.confirmedUpdateInstallation");
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallerScreen) params[1]));
  }
} // I4jScript_Internal_244

/*
 * Reports whether the installer variable sys.confirmedUpdateInstallation is set, as a boolean
 * condition evaluated for an install action.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_235 extends Script {

  private static final long serialVersionUID = 1;

  /**
   * Reads the variable as a boolean; the currentAction argument is accepted but not consulted, so
   * the result depends only on the context.
   */
  private boolean eval(InstallerContext context, InstallAction currentAction) throws Exception {
    return context.getBooleanVariable("sys.confirmedUpdateInstallation");
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallAction) params[1]));
  }
} // I4jScript_Internal_235

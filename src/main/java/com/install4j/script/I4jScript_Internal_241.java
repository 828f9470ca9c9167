/*
 * Chooses a base directory for the install action by operating system and returns the matching
 * installer variable's value as it is.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_241 extends Script {

  private static final long serialVersionUID = 1;

  private Object eval(InstallerContext context, InstallAction currentAction) throws Exception {
    // Windows is tested first and macOS second, so each of the two gets its own variable, while
    // any other system falls through to sys.installationDir.
    if (Util.isWindows()) {
      return context.getVariable("sys.programDataDir");
    } else if (Util.isMacOS()) {
      return context.getVariable("sys.appdataDir");
    } else {
      return context.getVariable("sys.installationDir");
    }
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallAction) params[1]));
  }
} // I4jScript_Internal_241

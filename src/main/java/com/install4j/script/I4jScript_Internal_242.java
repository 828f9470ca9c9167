/*
 * Decides whether the screen it guards is shown, returning true only for a fresh install whose
 * directory lies under the standard applications directory. Every other path sets
 * workspaceDirectory to workspace, registers it as a response-file variable and returns false, so
 * the three fall-back branches must stay identical if that value changes.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_242 extends Script {

  private static final long serialVersionUID = 1;

  private boolean eval(InstallerContext context, InstallerScreen currentScreen) throws Exception {
    // A confirmed update is tested first and returns before the file system is checked.
    if (context.getBooleanVariable("sys.confirmedUpdateInstallation")) {
      context.setVariable("workspaceDirectory", "workspace");
      context.registerResponseFileVariable("workspaceDirectory");
      return false;
    }
    File configIni = new File(context.getInstallationDirectory(), "config.ini");
    if (configIni.exists()) {
      context.setVariable("workspaceDirectory", "workspace");
      context.registerResponseFileVariable("workspaceDirectory");
      return false;
    }

    File installationDir = context.getInstallationDirectory();
    String applicationsDir = Util.getStandardApplicationsDirectory();
    // This is a plain string prefix test on the absolute path; for example, /Applications/Tool
    // under /Applications gives true.
    if (installationDir.getAbsolutePath().startsWith(applicationsDir)) {
      return true;
    } else {
      context.setVariable("workspaceDirectory", "workspace");
      context.registerResponseFileVariable("workspaceDirectory");
      return false;
    }
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallerScreen) params[1]));
  }
} // I4jScript_Internal_242

/*
 * Tests whether the installer was started without a response file, by checking that the
 * sys.responseFile variable holds null.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_240 extends Script {

  private static final long serialVersionUID = 1;

  private boolean eval(InstallerContext context, InstallAction currentAction) throws Exception {
    // Any non-null value, whatever its type or content, makes the result false; the action
    // argument plays no part.
    return context.getVariable("sys.responseFile")==null;
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallAction) params[1]));
  }
} // I4jScript_Internal_240

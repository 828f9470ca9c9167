/*
 * Enables or disables the components with ids 1366 and 1367 to match the boolean change value
 * passed to this handler, without checking any other component.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_256 extends Script {

  private static final long serialVersionUID = 1;

  private void eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, boolean change) throws Exception {
    FormComponent otherFormComponent = formEnvironment.getFormComponentById("1366");
    otherFormComponent.setEnabled(change);
    otherFormComponent = formEnvironment.getFormComponentById("1367");
    otherFormComponent.setEnabled(change);
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    // params[3] is unboxed from Boolean to the primitive parameter, so a null there throws
    // NullPointerException.
    eval((InstallerContext) params[0], (FormComponent) params[1], (FormEnvironment) params[2], (Boolean) params[3]);
    return null;
  }
} // I4jScript_Internal_256

/*
 * Enables or disables three other form components, looked up by the ids 1961, 1962 and 1963, to
 * follow the boolean change value delivered to this component's handler.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_247 extends Script {

  private static final long serialVersionUID = 1;

  private void eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, boolean change) throws Exception {
    // One local variable is reused for each lookup, and the value of change is applied unchanged
    // to all three components.
    FormComponent otherFormComponent = formEnvironment.getFormComponentById("1961");
    otherFormComponent.setEnabled(change);
    otherFormComponent = formEnvironment.getFormComponentById("1962");
    otherFormComponent.setEnabled(change);
    otherFormComponent = formEnvironment.getFormComponentById("1963");
    otherFormComponent.setEnabled(change);
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    // The handler has no result, so evaluate returns null after the side effect.
    eval((InstallerContext) params[0], (FormComponent) params[1], (FormEnvironment) params[2], (Boolean) params[3]);
    return null;
  }
} // I4jScript_Internal_247

/*
 * Cascades enabled state through a group of components: ids 1203, 1204 and 1365 follow the change
 * value directly, while 1366 and 1367 are enabled only when change is true and the checkbox of
 * component 1365 is also selected.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;

public class I4jScript_Internal_253 extends Script {

  private static final long serialVersionUID = 1;

  private void eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, boolean change) throws Exception {
    FormComponent otherFormComponent = formEnvironment.getFormComponentById("1203");
    otherFormComponent.setEnabled(change);
    otherFormComponent = formEnvironment.getFormComponentById("1204");
    otherFormComponent.setEnabled(change);
    otherFormComponent = formEnvironment.getFormComponentById("1365");
    otherFormComponent.setEnabled(change);
    // change is narrowed only after 1365 has been updated, and the && short-circuits, so the
    // checkbox is read only when change is true; for example, change true with 1365 unticked
    // disables 1366 and 1367.
    change = change && ((JCheckBox)formEnvironment.getFormComponentById("1365").getConfigurationObject()).isSelected();
    otherFormComponent = formEnvironment.getFormComponentById("1366");
    otherFormComponent.setEnabled(change);
    otherFormComponent = formEnvironment.getFormComponentById("1367");
    otherFormComponent.setEnabled(change);
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    eval((InstallerContext) params[0], (FormComponent) params[1], (FormEnvironment) params[2], (Boolean) params[3]);
    return null;
  }
} // I4jScript_Internal_253

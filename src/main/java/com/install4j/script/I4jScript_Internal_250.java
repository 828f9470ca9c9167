/*
 * Turns off the form component wrapping a password field; no input, variable or context state is
 * consulted, so every call has the same effect.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JPasswordField;

public class I4jScript_Internal_250 extends Script {

  private static final long serialVersionUID = 1;

  private void eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, JPasswordField passwordField) throws Exception {
    formComponent.setEnabled(false);
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    // Casting params[3] to JPasswordField throws ClassCastException if the caller passes another
    // component type.
    eval((InstallerContext) params[0], (FormComponent) params[1], (FormEnvironment) params[2], (JPasswordField) params[3]);
    return null;
  }
} // I4jScript_Internal_250

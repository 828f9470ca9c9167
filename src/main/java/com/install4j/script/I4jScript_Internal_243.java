/*
 * Acts as a boolean condition for a form component backed by a text area, holding only while the
 * installer runs outside console mode.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JTextArea;

public class I4jScript_Internal_243 extends Script {

  private static final long serialVersionUID = 1;

  /**
   * The result is the negation of context.isConsole(); formComponent, formEnvironment and textArea
   * are passed in positionally but never read.
   */
  private boolean eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, JTextArea textArea) throws Exception {
    return !context.isConsole();
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (FormComponent) params[1], (FormEnvironment) params[2], (JTextArea) params[3]));
  }
} // I4jScript_Internal_243

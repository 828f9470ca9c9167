/*
 * Asks the console user whether to continue, showing a localized welcome message that names the
 * application, and returns the user's answer as the script result.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_238 extends Script {

  private static final long serialVersionUID = 1;

  private boolean eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, Console console) throws Exception {
    // The ConsoleWelcomeLabel message is formatted with the application name as its single
    // argument, and true is passed to askOkCancel as the default answer.
    return console.askOkCancel(context.getMessage("ConsoleWelcomeLabel", new Object[]{context.getApplicationName()}), true);
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (FormComponent) params[1], (FormEnvironment) params[2], (Console) params[3]));
  }
} // I4jScript_Internal_238

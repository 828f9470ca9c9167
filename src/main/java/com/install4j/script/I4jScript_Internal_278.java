/*
 * Asks on the console whether to uninstall, with the ConfirmUninstall message filled with the
 * application name, and returns the user's answer.
 */
package com.install4j.script;

import com.install4j.api.context.UninstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_278 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(UninstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, Console console) throws Exception {

        // getMessage looks up the ConfirmUninstall text and inserts the application name as its
        // argument; askYesNo returns the yes or no as a boolean.
        return console.askYesNo(
                context.getMessage("ConfirmUninstall", context.getApplicationName()), true);
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        // The fourth argument is a Console here, not a Swing component, and it is the only one
        // besides the context that is used.
        return PrimitiveWrapper.wrap(eval((UninstallerContext) arguments[0], (FormComponent) arguments[1], (FormEnvironment) arguments[2], (Console) arguments[3]));
    }

}

/*
 * Hides the wizard's Next and Previous buttons and then moves forward one screen, so the user does
 * not step past this screen by hand.
 */
package com.install4j.script;

import com.install4j.api.context.ControlButtonType;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_281 extends Script {
    private static final long serialVersionUID = 1L;
    
    private void eval(InstallerContext context, InstallerScreen installerScreen, FormEnvironment formEnvironment) throws Exception {

        // The buttons are hidden before goForward, so they are already gone when navigation
        // starts.
        context.getWizardContext().setControlButtonVisible(ControlButtonType.NEXT, false);
        context.getWizardContext().setControlButtonVisible(ControlButtonType.PREVIOUS, false);
        context.goForward(1, true, true);
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        eval((InstallerContext) arguments[0], (InstallerScreen) arguments[1], (FormEnvironment) arguments[2]);
        // eval returns nothing, so null is handed back as the script result.
        return null;
    }

}

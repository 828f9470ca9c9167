/*
 * Returns true only outside console mode, the installer-side counterpart of the same uninstaller
 * check, as a condition for a form component whose instance is a JTextArea.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JTextArea;

public class I4jScript_Internal_280 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, JTextArea formComponentInstance) throws Exception {

        return !context.isConsole();
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        // The arguments must be context, form component, form environment and text area in that
        // order; only the context is read.
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0], (FormComponent) arguments[1], (FormEnvironment) arguments[2], (JTextArea) arguments[3]));
    }

}

/*
 * Returns true only when the keepWorkspace variable holds the Integer 0, letting an uninstall
 * action run in that case.
 */
package com.install4j.script;

import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_279 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(UninstallerContext context, UninstallAction uninstallAction) throws Exception {

        // equals compares type and value, so a Long 0, the String "0" or null all give false.
        return Integer.valueOf(0).equals(context.getVariable("keepWorkspace"));
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((UninstallerContext) arguments[0], (UninstallAction) arguments[1]));
    }

}

/*
 * Decides a screen condition from installer state: the result is true only when the boolean
 * installer variable sys.confirmedUpdateInstallation reads false.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_261 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context, InstallerScreen installerScreen) throws Exception {

        return !context.getBooleanVariable("sys.confirmedUpdateInstallation");
    }

    /**
     * The caller passes the context first and the screen second; any other order fails the casts
     * with ClassCastException.
     */
    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0], (InstallerScreen) arguments[1]));
    }

}

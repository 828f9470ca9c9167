/*
 * Returns the boolean installer variable proxyUseAuthorization, so the install action runs only
 * while that flag is true.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_266 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context, InstallAction installAction) throws Exception {

        return context.getBooleanVariable("proxyUseAuthorization");
    }

    /**
     * Context comes first and the install action second in the arguments; the action is cast but
     * not otherwise used.
     */
    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0], (InstallAction) arguments[1]));
    }

}

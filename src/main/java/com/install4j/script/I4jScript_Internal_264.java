/*
 * Yields the boolean installer variable proxyActive as the condition result, taking only the
 * installer context.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_264 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context) throws Exception {

        return context.getBooleanVariable("proxyActive");
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        // Only the first array entry is read; any further entries are ignored.
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0]));
    }

}

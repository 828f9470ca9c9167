/*
 * Returns whether the updateDescriptorEntry variable holds any non-null value, without checking
 * its type.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_283 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context) throws Exception {

        // Scripts that call getters on this variable throw NullPointerException when it is null;
        // this test tells the two cases apart.
        if(context.getVariable("updateDescriptorEntry") != null){
            return true;
        }
        return false;
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0]));
    }

}

/*
 * Reads the UpdateDescriptorEntry held in the updateDescriptorEntry variable and returns its
 * comment.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_286 extends Script {
    private static final long serialVersionUID = 1L;
    
    private Object eval(InstallerContext context, InstallAction installAction) throws Exception {

        // The cast passes on null, but the next call then throws NullPointerException, so a
        // non-null value is required; a value of another type throws ClassCastException instead.
        UpdateDescriptorEntry updateDescriptorEntry = (UpdateDescriptorEntry) context.getVariable("updateDescriptorEntry");

        return updateDescriptorEntry.getComment();
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0], (InstallAction) arguments[1]));
    }

}

/*
 * Returns true when conf/production.conf exists under the installation directory, the inverse of
 * the absence check on the same path.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_271 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context, InstallAction installAction) throws Exception {

        // exists() is also true for a directory of that name, not only for a regular file.
        return new File(new File(context.getInstallationDirectory(), "conf"), "production.conf").exists();
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0], (InstallAction) arguments[1]));
    }

}

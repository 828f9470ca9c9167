/*
 * Returns true when no config.ini sits directly in the installation directory, so an install
 * action runs only where that file does not exist yet.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_263 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context, InstallAction installAction) throws Exception {

        // Only the top level of the installation directory is checked; exists() also counts a
        // directory named config.ini, giving false then.
        return !new File(context.getInstallationDirectory(), "config.ini").exists();
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0], (InstallAction) arguments[1]));
    }

}

/*
 * Makes sure the directory named by the workspaceDirectory variable exists, creating it with any
 * missing parents, and returns whether it is available.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_275 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context, InstallAction installAction) throws Exception {

        File out = new File((String) context.getVariable("workspaceDirectory"));
        // True when the path already is a directory or mkdirs succeeds; a regular file at that
        // path makes both fail, giving false, and a null variable makes the File constructor
        // throw.
        if (!(out.isDirectory() || out.mkdirs())) {
            return false;
        }
        
        return true;
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0], (InstallAction) arguments[1]));
    }

}

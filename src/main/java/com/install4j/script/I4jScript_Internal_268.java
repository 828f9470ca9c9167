/*
 * Returns true when the file conf/production.conf is absent from the installation directory, using
 * a path built from two nested File constructors.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_268 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context) throws Exception {

        // A missing conf directory also yields true, since the file cannot exist there.
        return !new File(new File(context.getInstallationDirectory(), "conf"), "production.conf").exists();
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0]));
    }

}

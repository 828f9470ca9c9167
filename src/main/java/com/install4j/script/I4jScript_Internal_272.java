/*
 * Gives false for a confirmed update installation and otherwise the boolean variable
 * sslUseCertificate.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_272 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context) throws Exception {

        // Testing the update flag first means sslUseCertificate is not read at all during a
        // confirmed update, so its value cannot turn the result true there.
        if (context.getBooleanVariable("sys.confirmedUpdateInstallation")) {
            return false;
        } else {
            return context.getBooleanVariable("sslUseCertificate");
        }
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0]));
    }

}

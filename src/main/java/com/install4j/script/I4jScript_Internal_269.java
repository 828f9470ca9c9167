/*
 * Builds a random secret string for an install action from SecureRandom output.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.security.SecureRandom;

public class I4jScript_Internal_269 extends Script {
    private static final long serialVersionUID = 1L;
    
    private Object eval(InstallerContext context, InstallAction installAction) throws Exception {

        SecureRandom rand = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        // Starting at 1 with i<64 runs 63 iterations, so the builder holds 63 characters before
        // the replacement.
        for (int i=1; i<64; i++) {
            // nextInt(74) gives 0 to 73, so each char lies between code 48 ('0') and 121 ('y'), a
            // range that includes the backslash at 92.
            sb.append((char)(48+rand.nextInt(74)));
        }
        // The regex matches runs of one or more backslashes and swaps each run for one slash; a,
        // two backslashes, b becomes a/b, shortening the string.
        return sb.toString().replaceAll("\\\\+", "/");
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0], (InstallAction) arguments[1]));
    }

}

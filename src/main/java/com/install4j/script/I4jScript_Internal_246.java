/*
 * Validates a port number typed into a form field, accepting only a non-empty decimal integer from
 * 0 to 65535.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_246
extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, FormComponent formComponent, FormEnvironment formEnvironment, boolean change, String text) throws Exception {
        // Null or empty text fails at once, before any parsing.
        if (text == null || text.length() == 0) {
            return false;
        }
        try {
            // Integer.valueOf throws NumberFormatException for letters, spaces or values beyond
            // int range, such as 99999999999, which counts as invalid; 70000 parses but then fails
            // the range test.
            int port = Integer.valueOf(text);
            if (port < 0 || port > 65535) {
                return false;
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    @Override
    protected Object evaluate(Object[] params) throws Exception {
        return PrimitiveWrapper.wrap(this.eval((InstallerContext)params[0], (FormComponent)params[1], (FormEnvironment)params[2], (Boolean)params[3], (String)params[4]));
    }
}

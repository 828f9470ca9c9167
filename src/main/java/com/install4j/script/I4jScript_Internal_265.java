/*
 * Turns the proxyPassword installer variable into a hex string: its UTF-8 bytes go through
 * KeyStore.encryptData with a fixed char-array key, and HexTool.toHex encodes the result as text.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import de.garvovio.util.HexTool;
import de.garvovio.zkasecurity.KeyStore;

public class I4jScript_Internal_265 extends Script {
    private static final long serialVersionUID = 1L;
    
    private Object eval(InstallerContext context, InstallAction installAction) throws Exception {

        // Any failure, including a null variable that throws NullPointerException on getBytes, is
        // shown through Util.showErrorMessage and yields null instead of propagating to the
        // caller.
        try {
            return HexTool.toHex(KeyStore.encryptData(((String) context.getVariable("proxyPassword")).getBytes("UTF-8"),
                    "PROXY_PASSWORD_KEY_PLACEHOLDER".toCharArray()
            ));
        } catch (Throwable t) {
            Util.showErrorMessage(  t.toString());

            return null;
        }
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0], (InstallAction) arguments[1]));
    }

}

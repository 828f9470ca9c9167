/*
 * Hex-encodes the sslCertificatePassword installer variable after passing its UTF-8 bytes through
 * KeyStore.encryptData with a fixed char-array key; any error is reported and turns into null.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import de.garvovio.util.HexTool;
import de.garvovio.zkasecurity.KeyStore;

public class I4jScript_Internal_274 extends Script {
    private static final long serialVersionUID = 1L;
    
    private Object eval(InstallerContext context, InstallAction installAction) throws Exception {

        try {
            String password = (String) context.getVariable("sslCertificatePassword");
            byte[] pwBytes;
            // A null or empty password becomes an empty byte array, so an unset variable is still
            // encrypted instead of throwing.
            if (password!=null && password.length()>0) {
                pwBytes = password.getBytes("UTF-8");
            } else {
                pwBytes = new byte[0];
            }
            return HexTool.toHex(KeyStore.encryptData(pwBytes,
                    "SSL_PASSWORD_KEY_PLACEHOLDER".toCharArray()
            ));
        } catch (Throwable t) {
            // The error text is shown through Util.showErrorMessage, and the caller receives null
            // rather than an exception.
            Util.showErrorMessage(  t.toString());

            return null;
        }
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0], (InstallAction) arguments[1]));
    }

}

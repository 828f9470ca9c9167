/*
 * Returns the sslCertificateFile variable escaped the way Properties.store writes a value, or null
 * when the variable is unset.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.StringWriter;
import java.util.Properties;

public class I4jScript_Internal_273 extends Script {
    private static final long serialVersionUID = 1L;
    
    private Object eval(InstallerContext context, InstallAction installAction) throws Exception {

        String sslCertificateFile = (String)context.getVariable("sslCertificateFile");
        if (sslCertificateFile==null) {
            return null;
        }
        java.util.Properties props = new Properties();
        props.setProperty("x", sslCertificateFile);
        StringWriter writer = new StringWriter();
        // store() writes a date comment line before the entry and escapes backslashes, colons and
        // similar characters; e.g. C:\certs\a.pem becomes C\:\\certs\\a.pem.
        props.store(writer, null);
        String result = writer.toString().trim();
        // Everything up to and including "x=" is cut off, leaving only the escaped value; the
        // earlier trim() dropped the trailing line separator.
        int ix = result.indexOf("x=");
        if (ix>=0) {
            result = result.substring(ix+2);
        }
        return result;
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0], (InstallAction) arguments[1]));
    }

}

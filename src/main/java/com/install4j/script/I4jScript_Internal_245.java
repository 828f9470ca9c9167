/*
 * Validates HTTPS settings before the screen is left: the port, and, when a certificate is used,
 * that its keystore file loads with the given type and password. Each failure shows a localized
 * error and returns false, and an unexpected throwable is caught and shown as its toString.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

public class I4jScript_Internal_245 extends Script {

  private static final long serialVersionUID = 1;

  private boolean eval(InstallerContext context, InstallerScreen currentScreen, FormEnvironment formEnvironment) throws Exception {
    try {
      // httpsPort must hold a Long, or the cast throws and the outer catch shows the raw error;
      // ports 1 to 65535 pass, so 0 is rejected.
      Long httpsPort = (Long)context.getVariable("httpsPort");
      if (httpsPort == null || httpsPort <= 0 || httpsPort > 65535) {
        Util.showErrorMessage(context.getMessage("ssl.port.invalid"));
        return false;
      }

      if (!context.getBooleanVariable("sslUseCertificate"))
        return true;

      String certificateType = (String)context.getVariable("sslCertificateType");
      // An empty type defaults to JKS and the PKCS#12 label becomes PKCS12, the name
      // KeyStore.getInstance expects; other values pass through unchanged.
      if (certificateType == null || certificateType.length()==0)
        certificateType = "JKS";
      else if ("PKCS#12".equals(certificateType))
        certificateType = "PKCS12";

      String keystoreFile = (String)context.getVariable("sslCertificateFile");
      if (keystoreFile == null || !new File(keystoreFile).isFile()) {
        Util.showErrorMessage(context.getMessage("ssl.keystore.notfound"));
        return false;
      }
      String keystorePassword = (String)context.getVariable("sslCertificatePassword");
      // A missing password is loaded as an empty char array.
      if (keystorePassword == null)
        keystorePassword = "";
      KeyStore keyStore = null;
      try {
        keyStore = KeyStore.getInstance(certificateType);
        try (FileInputStream keystoreStream = new FileInputStream(new File(keystoreFile))) {
          keyStore.load(keystoreStream, keystorePassword.toCharArray());
        }
      } catch (Throwable e) {
        // A wrong password, an unknown type or an unreadable file lands here, with the exception
        // text appended to the localized message.
        Util.showErrorMessage(context.getMessage("ssl.keystore.failedtoload") + e.toString());
        return false;
      }
      return true;
    } catch (final Throwable t) {
      Util.showErrorMessage(t.toString());
      return false;
    }
  }
  @Override
  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext) params[0], (InstallerScreen) params[1], (FormEnvironment) params[2]));
  }
} // I4jScript_Internal_245

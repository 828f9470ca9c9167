/*
 * Updates conf/production.conf under the installation directory in place when it exists, and
 * returns true. It renames play.crypto.secret to play.http.secret.key, adds a localhost-only
 * play.filters.hosts block when a numeric http.port is set, and makes sure a port is configured.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public class I4jScript_Internal_270 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context, InstallAction installAction) throws Exception {

        Path productionConfPath = Paths.get(new File(new File(context.getInstallationDirectory(), "conf"), "production.conf").getAbsolutePath());
        if (productionConfPath.toFile().exists()) {
            // Bytes are decoded with the platform default charset, and the write below encodes
            // with the same default, so unchanged text round-trips.
            String originalContent = new String(Files.readAllBytes(productionConfPath));
            String productionConfContent = originalContent.replaceAll("play\\.crypto\\.secret", "play.http.secret.key");
            // Matches http.port with optional spaces around = and a number, e.g. "http.port =
            // 9000", but not https.port, since a dot must follow http.
            if (Pattern.compile("http\\.port( +)?=( +)?\\d+").matcher(productionConfContent).find()
                    && !productionConfContent.contains("play.filters.hosts")) {
                productionConfContent += "\n" +
                        "play.filters.hosts {\n"+
                        "  allowed = [\"localhost\", \"127.0.0.1\"]\n"+
                        "}";
            }
            // With no numeric port at all, HTTPS is enabled on httpsPort and HTTP disabled; an
            // unset variable appends "https.port = 443" and "http.port = disabled".
            if (!Pattern.compile("http(s)?\\.port( +)?=( +)?\\d+").matcher(productionConfContent).find()) {
                Object httpsPort = context.getVariable("httpsPort");
                if (httpsPort==null) {
                    httpsPort = 443;
                }
                productionConfContent += "\n"+
                        "https.port = " + httpsPort + "\n"+
                        "http.port = disabled\n";
            } else if (productionConfContent.contains("https.port") && !productionConfContent.contains("http.port")) {
                // Reached when a numeric port exists and https.port appears but no http.port text
                // does, so HTTP is disabled explicitly.
                productionConfContent += "\n"+
                        "http.port = disabled\n";
            }

            // Writing only on change means a second run over an already updated file leaves it
            // untouched.
            if (!originalContent.equals(productionConfContent)) {
                Files.write(productionConfPath, productionConfContent.getBytes());
            }
        }
        return true;
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) arguments[0], (InstallAction) arguments[1]));
    }

}

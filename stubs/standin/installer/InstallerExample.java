/*
 * STAND-IN for the install4j installer program: it does the installer's part for the installer scripts (com.*) and no
 * more. The install4j runtime that the scripts build on is served; the installer that loads and calls them is not.
 * This example holds the installer variables in a context made through the runtime's own InstallerContext interface,
 * calls the scripts as the installer does (Script.evaluate(context, bean, parameters)) for an unattended fresh
 * installation into a target folder, and prints each script's result.
 *
 * Run: java standin.installer.InstallerExample <target folder>
 */
package standin.installer;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.Script;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class InstallerExample {

    /**
     * An installer context over the given variables. The installer's message texts are not in this repository, so a
     * message reads as its key, followed by its arguments.
     */
    public static InstallerContext context(File installationDirectory, Map<String, Object> variables) {
        return (InstallerContext) Proxy.newProxyInstance(InstallerExample.class.getClassLoader(),
                new Class<?>[] {InstallerContext.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getVariable" -> variables.get(args[0]);
                    case "getBooleanVariable" -> Boolean.parseBoolean(String.valueOf(variables.get(args[0])));
                    case "setVariable" -> variables.put((String) args[0], args[1]);
                    case "registerResponseFileVariable" -> null;
                    case "getInstallationDirectory" -> installationDirectory;
                    case "isConsole" -> false;
                    case "isUnattended" -> true;
                    case "getMessage" -> args.length == 1 || ((Object[]) args[1]).length == 0 ? args[0]
                            : args[0] + " " + Arrays.toString((Object[]) args[1]);
                    case "toString" -> "InstallerContext" + variables;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * An unattended run: the runtime then prints a script's error message instead of showing a dialog.
     */
    public static void unattended() {
        InstallerUtil.setUnattended(true);
    }

    /**
     * Loads script number {@code number} and calls it with the context, the screen, action or form component it
     * belongs to (none here) and the further parameters, as the installer does.
     */
    public static Object run(String what, int number, InstallerContext context, Object... parameters) throws Exception {
        Script script = (Script) Class.forName("com.install4j.script.I4jScript_Internal_" + number)
                .getDeclaredConstructor().newInstance();
        Object result = script.evaluate(context, null, parameters);
        System.out.println(number + " " + what + ": " + result);
        return result;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: InstallerExample <target folder>");
            System.exit(2);
        }
        File target = new File(args[0]).getAbsoluteFile();
        unattended();
        Map<String, Object> variables = new HashMap<>();
        variables.put("sys.installationDir", target.getPath());
        variables.put("sys.confirmedUpdateInstallation", false);
        variables.put("sys.programGroupDisabled", false);
        variables.put("httpsPort", 8443L);
        variables.put("sslUseCertificate", false);
        variables.put("proxyActive", true);
        variables.put("proxyHost", "localhost");
        variables.put("proxyPort", 3128L);
        variables.put("proxyUseAuthorization", true);
        variables.put("proxyUser", "installer");
        variables.put("proxyPassword", "example");
        InstallerContext context = context(target, variables);

        for (int number : new int[] {235, 239, 240, 242, 244, 251, 261, 262, 263, 264, 266, 267, 268, 272, 276, 283}) {
            run("condition", number, context);
        }

        run("port field 8443", 246, context, null, true, "8443");
        run("port field 70000", 246, context, null, true, "70000");
        run("HTTPS screen, port 8443", 245, context, (Object) null);
        variables.put("httpsPort", 70000L);
        run("HTTPS screen, port 70000", 245, context, (Object) null);
        variables.put("httpsPort", 8443L);
        run("proxy screen, host localhost", 252, context, (Object) null);
        variables.put("proxyHost", "");
        run("proxy screen, empty host", 252, context, (Object) null);
        variables.put("proxyHost", "localhost");

        String secret = (String) run("secret", 269, context);
        // 242 left the relative default "workspace", which the app resolves against the installation directory it
        // starts in; the example does the same before 275 creates it.
        variables.put("workspaceDirectory", new File(target, (String) variables.get("workspaceDirectory")).getPath());
        run("workspace " + variables.get("workspaceDirectory"), 275, context);

        File conf = new File(target, "conf/production.conf");
        conf.getParentFile().mkdirs();
        Files.writeString(conf.toPath(), "include \"application\"\nplay.crypto.secret=\"" + secret + "\"\n");
        run("condition", 271, context);
        run("patch " + conf, 270, context);
        System.out.print(Files.readString(conf.toPath(), StandardCharsets.UTF_8));
        System.out.println();

        run("proxyPassword.enc", 265, context);
    }
}

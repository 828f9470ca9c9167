/*
 * Runs installer scripts directly against a context that is built over a temporary installation
 * directory and a shared variable map. The tests check what each script returns and what it
 * prints. Each test fills the variables before it evaluates a script, because the scripts read
 * their input from the context rather than from their parameters. The evaluate helper captures
 * standard output, so an empty capture means the script showed no message. The second test writes
 * production.conf itself and reads back what the script made of it.
 */
package com.install4j.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.installer.InstallerExample;

/**
 * The installer's validations and the production.conf patch, called through the scripts as the installer calls them.
 */
class InstallerScriptsTest {

    /**
     * JUnit makes a fresh directory for each test and removes it afterwards, so each test's
     * production.conf starts from nothing.
     */
    @TempDir
    File installationDirectory;

    /**
     * Handed to the context in setUp; tests put installer variables here afterwards, with Long
     * values for ports and Boolean for flags.
     */
    private final Map<String, Object> variables = new HashMap<>();
    private InstallerContext context;
    /**
     * Holds what the last evaluate call printed; an empty string means the script showed no
     * message at all.
     */
    private String shown;

    @BeforeAll
    static void unattended() {
        InstallerExample.unattended();
    }

    @BeforeEach
    void setUp() {
        // A new context for each test, over that test's directory and the same variable map.
        context = InstallerExample.context(installationDirectory, variables);
    }

    /** Calls the script and keeps the messages the runtime shows meanwhile in {@link #shown}. */
    private Object evaluate(Script script, Object... parameters) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        // The old stream is restored and the buffer is read in finally, so a script that throws
        // doesn't leave System.out redirected, and what it printed before failing still lands in
        // shown.
        try {
            return script.evaluate(context, null, parameters);
        } finally {
            System.setOut(out);
            shown = buffer.toString();
        }
    }

    @Test
    void portOf70000AndEmptyProxyHostAreRefusedWithTheirMessages() throws Exception {
        // With the parameters null, true and a port text, the script judges the text: 70000 lies
        // above 65535, the largest TCP port, and fails, while 8443 passes.
        assertEquals(false, evaluate(new I4jScript_Internal_246(), null, true, "70000"));
        assertEquals(true, evaluate(new I4jScript_Internal_246(), null, true, "8443"));

        // This script reads the port from the httpsPort variable instead; a refusal prints a
        // message containing ssl.port.invalid, and a valid port prints nothing.
        variables.put("httpsPort", 70000L);
        assertEquals(false, evaluate(new I4jScript_Internal_245(), (Object) null));
        assertTrue(shown.contains("ssl.port.invalid"), shown);
        variables.put("httpsPort", 8443L);
        assertEquals(true, evaluate(new I4jScript_Internal_245(), (Object) null));
        assertEquals("", shown);

        // With an active proxy, an empty host is refused with proxy.notcomplete even though the
        // port 3128 is set; filling in the host makes the check pass silently.
        variables.put("proxyActive", true);
        variables.put("proxyPort", 3128L);
        variables.put("proxyHost", "");
        assertEquals(false, evaluate(new I4jScript_Internal_252(), (Object) null));
        assertTrue(shown.contains("proxy.notcomplete"), shown);
        variables.put("proxyHost", "localhost");
        assertEquals(true, evaluate(new I4jScript_Internal_252(), (Object) null));
        assertEquals("", shown);
    }

    @Test
    void productionConfGetsTheRenamedSecretKeyAndThePortLines() throws Exception {
        // The conf folder doesn't exist yet in the fresh temporary directory, so it is created
        // before the file is written.
        Path conf = installationDirectory.toPath().resolve("conf/production.conf");
        Files.createDirectories(conf.getParent());
        variables.put("httpsPort", 8443L);

        // The file has only the old key name. The script must rename it to play.http.secret.key
        // and keep its value "abc". With httpsPort 8443 set, it must also add the HTTPS port line
        // followed by a line disabling plain HTTP.
        Files.writeString(conf, "play.crypto.secret=\"abc\"\n");
        assertEquals(true, evaluate(new I4jScript_Internal_270(), (Object) null));
        String patched = Files.readString(conf);
        assertTrue(patched.contains("play.http.secret.key=\"abc\""), patched);
        assertFalse(patched.contains("play.crypto.secret"), patched);
        assertTrue(patched.contains("https.port = 8443\nhttp.port = disabled"), patched);

        Files.writeString(conf, "play.http.secret.key=\"abc\"\nhttp.port=9000\n");
        evaluate(new I4jScript_Internal_270(), (Object) null);
        patched = Files.readString(conf);
        assertTrue(patched.contains("allowed = [\"localhost\", \"127.0.0.1\"]"), patched);
        assertFalse(patched.contains("https.port"), patched);
    }
}

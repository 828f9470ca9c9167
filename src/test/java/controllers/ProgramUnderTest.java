package controllers;

import de.garvovio.banking.database.api.JdbcSettings;
import de.garvovio.banking.database.vo.License;
import de.garvovio.banking.database.vo.User;
import de.garvovio.persistence.DBType;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

import play.Application;
import play.i18n.Lang;
import play.i18n.MessagesApi;
import play.inject.guice.GuiceApplicationBuilder;
import play.libs.crypto.CSRFTokenSigner;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * Test helper: the program started as the README starts it, once per test JVM, in a fresh root folder whose
 * config.ini names a workspace with an H2 database. Setup's own start path opens the database, runs the update
 * scripts and starts the rest, as after the setup wizard. Requests go through the router and the filters.
 */
public final class ProgramUnderTest {

    private static Application app;
    public static File root;
    /** The HTTP port the program listens on, for the stand-ins and cluster calls that call it back. */
    public static int port;
    /** The login page as the first visitor sees it, before any test has made a user. */
    public static String firstLoginPage;

    private ProgramUnderTest() {
    }

    public static synchronized Application app() {
        if (app == null) {
            try {
                root = Files.createTempDirectory("program-root").toFile();
                File workspace = new File(root, "workspace");
                if (!workspace.mkdirs()) {
                    throw new IOException("cannot create " + workspace);
                }
                port = freePort();
                // One node of a cluster, so the cluster endpoints have a node secret to check.
                Files.writeString(new File(root, "config.ini").toPath(),
                        "workspace=" + workspace.getAbsolutePath().replace("\\", "/") + "\nnode_url=http://localhost:" + port + "\n");
                new JdbcSettings(workspace, DBType.H2, "jdbc:h2:" + new File(workspace, "db/banking").getAbsolutePath(),
                        "sa", "").storeSettings();
                // The database as a cluster's nodes share it: made by the program's own update scripts, with this node
                // listed (as the nodes of a cluster are), so the cluster endpoints have the node's secret to check.
                var updates = DatabaseConnection.initDatabaseConnection(workspace);
                while (!updates.getUpdatesToDo().isEmpty() && updates.getUpdateException() == null) {
                    Thread.sleep(100);
                }
                DatabaseConnection.getInstance().getServer()
                        .sqlUpdate("insert into cluster_node (base_url, secret, primary_node) values (?, ?, ?)")
                        .setParameter(1, "http://localhost:" + port).setParameter(2, "node-secret-" + port).setParameter(3, true)
                        .execute();
                // No licence server is reachable: every licence download fails, so the licence check refuses.
                System.setProperty("licenseServer", "https://localhost:1/license/download/");
                Map<String, Object> config = new HashMap<>();
                config.put("play.http.secret.key", "program-test-secret-program-test-secret-program-test-secret");
                config.put("bl.invalidPasswordDelay", "0s");
                app = new GuiceApplicationBuilder().in(root).configure(config).build();
                Helpers.testServer(port, app).start();
                long until = System.currentTimeMillis() + 120_000;
                while (!Setup.setupComplete(app.environment())) {
                    if (System.currentTimeMillis() > until) {
                        throw new IllegalStateException("setup did not complete");
                    }
                    Thread.sleep(200);
                }
                firstLoginPage = Helpers.contentAsString(Helpers.route(app, get("/login")));
            } catch (IOException | SQLException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return app;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The program's instance of a controller, as the router would call it. */
    public static <T> T controller(Class<T> type) {
        return app().injector().instanceOf(type);
    }

    /** The result of an asynchronous action. */
    public static Result await(CompletionStage<Result> result) {
        return result.toCompletableFuture().join();
    }

    /** A request through the router and filters, with a CSRF token in the session and the header, as a page's form sends it. */
    public static Result route(Http.RequestBuilder request) {
        String token = app().injector().instanceOf(CSRFTokenSigner.class).generateSignedToken();
        return Helpers.route(app(), request.session("csrfToken", token).header("Csrf-Token", token));
    }

    public static Http.RequestBuilder get(String uri) {
        return Helpers.fakeRequest("GET", uri).header("Accept-Language", "en");
    }

    public static Http.RequestBuilder post(String uri, Map<String, String> form) {
        return Helpers.fakeRequest("POST", uri).header("Accept-Language", "en").bodyForm(form);
    }

    public static Optional<String> session(Result result, String key) {
        return Optional.ofNullable(result.session()).flatMap(s -> s.get(key));
    }

    public static Optional<String> flash(Result result, String key) {
        return Optional.ofNullable(result.flash()).flatMap(f -> f.get(key));
    }

    /**
     * Gives the user a stored licence as a download leaves it, but with content that is no signed licence: the licence
     * check still refuses it, and actions called behind the check find the licence record they read.
     */
    public static void storeUnsignedLicence(User user) {
        License licence = new License();
        licence.setId("UNSIGNED" + user.getId());
        licence.setContent("no signed licence".getBytes(StandardCharsets.US_ASCII));
        licence.save();
        user.setWebLicense(licence);
        user.save();
    }

    /** The text of a message key in the tests' language, as the pages show it. */
    public static String message(String key, Object... args) {
        return app().injector().instanceOf(MessagesApi.class).get(Lang.forCode("en"), key, args);
    }
}

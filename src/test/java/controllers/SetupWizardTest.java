package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import de.garvovio.banking.database.api.JdbcSettings;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import play.Application;
import play.i18n.Lang;
import play.i18n.MessagesApi;
import play.inject.guice.GuiceApplicationBuilder;
import play.libs.crypto.CSRFTokenSigner;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * The setup wizard as the first visitor walks it, from the start in an empty root folder: workspace, then
 * database (the H2 database the wizard offers), the update scripts, and the first-user page. Setup keeps its state
 * in statics, so this test needs a JVM of its own.
 */
class SetupWizardTest {

    private Application app;
    private final Map<String, String> session = new HashMap<>();

    private Result send(Http.RequestBuilder request) {
        String token = app.injector().instanceOf(CSRFTokenSigner.class).generateSignedToken();
        session.put("csrfToken", token);
        Result result = Helpers.route(app, request.header("Accept-Language", "en").header("Csrf-Token", token).session(session));
        if (result.session() != null) {
            session.clear();
            session.putAll(result.session().data());
        }
        return result;
    }

    private Result post(String uri, Map<String, String> form) {
        return send(Helpers.fakeRequest("POST", uri).bodyForm(form));
    }

    private Result get(String uri) {
        return send(Helpers.fakeRequest("GET", uri));
    }

    @Test
    void wizardSetsUpWorkspaceAndDatabaseAndLeadsToTheFirstUser(@TempDir Path root) throws Exception {
        app = new GuiceApplicationBuilder().in(root.toFile()).build();
        Helpers.start(app);
        try {
            // The first visitor claims the wizard and gets the workspace page.
            Result first = get("/setup");
            assertEquals("/setup", first.redirectLocation().orElse(null));
            assertTrue(contentAsString(get("/setup")).contains("workspaceDir"));

            // An empty workspace is refused on the form.
            Result empty = post("/setup/workspace", Map.of("workspaceDir", ""));
            String required = app.injector().instanceOf(MessagesApi.class).get(Lang.forCode("en"), "error.required");
            assertTrue(contentAsString(empty).contains(required), contentAsString(empty));

            // A folder that doesn't exist yet is created once confirmed; config.ini names it.
            File workspace = root.resolve("ws").toFile();
            Result confirm = post("/setup/workspace", Map.of("workspaceDir", workspace.getPath()));
            assertTrue(contentAsString(confirm).contains("action=\"/setup/confirm\""));
            String databasePage = contentAsString(post("/setup/confirm", Map.of("workspaceDir", workspace.getPath(), "confirm", "")));
            assertTrue(workspace.isDirectory());
            assertTrue(Files.readString(root.resolve("config.ini")).contains("workspace="));

            // A database that can't be reached shows the driver's error on the form.
            Result unreachable = post("/setup/database", Map.of("url", "jdbc:postgresql://127.0.0.1:1/bl", "username", "bl", "password", "x"));
            assertTrue(contentAsString(unreachable).contains("PSQLException"), contentAsString(unreachable));
            assertFalse(new File(workspace, "jdbc.properties").exists());

            // The H2 database the wizard offers: the update scripts run, then setup completes.
            Matcher offered = Pattern.compile("name=\"url\" value=\"([^\"]*)\"").matcher(databasePage);
            assertTrue(offered.find(), databasePage);
            assertTrue(offered.group(1).startsWith("jdbc:h2:${workspace_loc}/bl;AUTO_SERVER=true;AUTO_SERVER_PORT=9090;"), offered.group(1));
            // The offered H2 server port, 9090, may be taken on this machine by another started program: take a free one.
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String url = offered.group(1).replace("AUTO_SERVER_PORT=9090", "AUTO_SERVER_PORT=" + port);
            assertEquals(200, post("/setup/database", Map.of("url", url, "username", "bl", "password", "_bl_")).status());
            assertEquals(url, new JdbcSettings(workspace).getJdbcUrl());
            Optional<String> next = Optional.empty();
            for (int i = 0; i < 600 && !next.filter(l -> !l.startsWith("/setup")).isPresent(); i++) {
                Thread.sleep(100);
                next = get("/setup/update").redirectLocation();
            }
            assertEquals("/", next.orElse(null));
            assertTrue(Setup.setupComplete(app.environment()));

            // The program now asks for the licence of the first user.
            assertTrue(contentAsString(get("/login")).contains("action=\"/login/license\""));
        }
        finally {
            Helpers.stop(app);
            DatabaseConnection.shutdown();
        }
    }
}

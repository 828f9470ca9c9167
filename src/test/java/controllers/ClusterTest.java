/*
 * Sends real HTTP requests to this node's own base URL and checks that each cluster endpoint acts
 * only when the request carries the node's secret header. Refusals differ by endpoint: some answer
 * 204, others 404. Tests that change shared static state save the old value and put it back in a
 * finally block. The assets check picks a real file from the public folder.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.banking.transfer.api.FetchScheduler;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Over HTTP, with the URLs as the program's own callers build them from a node's base URL: the
 * cluster endpoints answer with the node's secret and refuse without it, and the assets are served with a day
 * of caching.
 */
class ClusterTest {

    /**
     * One client shared by all requests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static String base;
    private static String secret;

    @BeforeAll
    static void start() {
        ProgramUnderTest.app();
        assertNotNull(WorkspaceFileSystem.MY_NODE, "config.ini names this node");
        // Base URL and secret are read from this node's entry, which `start` requires to be
        // present.
        base = WorkspaceFileSystem.MY_NODE.getBaseURL();
        secret = WorkspaceFileSystem.MY_NODE.getSecret();
    }

    /**
     * Adds the secret and ids headers only when given, so a null argument sends a request without
     * that header.
     */
    private static HttpResponse<String> get(String path, String nodeSecret, String ids) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (nodeSecret != null) {
            request.header("secret", nodeSecret);
        }
        if (ids != null) {
            request.header("ids", ids);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void schedulerAndSettingsEndpointsAnswerOnlyWithTheNodeSecret() throws Exception {
        HttpResponse<String> dates = get("/cluster/scheduler", secret, "99999,");
        assertEquals(200, dates.statusCode());
        // For the id list "99999," the answer is the id followed by 0, each part ending with ";".
        assertEquals("99999;0;", dates.body());
        // A wrong secret on the scheduler endpoint gets an empty 204, not an error code.
        assertEquals(204, get("/cluster/scheduler", "wrong", "99999,").statusCode());

        HttpResponse<String> statistics = get("/cluster/scheduler/statistics", secret, null);
        assertEquals(FetchScheduler.getQueueStatistics().toString(), statistics.body());
        assertEquals(204, get("/cluster/scheduler/statistics", null, null).statusCode());
        // Even with the secret, updating this id answers 404, while removing it answers 200.
        assertEquals(404, get("/cluster/scheduler/update/99999", secret, null).statusCode());
        assertEquals(200, get("/cluster/scheduler/remove", secret, "99999").statusCode());
        assertEquals(404, get("/cluster/scheduler/remove", "wrong", "99999").statusCode());

        // The lock-out limit pushed by another node is read again from the settings.
        DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, null);
        int before = User.LIMIT_ERROR_COUNTER;
        store.setValue(PreferenceConstants.PASSWORD_USER_LOCKED, before + 3);
        try {
            // A refused request must leave the static limit untouched; only the accepted one reads
            // the stored value again, raising it by 3.
            assertEquals(404, get("/cluster/pwdRequirements", "wrong", null).statusCode());
            assertEquals(before, User.LIMIT_ERROR_COUNTER);
            assertEquals(200, get("/cluster/pwdRequirements", secret, null).statusCode());
            assertEquals(before + 3, User.LIMIT_ERROR_COUNTER);
        } finally {
            // Restores both the stored setting and the static field, so later tests see the
            // original limit.
            store.setValue(PreferenceConstants.PASSWORD_USER_LOCKED, before);
            User.LIMIT_ERROR_COUNTER = before;
        }

        String version = Setup.NEW_VERSION;
        try {
            // Without a secret the version check answers 204 and leaves `Setup.NEW_VERSION` as it
            // was.
            assertEquals(204, get("/cluster/updateCheck/9.9.9", null, null).statusCode());
            assertEquals(version, Setup.NEW_VERSION);
            assertEquals(200, get("/cluster/updateCheck/9.9.9", secret, null).statusCode());
            assertEquals("9.9.9", Setup.NEW_VERSION);
        } finally {
            Setup.NEW_VERSION = version;
        }
        // Without a secret the encryption switch answers 404.
        assertEquals(404, get("/cluster/changeEncryption/false", null, null).statusCode());
    }

    @Test
    void workspaceFilesAreSharedAndSyncedOnlyWithTheSecret() throws Exception {
        // Created under the program's root so the file system registers it with an absolute-file
        // prefix.
        File file = File.createTempFile("cluster", ".txt", ProgramUnderTest.root);
        Files.writeString(file.toPath(), "shared content");
        WorkspaceFile workspaceFile = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.ABSOLUTE_FILE, file, 0, null, null);

        HttpResponse<String> shared = get("/cluster/file/" + workspaceFile.getId(), secret, null);
        assertEquals(200, shared.statusCode());
        assertEquals("shared content", shared.body());
        assertEquals(404, get("/cluster/file/" + workspaceFile.getId(), "wrong", null).statusCode());

        assertEquals(404, get("/cluster/sync", null, null).statusCode());
        HttpResponse<String> sync = get("/cluster/sync", secret, null);
        assertEquals(200, sync.statusCode());
        // The sync answer names the node by its base URL.
        assertTrue(sync.body().startsWith("node " + base + " synchronized"), sync.body());
    }

    @Test
    void assetsAreServedWithADayOfCaching() throws Exception {
        Path assets = Path.of("public");
        String name;
        try (var files = Files.walk(assets)) {
            // Sorting makes the choice of file repeatable; backslashes are turned into "/" so the
            // relative path works as a URL on any platform.
            name = assets.relativize(files.filter(Files::isRegularFile).sorted().findFirst().orElseThrow()).toString().replace('\\', '/');
        }
        HttpResponse<String> asset = get("/assets/1.18.54/" + name, null, null);
        assertEquals(200, asset.statusCode());
        // 86400 seconds is 24 × 3600, one day.
        assertEquals("max-age=86400", asset.headers().firstValue("Cache-Control").orElse(null));
        // A file that does not exist under the same assets path answers 404.
        assertEquals(404, get("/assets/1.18.54/no-such-file.css", null, null).statusCode());
    }
}

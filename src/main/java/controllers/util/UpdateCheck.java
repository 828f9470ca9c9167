package controllers.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import controllers.Setup;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.ClusterNode;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;

/**
 * The daily update check. It asks the update source (setting {@value #URL_SETTING}: a system property or
 * a key of the application configuration) whether a newer version than {@link Setup#VERSION} exists:
 * {@code GET <url>?version=<running version>}, answered with properties text ({@code version=<newest>},
 * {@code update=true|false}, {@code url=<download>}). When there is one, {@link Setup#NEW_VERSION} is set, so
 * the start page shows the banner, and every other cluster node is told through
 * {@code GET <node>/cluster/updateCheck/<version>} with its secret. Without the setting nothing is checked.
 * Failures go to the scheduler's handler.
 */
public final class UpdateCheck implements Runnable {

    /** The setting that names the update source. */
    public static final String URL_SETTING = "de.garvovio.banking.update.url";

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final SchedulerThrowableHandler catcher;

    public UpdateCheck(final SchedulerThrowableHandler catcher) {
        this.catcher = catcher;
    }

    @Override
    public void run() {
        final String source = sourceUrl();
        if (source == null || source.isBlank() || Setup.VERSION == null) {
            return;
        }
        try {
            final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
            final String url = source + (source.contains("?") ? "&" : "?") + "version="
                    + URLEncoder.encode(Setup.VERSION, StandardCharsets.UTF_8);
            final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                throw new IOException("Update check at " + source + " answered " + response.statusCode());
            }
            final Properties answer = new Properties();
            answer.load(new StringReader(response.body()));
            final String newest = answer.getProperty("version");
            if (Boolean.parseBoolean(answer.getProperty("update")) && newest != null && !newest.isBlank()) {
                Setup.NEW_VERSION = newest.trim();
                informOtherNodes(client, Setup.NEW_VERSION);
            } else {
                Setup.NEW_VERSION = null;
            }
        } catch (final IOException e) {
            catcher.handleThrowable(e);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            catcher.handleThrowable(e);
        }
    }

    /** The update source: the system property, else the application configuration, else null. */
    static String sourceUrl() {
        final String property = System.getProperty(URL_SETTING);
        if (property != null) {
            return property;
        }
        final Config config = ConfigFactory.load();
        return config.hasPath(URL_SETTING) ? config.getString(URL_SETTING) : null;
    }

    private static void informOtherNodes(final HttpClient client, final String newVersion) {
        final ClusterNode thisNode = ClusterNode.getThisNode();
        if (thisNode == null) {
            return;
        }
        for (final ClusterNode node : DB.find(ClusterNode.class).findList()) {
            if (node.getId().equals(thisNode.getId()) || node.getBaseURL() == null) {
                continue;
            }
            final HttpRequest request = HttpRequest.newBuilder(URI.create(node.getBaseURL() + "/cluster/updateCheck/"
                            + URLEncoder.encode(newVersion, StandardCharsets.UTF_8).replace("+", "%20")))
                    .timeout(TIMEOUT).header("secret", node.getSecret()).GET().build();
            // The answer is not awaited; a node that is down learns of the version with its own check.
            client.sendAsync(request, HttpResponse.BodyHandlers.discarding());
        }
    }
}

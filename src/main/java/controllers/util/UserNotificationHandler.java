package controllers.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.typesafe.config.Config;
import controllers.Setup;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import play.libs.Json;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Web push registrations of the users of the program. The VAPID public key that identifies this server
 * to the push services comes from the configuration {@code bl.pushnotification.publicKey} (the
 * uncompressed P-256 point, base64url). Without it web push is off. A user who switched on push notifications in the settings is asked once by the browser;
 * the browser's subscription (endpoint and its keys p256dh and auth) is stored per user in the workspace,
 * in {@code pushnotification/<user id>.json}, one entry per endpoint.
 */
public final class UserNotificationHandler {

    private static final UserNotificationHandler INSTANCE = new UserNotificationHandler();

    private volatile String publicKey = "";

    private UserNotificationHandler() {
    }

    public static UserNotificationHandler getInstance() {
        return INSTANCE;
    }

    /** Reads the VAPID public key from the configuration block {@code bl.pushnotification}. */
    public static void setupPushNotificationFromConfig(final Config config) {
        INSTANCE.publicKey = config.hasPath("publicKey") ? config.getString("publicKey").trim() : "";
    }

    /** The VAPID public key (base64url), which the browser needs to subscribe; "" while web push is off. */
    public String getPublicKey() {
        return publicKey;
    }

    /** Whether the browser of this user shall be asked for a push subscription. */
    public boolean isPushNotificationActive(final User user) {
        if (user == null || publicKey.isEmpty()) {
            return false;
        }
        return new DatabasePreferenceStore(Preference.ApplicationId.BL_BANKING_WEB, user)
                .getBoolean(BlBankingWebPreferenceConstants.PUSH_NOTIFICATIONS_ACTIVE);
    }

    /**
     * Stores a browser's push subscription for the user; a subscription with the same endpoint is
     * replaced.
     */
    public synchronized void registerPushNotification(final User user, final String language, final String endpoint,
            final String p256dh, final String auth) throws IOException {
        if (user == null || endpoint == null || endpoint.isEmpty()) {
            throw new IOException("Incomplete push subscription");
        }
        final File file = subscriptionFile(user);
        final ArrayNode subscriptions = Json.newArray();
        for (final JsonNode entry : readSubscriptions(file)) {
            if (!endpoint.equals(entry.path("endpoint").asText())) {
                subscriptions.add(entry);
            }
        }
        final ObjectNode entry = subscriptions.addObject();
        entry.put("endpoint", endpoint);
        entry.put("p256dh", p256dh);
        entry.put("auth", auth);
        entry.put("language", language);
        entry.put("registered", System.currentTimeMillis());
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), Json.prettyPrint(subscriptions), StandardCharsets.UTF_8);
    }

    private static ArrayNode readSubscriptions(final File file) throws IOException {
        if (!file.isFile()) {
            return Json.newArray();
        }
        final JsonNode node = Json.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        return node instanceof ArrayNode ? (ArrayNode) node : Json.newArray();
    }

    private static File subscriptionFile(final User user) throws IOException {
        if (Setup.WORKSPACE_DIRECTORY == null) {
            throw new IOException("No workspace");
        }
        return new File(new File(Setup.WORKSPACE_DIRECTORY, "pushnotification"), user.getId() + ".json");
    }
}

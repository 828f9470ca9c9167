/*
 * Each test switches SCIMApiEndpoint on with a known bearer secret, and afterwards puts back
 * whatever SCIM_ACTIVATED held before; the secret itself is set each time but not restored.
 * Requests go through Play's Helpers.route against the shared app, with a SCIM JSON content type
 * and a Bearer Authorization header. The tests cover the full user lifecycle and group membership,
 * userName filtering, paging from index one, refusals for missing, wrong and switched-off access,
 * and PATCH validation. Results are checked both in the JSON replies and in the stored User.
 */
package controllers.branding.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import com.fasterxml.jackson.databind.JsonNode;

import controllers.ProgramUnderTest;

import de.garvovio.banking.database.vo.User;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * SCIM 2.0 provisioning of users and groups with the bearer secret, through the router as a provisioning
 * client sends it, and the rules it rests on: the secret, 1-based paging, the PATCH paths with their filters.
 */
class SCIMApiEndpointTest {

    private static final String SECRET = "scim-test-secret";
    /**
     * Id of a group the Groups listing must contain. Adding a user as a member sets isAdmin, and
     * removing the user clears it.
     */
    private static final String ADMINISTRATORS = "13ce9e90-7109-4df4-9522-b14cc931173b";

    /**
     * Keeps the flag as found before each test so restore() can put it back.
     */
    private boolean wasActivated;

    @BeforeEach
    void activate() {
        ProgramUnderTest.app();
        wasActivated = SCIMApiEndpoint.SCIM_ACTIVATED;
        SCIMApiEndpoint.SCIM_ACTIVATED = true;
        SCIMApiEndpoint.setApiSecret(SECRET);
    }

    @AfterEach
    void restore() {
        SCIMApiEndpoint.SCIM_ACTIVATED = wasActivated;
    }

    /**
     * Either body or secret may be null. With no body no Content-Type is sent, and with no secret
     * there is no Authorization header, which the endpoint answers with 401.
     */
    private static Result call(String method, String uri, JsonNode body, String secret) {
        Http.RequestBuilder request = Helpers.fakeRequest(method, uri);
        if (body != null) {
            request.bodyJson(body).header("Content-Type", "application/scim+json");
        }
        if (secret != null) {
            request.header("Authorization", "Bearer " + secret);
        }
        return Helpers.route(ProgramUnderTest.app(), request);
    }

    private static JsonNode json(Result result) {
        return Json.parse(contentAsString(result));
    }

    /**
     * Builds {"Operations":[{"op":…,"path":…,"value":…}]} with a single operation. A null path or
     * value is left out entirely, so a remove without any path can be sent.
     */
    private static JsonNode patch(String op, String path, JsonNode value) {
        var operation = Json.newObject().put("op", op);
        if (path != null) {
            operation.put("path", path);
        }
        if (value != null) {
            operation.set("value", value);
        }
        var body = Json.newObject();
        body.putArray("Operations").add(operation);
        return body;
    }

    @Test
    void usersAndGroupsAreProvisionedWithTheBearerSecret() {
        JsonNode newUser = Json.parse("{\"userName\":\"scimuser\",\"name\":{\"givenName\":\"Ada\",\"familyName\":\"Byron\"},"
                + "\"emails\":[{\"type\":\"work\",\"value\":\"ada@example.org\"}]}");
        Result created = call("POST", "/scim/v2/Users", newUser, SECRET);
        assertEquals(201, created.status(), contentAsString(created));
        String id = json(created).get("id").asText();
        // path() yields a missing node whose text is empty rather than throwing, so the assertion
        // fails cleanly if no password is returned.
        assertFalse(json(created).path("password").asText().isEmpty(), "a generated password is returned");
        User user = User.getUser("scimuser");
        assertFalse(user.isAdmin());
        assertEquals("Byron", user.getFamilyName());
        assertEquals("ada@example.org", user.getEmail());
        // The same userName again is refused.
        assertEquals(409, call("POST", "/scim/v2/Users", newUser, SECRET).status());

        assertEquals("scimuser", json(call("GET", "/scim/v2/Users/" + id, null, SECRET)).get("userName").asText());

        // The dotted path targets the sub-attribute familyName inside name.
        Result patched = call("PATCH", "/scim/v2/Users/" + id, patch("replace", "name.familyName", Json.toJson("Lovelace")), SECRET);
        assertEquals(200, patched.status(), contentAsString(patched));
        assertEquals("Lovelace", User.getUser("scimuser").getFamilyName());
        // Deactivating locks the user, and the user reads as inactive.
        assertEquals(200, call("PATCH", "/scim/v2/Users/" + id, patch("replace", "active", Json.toJson("false")), SECRET).status());
        // The string "false" is accepted for active and locks the user; the next test sends a JSON
        // boolean.
        assertTrue(User.getUser("scimuser").isLocked());
        assertFalse(json(call("GET", "/scim/v2/Users/" + id, null, SECRET)).get("active").asBoolean());

        // Groups: adding to "Administrators" makes the user an administrator; the filtered remove path takes it away.
        JsonNode groups = json(call("GET", "/scim/v2/Groups?count=1000", null, SECRET));
        // count=1000 puts every group on one page; findValuesAsText collects each "id" found under
        // Resources.
        assertTrue(groups.get("Resources").findValuesAsText("id").contains(ADMINISTRATORS));
        JsonNode member = Json.parse("[{\"value\":\"" + id + "\"}]");
        assertEquals(200, call("PATCH", "/scim/v2/Groups/" + ADMINISTRATORS, patch("add", "members", member), SECRET).status());
        assertTrue(User.getUser("scimuser").isAdmin());
        // The filter inside the brackets removes only the member whose value equals the user's id.
        assertEquals(200, call("PATCH", "/scim/v2/Groups/" + ADMINISTRATORS,
                patch("remove", "members[value eq \"" + id + "\"]", null), SECRET).status());
        assertFalse(User.getUser("scimuser").isAdmin());

        // PUT replaces the whole user: a name left out is cleared.
        Result replaced = call("PUT", "/scim/v2/Users/" + id, Json.parse("{\"userName\":\"scimuser2\"}"), SECRET);
        assertEquals(200, replaced.status(), contentAsString(replaced));
        User renamed = User.getUser("scimuser2");
        assertNotNull(renamed);
        // PUT replaces the whole user, so the family name set by the earlier PATCH becomes null.
        assertNull(renamed.getFamilyName());

        assertEquals(204, call("DELETE", "/scim/v2/Users/" + id, null, SECRET).status());
        // After DELETE the same id is not found.
        assertEquals(404, call("GET", "/scim/v2/Users/" + id, null, SECRET).status());
    }

    @Test
    void aUserNameFilterFindsOnlyThatUserAndActiveTakesAJsonBoolean() {
        String id = json(call("POST", "/scim/v2/Users", Json.parse("{\"userName\":\"scimfiltered\"}"), SECRET)).get("id").asText();
        // The filter contains spaces and quotes, so it is URL-encoded into the query.
        JsonNode found = json(call("GET", "/scim/v2/Users?filter=" + URLEncoder.encode("userName eq \"scimfiltered\"", StandardCharsets.UTF_8), null, SECRET));
        assertEquals(1, found.get("totalResults").asInt());
        assertEquals(id, found.get("Resources").get(0).get("id").asText());
        // Both totalResults and the page hold exactly one resource, so the filter matched no other
        // user.
        assertEquals(1, found.get("Resources").size());
        // Provisioning clients send active as a JSON boolean.
        Result deactivated = call("PATCH", "/scim/v2/Users/" + id, patch("replace", "active", Json.toJson(false)), SECRET);
        // A JSON boolean false for active also locks the user.
        assertEquals(200, deactivated.status(), contentAsString(deactivated));
        assertTrue(User.getUser("scimfiltered").isLocked());
    }

    @Test
    void withoutTheSecretOrWhenOffTheEndpointRefuses() {
        // No header gives 401, a wrong secret gives 403.
        assertEquals(401, call("GET", "/scim/v2/Users", null, null).status());
        assertEquals(403, call("GET", "/scim/v2/Users", null, "wrong").status());
        SCIMApiEndpoint.SCIM_ACTIVATED = false;
        // Once SCIM is switched off even the right secret gets 404.
        assertEquals(404, call("GET", "/scim/v2/Users", null, SECRET).status());
    }

    @Test
    void pagingStartsAtIndexOne() {
        // Names that sort before all others (administrators would be left out of a page).
        call("POST", "/scim/v2/Users", Json.parse("{\"userName\":\"0scim-first\"}"), SECRET);
        call("POST", "/scim/v2/Users", Json.parse("{\"userName\":\"0scim-second\"}"), SECRET);
        // startIndex is 1-based: startIndex=1 with count=1 returns 0scim-first and startIndex=2
        // returns 0scim-second. Read 0-based, each page would be shifted by one user.
        JsonNode first = json(call("GET", "/scim/v2/Users?startIndex=1&count=1", null, SECRET)).get("Resources");
        assertEquals(1, first.size());
        assertEquals("0scim-first", first.get(0).get("userName").asText());
        JsonNode second = json(call("GET", "/scim/v2/Users?startIndex=2&count=1", null, SECRET)).get("Resources");
        assertEquals("0scim-second", second.get(0).get("userName").asText());
    }

    @Test
    void patchRejectsUnknownOperationsAndRemovingWithoutPath() {
        Result created = call("POST", "/scim/v2/Users", Json.parse("{\"userName\":\"scimpatch\"}"), SECRET);
        String id = json(created).get("id").asText();
        // "Add" with a capital letter is refused as invalidValue, so operation names are matched
        // by exact case.
        Result badOp = call("PATCH", "/scim/v2/Users/" + id, patch("Add", "name.givenName", Json.toJson("x")), SECRET);
        assertEquals(400, badOp.status());
        assertEquals("invalidValue", json(badOp).get("scimType").asText());
        // A remove with no path has no target and is refused as noTarget.
        Result noPath = call("PATCH", "/scim/v2/Users/" + id, patch("remove", null, null), SECRET);
        assertEquals(400, noPath.status());
        assertEquals("noTarget", json(noPath).get("scimType").asText());
        // Removing userName, which a user must have, is refused for mutability; only the scimType
        // is checked here.
        Result required = call("PATCH", "/scim/v2/Users/" + id, patch("remove", "userName", null), SECRET);
        assertEquals("mutability", json(required).get("scimType").asText());
        // A rejected request keeps nothing of its operations.
        assertNull(User.getUser("scimpatch").getGivenName());
    }
}

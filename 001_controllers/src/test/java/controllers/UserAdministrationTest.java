package controllers;

import static controllers.AdminJobsTest.as;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import com.fasterxml.jackson.databind.JsonNode;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Log;
import de.garvovio.banking.database.vo.LoginSession;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.libs.Json;
import play.mvc.Result;
import play.test.Helpers;
import play.twirl.api.HtmlFormat;

/**
 * User and tenant administration behind the licence check (M1, M2, M3, M8): the actions are called with the
 * logged-in administrator on the request, as the authenticator hands it on; the log-off of an impersonation goes
 * through the router.
 */
class UserAdministrationTest {

    private static final String ADMIN = "useradmin";

    @BeforeAll
    static void start() {
        ProgramUnderTest.app();
        LoginsTest.createAdmin(ADMIN);
        ProgramUnderTest.storeUnsignedLicence(User.getUser(ADMIN));
    }

    private static <T> T controller(Class<T> type) {
        return ProgramUnderTest.app().injector().instanceOf(type);
    }

    private static Result newUser(String name, boolean local, Tenant tenant) {
        return controller(Users.class).saveNew(as(ADMIN, Helpers.fakeRequest("POST", "/users/new").bodyForm(Map.of("name", name,
                "password", LoginsTest.PASSWORD, "confirmPassword", LoginsTest.PASSWORD, "localUser", String.valueOf(local)))),
                String.valueOf(tenant.getId()));
    }

    private static Result newUser(String name, boolean local) {
        return newUser(name, local, Tenant.getATenant());
    }

    private static Tenant newTenant(String name, int maxUserCount) {
        JsonNode answer = Json.parse(contentAsString(controller(Tenants.class).newTenantModal(as(ADMIN,
                Helpers.fakeRequest("GET", "/tenants/new")), name, maxUserCount, null)));
        assertEquals("", answer.get("nameError").asText(), answer.toString());
        return Tenant.getAllTenants().stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
    }

    private static void addToTenant(Tenant tenant, User user, boolean managing) {
        Result added = controller(Tenants.class).addUser(as(ADMIN, Helpers.fakeRequest("POST", "/tenants/adduser")
                .bodyForm(Map.of("userId", String.valueOf(user.getId()), "isManagingUser", String.valueOf(managing)))), tenant.getId());
        assertEquals(303, added.status());
    }

    @Test
    void usersAreCreatedUpToTheTenantsLimitAndLocalUsersBeyondIt() {
        // M1: a tenant with room for one more user that counts takes one, then only local users.
        Tenant small = newTenant("Branch One", 0);
        small.setUserCount(User.getNonLocalUserCountForTenant(small, true) + 1);
        small.save();
        Result created = newUser("firstofone", false, small);
        assertEquals(303, created.status(), contentAsString(created));
        assertEquals("firstofone", ProgramUnderTest.flash(created, "newUser").orElse(null));
        User user = User.getUser("firstofone");
        assertFalse(user.isLocalUser());
        assertFalse(user.isAdmin());
        assertEquals(List.of(small), user.getTenants());
        assertEquals(303, LoginsTest.login("firstofone", LoginsTest.PASSWORD).status());

        Result refused = newUser("secondofone", false, small);
        assertEquals(ProgramUnderTest.message("users.error.numberexceeded"), ProgramUnderTest.flash(refused, "error").orElse(null));
        assertNull(User.getUser("secondofone"));
        assertEquals(303, newUser("localofone", true, small).status());
        assertTrue(User.getUser("localofone").isLocalUser());
    }

    @Test
    void anAdministratorActsAsAnotherUserUntilTheImpersonationEnds() {
        newUser("actedfor", true);
        User admin = User.getUser(ADMIN);
        User other = User.getUser("actedfor");
        String id = ProgramUnderTest.session(LoginsTest.login(ADMIN, LoginsTest.PASSWORD), "id").orElseThrow();

        // M2: the session now belongs to the other user, and the session keeps who acts.
        Result impersonated = controller(Users.class).impersonate(as(ADMIN, Helpers.fakeRequest("GET", "/users/x/impersonate"), id),
                other.getId());
        assertEquals(303, impersonated.status());
        assertEquals(String.valueOf(admin.getId()), ProgramUnderTest.session(impersonated, "iid").orElse(null));
        assertEquals(other.getId(), DB.find(LoginSession.class, Long.parseLong(id)).getUser().getId());
        // A user who is no administrator may not.
        assertEquals(403, controller(Users.class).impersonate(as("actedfor", Helpers.fakeRequest("GET", "/users/x/impersonate"), id),
                admin.getId()).status());

        Result back = ProgramUnderTest.route(ProgramUnderTest.get("/login/deimpersonate").session("id", id)
                .session("iid", String.valueOf(admin.getId())));
        assertEquals(303, back.status());
        assertFalse(ProgramUnderTest.session(back, "iid").isPresent());
        assertEquals(admin.getId(), DB.find(LoginSession.class, Long.parseLong(id)).getUser().getId());
    }

    @Test
    void tenantsAreCreatedOnceByNameGetUsersAndAreDeleted() {
        // M3
        Tenant tenant = newTenant("Branch East", 0);
        JsonNode again = Json.parse(contentAsString(controller(Tenants.class).newTenantModal(as(ADMIN,
                Helpers.fakeRequest("GET", "/tenants/new")), "Branch East", 0, null)));
        assertFalse(again.get("nameError").asText().isEmpty());

        newUser("eastmanager", true);
        addToTenant(tenant, User.getUser("eastmanager"), true);
        User manager = User.getUser("eastmanager");
        assertTrue(manager.getTenants().contains(tenant));
        assertTrue(manager.getManagedTenants().contains(tenant));

        Result deleted = controller(Tenants.class).deleteTenant(as(ADMIN, Helpers.fakeRequest("POST", "/tenants/delete")
                .bodyForm(Map.of("text", String.valueOf(tenant.getId()))))).toCompletableFuture().join();
        assertEquals(ProgramUnderTest.message("tenants.deleted"), ProgramUnderTest.flash(deleted, "success").orElse(null));
        assertNull(Tenant.findById(tenant.getId()));
        assertFalse(User.getUser("eastmanager").getTenants().contains(tenant));
    }

    @Test
    void aTenantAdministratorReadsOnlyTheLogOfHisTenants() {
        Tenant north = newTenant("Branch North", 0);
        Tenant south = newTenant("Branch South", 0);
        newUser("northadmin", true);
        newUser("southuser", true);
        addToTenant(north, User.getUser("northadmin"), true);
        addToTenant(south, User.getUser("southuser"), false);
        Log northEntry = DB.find(Log.class).where().eq("tenant", north).eq("messageName", "TENANT_ADDED_USER").findOne();
        Log southEntry = DB.find(Log.class).where().eq("tenant", south).eq("messageName", "TENANT_ADDED_USER").findOne();

        // M8: the administrator sees both entries, the tenant's administrator only his tenant's.
        String all = contentAsString(controller(Logs.class).index(as(ADMIN, Helpers.fakeRequest("GET", "/logs"))));
        assertTrue(all.contains(HtmlFormat.escape(northEntry.getMessage()).body()), all);
        assertTrue(all.contains(HtmlFormat.escape(southEntry.getMessage()).body()));
        String own = contentAsString(controller(Logs.class).index(as("northadmin", Helpers.fakeRequest("GET", "/logs"))));
        assertTrue(own.contains(HtmlFormat.escape(northEntry.getMessage()).body()), own);
        assertFalse(own.contains(HtmlFormat.escape(southEntry.getMessage()).body()));
    }
}

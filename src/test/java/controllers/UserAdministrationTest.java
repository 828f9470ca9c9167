/*
 * Calls the user, tenant, log and start-page actions directly, each with the administrator or
 * another named user placed on the fake request. Only the log-off of an impersonation and the
 * logins go through the router or LoginsTest. The administrator and an unsigned licence are stored
 * once for all tests. The helpers create users and tenants through the same actions a browser
 * would use and check that they were accepted. All tests share one database, so each test creates
 * its own users, tenants and banks under names no other test uses. Tests that need a branding set
 * it inside try and reset it to null in finally.
 */
package controllers;

import static controllers.ProgramUnderTest.controller;
import static controllers.AdminJobsTest.as;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import com.fasterxml.jackson.databind.JsonNode;

import controllers.branding.Branding;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmValueGroup;
import de.garvovio.banking.database.vo.Log;
import de.garvovio.banking.database.vo.LoginSession;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pekko.stream.Materializer;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.libs.Json;
import play.mvc.Result;
import play.test.Helpers;
import play.twirl.api.HtmlFormat;

/**
 * User and tenant administration behind the licence check (and the start page's user table):
 * the actions are called with the logged-in administrator on the request, as the authenticator hands it on; the
 * log-off of an impersonation goes through the router. The jobs that only a bank's branding offers (the tenants'
 * bank accesses, the Excel import, the user table on the start page) run with that branding chosen, as Setup chooses
 * it from the settings, and go back to the default one after.
 */
class UserAdministrationTest {

    /**
     * The administrator every test acts as unless it names another user.
     */
    private static final String ADMIN = "useradmin";

    @BeforeAll
    static void start() {
        ProgramUnderTest.app();
        LoginsTest.createAdmin(ADMIN);
        // Stored for the administrator so the actions behind the licence check can be reached.
        ProgramUnderTest.storeUnsignedLicence(User.getUser(ADMIN));
    }

    /**
     * Posts the new-user form with matching password fields, and passes the tenant id as the
     * action's second argument. The result is returned unchecked so each caller can assert success
     * or refusal.
     */
    private static Result newUser(String name, boolean local, Tenant tenant) {
        return controller(Users.class).saveNew(as(ADMIN, Helpers.fakeRequest("POST", "/users/new").bodyForm(Map.of("name", name,
                "password", LoginsTest.PASSWORD, "confirmPassword", LoginsTest.PASSWORD, "localUser", String.valueOf(local)))),
                String.valueOf(tenant.getId()));
    }

    /**
     * Creates the user in the tenant Tenant.getATenant() returns.
     */
    private static Result newUser(String name, boolean local) {
        return newUser(name, local, Tenant.getATenant());
    }

    /**
     * The modal's answer is JSON. An empty nameError means the tenant was made. The tenant is then
     * found by name among all tenants, and orElseThrow fails the test if it is missing.
     */
    private static Tenant newTenant(String name, int maxUserCount) {
        JsonNode answer = Json.parse(contentAsString(controller(Tenants.class).newTenantModal(as(ADMIN,
                Helpers.fakeRequest("GET", "/tenants/new")), name, maxUserCount, null)));
        assertEquals("", answer.get("nameError").asText(), answer.toString());
        return Tenant.getAllTenants().stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * isManagingUser decides whether the tenant is also added to the user's managed tenants. 303
     * means the user was added.
     */
    private static void addToTenant(Tenant tenant, User user, boolean managing) {
        Result added = controller(Tenants.class).addUser(as(ADMIN, Helpers.fakeRequest("POST", "/tenants/adduser")
                .bodyForm(Map.of("userId", String.valueOf(user.getId()), "isManagingUser", String.valueOf(managing)))), tenant.getId());
        assertEquals(303, added.status());
    }

    @Test
    void usersAreCreatedUpToTheTenantsLimitAndLocalUsersBeyondIt() {
        // A tenant with room for one more user that counts takes one, then only local users.
        Tenant small = newTenant("Branch One", 0);
        // Leaves room for exactly one more user that counts. With no non-local user yet, the limit
        // becomes 0 + 1 = 1.
        small.setUserCount(User.getNonLocalUserCountForTenant(small, true) + 1);
        small.save();
        // The first non-local user takes the free place, belongs to the small tenant only, and can
        // log in.
        Result created = newUser("firstofone", false, small);
        assertEquals(303, created.status(), contentAsString(created));
        assertEquals("firstofone", ProgramUnderTest.flash(created, "newUser").orElse(null));
        User user = User.getUser("firstofone");
        assertFalse(user.isLocalUser());
        assertFalse(user.isAdmin());
        assertEquals(List.of(small), user.getTenants());
        assertEquals(303, LoginsTest.login("firstofone", LoginsTest.PASSWORD).status());

        // The second non-local user exceeds the limit of 1, gets the numberexceeded error and is
        // not created.
        Result refused = newUser("secondofone", false, small);
        assertEquals(ProgramUnderTest.message("users.error.numberexceeded"), ProgramUnderTest.flash(refused, "error").orElse(null));
        assertNull(User.getUser("secondofone"));
        // Local users do not count against the limit, so this one is still created.
        assertEquals(303, newUser("localofone", true, small).status());
        assertTrue(User.getUser("localofone").isLocalUser());
    }

    @Test
    void anAdministratorActsAsAnotherUserUntilTheImpersonationEnds() {
        newUser("actedfor", true);
        User admin = User.getUser(ADMIN);
        User other = User.getUser("actedfor");
        // A real login gives the session row whose user the impersonation swaps.
        String id = ProgramUnderTest.session(LoginsTest.login(ADMIN, LoginsTest.PASSWORD), "id").orElseThrow();

        // The session now belongs to the other user, and the session keeps who acts.
        Result impersonated = controller(Users.class).impersonate(as(ADMIN, Helpers.fakeRequest("GET", "/users/x/impersonate"), id),
                other.getId());
        assertEquals(303, impersonated.status());
        // The session's iid holds the administrator's id, while the stored LoginSession now points
        // to the other user.
        assertEquals(String.valueOf(admin.getId()), ProgramUnderTest.session(impersonated, "iid").orElse(null));
        assertEquals(other.getId(), DB.find(LoginSession.class, Long.parseLong(id)).getUser().getId());
        // A user who is no administrator may not.
        assertEquals(403, controller(Users.class).impersonate(as("actedfor", Helpers.fakeRequest("GET", "/users/x/impersonate"), id),
                admin.getId()).status());

        // Routes the log-off with both session values set, as the browser would send them.
        // Afterwards iid is gone and the stored session points to the administrator again.
        Result back = ProgramUnderTest.route(ProgramUnderTest.get("/login/deimpersonate").session("id", id)
                .session("iid", String.valueOf(admin.getId())));
        assertEquals(303, back.status());
        assertFalse(ProgramUnderTest.session(back, "iid").isPresent());
        assertEquals(admin.getId(), DB.find(LoginSession.class, Long.parseLong(id)).getUser().getId());
    }

    @Test
    void tenantsAreCreatedOnceByNameGetUsersAndAreDeleted() {
        Tenant tenant = newTenant("Branch East", 0);
        // A second tenant with the same name is refused: the answer's nameError is not empty.
        JsonNode again = Json.parse(contentAsString(controller(Tenants.class).newTenantModal(as(ADMIN,
                Helpers.fakeRequest("GET", "/tenants/new")), "Branch East", 0, null)));
        assertFalse(again.get("nameError").asText().isEmpty());

        newUser("eastmanager", true);
        // Added as a managing user, so the tenant shows up in both tenants and managed tenants.
        addToTenant(tenant, User.getUser("eastmanager"), true);
        User manager = User.getUser("eastmanager");
        assertTrue(manager.getTenants().contains(tenant));
        assertTrue(manager.getManagedTenants().contains(tenant));

        // deleteTenant answers asynchronously; join waits for the result. The tenant id goes in
        // the text field.
        Result deleted = controller(Tenants.class).deleteTenant(as(ADMIN, Helpers.fakeRequest("POST", "/tenants/delete")
                .bodyForm(Map.of("text", String.valueOf(tenant.getId()))))).toCompletableFuture().join();
        assertEquals(ProgramUnderTest.message("tenants.deleted"), ProgramUnderTest.flash(deleted, "success").orElse(null));
        // The tenant is gone, and the user no longer lists it.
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
        // addToTenant writes one TENANT_ADDED_USER entry for each new tenant; findOne picks that
        // entry for each tenant.
        Log northEntry = DB.find(Log.class).where().eq("tenant", north).eq("messageName", "TENANT_ADDED_USER").findOne();
        Log southEntry = DB.find(Log.class).where().eq("tenant", south).eq("messageName", "TENANT_ADDED_USER").findOne();

        // The administrator sees both entries, the tenant's administrator only his tenant's.
        String all = contentAsString(controller(Logs.class).index(as(ADMIN, Helpers.fakeRequest("GET", "/logs"))));
        // The page escapes log messages, so the expected text is HTML-escaped before searching.
        assertTrue(all.contains(HtmlFormat.escape(northEntry.getMessage()).body()), all);
        assertTrue(all.contains(HtmlFormat.escape(southEntry.getMessage()).body()));
        // northadmin manages only Branch North, so the South entry must not appear in his log.
        String own = contentAsString(controller(Logs.class).index(as("northadmin", Helpers.fakeRequest("GET", "/logs"))));
        assertTrue(own.contains(HtmlFormat.escape(northEntry.getMessage()).body()), own);
        assertFalse(own.contains(HtmlFormat.escape(southEntry.getMessage()).body()));
    }

    @Test
    void theLogShowsTheTimeOfAnEntryWithItsSeconds() {
        Tenant timed = newTenant("Branch Timed", 0);
        newUser("timeduser", true);
        addToTenant(timed, User.getUser("timeduser"), false);
        Log entry = DB.find(Log.class).where().eq("tenant", timed).eq("messageName", "TENANT_ADDED_USER").findOne();
        String all = contentAsString(controller(Logs.class).index(as(ADMIN, Helpers.fakeRequest("GET", "/logs"))));
        // The entry's time formatted with seconds must close a table cell, so the column shows
        // seconds.
        assertTrue(all.contains(new SimpleDateFormat("HH:mm:ss").format(entry.getLogTime()) + "</td>"), all);
    }

    @Test
    void theUserListShowsTheLastLoginWithItsMinutes() {
        newUser("lastloginuser", true);
        // The login sets the user's last login, which the list then shows.
        assertEquals(303, LoginsTest.login("lastloginuser", LoginsTest.PASSWORD).status());
        String list = contentAsString(controller(Users.class).index(as(ADMIN, Helpers.fakeRequest("GET", "/users"))));
        // The last login formatted as HH:mm must end a table cell.
        assertTrue(list.contains(new SimpleDateFormat("HH:mm").format(User.getUser("lastloginuser").getLastLogin()) + "</td>"), list);
    }

    @Test
    void anAdministratorRenamesAUserOnTheEditPage() {
        // The edit page shows the user, and the update renames him; a name in use is refused.
        newUser("beforerename", true);
        newUser("nameinuse", true);
        int id = User.getUser("beforerename").getId();
        // The edit page's general tab must show the current name in an input value.
        assertTrue(contentAsString(controller(Users.class).editMode(as(ADMIN, Helpers.fakeRequest("GET", "/users/" + id + "/edit")), id,
                "tabgeneral")).contains("value=\"beforerename\""));

        // The update form carries no password fields at all.
        Result renamed = controller(Users.class).update(as(ADMIN, Helpers.fakeRequest("POST", "/users/" + id)
                .bodyForm(Map.of("name", "afterrename", "localUser", "true"))), id);
        assertEquals(ProgramUnderTest.message("users.updated"), ProgramUnderTest.flash(renamed, "success").orElse(null));
        // The old name no longer finds a user, and the new name finds the same id.
        assertNull(User.getUser("beforerename"));
        assertEquals(id, User.getUser("afterrename").getId());
        // The password was left empty, so the old one still opens a session.
        assertEquals(303, LoginsTest.login("afterrename", LoginsTest.PASSWORD).status());

        // Renaming to a name another user holds renders the form again with 200. The user keeps
        // the name "afterrename".
        Result taken = controller(Users.class).update(as(ADMIN, Helpers.fakeRequest("POST", "/users/" + id)
                .bodyForm(Map.of("name", "nameinuse", "localUser", "true"))), id);
        assertEquals(200, taken.status());
        assertEquals(id, User.getUser("afterrename").getId());
    }

    @Test
    void aUserSavedWithEmptyPasswordFieldsKeepsHisPassword() {
        // The edit page posts its password fields empty when the password is not changed; the old one still opens a session.
        newUser("keepspassword", true);
        int id = User.getUser("keepspassword").getId();
        // Both password fields are sent present but empty, as the edit page sends them.
        Result updated = controller(Users.class).update(as(ADMIN, Helpers.fakeRequest("POST", "/users/" + id)
                .bodyForm(Map.of("name", "keepspassword", "localUser", "true", "password", "", "confirmPassword", ""))), id);
        assertEquals(ProgramUnderTest.message("users.updated"), ProgramUnderTest.flash(updated, "success").orElse(null));
        assertEquals(303, LoginsTest.login("keepspassword", LoginsTest.PASSWORD).status());
    }

    @Test
    void lockedUsersCannotLogInUntilTheirCounterIsReset() {
        // The selection is locked, the administrator's own id in it is skipped.
        newUser("tobelocked", true);
        User user = User.getUser("tobelocked");
        User admin = User.getUser(ADMIN);
        // The text field lists ids separated by commas. The administrator's own id is skipped, so
        // the singular message names only tobelocked.
        Result locked = controller(Users.class).lockLogin(as(ADMIN, Helpers.fakeRequest("POST", "/users/lock")
                .bodyForm(Map.of("text", user.getId() + "," + admin.getId()))), false, "tabgeneral");
        assertEquals(ProgramUnderTest.message("users.locklogin.success.singular", "tobelocked"),
                ProgramUnderTest.flash(locked, "success").orElse(null));
        assertTrue(User.getUser("tobelocked").isLocked());
        assertFalse(User.getUser(ADMIN).isLocked());
        // The login page of a locked user shows the locked-user message instead of opening a
        // session.
        assertTrue(contentAsString(LoginsTest.login("tobelocked", LoginsTest.PASSWORD)).contains(ProgramUnderTest.message("login.locked.user")));

        // Resetting the error counter unlocks the user and redirects to his edit page on the same
        // tab.
        Result unlocked = controller(Users.class).resetErrorCounter(as(ADMIN, Helpers.fakeRequest("GET", "/users/x/unlock")), user.getId(),
                true, "tabgeneral");
        assertEquals(routes.Users.edit(user.getId(), "tabgeneral").url(), unlocked.redirectLocation().orElse(null));
        assertFalse(User.getUser("tobelocked").isLocked());
        assertEquals(303, LoginsTest.login("tobelocked", LoginsTest.PASSWORD).status());
    }

    @Test
    void anAdministratorsLockHoldsWithALockOutLimitAbove99() {
        // The lock marks 99 failed logins; with the lock-out after 100 the user is locked all the same.
        newUser("lockedat100", true);
        User user = User.getUser("lockedat100");
        // LIMIT_ERROR_COUNTER is static and shared by every test. Raising it to 100 here is undone
        // in finally so other tests see the old limit.
        int before = User.LIMIT_ERROR_COUNTER;
        User.LIMIT_ERROR_COUNTER = 100;
        try {
            controller(Users.class).lockLogin(as(ADMIN, Helpers.fakeRequest("POST", "/users/lock")
                    .bodyForm(Map.of("text", String.valueOf(user.getId())))), false, "tabgeneral");
            assertTrue(User.getUser("lockedat100").isLocked());
            assertTrue(contentAsString(LoginsTest.login("lockedat100", LoginsTest.PASSWORD)).contains(ProgramUnderTest.message("login.locked.user")));
        } finally {
            User.LIMIT_ERROR_COUNTER = before;
        }
    }

    @Test
    void aResetUserLogsInWithTheNewPasswordOnly() {
        // The reset gives the user a new password (and key); an administrator may not reset himself.
        newUser("forgetful", true);
        User user = User.getUser("forgetful");
        String newPassword = "N3w!Passw0rd#reset";
        // Sets a new password for a local user without locking bank access. The result redirects
        // to the user's edit page.
        Result reset = controller(Users.class).resetUser(as(ADMIN, Helpers.fakeRequest("POST", "/users/reset")
                .bodyForm(Map.of("userId", String.valueOf(user.getId()), "newPassword", newPassword, "confirmNewPassword", newPassword,
                        "lockBankAccess", "false"))), true, "tabgeneral");
        assertEquals(ProgramUnderTest.message("users.resetuser.done.local", "forgetful"), ProgramUnderTest.flash(reset, "success").orElse(null));
        assertEquals(routes.Users.edit(user.getId(), "tabgeneral").url(), reset.redirectLocation().orElse(null));
        // The old password no longer yields a session id.
        assertFalse(ProgramUnderTest.session(LoginsTest.login("forgetful", LoginsTest.PASSWORD), "id").isPresent());
        assertEquals(303, LoginsTest.login("forgetful", newPassword).status());
        // The reset is flagged until the user changes the password: the edit page says so.
        assertTrue(contentAsString(controller(Users.class).edit(as(ADMIN, Helpers.fakeRequest("GET", "/users/" + user.getId())), user.getId(),
                "tabgeneral")).contains(ProgramUnderTest.message("users.lastpasswordchange.reset")));

        // The administrator tries to reset himself. He is refused with the sameuser error and
        // keeps his password.
        Result self = controller(Users.class).resetUser(as(ADMIN, Helpers.fakeRequest("POST", "/users/reset")
                .bodyForm(Map.of("userId", String.valueOf(User.getUser(ADMIN).getId()), "newPassword", newPassword,
                        "confirmNewPassword", newPassword))), true, "tabgeneral");
        assertEquals(ProgramUnderTest.message("users.resetuser.sameuser"), ProgramUnderTest.flash(self, "error").orElse(null));
        assertEquals(303, LoginsTest.login(ADMIN, LoginsTest.PASSWORD).status());
    }

    @Test
    void aUserToBeImportedIsCreatedForTheChosenTenants() {
        // With several tenants, the tenants are chosen first; the user is then made to be imported, in those tenants only.
        Tenant west = newTenant("Branch West", 0);
        newTenant("Branch Unchosen", 0);
        Users users = controller(Users.class);
        // An empty form chooses no tenant and renders the at-least-one message.
        String none = contentAsString(users.importForTenants(as(ADMIN, Helpers.fakeRequest("POST", "/users/import/tenants").bodyForm(Map.of()))));
        assertTrue(none.contains(ProgramUnderTest.message("users.selectTenants.atLeastOne")), none);

        // A tenant_<id> field set to true chooses that tenant. The form that follows posts to
        // saveImport for that tenant id.
        Result form = users.importForTenants(as(ADMIN, Helpers.fakeRequest("POST", "/users/import/tenants")
                .bodyForm(Map.of("tenant_" + west.getId(), "true"))));
        assertEquals(200, form.status());
        assertTrue(contentAsString(form).contains(routes.Users.saveImport(String.valueOf(west.getId())).url()), contentAsString(form));

        // With toBeImported set, the user gets the IMPORT security medium and belongs to the
        // chosen tenant only.
        Result imported = users.saveImport(as(ADMIN, Helpers.fakeRequest("POST", "/users/import").bodyForm(Map.of("name", "importeduser",
                "password", LoginsTest.PASSWORD, "confirmPassword", LoginsTest.PASSWORD, "toBeImported", "true"))), String.valueOf(west.getId()));
        assertEquals(ProgramUnderTest.message("users.import.created"), ProgramUnderTest.flash(imported, "success").orElse(null));
        User user = User.getUser("importeduser");
        assertEquals(User.SecurityMedium.IMPORT, user.getSecurityMedium());
        assertTrue(user.isToBeImported());
        assertEquals(List.of(west), user.getTenants());
    }

    @Test
    void aTenantIsRenamedAndItsUserLimitIsKeptAboveItsUsers() {
        // The modal renames the tenant and sets its limit, a limit below its users is refused, and the edit page saves.
        Tenant tenant = newTenant("Branch Old", 0);
        Tenants tenants = controller(Tenants.class);
        // Renames the tenant and sets its limit to 5 in one call. The JSON names the OK page to
        // redirect to.
        JsonNode renamed = Json.parse(contentAsString(tenants.editTenantModal(as(ADMIN, Helpers.fakeRequest("GET", "/tenants/editTenant")),
                tenant.getId(), "Branch Renamed", 5, false)));
        assertEquals("", renamed.get("nameError").asText(), renamed.toString());
        assertEquals(routes.Tenants.editTenantModalOK(tenant.getId()).url(), renamed.get("redirect").asText());
        assertEquals("Branch Renamed", Tenant.findById(tenant.getId()).getName());
        assertEquals(5, Tenant.findById(tenant.getId()).getUserCount());

        // One non-local user now counts in the tenant. A limit of 0 is refused with the warning
        // filled in as name, 1 user, limit 0, and the limit stays 5.
        assertEquals(303, newUser("renamedbranchuser", false, Tenant.findById(tenant.getId())).status());
        JsonNode below = Json.parse(contentAsString(tenants.editTenantModal(as(ADMIN, Helpers.fakeRequest("GET", "/tenants/editTenant")),
                tenant.getId(), "Branch Renamed", 0, false)));
        assertEquals(ProgramUnderTest.message("tenants.userCountWarning", "Branch Renamed", 1, 0), below.get("nameError").asText());
        assertEquals(5, Tenant.findById(tenant.getId()).getUserCount());

        assertEquals(200, tenants.editTenant(as(ADMIN, Helpers.fakeRequest("GET", "/tenants/edit/" + tenant.getId())), tenant.getId()).status());
        // An empty maxUserCount removes the limit, so getUserCount() returns null afterwards.
        Result saved = tenants.save(as(ADMIN, Helpers.fakeRequest("POST", "/tenants/edit/" + tenant.getId())
                .bodyForm(Map.of("name", "Branch Saved", "maxUserCount", ""))), tenant.getId()).toCompletableFuture().join();
        assertEquals(ProgramUnderTest.message("tenants.updated", "Branch Saved"), ProgramUnderTest.flash(saved, "success").orElse(null));
        assertEquals("Branch Saved", Tenant.findById(tenant.getId()).getName());
        assertNull(Tenant.findById(tenant.getId()).getUserCount());
    }

    @Test
    void theTenantsBankAccessesAndTheirUsersAreExportedAsCsv() {
        // The export lists the chosen tenants with a bank of their own.
        Tenant tenant = newTenant("Branch Export", 0);
        newTenant("Branch Without Bank", 0);
        assertEquals(303, newUser("exporteduser", false, tenant).status());
        tenantBank(tenant, "EXPORTCUST", "exporteduser", "EXPORTUSER");
        Tenants tenants = controller(Tenants.class);
        // All tenant ids joined by commas. Only the tenant with a bank must appear in the export.
        String all = Tenant.getAllTenants().stream().map(t -> String.valueOf(t.getId())).collect(java.util.stream.Collectors.joining(","));

        Result customers = tenants.exportCustomer(as(ADMIN, Helpers.fakeRequest("POST", "/tenants/exportCustomer").bodyForm(Map.of("text", all))));
        assertEquals("text/comma-separated-values", customers.contentType().orElse(null));
        // The CSV body is read through the Materializer, and the body is split into lines.
        List<String> lines = contentAsString(customers, controller(Materializer.class)).lines().toList();
        // The header plus one line for the one tenant that has a bank. The line starts with its
        // customer ID and then the tenant name.
        assertEquals(List.of(ProgramUnderTest.message("tenants.exportCustomer.header"), "EXPORTCUST;Branch Export;1;"), lines);

        Result users = tenants.exportUser(as(ADMIN, Helpers.fakeRequest("POST", "/tenants/exportUser").bodyForm(Map.of("text", all))));
        lines = contentAsString(users, controller(Materializer.class)).lines().toList();
        // The user export lists the header and the one bank user. That line starts with customer
        // ID and EBICS user ID and ends with the login name.
        assertEquals(2, lines.size(), lines.toString());
        assertEquals(ProgramUnderTest.message("tenants.exportUser.header"), lines.get(0));
        assertTrue(lines.get(1).startsWith("EXPORTCUST;EXPORTUSER;"), lines.get(1));
        assertTrue(lines.get(1).endsWith(";exporteduser;---;;"), lines.get(1));
    }

    @Test
    void aBankMovesToAnotherTenantWithTheValueGroupsOfItsAccounts() {
        Tenant from = newTenant("Branch Moved From", 0);
        Tenant to = newTenant("Branch Moved To", 0);
        assertEquals(303, newUser("moveduser", false, from).status());
        BankSettings bank = tenantBank(from, "MOVECUST", "moveduser", "MOVEUSER");
        // An account of the bank in a value group of the source tenant. The move must carry the
        // group along.
        Account account = new Account();
        account.setBank(bank);
        account.setIban("DE89370400440532013000");
        account.setCurrency("EUR");
        DB.save(account);
        CmValueGroup group = new CmValueGroup();
        group.setTenant(from);
        group.setName("Liquidity");
        group.getAccounts().add(account);
        DB.save(group);

        Result moved = controller(Tenants.class).moveBankToTenant(as(ADMIN, Helpers.fakeRequest("GET", "/banks/movetotenant")),
                bank.getBankId(), to.getId()).toCompletableFuture().join();
        assertEquals(ProgramUnderTest.message("tenants.movedbank", bank.getDisplayName(), to.getName()), ProgramUnderTest.flash(moved, "success").orElse(null));
        assertEquals(to, BankSettings.getById(bank.getBankId()).getTenant());
        // The group is found by name under the target tenant and still holds only the moved
        // account.
        CmValueGroup movedGroup = CmValueGroup.findByName("Liquidity", to);
        assertEquals(List.of(account.getId()), movedGroup.getAccounts().stream().map(Account::getId).toList());
    }

    @Test
    void theActivityLogIsFilteredByType() {
        // With the type filter on, only entries of that type are listed; switched off, all are again.
        newUser("loggedlock", true);
        Tenant tenant = newTenant("Branch Logged", 0);
        // The rename writes a TENANT_RENAMED entry and the lock a USER_LOCKED entry. The newest of
        // each, by id, is taken below, escaped as the page shows it.
        controller(Tenants.class).editTenantModal(as(ADMIN, Helpers.fakeRequest("GET", "/tenants/editTenant")), tenant.getId(),
                "Branch Logged Renamed", 0, false);
        controller(Users.class).lockLogin(as(ADMIN, Helpers.fakeRequest("POST", "/users/lock")
                .bodyForm(Map.of("text", String.valueOf(User.getUser("loggedlock").getId())))), false, "tabgeneral");
        String lock = HtmlFormat.escape(DB.find(Log.class).where().eq("messageName", "USER_LOCKED").orderBy("id desc").setMaxRows(1)
                .findOne().getMessage()).body();
        String rename = HtmlFormat.escape(DB.find(Log.class).where().eq("messageName", "TENANT_RENAMED").orderBy("id desc").setMaxRows(1)
                .findOne().getMessage()).body();
        Logs logs = controller(Logs.class);

        // The filter is stored across requests. The next index render lists the lock entry but not
        // the rename.
        Result filtered = logs.filterForm(as(ADMIN, Helpers.fakeRequest("POST", "/logs_filter").bodyForm(Map.of("type", "USER_LOCKED"))), true);
        assertEquals(routes.Logs.index().url(), filtered.redirectLocation().orElse(null));
        String page = contentAsString(logs.index(as(ADMIN, Helpers.fakeRequest("GET", "/logs"))));
        assertTrue(page.contains(lock), page);
        assertFalse(page.contains(rename));

        // Calling filterForm with false switches the filter off, and both entries show again.
        logs.filterForm(as(ADMIN, Helpers.fakeRequest("GET", "/logs_filter")), false);
        page = contentAsString(logs.index(as(ADMIN, Helpers.fakeRequest("GET", "/logs"))));
        assertTrue(page.contains(lock) && page.contains(rename));
    }

    /** A bank access of the tenant with one user at it. */
    private static BankSettings tenantBank(Tenant tenant, String customerId, String userName, String userId) {
        // Every bank this helper makes uses host TENANTHOST. The customer ID tells them apart, and
        // the bank user carries the given EBICS user ID.
        BankSettings bank = new BankSettings();
        bank.setDisplayName("Bank of " + tenant.getName());
        bank.setHostId("TENANTHOST");
        bank.setCustomerId(customerId);
        bank.setCountryCode("DE");
        bank.setProtocolVersion("H004");
        bank.setTenant(tenant);
        bank.save();
        BankUser bankUser = new BankUser();
        bankUser.setBank(bank);
        bankUser.setUser(User.getUser(userName));
        bankUser.setDefaultUser(userId);
        bankUser.setState(BankUser.UserState.READY);
        bankUser.save();
        return bank;
    }

    @Test
    void aCustomerWithItsUsersIsImportedFromAnExcelSheet() throws Exception {
        // The branding names the cells: the customer's name, its customer ID and, from that row on, the users'
        // EBICS IDs and login names, up to the first empty row of the sheet.
        byte[] sheetBytes;
        // POI rows and cells are zero-based. The customer name lies in cell B4 (row 3, cell 1).
        // The customer ID is in E13, the users' IDs and logins in F13:G14. Row 14 has only empty
        // cells, which ends the user list.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("Customer");
            sheet.createRow(3).createCell(1).setCellValue("Imported Customer");
            Row first = sheet.createRow(12);
            first.createCell(4).setCellValue("IMPCUST1");
            first.createCell(5).setCellValue("IMPUSER1");
            first.createCell(6).setCellValue("importedlogin1");
            Row second = sheet.createRow(13);
            second.createCell(5).setCellValue("IMPUSER2");
            second.createCell(6).setCellValue("importedlogin2");
            Row end = sheet.createRow(14);
            end.createCell(5);
            end.createCell(6);
            workbook.write(out);
            sheetBytes = out.toByteArray();
        }
        // The import is offered only under this branding. finally restores the default branding
        // even when an assertion fails.
        Branding.setBranding("santander");
        try {
            Tenants tenants = controller(Tenants.class);
            // A multipart post with the import password field and the workbook as the importTenant
            // file part.
            Result imported = tenants.importCustomer(as(ADMIN, Helpers.fakeRequest("POST", "/tenants/import")
                    .bodyMultipart(Map.of("importPassword", new String[] { LoginsTest.PASSWORD }),
                            List.of(CashManagementJobsTest.filePart("importTenant", "customer.xlsx", sheetBytes)))));
            Tenant tenant = DB.find(Tenant.class).where().eq("name", "Imported Customer").findOne();
            // Success redirects to the new tenant's edit page. The flash is shown when it does
            // not.
            assertEquals(routes.Tenants.editTenant(tenant.getId()).url(), imported.redirectLocation().orElse(null), imported.flash().toString());
            assertEquals(ProgramUnderTest.message("tenants.created", "Imported Customer"), ProgramUnderTest.flash(imported, "success").orElse(null));
            BankSettings bank = models.TenantForm.getBankForTenant(tenant);
            assertEquals("IMPCUST1", bank.getCustomerId());
            for (int i = 1; i <= 2; i++) {
                User user = User.getUser("importedlogin" + i);
                assertEquals(List.of(tenant), user.getTenants());
                assertEquals(List.of(tenant), user.getManagedTenants());
                BankUser bankUser = BankUser.findBankUser(bank, user);
                assertEquals("IMPUSER" + i, bankUser.getDefaultUser());
                // Each imported user is linked to the bank with his EBICS user ID and the
                // USED_NO_INI state.
                assertEquals(BankUser.UserState.USED_NO_INI, bankUser.getState());
            }
            // The import password becomes the login password of the imported users.
            assertEquals(303, LoginsTest.login("importedlogin2", LoginsTest.PASSWORD).status());

            // The same sheet once more finds its users there already and makes none.
            Result again = tenants.importCustomer(as(ADMIN, Helpers.fakeRequest("POST", "/tenants/import")
                    .bodyMultipart(Map.of("importPassword", new String[] { "" }),
                            List.of(CashManagementJobsTest.filePart("importTenant", "customer.xlsx", sheetBytes)))));
            assertEquals(BankingApiMessages.getString(Locale.ENGLISH, "GeneralMessages.nameAlreadyExists"),
                    ProgramUnderTest.flash(again, "error").orElse(null));
            assertEquals(1, DB.find(Tenant.class).where().eq("name", "Imported Customer").findCount());
        } finally {
            Branding.setBranding(null);
        }
    }

    @Test
    void theStartPageShowsTheUsersOfTheTenantsInTheChosenColumns() {
        // With a branding that keeps its customers as tenants, the administrator's start page lists their bank
        // users; the table's column settings are stored for him and applied.
        Branding.setBranding("vwfs");
        try {
            // The tenant gets the branding's bank access with its customer ID, and a user at it from the tenant's page.
            Tenants tenants = controller(Tenants.class);
            // The fourth argument gives the tenant's bank access the customer ID STARTCUST.
            tenants.newTenantModal(as(ADMIN, Helpers.fakeRequest("GET", "/tenants/new")), "Branch Start", 0, "STARTCUST");
            Tenant tenant = DB.find(Tenant.class).where().eq("name", "Branch Start").findOne();
            // Saving the tenant with addUser creates the login startcolumns together with a bank
            // user with EBICS ID STARTUSERID.
            Result added = tenants.save(as(ADMIN, Helpers.fakeRequest("POST", "/tenants/edit/" + tenant.getId()).bodyForm(Map.of("name",
                    "Branch Start", "addUser", "true", "newUserName", "startcolumns", "newUserPassword", LoginsTest.PASSWORD,
                    "newUserConfirmPassword", LoginsTest.PASSWORD, "newUserUserId", "STARTUSERID"))), tenant.getId()).toCompletableFuture().join();
            assertEquals("startcolumns", ProgramUnderTest.flash(added, "newUser").orElse(null));

            Application application = controller(Application.class);
            String page = contentAsString(application.index(as(ADMIN, Helpers.fakeRequest("GET", "/"))));
            assertTrue(page.contains("STARTCUST"), page);
            // In the default column order, the customer ID comes before the user ID.
            assertTrue(page.indexOf("STARTCUST") < page.indexOf("STARTUSERID"));

            // Stores order and visibility for the START_PAGE_USERS table of the administrator and
            // redirects to the start page. After that, the customer ID is no longer shown, and the
            // user ID comes before the tenant name cell.
            Result set = application.setTableColumns(as(ADMIN, Helpers.fakeRequest("POST", "/sorting/setTableColumns")
                    .bodyForm(Map.of("tableId", "START_PAGE_USERS", "column_order", "2,0,1,3,4", "column_visibility", "1,0,1,1,1"))));
            assertEquals(routes.Application.index().url(), set.redirectLocation().orElse(null));
            page = contentAsString(application.index(as(ADMIN, Helpers.fakeRequest("GET", "/"))));
            assertFalse(page.contains("STARTCUST"), page);
            assertTrue(page.indexOf("STARTUSERID") < page.indexOf(">Branch Start<"), page);
        } finally {
            Branding.setBranding(null);
        }
    }
}

/*
 * Starts the app and ensures a default tenant. It then runs RaisinApiServer on a free local port
 * with its webhook pointed at the app's /raisin/apiEndpoint, and aims the static settings of
 * RaisinApiEndpoint at that server. Tests tell the server to create, book on or close deposits
 * through its /standin/ path, which makes it post events to the webhook, and then read accounts,
 * bookings and statements from the database. The settings are static and shared by every test, so
 * stop() switches the bank off again, and the wrong-secret test restores the flag in a finally
 * block.
 */
package controllers.branding.raisin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import controllers.ProgramUnderTest;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Tenant;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.libs.Json;
import play.test.Helpers;

import standin.raisin.RaisinApiServer;

/**
 * The Raisin bank is set up at start, and the events the Raisin API sends to the webhook open
 * deposit accounts and book payments on them; an event with a wrong secret is refused. The Raisin API is the
 * stand-in of stubs/standin/raisin, sending its events to the running program.
 */
class RaisinApiEndpointTest {

    /**
     * One client, reused for every request to the local server.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Held so stop() can shut the server down after all tests.
     */
    private static com.sun.net.httpserver.HttpServer raisin;
    private static String raisinUrl;

    @BeforeAll
    static void start() throws Exception {
        ProgramUnderTest.app();
        Tenant.ensureDefaultTenant();
        int raisinPort = ProgramUnderTest.freePort();
        raisinUrl = "http://localhost:" + raisinPort;
        // The key and subscription id match the values set on RaisinApiEndpoint below. The last
        // argument is the webhook URL on the app's port that the server posts its events to.
        raisin = new RaisinApiServer("raisin-key", "sub-1", "http://localhost:" + ProgramUnderTest.port + "/raisin/apiEndpoint")
                .start(raisinPort);
        RaisinApiEndpoint.USE_RAISIN_BANK = true;
        RaisinApiEndpoint.RAISIN_API_KEY = "raisin-key";
        RaisinApiEndpoint.SUBSCRIPTION_ID = "sub-1";
        RaisinApiEndpoint.RAISIN_API_URL = raisinUrl;
        // Uses the name of whichever tenant getATenant returns, after ensureDefaultTenant has made
        // sure one exists.
        RaisinApiEndpoint.RAISIN_TENANT_NAME = Tenant.getATenant().getName();
    }

    @AfterAll
    static void stop() {
        RaisinApiEndpoint.USE_RAISIN_BANK = false;
        raisin.stop(0);
    }

    /**
     * Posts a form-encoded body to /standin/<action> and discards the reply, so tests check the
     * effects in the database rather than the response. send blocks until the server has answered.
     */
    private static void standin(String action, String form) throws Exception {
        HTTP.send(HttpRequest.newBuilder(URI.create(raisinUrl + "/standin/" + action))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Lists the server's deposits with the same x-api-key the endpoint is configured with, parsed
     * into a JSON array.
     */
    private static JsonNode deposits() throws Exception {
        return Json.parse(HTTP.send(HttpRequest.newBuilder(URI.create(raisinUrl + "/deposits")).header("x-api-key", "raisin-key")
                .build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void eventsOpenDepositAccountsAndBookPayments() throws Exception {
        // The bank is made from the settings and the webhook secret fetched from the API.
        BankSettings bank = RaisinApiEndpoint.createOrUpdateRaisinBank();
        assertNotNull(bank);
        // The bank's URL comes from RAISIN_API_URL, set in start() to the local server.
        assertEquals(raisinUrl, bank.getUrl());
        assertNotNull(RaisinApiEndpoint.getApiSecret());

        standin("deposit", "iban=DE89370400440532013000&holder=ACME+GmbH&balance=100");
        JsonNode deposit = deposits().get(0);
        String depositId = deposit.get("id").asText();
        Account account = RaisinApiEndpoint.getRaisinAccount(depositId);
        assertNotNull(account, "the approved event opened the account");
        assertEquals("ACME GmbH", account.getAccountHolder());
        assertEquals("DE89370400440532013000", account.getIban());
        // An approved deposit event opens an HTD account whose holder and IBAN are copied from the
        // deposit.
        assertEquals(Account.Type.HTD, account.getType());

        standin("transaction", "depositId=" + depositId + "&amount=25.50&direction=INCOMING&purpose=Invoice+42"
                + "&counterpartyName=Payer&counterpartyIban=DE02120300000000202051");
        List<CmBooking> bookings = DB.find(CmBooking.class).where().eq("account", account).findList();
        assertEquals(1, bookings.size());
        CmBooking booking = bookings.get(0);
        // compareTo ignores scale where equals does not, so 25.5 and 25.50 both pass.
        assertEquals(0, new BigDecimal("25.50").compareTo(booking.getAmount()));
        // Running balance: the opening balance of 100 plus the incoming 25.50 gives 125.50.
        assertEquals(0, new BigDecimal("125.50").compareTo(booking.getBalance()));
        assertEquals("Payer", booking.getCounterParty());
        // At least one statement must exist for the account; the check does not fix how many the
        // booking created.
        assertTrue(DB.find(CmStatement.class).where().eq("account", account).findCount() >= 1);

        // An outgoing payment is a debit.
        standin("transaction", "depositId=" + depositId + "&amount=5&direction=OUTGOING&purpose=Fee");
        // Only the outgoing 5 is flagged as a debit; the incoming 25.50 booked above is not, so
        // the count is exactly 1.
        assertTrue(DB.find(CmBooking.class).where().eq("account", account).eq("debit", true).findCount() == 1);

        // The full reload keeps one account per deposit.
        RaisinApiEndpoint.loadAllAccountsFromAPI();
        // The reload must update the existing account found by cmIdentification, not insert a
        // second one for the same deposit.
        assertEquals(1, DB.find(Account.class).where().eq("cmIdentification", depositId).findCount());

        standin("close", "depositId=" + depositId);
        Account closed = RaisinApiEndpoint.getRaisinAccount(depositId);
        // Closing does not delete the account: it turns it MANUAL and appends " (closed)" to its
        // name.
        assertEquals(Account.Type.MANUAL, closed.getType());
        assertTrue(closed.getName().endsWith(" (closed)"));
    }

    @Test
    void aDepositWithStatementsOfSeveralDaysIsLoadedAgain() throws Exception {
        RaisinApiEndpoint.createOrUpdateRaisinBank();
        standin("deposit", "iban=DE02120300000000202051&holder=Beta+AG&balance=50");
        JsonNode deposit = null;
        // Searches by this test's IBAN because the server may already hold other deposits. There
        // is no break, so the last match wins.
        for (JsonNode d : deposits()) {
            if (d.get("iban").asText().equals("DE02120300000000202051")) {
                deposit = d;
            }
        }
        Account account = RaisinApiEndpoint.getRaisinAccount(deposit.get("id").asText());
        // A statement dated yesterday, opening and closing on the same day, gives the account
        // statements on more than one day before it is loaded again.
        CmStatement yesterday = new CmStatement();
        yesterday.setAccount(account);
        yesterday.setOpeningDate(Date.valueOf(LocalDate.now().minusDays(1)));
        yesterday.setClosingDate(Date.valueOf(LocalDate.now().minusDays(1)));
        DB.save(yesterday);

        Account reloaded = RaisinApiEndpoint.createOrUpdateDepositAccountForDeposit(deposit, true);
        assertNotNull(reloaded);
        // Loading again with the flag true returns the same account id, so no duplicate is
        // created.
        assertEquals(account.getId(), reloaded.getId());
    }

    @Test
    void anEventWithAWrongSecretIsRefused() {
        RaisinApiEndpoint.createOrUpdateRaisinBank();
        // A webhook call whose rsb-secret header does not match the secret fetched from the API is
        // answered with 400.
        var request = Helpers.fakeRequest("POST", "/raisin/apiEndpoint?event=depositAccountIncomingPayment")
                .bodyJson(Json.parse("{\"id\":\"x\"}")).header("rsb-secret", "not-the-secret");
        assertEquals(400, ProgramUnderTest.route(request).status());
        // With the bank switched off, the endpoint answers 204 even with no secret and an unknown
        // event. The finally block turns it back on so later tests still see the bank enabled.
        RaisinApiEndpoint.USE_RAISIN_BANK = false;
        try {
            assertEquals(204, ProgramUnderTest.route(Helpers.fakeRequest("POST", "/raisin/apiEndpoint?event=x")
                    .bodyJson(Json.parse("{}"))).status());
        } finally {
            RaisinApiEndpoint.USE_RAISIN_BANK = true;
        }
    }
}

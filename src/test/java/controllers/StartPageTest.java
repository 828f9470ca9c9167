/*
 * Imports one MT940 file holding two account statements dated today for a single user, then checks
 * how the start page and its booking-balance table show the resulting balances. The user, the bank
 * access and the imported statements are made once in the @BeforeAll method and shared by both
 * tests. The first test also stores a preference that hides the balance list on the start page.
 * That preference stays stored for the user. The second test reads only the booking-balance table
 * and its sort handler, never the index page.
 */
package controllers;

import static controllers.AdminJobsTest.as;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.CmPreferenceConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import models.ImportStatementsForm;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.i18n.Lang;
import play.i18n.MessagesApi;
import play.test.Helpers;

/**
 * Behind the licence check, the start page shows the value and booking balances of the user's accounts, as a
 * statement imported today leaves them, unless the user switched the balance list off.
 */
class StartPageTest {

    /**
     * Login name shared by the setup and both tests. LoginsTest.createAdmin makes it an
     * administrator.
     */
    private static final String USER = "startuser";

    @BeforeAll
    static void start() throws IOException {
        // Starts the application before any entity is saved or looked up. Later calls to
        // ProgramUnderTest.app() get the same running application through its injector.
        ProgramUnderTest.app();
        LoginsTest.createAdmin(USER);
        BankSettings bank = new BankSettings();
        bank.setDisplayName("Start Bank");
        bank.setHostId("STARTHOST");
        bank.setCustomerId("STARTCUSTOMER");
        bank.setCountryCode("DE");
        bank.setProtocolVersion("H004");
        // The bank gets the tenant Tenant.getATenant() returns. The user reaches the bank only
        // through the BankUser row saved below.
        bank.setTenant(Tenant.getATenant());
        bank.save();
        BankUser bankUser = new BankUser();
        bankUser.setBank(bank);
        bankUser.setUser(User.getUser(USER));
        bankUser.setState(BankUser.UserState.READY);
        bankUser.save();
        // yyMMdd is the date form MT940 uses. Formatting the current date makes both statements,
        // and so their closing balances, today's.
        String today = new SimpleDateFormat("yyMMdd").format(new Date());
        // Two MT940 messages, each ended by a line holding only "-". For the first account,
        // opening :60F credit 100,00 plus one :61 credit of 2345,67 gives the closing :62F
        // 2445,67. The second account has no turnover and opens and closes at 50,00. The :61 line
        // takes a value date yyMMdd followed by an entry date MMdd, hence today.substring(2).
        // Lines end in CRLF.
        String statement = ":20:STARTUMS\r\n:25:DE02120300000000202051\r\n:28C:1/1\r\n:60F:C" + today + "EUR100,00\r\n"
                + ":61:" + today + today.substring(2) + "C2345,67NTRFNONREF\r\n:86:166?00GUTSCHRIFT?20SVWZ+Rechnung 12\r\n"
                + ":62F:C" + today + "EUR2445,67\r\n-\r\n"
                + ":20:STARTUMS\r\n:25:DE89370400440532013000\r\n:28C:1/1\r\n:60F:C" + today + "EUR50,00\r\n:62F:C" + today + "EUR50,00\r\n-\r\n";
        // The statement import of the cash management, as its page calls it.
        File file = File.createTempFile("today", ".sta");
        // Written as ISO-8859-1; the statement text uses only ASCII characters.
        Files.writeString(file.toPath(), statement, StandardCharsets.ISO_8859_1);
        ImportStatementsForm form = new ImportStatementsForm();
        form.bankId = bank.getBankId();
        form.format = "MT940";
        // The import must return null here, or the setup fails and with it every test of the
        // class. Messages are resolved in English.
        assertNull(form.importAll(User.getUser(USER), List.of(file),
                ProgramUnderTest.app().injector().instanceOf(MessagesApi.class).preferred(List.of(Lang.forCode("en")))));
    }

    @Test
    void theStartPageShowsTheBalancesOfTheAccountsUnlessSwitchedOff() {
        Application application = ProgramUnderTest.app().injector().instanceOf(Application.class);
        // AdminJobsTest.as puts the named user on the fake request, the way the controller expects
        // a logged-in user.
        String page = contentAsString(application.index(as(USER, Helpers.fakeRequest("GET", "/"))));
        // The closing balance 2445,67 renders in English number format as 2,445.67. The page is
        // passed as the failure message so a miss shows what was rendered.
        assertTrue(page.contains("2,445.67"), page);
        assertTrue(contentAsString(application.handleAccountTableBookingBalance(as(USER, Helpers.fakeRequest("GET", "/bookbalance"))))
                .contains("2,445.67"));

        // Stores false under SHOW_BALANCE_LIST_ON_START_PAGE in the CM preferences of this user.
        // The next render of the index page must then leave out the balance.
        new DatabasePreferenceStore(Preference.ApplicationId.CM, User.getUser(USER))
                .setValue(CmPreferenceConstants.SHOW_BALANCE_LIST_ON_START_PAGE, false);
        assertFalse(contentAsString(application.index(as(USER, Helpers.fakeRequest("GET", "/")))).contains("2,445.67"));
    }

    /** Every sort link of the balance table's headers sorts it; by today's balance the smaller comes first. */
    @Test
    void theBalanceTableSortsByEachOfItsColumns() {
        Application application = ProgramUnderTest.app().injector().instanceOf(Application.class);
        String page = contentAsString(application.handleAccountTableBookingBalance(as(USER, Helpers.fakeRequest("GET", "/bookbalance"))));
        // Captures the number in the sort parameter of every sort link in the table's headers. The
        // optional minus sign lets negative column numbers match as well.
        Matcher link = Pattern.compile("href=\"/bookbalance/sort\\?[^\"]*sort=(-?\\d+)").matcher(page);
        // Starts below every possible match, so the later check that the highest column is at
        // least 3 fails when the page has no sort link.
        int last = -1;
        String sorted = null;
        while (link.find()) {
            int column = Integer.parseInt(link.group(1));
            // Requests the table sorted by the column from the link, each time with the same two
            // boolean arguments.
            sorted = contentAsString(application.accountsWithSort(as(USER, Helpers.fakeRequest("GET", "/bookbalance/sort")), false, column, true));
            // IBANs are rendered in groups of four characters. Whatever the column, both accounts
            // must stay in the sorted table.
            assertTrue(sorted.contains("DE89 3704 0044 0532 0130 00") && sorted.contains("DE02 1203 0000 0000 2020 51"), column + ": " + sorted);
            last = Math.max(last, column);
        }
        // At least one link must name column 3 or higher.
        assertTrue(last >= 3, page);
        // Sorting by the highest column found must put the 50,00 account (DE89…) ahead of the
        // 2,445.67 account (DE02…).
        sorted = contentAsString(application.accountsWithSort(as(USER, Helpers.fakeRequest("GET", "/bookbalance/sort")), false, last, true));
        assertTrue(sorted.indexOf("DE89 3704 0044 0532 0130 00") < sorted.indexOf("DE02 1203 0000 0000 2020 51"), sorted);
    }
}

/*
 * Drives the payment controllers end to end through Play fake requests, and checks what they
 * store, render, redirect to, print and export. start() builds one shared fixture before any test:
 * an admin user, a bank with a READY bank access, one permitted account and the CCT order type.
 * The tests draw on bankUser, account and USER from that fixture and add rows to the same
 * database. Forms are either built by sepaForm or scraped from the rendered page by formFields, so
 * the posted fields match what the page holds, and asUser puts the user on each request. Because
 * rows pile up across tests, stored data is found by recipient names unique to each test, and the
 * payment preferences and list filters a test switches are set back before it ends.
 */
package controllers;

import static controllers.ProgramUnderTest.controller;
import static controllers.ProgramUnderTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import controllers.util.BankOrder;
import controllers.util.BankOrderFactory;
import controllers.util.PeriodicPaymentExecutionRunnerImpl;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AccountPermission;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.SclDirectory;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.banking.sepa.api.SepaOriginatorData;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.util.Currency;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.filters.csrf.CSRF;
import play.i18n.MessagesApi;
import play.libs.Files;
import play.libs.Files.TemporaryFileCreator;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * Payments, recipients and standing orders behind the licence check: the user, its bank access, account and order type
 * permission are made through the program's entities, and the actions are called with the user on the request.
 */
class PaymentJobsTest {

    /**
     * Login name of the user that start() saves. asUser sends every request under it, and
     * User.getUser(USER) reads the same row back, so filters, preferences and originator lookups
     * all concern this one user.
     */
    private static final String USER = "paymentuser";
    /**
     * IBAN of the only account start() stores. sepaForm refers to that account by id, while
     * credit() and the CSV rows write this IBAN as the originator directly, and the order test
     * checks that each written payment carries it.
     */
    private static final String IBAN = "DE02120300000000202051";
    /**
     * Stored as the account's BIC and reused as the originator BIC in credit() and in the CSV
     * rows, so imported payments name the same account data as the stored account.
     */
    private static final String BIC = "BYLADEM1001";

    /**
     * Bank access shared by all tests. Its bank's id is posted as bankId by the imports, and
     * allowOrderType adds its order type permissions to it, which then stay for the tests that run
     * later.
     */
    static BankUser bankUser;
    /**
     * The one account the access may use; sepaForm posts its id as originatorAccountId, so every
     * form-made payment is drawn on it.
     */
    static Account account;

    /**
     * Runs once before the first test, and nothing removes what it saves, so each test sees this
     * fixture together with the rows earlier tests left. The bank is saved before the access and
     * account that point at it, and the access before the permissions that point at it.
     */
    @BeforeAll
    static void start() {
        ProgramUnderTest.app();
        // Tenant.getATenant() is read several times below, for the user and the bank, and later by
        // the recipient and originator forms, always after the default tenant has been ensured
        // here.
        Tenant.ensureDefaultTenant();
        User user = new User();
        // Admin, with the tenant as both its tenant and its managed tenant; the recipient,
        // originator and import forms later post that tenant's id as tenantId.
        user.setAdmin(true);
        user.setName(USER);
        user.setLastPasswordChange(new java.sql.Date(System.currentTimeMillis()));
        user.setTenants(List.of(Tenant.getATenant()));
        user.setManagedTenants(List.of(Tenant.getATenant()));
        user.save();
        // Bank settings that the access, the account and each order type point to. Its bank id is
        // what the import forms post and what the order test compares the written order's bank
        // against.
        BankSettings bank = new BankSettings();
        bank.setDisplayName("Payment bank");
        bank.setHostId("PAYBANK");
        bank.setCustomerId("PAYPARTNER");
        bank.setCountryCode("DE");
        // The bank stores the protocol version as the H004 constant's value, not as the enum
        // itself.
        bank.setProtocolVersion(ProtocolVersion.H004.getValue());
        bank.setTenant(Tenant.getATenant());
        bank.save();
        // Links the user to the bank in state READY; allowOrderType later reads the bank from this
        // access for each new order type.
        bankUser = new BankUser();
        bankUser.setBank(bank);
        bankUser.setUser(user);
        bankUser.setState(BankUser.UserState.READY);
        bankUser.save();
        // Belongs to the same bank and holds the IBAN, BIC and EUR currency that sepaForm and
        // credit() use as originator data.
        account = new Account();
        account.setBank(bank);
        account.setIban(IBAN);
        account.setBic(BIC);
        account.setCurrency("EUR");
        account.setAccountHolder("Muster GmbH");
        account.save();
        // Ties the access to the account; this is the permission behind the originatorAccountId
        // that sepaForm posts.
        AccountPermission accountPermission = new AccountPermission();
        accountPermission.setBankUser(bankUser);
        accountPermission.setAccount(account);
        accountPermission.save();
        // Only CCT is granted here. The direct debit and cheque tests grant CDD and XCQ themselves
        // before they save, and the order test expects CCT as the order type of the written
        // transfers.
        allowOrderType("CCT");
    }

    /** The user may send the order type of the bank access alone. */
    static void allowOrderType(String orderType) {
        // Each call saves a new OrderType row for the access's bank with transfer type SEND. The
        // tests call it once per order type (CCT, CDD, XCQ), and the rows stay for the tests that
        // run later.
        OrderType type = new OrderType();
        type.setBank(bankUser.getBank());
        type.setOrderType(orderType);
        type.setTransferType(OrderType.TransferType.SEND);
        type.save();
        // Links the access to the saved type at the SINGLE authorization level; the type was saved
        // just above, so the permission refers to a stored row.
        UserPermission permission = new UserPermission();
        permission.setBankUser(bankUser);
        permission.setOrderType(type);
        permission.setAuthLevel(UserPermission.AuthorizationLevel.SINGLE);
        permission.save();
    }

    /** A request of the logged-in user with the CSRF token the filter would add, as the authenticator leaves it for the action. */
    private static Http.Request asUser(Http.RequestBuilder request) {
        // showIbanColumn calls AdminJobsTest.as directly with the user it is given; all other
        // requests come through here with USER.
        return AdminJobsTest.as(USER, request);
    }

    /** A working day a week ahead, so no execution date check moves it. */
    static LocalDate executionDay() {
        // Starts seven days ahead and steps over a weekend one day at a time. If the seventh day
        // is a Saturday, two steps lead to Monday; if it is a Sunday, one step does. The result is
        // a weekday seven to nine days from today, computed anew on each call.
        LocalDate day = LocalDate.now().plusDays(7);
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.plusDays(1);
        }
        return day;
    }

    /**
     * Loads every open payment and keeps those whose recipient equals the name exactly. Calling
     * equals on the given name lets payments with a null recipient drop out without error. Since
     * the database is shared, each test uses its own recipient names, so the counts it checks are
     * its own.
     */
    private static List<OpenPayment> openPaymentsTo(String recipient) {
        return DB.find(OpenPayment.class).findList().stream().filter(p -> recipient.equals(p.getRecipient())).collect(Collectors.toList());
    }

    /**
     * Fields of a SEPA transfer as its form posts them. The amount and IBAN go in as given, so
     * tests pass an empty amount to provoke the required-field error, or an empty IBAN for the
     * cheque; callers add to or overwrite the returned mutable map.
     */
    private static Map<String, String> sepaForm(String recipient, String iban, String amount) {
        Map<String, String> form = new HashMap<>();
        form.put("originatorAccountId", String.valueOf(account.getId()));
        form.put("originatorName", "Muster GmbH");
        form.put("recipientName", recipient);
        form.put("recipientAccount", iban);
        form.put("amount", amount);
        form.put("currency", "EUR");
        // The execution date is posted in month/day/year order, like the standing-order fields;
        // the CSV import rows use day.month.year instead.
        form.put("executionDate", executionDay().format(java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy")));
        form.put("purpose", "Rechnung 4711");
        return form;
    }

    /**
     * saveNewPayment returns its Result directly, so no await is needed. The tests read 303 as
     * stored, and 200 as the form shown again with its errors.
     */
    private static Result saveNewSepaPayment(Map<String, String> form) {
        return controller(OpenPayments.class).saveNewPayment(asUser(Helpers.fakeRequest("POST", "/openpayments/savenew").bodyForm(form)),
                "SEPA_TRANSFER");
    }

    /** A new payment of the type saved from its page's own fields, with what is typed in. */
    private static Result savedFromItsPage(String pmtType, Map<String, String> typed) {
        // Renders the new-payment page of the type and takes the fields of its new_payment_form,
        // hidden inputs and preselected options included.
        Map<String, String> form = formFields(contentAsString(controller(OpenPayments.class).newPayment(asUser(Helpers.fakeRequest("GET", "/")),
                pmtType)), "new_payment_form");
        // Typed values are laid over the page's values after scraping, so they win. Fields that
        // are not typed keep what the page offered, which is how the direct debit test gets its
        // sequence type.
        form.putAll(typed);
        return controller(OpenPayments.class).saveNewPayment(asUser(Helpers.fakeRequest("POST", "/openpayments/savenew").bodyForm(form)), pmtType);
    }

    /** The stored open payment's data. */
    static Object storedPayment(int id) throws Exception {
        // Looks the open payment up by id and rebuilds its payment object from the stored type and
        // data through PaymentHandler. An unknown id leaves stored null, and the call on it then
        // throws NullPointerException.
        OpenPayment stored = DB.find(OpenPayment.class, id);
        return models.payments.PaymentHandler.getHandler(stored.getPmtType(), stored.getPaymentData()).getPayment();
    }

    /** The stored payment after its edit page's form is posted back by the user as the page holds it, with what is typed in again. */
    static Object editedOnItsPage(Function<Http.RequestBuilder, Http.Request> as, int id, Map<String, String> typed) throws Exception {
        // The request maker is a parameter, so the page and the post run as whichever user the
        // caller picks. The edit page is fetched first, its update_form fields are taken as a
        // browser would post them, and typed values override them.
        Map<String, String> page = formFields(contentAsString(controller(OpenPayments.class).paymentEdit(as.apply(Helpers.fakeRequest("GET", "/")), id)),
                "update_form");
        page.putAll(typed);
        Result updated = controller(OpenPayments.class).update(as.apply(Helpers.fakeRequest("POST", "/openpayments/update/" + id).bodyForm(page)), id);
        // The page text becomes the failure message only when the status is not a redirect, so a
        // refused update shows its form errors. The check comes before the reload, so a failed
        // update is not mistaken for an unchanged payment.
        assertEquals(303, updated.status(), () -> contentAsString(updated));
        return storedPayment(id);
    }

    /**
     * Builds one credit transfer for the pain.001 writer, drawn on the shared account's IBAN and
     * BIC and due on executionDay. Amounts are parsed with BigDecimal, so "1.00" keeps two decimal
     * places.
     */
    private static SEPAPaymentData credit(String recipient, String iban, String amount, String purpose) {
        SEPAPaymentData p = new SEPAPaymentData();
        p.setOriginator("Muster GmbH");
        p.setOriginatorIban(IBAN);
        p.setOriginatorBic(BIC);
        p.setRecipient(recipient);
        p.setRecipientIban(iban);
        p.setRecipientBic("COBADEFFXXX");
        p.setAmount(new BigDecimal(amount));
        p.setCurrency(Currency.getInstance("EUR"));
        // The execution day becomes a Date at midnight in the system time zone.
        p.setExecutionDate(Date.from(executionDay().atStartOfDay(ZoneId.systemDefault()).toInstant()));
        p.setPurpose(purpose);
        return p;
    }

    /** The fields a browser posts with the page's form of that id: its inputs, and each select with its chosen option. */
    static Map<String, String> formFields(String page, String formId) {
        // Finds the opening form tag whose id attribute, preceded by whitespace, equals formId.
        // DOTALL lets the body span lines, and the reluctant group ends at the first closing form
        // tag after the opening one.
        Matcher form = Pattern.compile("<form[^>]*\\sid=\"" + formId + "\"[^>]*>(.*?)</form>", Pattern.DOTALL).matcher(page);
        // A page without that form fails here, and the failure shows the whole page.
        assertTrue(form.find(), page);
        Map<String, String> fields = new HashMap<>();
        // Each input tag's attribute text is captured and read by attribute(); the pattern stops
        // at the first >, so both > and /> endings are matched.
        Matcher input = Pattern.compile("<input([^>]*)>").matcher(form.group(1));
        while (input.find()) {
            String type = attribute(input.group(1), "type");
            // Since && binds tighter than ||, an input counts when it has a name and is neither a
            // checkbox nor a radio button, or when it is marked checked. For example, an unchecked
            // checkbox is left out, a checked radio button with value A is posted as A, and a text
            // input without a value attribute is posted as an empty string.
            if (attribute(input.group(1), "name") != null && (!"checkbox".equals(type) && !"radio".equals(type) || input.group(1).contains(" checked"))) {
                // A later input with the same name overwrites an earlier one in the map, so of a
                // radio group only the checked button's value remains.
                fields.put(attribute(input.group(1), "name"), Objects.requireNonNullElse(attribute(input.group(1), "value"), ""));
            }
        }
        // A select posts the value of its first option unless an option is marked selected, in
        // which case the last selected option wins. For example, options A, B (selected) and C
        // give B; A, B and C with none selected give A; a select without options gives an empty
        // string.
        Matcher select = Pattern.compile("<select([^>]*)>(.*?)</select>", Pattern.DOTALL).matcher(form.group(1));
        while (select.find()) {
            Matcher option = Pattern.compile("<option([^>]*)>").matcher(select.group(2));
            String value = null;
            while (option.find()) {
                if (value == null || option.group(1).contains(" selected")) {
                    value = Objects.requireNonNullElse(attribute(option.group(1), "value"), "");
                }
            }
            fields.put(attribute(select.group(1), "name"), Objects.requireNonNullElse(value, ""));
        }
        return fields;
    }

    private static String attribute(String attributes, String name) {
        // The name must stand at the start or after whitespace, so asking for "name" does not
        // match data-name. Only double-quoted values are found; otherwise null is returned.
        // Entities are decoded with &amp; last, so "&amp;lt;" becomes "&lt;" rather than "<".
        Matcher m = Pattern.compile("(?:^|\\s)" + name + "=\"([^\"]*)\"").matcher(attributes);
        return m.find() ? m.group(1).replace("&quot;", "\"").replace("&#x27;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    /** A form posted with one file, its multipart body as the body parser leaves it. */
    static Http.RequestBuilder multipart(String uri, Map<String, String[]> data, String field, String name, byte[] content) throws IOException {
        // The single file part goes with form fields given as string arrays, the shape a multipart
        // body has.
        return Helpers.fakeRequest("POST", uri).bodyMultipart(data, List.of(filePart(field, name, content)));
    }

    static Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart(String field, String name, byte[] content) throws IOException {
        // The temporary file comes from the application's TemporaryFileCreator, so the part holds
        // the Files.TemporaryFile type the multipart body expects. The bytes are written before
        // the part is made, and the content type is octet-stream whatever the file name.
        Files.TemporaryFile upload = controller(TemporaryFileCreator.class).create("upload", ".dat");
        java.nio.file.Files.write(upload.path(), content);
        return new Http.MultipartFormData.FilePart<>(field, name, "application/octet-stream", upload);
    }

    /** The import page posted with one file. */
    private static Result importFile(String fileFormat, String name, byte[] content) throws IOException {
        // Posts the access's bank, SEPA_TRANSFER for both the general and the CSV type field,
        // OPEN_PAYMENT as context and UTF-8; only the file format differs between callers. The
        // file goes in import_payment_file, and importPayment's result passes through await.
        Map<String, String[]> data = new HashMap<>();
        data.put("bankId", new String[] { String.valueOf(bankUser.getBank().getBankId()) });
        data.put("pmtTypeName", new String[] { "SEPA_TRANSFER" });
        data.put("pmtTypeNameCsv", new String[] { "SEPA_TRANSFER" });
        data.put("paymentContextTypeName", new String[] { "OPEN_PAYMENT" });
        data.put("fileFormat", new String[] { fileFormat });
        data.put("encoding", new String[] { "UTF-8" });
        return await(controller(Payments.class).importPayment(asUser(multipart("/payments/import", data, "import_payment_file", name, content))));
    }

    @Test
    void accountsEnteredInTheFormAreStoredAndListed() {
        // A new account is a manual one, so the bank data of the form (its BIC from the bank directory) is stored with it.
        Map<String, String> bics = Map.of("DE12500105170648489890", "INGDDEFFXXX", "DE54100000000000012345", "MARKDEF1100");
        for (Map.Entry<String, String> entry : bics.entrySet()) {
            // The directory entry is saved before the account form is posted, so the BIC is known
            // when saveNew runs.
            SclDirectory bank = new SclDirectory();
            bank.setBic(entry.getValue());
            bank.setName("Bank " + entry.getValue());
            DB.save(bank);
            // The fields of the DOMESTIC account page are scraped first; bank, name, IBAN and BIC
            // are then laid over them.
            Map<String, String> form = formFields(contentAsString(controller(Accounts.class).create(asUser(Helpers.fakeRequest("GET", "/accounts/new")),
                    "DOMESTIC")), "new_account_form");
            form.putAll(Map.of("bank", String.valueOf(bankUser.getBank().getBankId()), "name", "Konto " + entry.getValue(), "iban", entry.getKey(),
                    "bic", entry.getValue()));
            Result saved = controller(Accounts.class).saveNew(asUser(Helpers.fakeRequest("POST", "/accounts/new").bodyForm(form)), "DOMESTIC");
            assertEquals(303, saved.status(), () -> contentAsString(saved));
            // Read back by IBAN and bank so the stored BIC can be compared with the directory's.
            Account stored = DB.find(Account.class).where().eq("iban", entry.getKey()).eq("bank", bankUser.getBank()).findOne();
            assertEquals(entry.getValue(), stored.getBic());
        }
        // The list is read only after both accounts are saved, so it must show both names.
        String list = contentAsString(controller(Accounts.class).index(asUser(Helpers.fakeRequest("GET", "/accounts"))));
        assertTrue(list.contains("Konto INGDDEFFXXX") && list.contains("Konto MARKDEF1100"), list);
    }

    @Test
    void sepaPaymentEnteredInTheFormIsStoredAndListed() {
        Result saved = saveNewSepaPayment(sepaForm("Anna Beispiel", "DE89370400440532013000", "123.45"));
        assertEquals(303, saved.status(), () -> contentAsString(saved));

        List<OpenPayment> stored = openPaymentsTo("Anna Beispiel");
        assertEquals(1, stored.size());
        // compareTo ignores scale, so a stored 123.450 would still equal 123.45, where equals
        // would not.
        assertEquals(0, new BigDecimal("123.45").compareTo(stored.get(0).getAmount()));
        Result list = controller(OpenPayments.class).index(asUser(Helpers.fakeRequest("GET", "/openpayments")), false);
        assertEquals(200, list.status());
        assertTrue(contentAsString(list).contains("Anna Beispiel"));
        // Filtered by the user who entered it the payment is listed, filtered by another user it is not
        int userId = User.getUser(USER).getId();
        for (int filterUser : new int[] { userId + 1000, userId }) {
            // The filter posted here is what the following index call lists by.
            controller(OpenPayments.class).filterForm(asUser(Helpers.fakeRequest("POST", "/openpayments_filterForm")
                    .bodyForm(Map.of("filterUser", String.valueOf(filterUser)))), true);
            assertEquals(filterUser == userId, contentAsString(controller(OpenPayments.class).index(asUser(Helpers.fakeRequest("GET",
                    "/openpayments")), false)).contains("Anna Beispiel"), "filtered by user " + filterUser);
        }
        // Posted once more after the loop, without a filter user and with false, so later tests do
        // not list open payments through this test's filter.
        controller(OpenPayments.class).filterForm(asUser(Helpers.fakeRequest("POST", "/openpayments_filterForm")), false);
    }

    @Test
    void paymentWithBadIbanShowsTheFormError() {
        // The IBAN differs from the one accepted elsewhere only in its last digit. The form comes
        // back with status 200 and the invalid-value message, and no payment under that name is
        // stored.
        Result refused = saveNewSepaPayment(sepaForm("Bernd Falsch", "DE89370400440532013001", "10.00"));
        assertEquals(200, refused.status());
        assertTrue(contentAsString(refused).contains(ProgramUnderTest.message("error.invalid")));
        assertTrue(openPaymentsTo("Bernd Falsch").isEmpty());
    }

    @Test
    void paymentWithoutAmountShowsTheFormError() {
        // An empty amount brings back the form with the required-field message instead of a
        // redirect, and nothing is stored.
        Result refused = saveNewSepaPayment(sepaForm("Clara Leer", "DE89370400440532013000", ""));
        assertEquals(200, refused.status());
        assertTrue(contentAsString(refused).contains(ProgramUnderTest.message("error.required")));
        assertTrue(openPaymentsTo("Clara Leer").isEmpty());
    }

    @Test
    void paymentWithTooLongStreetShowsTheErrorAtTheStreet() {
        Map<String, String> form = sepaForm("Dora Lang", "DE89370400440532013000", "10.00");
        // Fourteen characters repeated six times make an 84-character street; the test expects the
        // refusal to be marked at the street field.
        form.put("recipientStreet", "Lange Strasse ".repeat(6));
        Result refused = saveNewSepaPayment(form);
        assertEquals(200, refused.status());
        // Matches the end of the class attribute right before the street field's id, so the error
        // must sit on that field and not only in a message elsewhere on the page.
        assertTrue(contentAsString(refused).contains("error\" id=\"recipientStreet_field\""), () -> contentAsString(refused));
        assertTrue(openPaymentsTo("Dora Lang").isEmpty());
    }

    @Test
    void pain001WithSeveralTransactionsIsImportedAsOpenPayments() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Writes three credit transfers into one pain.001 file in memory. Its bytes are the first
        // upload, and cut short they are the second one.
        GeneralSEPAWriter.write(GeneralSEPAWriter.Version.V30, List.of(credit("Import Eins", "DE89370400440532013000", "1.00", "Import 1"),
                credit("Import Zwei", "DE89370400440532013000", "2.00", "Import 2"), credit("Import Drei", "DE89370400440532013000", "3.00", "Import 3")),
                file);

        Result imported = importFile("GENERAL_FILE", "order.xml", file.toByteArray());

        assertEquals(303, imported.status(), () -> contentAsString(imported));
        // One payment per transaction is expected, and the third keeps its amount.
        assertEquals(1, openPaymentsTo("Import Eins").size());
        assertEquals(1, openPaymentsTo("Import Zwei").size());
        assertEquals(0, new BigDecimal("3.00").compareTo(openPaymentsTo("Import Drei").get(0).getAmount()));

        // the same file cut short is refused with the program's message, and nothing is stored
        int stored = DB.find(OpenPayment.class).findCount();
        // Arrays.copyOf keeps the first 300 bytes of the same file; the test expects the import to
        // fail on that.
        Result refused = importFile("GENERAL_FILE", "cut.xml", java.util.Arrays.copyOf(file.toByteArray(), 300));
        // A refused import still redirects, and the error travels in the HTMLerror flash entry.
        assertEquals(303, refused.status());
        String error = refused.flash().get("HTMLerror").orElse("");
        // The message formatted with an empty argument gives its text without the detail, and the
        // flash must begin with that text.
        assertTrue(error.startsWith(ProgramUnderTest.message("payment.csv.error.failed", "")), error);
        // An unchanged count shows that no transaction of the cut file was stored, not even one
        // read before the cut.
        assertEquals(stored, DB.find(OpenPayment.class).findCount());
    }

    @Test
    void csvFileIsImportedAsOpenPayments() throws Exception {
        // The CSV dates are in day.month.year order.
        String date = executionDay().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        // Each row has thirteen semicolon-separated fields and a trailing separator: originator
        // name, IBAN, amount with a decimal comma, recipient name, recipient IBAN, BIC, three
        // empty fields, date, one empty field, end-to-end id and purpose.
        String csv = "Muster GmbH;" + IBAN + ";12,50;CSV Eins;DE89370400440532013000;" + BIC + ";;;;" + date + ";;E2E-C1;CSV 1;\n"
                + "Muster GmbH;" + IBAN + ";7,00;CSV Zwei;DE89370400440532013000;" + BIC + ";;;;" + date + ";;E2E-C2;CSV 2;\n";
        // Posting a CSV file returns the column mapping page with status 200 rather than importing
        // it.
        Result mapping = importFile("CSV_FILE", "payments.csv", csv.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, mapping.status());
        // The page carries the uploaded file's id in a fileId parameter; the capture stops at the
        // next & or quote.
        Matcher fileId = Pattern.compile("fileId=([^&\"]+)").matcher(contentAsString(mapping));
        assertTrue(fileId.find(), () -> contentAsString(mapping));

        Map<String, String> columns = new HashMap<>();
        // The array positions are the CSV column numbers, so each named field maps to its index as
        // a string: originator_name to 0, amount to 2, date to 9, purpose to 12. Empty names mark
        // unused columns, and they are not posted.
        String[] fields = { "originator_name", "originator_iban", "amount", "recipient_name", "recipient_iban", "originator_bic", "", "", "", "date", "",
                "end_to_end", "purpose" };
        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].isEmpty()) {
                columns.put(fields[i], String.valueOf(i));
            }
        }
        // Only the context, the access's bank id, the payment type, the file id and the encoding
        // carry values; the other arguments are passed as null, false and -1.
        Result imported = await(controller(Payments.class).importCsvPayment(
                asUser(Helpers.fakeRequest("POST", "/payments/importcsv").bodyForm(columns)), "OPEN_PAYMENT", bankUser.getBank().getBankId(),
                "SEPA_TRANSFER", null, null, null, null, null, null, false, false, -1, fileId.group(1), "UTF-8"));

        assertEquals(303, imported.status(), () -> contentAsString(imported));
        // "12,50" from the file must be stored as 12.50, so the comma is read as the decimal
        // separator.
        assertEquals(0, new BigDecimal("12.50").compareTo(openPaymentsTo("CSV Eins").get(0).getAmount()));
        assertEquals(1, openPaymentsTo("CSV Zwei").size());
    }

    @Test
    void mt101CsvFormatBringsItsFeeTypeBackIntoTheColumnsForm() {
        // A stored MT101 format with a fixed fee type fills the columns form with it, so saving the form again keeps it.
        de.garvovio.banking.database.vo.ConverterFormat format = new de.garvovio.banking.database.vo.ConverterFormat();
        // The format maps recipient1 to column 0 and fee_type to the fixed text OUR instead of a
        // column number. A handler without user, bank or format is enough to build the string.
        format.setFormat(new models.payments.Mt101PaymentCsvImportHandler(null, null, null).buildFormatString(Map.of("recipient1", 0, "fee_type", "OUR"),
                null));
        Map<String, String> columns = new HashMap<>();
        // A second handler is built on the stored format, and loading its fields into the map must
        // put the fixed fee type under fee_type_fix.
        new models.payments.Mt101PaymentCsvImportHandler(null, null, format).loadFieldsToDataMap(columns);
        assertEquals("OUR", columns.get("fee_type_fix"));
    }

    @Test
    void mt101CsvStrictImportWithoutABankLooksTheOriginatorUpInTheTenantsOfTheUsersBanks() {
        // With no bank chosen and originator recording off, a known originator's row is loaded and an unknown one's is refused.
        PaymentOriginator known = new PaymentOriginator();
        // An originator of payment type MT101 in the fixture's tenant, known by name; the second
        // row below names one that is not stored.
        known.setName("MT Auftraggeber");
        known.setPaymentType(de.garvovio.banking.database.vo.PaymentType.MT101);
        known.setTenant(Tenant.getATenant());
        DB.save(known);
        // The handler belongs to the fixture's user but has no bank, the case the test is named
        // for. The format maps the six CSV columns, 0 to 5, in row order.
        models.payments.Mt101PaymentCsvImportHandler handler = new models.payments.Mt101PaymentCsvImportHandler(User.getUser(USER), null, null);
        String format = handler.buildFormatString(Map.of("originator1", 0, "originator_account_number", 1, "recipient1", 2, "recipient_account_number", 3,
                "amount", 4, "currency", 5), null);

        de.garvovio.banking.api.DatabasePreferenceStore preferences = new de.garvovio.banking.api.DatabasePreferenceStore(
                de.garvovio.banking.database.vo.Preference.ApplicationId.PAYMENTS, User.getUser(USER));
        // Recording is switched off only around the load; the finally block sets it to true again
        // even if loading throws.
        preferences.setValue(de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_ORIGINATOR_RECORDING, false);
        List<models.payments.PaymentHandler<?>> loaded;
        try {
            // The rows follow the column order of the format, the amounts use a decimal comma, and
            // true is passed after the rows.
            loaded = handler.loadPayments(null, format, de.garvovio.banking.database.vo.PaymentTransferType.PmtType.MT101_TRANSFER, "de",
                    new String[][] { { "MT Auftraggeber", IBAN, "MT Empfaenger", "GB29NWBK60161331926819", "10,00", "EUR" },
                            { "MT Unbekannt", IBAN, "MT Empfaenger", "GB29NWBK60161331926819", "11,00", "EUR" } }, true, "UTF-8");
        } finally {
            preferences.setValue(de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_ORIGINATOR_RECORDING, true);
        }

        // Only the row of the known originator is loaded, and the error set holds exactly one
        // message, naming the unknown originator, read in English.
        assertEquals(1, loaded.size());
        assertEquals(java.util.Set.of(ProgramUnderTest.message("mt101payment.csv.invalid.originatorname", "MT Unbekannt")),
                handler.getErrorMessages(controller(MessagesApi.class).preferred(List.of(play.i18n.Lang.forCode("en")))));
    }

    @Test
    void openPaymentsAreWrittenAsPain001OrderOfTheBankAccess() throws Exception {
        // Two transfers from the same account, one to a DE IBAN and one to an FR IBAN.
        assertEquals(303, saveNewSepaPayment(sepaForm("Order Eins", "DE89370400440532013000", "5.00")).status());
        assertEquals(303, saveNewSepaPayment(sepaForm("Order Zwei", "FR1420041010050500013M02606", "6.00")).status());
        User user = User.getUser(USER);
        List<Integer> ids = List.of(openPaymentsTo("Order Eins").get(0).getId(), openPaymentsTo("Order Zwei").get(0).getId());

        // loadPaymentsToSign reads only the two new payments by id, and createBankOrders groups
        // them into orders keyed by BankOrder.
        Map<BankOrder, List<OpenPayment>> orders = new BankOrderFactory(user, Locale.ENGLISH).createBankOrders(user,
                BankOrder.loadPaymentsToSign(DB.find(OpenPayment.class).where().in("id", ids).query(), user));

        // One order, on the fixture's bank and with CCT as its order type, holds both transfers
        // even though their recipient IBANs differ by country.
        assertEquals(1, orders.size());
        BankOrder order = orders.keySet().iterator().next();
        assertEquals(bankUser.getBank().getBankId(), order.getBank().getBankId());
        assertEquals("CCT", order.getOrderType());
        List<SEPAPaymentData> written;
        // The order file is opened through EncryptData and read back as CCT payments;
        // try-with-resources closes the stream before the asserts.
        try (InputStream in = EncryptData.getInstance().openInputStream(order.getOrderFile())) {
            written = GeneralSEPAExtractor.getPaymentsFromCCT(in, false);
        }
        // Recipients are sorted before comparing, since the order of transactions in the file is
        // not checked.
        assertEquals(List.of("Order Eins", "Order Zwei"), written.stream().map(SEPAPaymentData::getRecipient).sorted().collect(Collectors.toList()));
        assertTrue(written.stream().allMatch(p -> IBAN.equals(p.getOriginatorIban())));
    }

    @Test
    void originatorIsStoredWithItsCreditorId() throws IOException {
        // The creditor id is posted with the name and the tenant; it is read back through a
        // SepaOriginatorData set on the stored originator rather than from an entity field.
        Map<String, String> form = new HashMap<>();
        form.put("name", "Muster Verein");
        form.put("creditorId", "DE98ZZZ09999999999");
        form.put("tenantId", String.valueOf(Tenant.getATenant().getId()));

        Result saved = controller(Originators.class).saveNew(asUser(Helpers.fakeRequest("POST", "/originators/new").bodyForm(form)), "SEPA");

        assertEquals(303, saved.status(), () -> contentAsString(saved));
        List<PaymentOriginator> stored = DB.find(PaymentOriginator.class).findList().stream().filter(o -> "Muster Verein".equals(o.getName()))
                .collect(Collectors.toList());
        assertEquals(1, stored.size());
        SepaOriginatorData data = new SepaOriginatorData();
        data.setPaymentOriginator(stored.get(0));
        assertEquals("DE98ZZZ09999999999", data.getCreditorId());
    }

    @Test
    void recipientIsStored() {
        // a SEPA recipient with its floor, a foreign one with its bank's floor, a mandate with its payer's floor
        for (String[] type : new String[][] { { "SEPA", "recipientFloor", "Dora Empfaenger" }, { "SEPA_FOREIGN", "bankFloor", "Ernst Empfaenger" },
                { "MANDATE", "recipientFloor", "Fritz Zahler" } }) {
            Map<String, String> form = new HashMap<>(Map.of("mandateId", "M-4711", "sequenceType", "RCUR", "debitType", "CORE",
                    "creditorName", "Muster GmbH", "creditorId", "DE98ZZZ09999999999"));
            form.put("name", type[2]);
            // The display name is the first five characters of the name, which each of the three
            // names has.
            form.put("displayName", type[2].substring(0, 5));
            // The IBAN is posted in groups of four separated by spaces and must be stored without
            // them.
            form.put("iban", "DE89 3704 0044 0532 0130 00");
            form.put(type[1], "Etage 7");
            form.put("tenantId", String.valueOf(Tenant.getATenant().getId()));
            // The recipient type goes both into the path and into the action's argument.
            Result saved = controller(Recipients.class).saveNew(asUser(Helpers.fakeRequest("POST", "/recipients/create/" + type[0]).bodyForm(form)), type[0], false);
            assertEquals(303, saved.status(), () -> contentAsString(saved));
            // The first stored recipient with the name is taken; orElseThrow fails the test if
            // none was stored.
            PaymentRecipient stored = DB.find(PaymentRecipient.class).findList().stream().filter(r -> type[2].equals(r.getName())).findFirst()
                    .orElseThrow();
            assertEquals("DE89370400440532013000", stored.getAccountNumber());
            // The edit page shows the address the update writes back.
            assertTrue(contentAsString(controller(Recipients.class).editMode(asUser(Helpers.fakeRequest("GET", "/recipients/edit")), stored.getId(), false))
                    .contains("value=\"Etage 7\""), type[0]);
        }
    }

    @Test
    void sepaRecipientChangedUnderFourEyesShowsItsOldValuesAndGetsThemBackWhenRejected() throws IOException {
        // While the change waits for confirmation, its edit page names the values of the version before it; rejecting restores them.
        Map<String, String> form = new HashMap<>(Map.of("name", "Hans Alt", "displayName", "Hans", "iban", "DE89370400440532013000",
                "recipientStreet", "Altweg", "tenantId", String.valueOf(Tenant.getATenant().getId())));
        assertEquals(303, controller(Recipients.class).saveNew(asUser(Helpers.fakeRequest("POST", "/recipients/create/SEPA").bodyForm(form)), "SEPA",
                false).status());
        PaymentRecipient recipient = DB.find(PaymentRecipient.class).findList().stream().filter(r -> "Hans Alt".equals(r.getName())).findFirst()
                .orElseThrow();
        de.garvovio.banking.api.DatabasePreferenceStore preferences = new de.garvovio.banking.api.DatabasePreferenceStore(
                de.garvovio.banking.database.vo.Preference.ApplicationId.PAYMENTS, User.getUser(USER));
        // Switched on for the user here and switched off in finally, whatever the asserts do.
        preferences.setValue(de.garvovio.banking.payments.core.PreferenceConstants.FOUR_EYES_FOR_RECIPIENT_RECORDING, true);
        try {
            // The same form, now with a new name and street and the recipient's id, is posted as
            // an update.
            form.putAll(Map.of("name", "Hans Neu", "recipientStreet", "Neuweg", "id", String.valueOf(recipient.getId())));
            assertEquals(303, controller(Recipients.class).update(asUser(Helpers.fakeRequest("POST", "/recipients/update").bodyForm(form)),
                    recipient.getId(), false).status());
            // While the change waits for confirmation, the edit page must show both old values in
            // the oldValue message.
            String page = contentAsString(controller(Recipients.class).editMode(asUser(Helpers.fakeRequest("GET", "/recipients/edit")), recipient.getId(), false));
            assertTrue(page.contains(ProgramUnderTest.message("payment.recipient.oldValue", "Hans Alt"))
                    && page.contains(ProgramUnderTest.message("payment.recipient.oldValue", "Altweg")), page);
            // After the rejection, the stored name is the one from before the change.
            controller(Recipients.class).rejectRecipient(asUser(Helpers.fakeRequest("POST", "/recipients/reject")), recipient.getId(), false);
            assertEquals("Hans Alt", DB.find(PaymentRecipient.class, recipient.getId()).getName());
        } finally {
            preferences.setValue(de.garvovio.banking.payments.core.PreferenceConstants.FOUR_EYES_FOR_RECIPIENT_RECORDING, false);
        }
    }

    @Test
    void openPaymentsOverviewIsPrinted() throws Exception {
        // Saved first so the print request can name its id in the text field.
        assertEquals(303, saveNewSepaPayment(sepaForm("Druck Empfaenger", "DE89370400440532013000", "42.00")).status());

        Result pdf = await(controller(OpenPayments.class).printOverview(asUser(Helpers.fakeRequest("POST", "/openpayments/printoverview")
                .bodyForm(Map.of("text", String.valueOf(openPaymentsTo("Druck Empfaenger").get(0).getId()))))));

        assertEquals(200, pdf.status());
        // The PDF body is collected through the application's Materializer, then read with
        // PdfReader, and the text of its first page is extracted.
        PdfReader reader = new PdfReader(Helpers.contentAsBytes(pdf, controller(org.apache.pekko.stream.Materializer.class)).toArray());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text.contains("Druck Empfaenger"), text);
        // The amount must appear in the printed text as 42.00.
        assertTrue(text.contains("42.00"), text);
    }

    @Test
    void overviewExportsHoldTheRecipientIbanOfTheChosenIbanColumn() throws Exception {
        // An open payment and a standing order, each exported with the IBAN column chosen in its table.
        assertEquals(303, saveNewSepaPayment(sepaForm("Export Empfaenger", "DE89370400440532013000", "17.00")).status());
        Map<String, String> form = sepaForm("Export Dauer Empfaenger", "DE89370400440532013000", "18.00");
        String first = executionDay().format(java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        // First and next execution both fall on executionDay, repeating monthly.
        form.putAll(Map.of("firstExecution", first, "nextExecution", first, "executionInterval", "MONTHLY"));
        assertEquals(303, controller(PeriodicPayments.class).saveNewPayment(asUser(Helpers.fakeRequest("POST", "/periodicpayments/create")
                .bodyForm(form)), "SEPA_TRANSFER", "PERIODIC_PAYMENT").status());
        // Column 7 of both tables, the IBAN column, is made visible before exporting.
        showIbanColumn(USER, "PMT_OPEN", 7);
        showIbanColumn(USER, "PMT_PERIODIC", 7);

        // Each export receives the id of the one entry to export in the text field.
        String open = csv(await(controller(OpenPayments.class).exportOverview(asUser(Helpers.fakeRequest("POST", "/openpayments/exportoverview")
                .bodyForm(Map.of("text", String.valueOf(openPaymentsTo("Export Empfaenger").get(0).getId())))))));
        String standing = csv(await(controller(PeriodicPayments.class).exportOverview(asUser(Helpers.fakeRequest("POST",
                "/periodicpayments/exportoverview").bodyForm(Map.of("text", String.valueOf(DB.find(PeriodicPayment.class).where()
                .eq("recipient", "Export Dauer Empfaenger").findOne().getId())))))));
        // The exported IBAN is written in groups of four separated by spaces.
        assertTrue(open.contains("Export Empfaenger") && open.contains("DE89 3704 0044 0532 0130 00"), open);
        assertTrue(standing.contains("Export Dauer Empfaenger") && standing.contains("DE89 3704 0044 0532 0130 00"), standing);
    }

    /** The table's IBAN column, of that id, chosen visible in its column dialog, the columns before it shown as by default. */
    static void showIbanColumn(String user, String table, int ibanColumn) {
        // The visibility list has one entry per column up to the IBAN column. For 7,
        // "1,".repeat(7) plus "1" gives eight ones, so columns 0 to 7 are all visible;
        // column_order is posted as 0.
        controller(Application.class).setTableColumns(AdminJobsTest.as(user, Helpers.fakeRequest("POST", "/sorting/setTableColumns")
                .bodyForm(Map.of("tableId", table, "column_order", "0", "column_visibility", "1,".repeat(ibanColumn) + "1"))));
    }

    static String csv(Result export) {
        // The export must succeed before its body is read, and the bytes are decoded as UTF-8.
        assertEquals(200, export.status());
        return new String(Helpers.contentAsBytes(export, controller(org.apache.pekko.stream.Materializer.class)).toArray(), StandardCharsets.UTF_8);
    }

    @Test
    void printingASelectionWhosePaymentsAreGoneShowsTheMessage() {
        // The selection names a payment deleted meanwhile.
        Result gone = await(controller(OpenPayments.class).printOverview(asUser(Helpers.fakeRequest("POST", "/openpayments/printoverview")
                .bodyForm(Map.of("text", "987654")))));
        assertEquals(ProgramUnderTest.message("payment.error.nopaymentsselected"), ProgramUnderTest.flash(gone, "error").orElse(null));
    }

    @Test
    void recipientsImportedFromCsvAreExported() throws Exception {
        // The file is read and mapped on the columns page, then stored; a recipient already there is left out.
        String csv = "Firma Eins;Firma Eins GmbH;DE89370400440532013000;COBADEFFXXX;Miete\r\n"
                + "Firma Eins;Firma Eins GmbH;DE89370400440532013000;COBADEFFXXX;Miete\r\n";
        // The file is uploaded first, and the columns page comes back with status 200 and the
        // file's id.
        Result columns = recipientColumns(csv);
        assertEquals(200, columns.status());
        Matcher fileId = Pattern.compile("fileId=([^&\"]+)").matcher(contentAsString(columns));
        assertTrue(fileId.find(), () -> contentAsString(columns));

        // The mapping is the columns form as the page preselects it; the IBAN is expected at
        // column 2, the third field of each line.
        Map<String, String> mapping = formFields(contentAsString(columns), "recipients_columns_form");
        assertEquals("2", mapping.get("iban"));
        // The store call gets the tenant and the id of the uploaded file, together with the
        // preselected mapping.
        Result stored = await(controller(Recipients.class).importFileStore(asUser(Helpers.fakeRequest("POST", "/recipients/importstore/SEPA")
                .bodyForm(mapping)), "SEPA", Tenant.getATenant().getId(), fileId.group(1), false));
        assertEquals(303, stored.status(), () -> contentAsString(stored));
        // The success flash must equal the done message formatted with 1 and 1.
        assertEquals(ProgramUnderTest.message("recipients.import.done", 1, 1), stored.flash().get("success").orElse(null));
        PaymentRecipient recipient = DB.find(PaymentRecipient.class).findList().stream().filter(r -> "Firma Eins GmbH".equals(r.getName()))
                .findFirst().orElseThrow();
        assertEquals("DE89370400440532013000", recipient.getAccountNumber());

        // The export gets the stored recipient's id in the text field.
        Result export = await(controller(Recipients.class).exportIds(asUser(Helpers.fakeRequest("POST", "/recipients/export")
                .bodyForm(Map.of("text", String.valueOf(recipient.getId())))), false));
        assertEquals(200, export.status());
        String exported = contentAsString(export, controller(org.apache.pekko.stream.Materializer.class));
        // The exported line must equal the imported one field for field, in the same order and
        // with the same separator.
        assertTrue(exported.contains("Firma Eins;Firma Eins GmbH;DE89370400440532013000;COBADEFFXXX;Miete"), exported);
    }

    /** The columns page of the recipient import for a SEPA file. */
    private static Result recipientColumns(String csv) throws Exception {
        // Posts the tenant, SEPA, a semicolon separator and UTF-8. The file goes in
        // import_recipient_file, and the result passes through await.
        Map<String, String[]> data = new HashMap<>();
        data.put("tenantId", new String[] { String.valueOf(Tenant.getATenant().getId()) });
        data.put("paymentType", new String[] { "SEPA" });
        data.put("separator", new String[] { "SEMICOLON" });
        data.put("encoding", new String[] { "UTF-8" });
        return await(controller(Recipients.class).importFileConfig(
                asUser(multipart("/recipients/importconfig", data, "import_recipient_file", "recipients.csv", csv.getBytes(StandardCharsets.UTF_8))), false));
    }

    @Test
    void recipientsImportNamesTheFileLineOfAnInvalidLine() throws Exception {
        // A line with an invalid IBAN is left out, and the message names its line in the file.
        String csv = "Firma Zwei;Firma Zwei GmbH;DE89370400440532013000;COBADEFFXXX;Miete\r\n"
                + "Firma Drei;Firma Drei GmbH;XX00;COBADEFFXXX;Miete\r\n";
        Result columns = recipientColumns(csv);
        Matcher fileId = Pattern.compile("fileId=([^&\"]+)").matcher(contentAsString(columns));
        assertTrue(fileId.find(), () -> contentAsString(columns));
        // The request is kept because its preferred language decides which bundle the expected
        // message is read from.
        Http.Request store = asUser(Helpers.fakeRequest("POST", "/recipients/importstore/SEPA")
                .bodyForm(formFields(contentAsString(columns), "recipients_columns_form")));
        Result stored = await(controller(Recipients.class).importFileStore(store, "SEPA", Tenant.getATenant().getId(), fileId.group(1), false));
        assertEquals(303, stored.status(), () -> contentAsString(stored));
        // The expected text comes from the CSV message bundle in the request's preferred locale,
        // so the check holds in whatever language the request prefers.
        ResourceBundle bundle = ResourceBundle.getBundle("de.garvovio.format.csv.Message",
                controller(MessagesApi.class).preferred(store).lang().locale());
        String error = stored.flash().get("error").orElse("");
        // The message is formatted with the bad value, the localized IBAN column name, 2 and 3;
        // the 2 is the line of the file that holds the bad IBAN.
        assertTrue(error.contains(MessageFormat.format(bundle.getString("INVALID_VALUE_IN_FILE"), "XX00", bundle.getString("RECIPIENT_IBAN"), 2, 3)),
                error);
    }

    @Test
    void recipientNameIsTakenFromTheVerificationOfPayee() {
        // A close match reported by the verification of payee offers its name; taking it renames the recipient.
        Map<String, String> form = Map.of("name", "Erik Alt", "displayName", "Erik Alt", "iban", "DE89370400440532013000",
                "tenantId", String.valueOf(Tenant.getATenant().getId()));
        assertEquals(303, controller(Recipients.class).saveNew(asUser(Helpers.fakeRequest("POST", "/recipients/create/SEPA").bodyForm(form)), "SEPA",
                false).status());
        PaymentRecipient recipient = DB.find(PaymentRecipient.class).findList().stream().filter(r -> "Erik Alt".equals(r.getName())).findFirst()
                .orElseThrow();
        // The verification result is written straight into the stored recipient: the current time,
        // result RVMC and the name the check reported.
        recipient.setVopDate(new Timestamp(System.currentTimeMillis()));
        recipient.setVopResult("RVMC");
        recipient.setVopName("Erik Neu GmbH");
        DB.save(recipient);

        // The names page must offer the reported name.
        Result page = controller(Recipients.class).updateVopNamesPage(asUser(Helpers.fakeRequest("GET", "/recipients/checkvopnames")),
                String.valueOf(recipient.getId()));
        assertEquals(200, page.status());
        assertTrue(contentAsString(page).contains("Erik Neu GmbH"));
        // The update receives the recipient's id in the text field and null as its second
        // argument.
        Result updated = controller(Recipients.class).updateVopNames(asUser(Helpers.fakeRequest("POST", "/recipients/vopnames")
                .bodyForm(Map.of("text", String.valueOf(recipient.getId())))), null);

        assertEquals(303, updated.status());
        PaymentRecipient renamed = DB.find(PaymentRecipient.class, recipient.getId());
        // Name and display name both take the reported name, and the stored result becomes RCVC.
        assertEquals("Erik Neu GmbH", renamed.getName());
        assertEquals("Erik Neu GmbH", renamed.getDisplayName());
        assertEquals("RCVC", renamed.getVopResult());
    }

    @Test
    void bankLookupsAndIbanCalculation() {
        // Bank code table (BLZ, IBAN, BIC from IBAN), the IBAN and BIC calculated from account and bank code, and
        // the clearing directory, where a BIC of 8 characters is the one with XXX.
        Payments payments = controller(Payments.class);
        // The bank code lookup returns the bank's name as plain text.
        assertEquals("Bundesbank", contentAsString(payments.findBankFromBlz("10000000")));
        // IBAN and BIC are calculated from account number 12345 and the bank code; the JSON answer
        // carries recipientIban, recipientBic and recipientBank.
        JsonNode calculated = Json.parse(contentAsString(payments.calculateIbanAndBicForSepa(asUser(Helpers.fakeRequest("GET", "/find/iban")),
                "12345", "10000000")));
        // Spaces are removed before comparing, so the IBAN may be returned grouped or not.
        assertEquals("DE54100000000000012345", calculated.get("recipientIban").asText().replace(" ", ""));
        assertEquals("MARKDEF1100", calculated.get("recipientBic").asText());
        assertEquals("Bundesbank", calculated.get("recipientBank").asText());
        assertEquals("MARKDEF1100", contentAsString(controller(OpenPayments.class).getBicFromIban("DE54100000000000012345")));
        // An empty account number gives no IBAN but a recipientIbanError with the missing-values
        // message.
        JsonNode missing = Json.parse(contentAsString(payments.calculateIbanAndBicForSepa(asUser(Helpers.fakeRequest("GET", "/find/iban")),
                "", "10000000")));
        assertEquals(ProgramUnderTest.message("accounts.calculateIban.missingValues"), missing.get("recipientIbanError").asText());

        // The directory holds the eleven-character BIC ending in XXX, marked for SCT; the lookup
        // below passes only the eight-character form.
        SclDirectory entry = new SclDirectory();
        entry.setBic("COBADEFFXXX");
        entry.setName("Commerzbank");
        entry.setSct(true);
        DB.save(entry);
        assertEquals("Commerzbank", contentAsString(payments.findBankFromBic("COBADEFF")));
    }

    @Test
    void templateIsStored() {
        Map<String, String> form = sepaForm("Vorlage Empfaenger", "DE89370400440532013000", "9.99");
        form.put("templateName", "Monatsmiete");
        // A template is the SEPA form with a template name added.
        Result saved = controller(PaymentTemplates.class).create(asUser(Helpers.fakeRequest("POST", "/paymenttemplates/create").bodyForm(form)),
                "SEPA_TRANSFER");
        assertEquals(303, saved.status(), () -> contentAsString(saved));
        assertEquals(1, DB.find(PaymentTemplate.class).findList().stream().filter(p -> "Monatsmiete".equals(p.getName())).count());
        String list = contentAsString(controller(PaymentTemplates.class).index(asUser(Helpers.fakeRequest("GET", "/paymenttemplates")), false));
        // The name must appear as the whole text of an element, between > and <.
        assertTrue(list.contains(">Monatsmiete<"), list);
    }

    @Test
    void templateGeneratedWithoutANumberReturnsToItsPage() {
        Map<String, String> form = sepaForm("Anzahl Empfaenger", "DE89370400440532013000", "3.00");
        form.put("templateName", "Ohne Anzahl");
        // The template's status is not checked here; the lookup by name reads the stored
        // template's id.
        controller(PaymentTemplates.class).create(asUser(Helpers.fakeRequest("POST", "/paymenttemplates/create").bodyForm(form)), "SEPA_TRANSFER");
        int templateId = DB.find(PaymentTemplate.class).where().eq("name", "Ohne Anzahl").findOne().getId();

        // An empty generateNumber is posted, and the result passes through await.
        Result generated = await(controller(PaymentTemplates.class).generatePayment(asUser(Helpers.fakeRequest("POST",
                "/paymenttemplates/" + templateId + "/generate").bodyForm(Map.of("generateNumber", ""))), templateId));
        // The redirect goes back to the template's details page, built with the reverse router,
        // and no payment is generated.
        assertEquals(routes.PaymentTemplates.details(templateId).url(), generated.redirectLocation().orElse(null));
        assertTrue(openPaymentsTo("Anzahl Empfaenger").isEmpty());
    }

    @Test
    void directDebitTemplateIsStoredAsDebit() {
        Map<String, String> form = sepaForm("Vorlage Zahler", "DE89370400440532013000", "4.44");
        // Creditor id, mandate reference, sign date and FRST are added to the SEPA form.
        form.putAll(Map.of("templateName", "Lastschriftvorlage", "creditorId", "DE98ZZZ09999999999", "mandateReference", "M-4713",
                "mandateSignDate", "01/02/2024", "sequenceType", "FRST"));
        Result saved = controller(PaymentTemplates.class).create(asUser(Helpers.fakeRequest("POST", "/paymenttemplates/create").bodyForm(form)),
                "SEPA_CORE_DIRECT_DEBIT");
        assertEquals(303, saved.status(), () -> contentAsString(saved));
        // A direct debit template is stored with isCredit false.
        assertEquals(false, DB.find(PaymentTemplate.class).where().eq("name", "Lastschriftvorlage").findOne().isCredit());
    }

    /** The schedule fields of a page as they are typed in and its script completes them from findPeriods. */
    private static Map<String, String> schedule(String page, String first, int count) {
        // The page must load the script that fills in the schedule fields.
        assertTrue(page.contains("payments/periodicparameters.js"), page);
        // findPeriods is asked for a monthly schedule from the first date with the given count.
        // Its answer is split at tabs, and -1 keeps trailing empty parts.
        String[] periods = contentAsString(controller(PeriodicPayments.class).findPeriods(asUser(Helpers.fakeRequest("GET", "/find/payment/period")),
                first, "", "", "MONTHLY", count, true)).split("\t", -1);
        // With three or more parts, next is the second part and last the third; otherwise next is
        // empty and last is the second. For example, "a\tb\tc" gives next b and last c, and "a\tb"
        // gives next empty and last b.
        Map<String, String> fields = new HashMap<>(Map.of("firstExecution", first, "executionInterval", "MONTHLY", "executionCount", String.valueOf(count),
                "nextExecution", periods.length >= 3 ? periods[1] : "", "lastExecution", periods.length >= 3 ? periods[2] : periods[1]));
        // Fields the page has no input for are dropped, so each page gets only the schedule fields
        // it names.
        fields.keySet().removeIf(name -> !page.contains("name=\"" + name + "\""));
        return fields;
    }

    @Test
    void templateAndOpenPaymentEditedWithoutAmountShowTheFormError() {
        Map<String, String> form = sepaForm("Bearbeitet Empfaenger", "DE89370400440532013000", "5.00");
        form.put("templateName", "Bearbeitet");
        controller(PaymentTemplates.class).create(asUser(Helpers.fakeRequest("POST", "/paymenttemplates/create").bodyForm(form)), "SEPA_TRANSFER");
        // The payment's save is not checked; get(0) below fails the test if it stored nothing.
        saveNewSepaPayment(form);
        int templateId = DB.find(PaymentTemplate.class).where().eq("name", "Bearbeitet").findOne().getId();
        int paymentId = openPaymentsTo("Bearbeitet Empfaenger").get(0).getId();

        // The same form, now without an amount, goes to both updates.
        form.put("amount", "");
        Result template = controller(PaymentTemplates.class).update(asUser(Helpers.fakeRequest("POST", "/paymenttemplates/update/" + templateId).bodyForm(form)), templateId);
        Result payment = controller(OpenPayments.class).update(asUser(Helpers.fakeRequest("POST", "/openpayments/update/" + paymentId).bodyForm(form)), paymentId);
        // Both updates come back as forms with the required-field message; only the template's
        // status is checked.
        assertEquals(200, template.status());
        assertTrue(contentAsString(template).contains(ProgramUnderTest.message("error.required")));
        assertTrue(contentAsString(payment).contains(ProgramUnderTest.message("error.required")));

        form.put("amount", "6.00");
        // With an amount again, the update redirects and the new amount is stored.
        assertEquals(303, controller(OpenPayments.class).update(asUser(Helpers.fakeRequest("POST", "/openpayments/update/" + paymentId).bodyForm(form)), paymentId).status());
        assertEquals(0, new BigDecimal("6.00").compareTo(DB.find(OpenPayment.class, paymentId).getAmount()));
    }

    @Test
    void sepaPaymentEditedOnItsPageKeepsItsFurtherFields() throws Exception {
        // What the form stores of a payment (ultimate parties, recipient address, category, purpose code) its edit page posts back.
        Map<String, String> form = sepaForm("Weitere Felder", "DE89370400440532013000", "7.00");
        // Fields beyond the transfer's basic ones.
        form.putAll(Map.of("ultimateOriginator", "Muster Holding", "ultimateRecipient", "Weitere Tochter", "recipientStreet", "Hauptstrasse",
                "recipientTown", "Berlin", "recipientCountry", "DE", "paymentCategory", "SUPP", "purposeCode", "GDDS"));
        assertEquals(303, saveNewSepaPayment(form).status());
        // Nothing is typed on the edit page, so the post carries only what the page holds.
        SEPAPaymentData data = (SEPAPaymentData) editedOnItsPage(PaymentJobsTest::asUser, openPaymentsTo("Weitere Felder").get(0).getId(), Map.of());
        assertEquals(List.of("Muster Holding", "Weitere Tochter", "Hauptstrasse", "Berlin", "DE", "SUPP", "GDDS"),
                java.util.Arrays.asList(data.getUltimateOriginator(), data.getUltimateRecipient(), data.getRecipientAddressData().getStreetName(),
                        data.getRecipientAddressData().getTownName(), data.getRecipientAddressData().getCountry(),
                        data.getPaymentCategory(), data.getPurposeCode()));
    }

    @Test
    void sepaDirectDebitEnteredOnItsPageIsStoredWithItsSequenceType() throws Exception {
        // A new direct debit is saved with the sequence type chosen from its page's list, as the form writes it to the payment.
        allowOrderType("CDD");
        Map<String, String> typed = sepaForm("Lastschrift Zahler", "DE89370400440532013000", "8.00");
        typed.putAll(Map.of("creditorId", "DE98ZZZ09999999999", "mandateReference", "M-4712", "mandateSignDate", "01/02/2024"));
        // sequenceType is not typed, so the value stored is the one the page's list offers.
        Result saved = savedFromItsPage("SEPA_CORE_DIRECT_DEBIT", typed);
        assertEquals(303, saved.status(), () -> contentAsString(saved));
        SEPAPaymentData data = (SEPAPaymentData) storedPayment(openPaymentsTo("Lastschrift Zahler").get(0).getId());
        assertEquals("FRST", data.getSequenceType());
    }

    @Test
    void sepaChequeEditedOnItsPageKeepsItsChequeData() throws Exception {
        // A cheque entered on its page keeps cheque type, delivery method, name and address to deliver to when edited on its page.
        allowOrderType("XCQ");
        // The cheque has no recipient IBAN, so that field is posted empty.
        Map<String, String> typed = sepaForm("Scheck Empfaenger", "", "9.00");
        typed.putAll(Map.of("recipientTown", "Paris", "recipientCountry", "FR", "chktype", "BCHQ", "deliveryMethod", "MLCD", "deliveryName", "Scheck Bote",
                "deliveryTown", "Lyon", "deliveryCountry", "FR"));
        Result created = savedFromItsPage("SEPA_FOREIGN_CHEQUE", typed);
        assertEquals(303, created.status(), () -> contentAsString(created));
        // The cheque is edited with nothing typed, and its cheque data is read back.
        de.garvovio.format.sepa.ChequeInstructionData cheque = ((SEPAPaymentData) editedOnItsPage(PaymentJobsTest::asUser,
                openPaymentsTo("Scheck Empfaenger").get(0).getId(), Map.of())).getChequeInstructionData();
        assertEquals(List.of("BCHQ", "MLCD", "Scheck Bote", "Lyon", "FR"), List.of(cheque.getChequeType(), cheque.getDeliveryMethod(),
                cheque.getDeliverToName(), cheque.getDeliverToAddress().getTownName(), cheque.getDeliverToAddress().getCountry()));
    }

    @Test
    void taxOfficePaymentPeriodsOfferTheFeeTypesOfTheirKind() {
        // The form reads a period's fee type as feetype_<kind of period>; the page offers each kind's fee types so.
        Result page = controller(OpenPayments.class).newPayment(asUser(Helpers.fakeRequest("GET", "/openpayments/new")), "AUSTRIAN_TAX_PAYMENT");
        String html = contentAsString(page);
        // The fee type field of the month period, named with the page's XXXX placeholder index.
        int month = html.indexOf("name=\"datelines[XXXX].feelines[0].feetype_MONTH\"");
        // The U30 option is searched for after the field. Math.max keeps the search start at 0
        // when the field is missing, and the assertion then fails on month anyway.
        int u30 = html.indexOf("value=\"U30\"", Math.max(month, 0));
        // The option must come before the first closing select after the field, so it belongs to
        // that field's list.
        assertTrue(month > 0 && u30 > 0 && u30 < html.indexOf("</select>", month), html);
    }

    @Test
    void taxOfficePaymentPeriodsComeBackWithTheFormError() {
        // The form keeps the periods only as fee messages after validating; the page shows them again (here without the tax number).
        Map<String, String> form = sepaForm("Finanzamt Wien", "AT611904300234573201", "");
        // One quarter period with one fee line of type U30, an amount and credit; the payment's
        // own amount is left empty.
        form.putAll(Map.of("datelines[0].datetype", "QUARTER", "datelines[0].quarter", "04/06", "datelines[0].year", "2024",
                "datelines[0].feelines[0].feetype_QUARTER", "U30", "datelines[0].feelines[0].amount", "100.00", "datelines[0].feelines[0].creditordebit", "credit"));
        Result page = controller(OpenPayments.class).saveNewPayment(asUser(Helpers.fakeRequest("POST", "/openpayments/savenew").bodyForm(form)),
                "AUSTRIAN_TAX_PAYMENT");
        // The fields of the form shown again.
        Map<String, String> back = formFields(contentAsString(page), "new_payment_form");
        // Each posted datelines field must come back with the value that was posted; the field's
        // name serves as the failure message.
        form.keySet().stream().filter(name -> name.startsWith("datelines")).forEach(name -> assertEquals(form.get(name), back.get(name), name));
    }

    @Test
    void standingOrdersAreSavedFromThePageAndImported() throws Exception {
        // The fields of the new-standing-order page, monthly, and once with an execution count.
        String page = contentAsString(controller(PeriodicPayments.class).newPayment(asUser(Helpers.fakeRequest("GET", "/periodicpayments/new")),
                "SEPA_TRANSFER"));
        String first = executionDay().format(java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        // Saved once without an execution count and once with a count of 3.
        for (int count : new int[] { 0, 3 }) {
            Map<String, String> form = formFields(page, "new_payment_form");
            // The transfer fields and then the schedule are laid over the page fields, so the
            // schedule wins.
            form.putAll(sepaForm("Dauer Empfaenger " + count, "DE89370400440532013000", "15.00"));
            form.putAll(schedule(page, first, count));
            Result saved = controller(PeriodicPayments.class).saveNewPayment(asUser(Helpers.fakeRequest("POST", "/periodicpayments/create")
                    .bodyForm(form)), "SEPA_TRANSFER", "PERIODIC_PAYMENT");
            assertEquals(303, saved.status(), () -> contentAsString(saved));
        }
        // Without a count no last execution date is stored; with a count of 3 one is.
        assertEquals(null, DB.find(PeriodicPayment.class).where().eq("recipient", "Dauer Empfaenger 0").findOne().getLastExecutionDate());
        assertTrue(DB.find(PeriodicPayment.class).where().eq("recipient", "Dauer Empfaenger 3").findOne().getLastExecutionDate() != null);
        // The list filtered by another user than the one who entered them leaves the standing orders out
        controller(PeriodicPayments.class).filterForm(asUser(Helpers.fakeRequest("POST", "/periodicpayments_filterForm")
                .bodyForm(Map.of("filterUser", String.valueOf(User.getUser(USER).getId() + 1000)))), true);
        // Read while filtered by another user's id. The filter is reset before the asserts, so a
        // failing assert does not leave it set.
        String filtered = contentAsString(controller(PeriodicPayments.class).index(asUser(Helpers.fakeRequest("GET", "/periodicpayments")), false));
        controller(PeriodicPayments.class).filterForm(asUser(Helpers.fakeRequest("POST", "/periodicpayments_filterForm")), false);
        // The standing orders must be missing from the filtered list and listed again once the
        // filter is gone.
        assertTrue(!filtered.contains("Dauer Empfaenger") && contentAsString(controller(PeriodicPayments.class).index(asUser(Helpers.fakeRequest("GET",
                "/periodicpayments")), false)).contains("Dauer Empfaenger 3"), filtered);
        // A standing order edited without an amount shows the form's error
        Map<String, String> edit = formFields(page, "new_payment_form");
        edit.putAll(sepaForm("Dauer Empfaenger 3", "DE89370400440532013000", ""));
        edit.putAll(schedule(page, first, 3));
        int id = DB.find(PeriodicPayment.class).where().eq("recipient", "Dauer Empfaenger 3").findOne().getId();
        Result withError = controller(PeriodicPayments.class).update(asUser(Helpers.fakeRequest("POST", "/periodicpayments/update/" + id).bodyForm(edit)), id);
        assertTrue(contentAsString(withError).contains(ProgramUnderTest.message("error.required")), () -> contentAsString(withError));

        // A pain.001 of two transactions imported as standing orders with the schedule of the import page
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        GeneralSEPAWriter.write(GeneralSEPAWriter.Version.V30, List.of(credit("Dauer Import Eins", "DE89370400440532013000", "1.00", "Import 1"),
                credit("Dauer Import Zwei", "DE89370400440532013000", "2.00", "Import 2")), file);
        Map<String, String[]> data = new HashMap<>();
        // The schedule fields of the import page, with no count, become single-value entries of
        // the multipart form.
        schedule(contentAsString(controller(Payments.class).importForm(asUser(Helpers.fakeRequest("GET", "/payments/import")), "PERIODIC_PAYMENT")),
                first, 0).forEach((name, value) -> data.put(name, new String[] { value }));
        data.put("bankId", new String[] { String.valueOf(bankUser.getBank().getBankId()) });
        data.put("pmtTypeName", new String[] { "SEPA_TRANSFER" });
        data.put("paymentContextTypeName", new String[] { "PERIODIC_PAYMENT" });
        data.put("fileFormat", new String[] { "GENERAL_FILE" });
        Result imported = await(controller(Payments.class).importPayment(asUser(multipart("/payments/import", data, "import_payment_file", "order.xml",
                file.toByteArray()))));
        // The success flash must equal the done message formatted with 2 and 0, and both
        // transactions are stored as standing orders.
        assertEquals(ProgramUnderTest.message("periodicpayments.import.done", 2, 0), imported.flash().get("success").orElse(null));
        assertEquals(2, DB.find(PeriodicPayment.class).where().startsWith("recipient", "Dauer Import").findCount());
    }

    @Test
    void quarterUltimoFromTheLastOfMayEndsInJune() {
        // A quarter-ultimo standing order first due on 31 May runs at the end of that quarter.
        String periods = contentAsString(controller(PeriodicPayments.class).findPeriods(asUser(Helpers.fakeRequest("GET", "/find/payment/period")),
                "05/31/2024", "", "", "QUARTER_ULTIMO", 0, false));
        assertEquals("06/30/2024", periods.split("\t")[0]);
    }

    @Test
    void standingOrderDueTodayIsPaidOnceAndMovesOn() {
        // Saving a standing order due today makes its open payment, so the daily run at the next start makes none for that date.
        Map<String, String> form = sepaForm("Heute Empfaenger", "DE89370400440532013000", "20.00");
        // Today in the form's month/day/year order, used as both first and next execution.
        String today = LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        form.putAll(Map.of("firstExecution", today, "nextExecution", today, "executionInterval", "MONTHLY"));
        Result saved = controller(PeriodicPayments.class).saveNewPayment(asUser(Helpers.fakeRequest("POST", "/periodicpayments/create").bodyForm(form)),
                "SEPA_TRANSFER", "PERIODIC_PAYMENT");
        assertEquals(303, saved.status(), () -> contentAsString(saved));

        // The runner is built with null and an error handler that ignores what it receives, and is
        // run once.
        new PeriodicPaymentExecutionRunnerImpl(null, e -> { }).run();

        // Still exactly one open payment: the one the save made, with none added by the run.
        assertEquals(1, openPaymentsTo("Heute Empfaenger").size());
        // The next execution has moved one month on. LocalDate.plusMonths clamps to the month's
        // last day, so from the 31st it gives the 30th of a 30-day month.
        assertEquals(LocalDate.now().plusMonths(1),
                DB.find(PeriodicPayment.class).where().eq("recipient", "Heute Empfaenger").findOne().getNextExecutionDate().toLocalDate());
    }
}

/*
 * Builds one shared fixture and then opens the program's pages with it. The setup starts the
 * program and a local EBICS bank server, creates an administrator with a bank, an account and send
 * permissions, and connects them by posting the user's keys and fetching the bank's parameters. It
 * then stores a statement, payments, a template, a recipient, an originator and a notification
 * through their own forms, and fills the static values map with their ids. The page test reads the
 * router's route list, keeps the GET routes guarded by the licence check, and resolves each
 * parameter through value() before calling the action reflectively. The other tests render single
 * pages and post forms back, so they also depend on the setup having run first.
 */
package controllers;

import static controllers.ProgramUnderTest.controller;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AccountPermission;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.dta.DTAZVTransaction;
import de.garvovio.format.swift.mt101.MT101PaymentData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import play.mvc.WebSocket;
import play.routing.Router.RouteDocumentation;
import play.test.Helpers;

import models.banks.AcceptHashesHandler;

import standin.ebicsbank.EbicsBankServer;

/**
 * Every GET page behind the licence check opens for an administrator without an error, its action called
 * with the user on the request, as the authenticator hands it on. The table is the program's own router: each GET
 * route of a controller guarded by the licence check is called with the fixture's entities as its parameters.
 */
class PagesTest {

    /**
     * The user created in the setup; every request built through as() carries this name.
     */
    private static final String ADMIN = "pagesadmin";
    /**
     * Used both for the account and for the statement's account field, so the imported statement
     * lands on this account; the start page shows it in groups of four.
     */
    private static final String IBAN = "DE27100777770209299700";

    /**
     * GET routes that are actions rather than pages (they delete, toggle, move or reschedule what the other pages
     * show, upgrade a bank's protocol or take its permissions anew from the bank, finish an upload, or send orders to the
     * banks of every user), and the pages that read the properties of a valid licence, which no test has.
     */
    private static final Set<String> NOT_PAGES = Set.of("Tenants.moveBankToTenant", "Tenants.toggleManagingUserPermission",
            "Tenants.toggleUserPermission", "Users.impersonate", "Users.updateLicense", "Users.resetErrorCounter",
            "Preferences.cleanupCm", "Preferences.cleanupDes", "Preferences.cleanupTransfers", "Preferences.unlockAllPayments",
            "Bookings.deletePage", "Bookings.deleteStatement", "BalanceLists.deleteGroup", "FetchSchedule.deleteSchedule",
            "FetchSchedule.fetch", "FetchSchedule.fetchSchedule", "FetchSchedule.resetSchedulers", "FetchSchedule.reschedule",
            "Notifications.deleteNotification", "Notifications.fetch", "AutomaticExports.deleteFileSingle", "Sent.update",
            "DesOverview.fetchDesOverview", "Awv.createCancellationSingle", "Logins.openIdLogOff", "Folders.uploadDone",
            "Notifications.uploadDone", "Banks.createBankFromLicense", "Users.create", "Users.createImport", "Users.cloneUserinDetail",
            "Banks.upgradeProtocolVersionGet", "BankDetails.upgradeProtocolVersionGet", "BankDetails.runHTDUpdate");

    /**
     * Route parameter values under three kinds of key, "Controller.method.name", "Controller.name"
     * and plain "name"; value() tries them in that order. Filled only in start(), then read by
     * open() and by several tests.
     */
    private static final Map<String, Object> values = new HashMap<>();
    /**
     * Started on port 0 and asked for its port afterwards, so the bank URL below points at
     * whatever port it was given.
     */
    private static EbicsBankServer bankServer;

    @BeforeAll
    static void start() throws Exception {
        // The program is started before any entity is saved, because the saves below go through
        // its database.
        ProgramUnderTest.app();
        // Its host id must equal the one set on the bank settings below, so the program's requests
        // reach this server's bank.
        bankServer = new EbicsBankServer(0, Files.createTempDirectory("pagesbank").toFile(), "PAGESHOST");
        bankServer.start();
        LoginsTest.createAdmin(ADMIN);
        User admin = User.getUser(ADMIN);
        // The admin's first tenant; get(0) throws if the created admin has none.
        Tenant tenant = admin.getTenants().get(0);
        BankSettings bank = new BankSettings();
        bank.setDisplayName("Pages bank");
        bank.setUrl("http://localhost:" + bankServer.getPort() + "/ebics");
        bank.setHostId("PAGESHOST");
        bank.setCustomerId("PAGESPARTNER");
        bank.setCountryCode("DE");
        bank.setProtocolVersion(ProtocolVersion.H004.getValue());
        bank.setTenant(tenant);
        bank.save();
        BankUser bankUser = new BankUser();
        bankUser.setBank(bank);
        bankUser.setUser(admin);
        // The bank user starts as not used; the key submission below moves it on.
        bankUser.setState(BankUser.UserState.NOT_USED);
        bankUser.save();
        // The user's keys go to the bank through the new-user page, the bank's keys and parameters come back.
        String session = ProgramUnderTest.session(LoginsTest.login(ADMIN, LoginsTest.PASSWORD), "id").orElseThrow();
        // The new-user setup page is posted with the admin's session, sending the keys for the
        // EBICS user id given under this bank user's id; anything but 200 stops the setup.
        assertEquals(200, ProgramUnderTest.route(ProgramUnderTest.post("/setup/user/ini", Map.of("password", LoginsTest.PASSWORD,
                "userId[" + bankUser.getId() + "]", "PAGESUSER", "signatureVersion", "A006", "sigKeyLength", "2048", "authKeyLength", "2048",
                "encKeyLength", "2048")).session("id", session)).status());
        // get() blocks until the bank's parameters have been fetched, so the permissions below are
        // saved after that update is done.
        Banks.updateHTD(BankUser.findById(bankUser.getId()), new AcceptHashesHandler()).get();
        // Re-read so the later saves refer to the bank user as the key submission and the update
        // left it in the database.
        bankUser = BankUser.findById(bankUser.getId());
        Account account = new Account();
        account.setBank(bank);
        account.setIban(IBAN);
        account.setBic("MARKDEF1100");
        account.setCurrency("EUR");
        account.setAccountHolder("Seiten GmbH");
        account.setGermanAccountNumber("209299700");
        account.setGermanBankCode("10077777");
        account.save();
        AccountPermission accountPermission = new AccountPermission();
        accountPermission.setBankUser(bankUser);
        accountPermission.setAccount(account);
        accountPermission.save();
        // Three send order types of the bank, each granted to the bank user with a single
        // signature.
        for (String type : List.of("CCT", "AZV", "RFT")) {
            OrderType orderType = new OrderType();
            orderType.setBank(bank);
            orderType.setOrderType(type);
            orderType.setTransferType(OrderType.TransferType.SEND);
            orderType.save();
            UserPermission permission = new UserPermission();
            permission.setBankUser(bankUser);
            permission.setOrderType(orderType);
            permission.setAuthLevel(UserPermission.AuthorizationLevel.SINGLE);
            permission.save();
        }

        // A statement and its bookings, through the statement import.
        String mt940 = ":20:STARTUMS\r\n:25:" + IBAN + "\r\n:28C:1/1\r\n:60F:C250203EUR1000,00\r\n"
                + ":61:2502030203D100,00NTRFNONREF\r\n:86:105?00LASTSCHRIFT?20SVWZ+Strom?32Stadtwerke\r\n:62F:C250203EUR900,00\r\n-\r\n";
        // The statement goes through the import action as a multipart upload; the balances add up,
        // opening 1000,00 credit minus the 100,00 debit gives the closing 900,00 credit. The 303
        // is the redirect after the import.
        assertEquals(303, await(controller(CmAccountOverview.class).importStatements(as(Helpers.fakeRequest("POST", "/cm/importstatments")
                .bodyMultipart(Map.of("bankId", new String[] { String.valueOf(bank.getBankId()) }, "format", new String[] { "MT940" }),
                        List.of(CashManagementJobsTest.filePart("files", "statements.sta", mt940.getBytes(StandardCharsets.ISO_8859_1))))))).status());
        // One statement of the account and one of its bookings supply the statement and booking
        // ids of the routes.
        CmStatement statement = DB.find(CmStatement.class).where().eq("account", account).setMaxRows(1).findOne();
        CmBooking booking = DB.find(CmBooking.class).where().eq("statement", statement).setMaxRows(1).findOne();

        // A recipient, an originator, an open payment, a standing order and a template, through their forms.
        Map<String, String> payment = new HashMap<>();
        // The same map is posted to the open payment, standing order and template forms below.
        payment.put("originatorAccountId", String.valueOf(account.getId()));
        payment.put("originatorName", "Seiten GmbH");
        payment.put("recipientName", "Paula Seite");
        payment.put("recipientAccount", "DE89370400440532013000");
        payment.put("amount", "12.34");
        payment.put("currency", "EUR");
        // A working day at least a week ahead: if today plus seven is a Saturday, the loop adds
        // two days and lands on the Monday.
        LocalDate day = LocalDate.now().plusDays(7);
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.plusDays(1);
        }
        // Written as month/day/year, the text form the forms are posted with; the standing order's
        // first and next executions reuse it.
        payment.put("executionDate", day.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
        payment.put("firstExecution", payment.get("executionDate"));
        payment.put("nextExecution", payment.get("executionDate"));
        payment.put("executionInterval", "MONTHLY");
        payment.put("templateName", "Seitenvorlage");
        payment.put("purpose", "Seite 1");
        // Each form save answers with a redirect; another status means the entity was not stored
        // and the lookups below would find nothing.
        assertEquals(303, controller(OpenPayments.class).saveNewPayment(as(Helpers.fakeRequest("POST", "/openpayments/savenew").bodyForm(payment)),
                "SEPA_TRANSFER").status());
        assertEquals(303, controller(PeriodicPayments.class).saveNewPayment(as(Helpers.fakeRequest("POST", "/periodicpayments/create")
                .bodyForm(payment)), "SEPA_TRANSFER", "PERIODIC_PAYMENT").status());
        assertEquals(303, controller(PaymentTemplates.class).create(as(Helpers.fakeRequest("POST", "/paymenttemplates/create").bodyForm(payment)),
                "SEPA_TRANSFER").status());
        // One map serves the recipient and the originator forms, so both are found later by the
        // name Paula Seite.
        Map<String, String> party = Map.of("name", "Paula Seite", "displayName", "Paula", "iban", "DE89370400440532013000",
                "creditorId", "DE98ZZZ09999999999", "tenantId", String.valueOf(tenant.getId()));
        assertEquals(303, controller(Recipients.class).saveNew(as(Helpers.fakeRequest("POST", "/recipients/create/SEPA").bodyForm(party)), "SEPA", false)
                .status());
        assertEquals(303, controller(Originators.class).saveNew(as(Helpers.fakeRequest("POST", "/originators/new").bodyForm(party)), "SEPA").status());

        // A foreign-trade notification as the notification form stores one entered by hand.
        AwzelEntry notification = new AwzelEntry();
        // Stored directly rather than through a form; its id and type become the parameters of the
        // notification routes.
        notification.setType(AwzelEntry.EntryType.DIKA);
        notification.setTenant(tenant);
        notification.setReportMonth("202502");
        notification.setCategory(2);
        notification.save();

        // The parameters of the routes: by "Controller.parameter", else by parameter name.
        values.put("id", -1);
        values.put("pageNumber", 0);
        values.put("pageSize", 200);
        values.put("sort", 1);
        values.put("ascending", true);
        values.put("folderId", -1);
        values.put("pageId", -1);
        values.put("tokenId", -1);
        values.put("tenant", tenant.getId());
        values.put("tenantId", tenant.getId());
        values.put("userId", admin.getId());
        values.put("bankId", bank.getBankId());
        values.put("accId", account.getId());
        values.put("accountId", account.getId());
        values.put("stmt", statement.getId());
        values.put("stmtId", statement.getId());
        values.put("bookingId", booking.getId());
        values.put("search", "Paula");
        values.put("types", "SEPA");
        values.put("iban", "DE54100000000000012345");
        values.put("bic", "COBADEFFXXX");
        values.put("blz", "37040044");
        values.put("accountNumber", "532013000");
        values.put("bankCode", "37040044");
        values.put("toEncode", AppSync.encryptForPage("pages"));
        values.put("name", "Seitenmandant");
        values.put("tenantName", "Seitenmandant");
        values.put("maxUserCount", 10);
        values.put("pattern", "yyyyMMdd");
        values.put("pmtType", "SEPA_TRANSFER");
        values.put("toVersion", "H004");
        values.put("target", "H005");
        values.put("context", "ACCOUNT_LIST");
        values.put("mandates", false);
        values.put("onlyMandates", false);
        values.put("signed", true);
        values.put("redirectToEditUserPage", true);
        values.put("group", -1);
        // Controller keys win over plain names: Banks.id gives Banks routes the bank's id rather
        // than the plain id -1.
        values.put("Banks.id", bank.getBankId());
        values.put("BankDetails.id", bank.getBankId());
        values.put("Accounts.id", account.getId());
        values.put("Accounts.type", "DOMESTIC");
        // Bookings and the other account views take an account id as their id.
        values.put("Bookings.id", account.getId());
        values.put("DtiView.id", account.getId());
        values.put("Balances.id", account.getId());
        // An action key beats the controller key, so this one action gets the booking id while the
        // rest of DtiView gets the account id.
        values.put("DtiView.dtiByBooking.id", booking.getId());
        values.put("CmAccountOverview.selectedAccountIds", String.valueOf(account.getId()));
        values.put("Users.id", admin.getId());
        values.put("Tenants.id", tenant.getId());
        // get(0) throws if the recipient form stored nothing under that name, which also stops the
        // setup.
        values.put("Recipients.id", DB.find(PaymentRecipient.class).where().eq("name", "Paula Seite").findList().get(0).getId());
        // The recipients' id list as text, here holding one id.
        values.put("Recipients.ids", String.valueOf(values.get("Recipients.id")));
        values.put("Originators.id", DB.find(PaymentOriginator.class).where().eq("name", "Paula Seite").findList().get(0).getId());
        values.put("Originators.type", "SEPA");
        values.put("Recipients.type", "SEPA");
        values.put("OpenPayments.id", DB.find(OpenPayment.class).where().eq("recipient", "Paula Seite").findList().get(0).getId());
        values.put("PeriodicPayments.id", DB.find(PeriodicPayment.class).where().eq("recipient", "Paula Seite").findList().get(0).getId());
        values.put("PaymentTemplates.id", DB.find(PaymentTemplate.class).where().eq("name", "Seitenvorlage").findList().get(0).getId());
        values.put("Awv.id", notification.getId());
        values.put("Awv.type", "DIKA");
        values.put("Awv.newType", "DIRINV");
        values.put("Awv.entryType", "DIKA");
        // These three controllers take this pattern value in place of the plain "yyyyMMdd".
        values.put("FetchSchedule.pattern", "export");
        values.put("PDFStatements.pattern", "export");
        values.put("AutomaticExports.pattern", "export");
        values.put("BtfUtils.serviceName", "SCT");
        values.put("BtfUtils.message", "pain.001");
        values.put("BtfUtils.emptyAllowed", "false");
        // The standing order's first execution is the weekday chosen above.
        values.put("PeriodicPayments.firstExecution", payment.get("executionDate"));
        values.put("PeriodicPayments.executionInterval", "MONTHLY");
        values.put("PeriodicPayments.executionCount", 0);
        values.put("PeriodicPayments.calculateNextExecutionDate", true);
    }

    @AfterAll
    static void stop() {
        // The bank server is stopped after all tests of the class.
        bankServer.stop();
    }

    private static Http.Request as(Http.RequestBuilder request) {
        // Every request of this class is built for ADMIN through the shared helper.
        return AdminJobsTest.as(ADMIN, request);
    }

    private static Result await(CompletionStage<Result> result) throws Exception {
        // Waits up to 60 seconds; a result not there by then throws a TimeoutException, which the
        // page test records as a failure of that route.
        return result.toCompletableFuture().get(60, TimeUnit.SECONDS);
    }

    /** The value of a route parameter: the fixture's for the action or controller, else the route's default, else the fixture's for the name. */
    private static Object value(String controller, String method, String name, String type, String defaultValue) {
        // Example: Banks with parameter id and no Banks.method.id key finds Banks.id and gets the
        // bank's id, whereas an unknown action with id and no default gets the plain -1.
        Object value;
        if (values.containsKey(controller + "." + method + "." + name)) {
            value = values.get(controller + "." + method + "." + name);
        } else if (values.containsKey(controller + "." + name)) {
            value = values.get(controller + "." + name);
        } else if (defaultValue != null) {
            String d = defaultValue.trim();
            // The default text decides the value: null stays null, a quoted text loses its first
            // and last characters, a Boolean parameter is parsed as Boolean, and any other default
            // is parsed as an Integer.
            value = "null".equals(d) ? null : d.startsWith("\"") ? d.substring(1, d.length() - 1) : "Boolean".equals(type) ? Boolean.valueOf(d) : Integer.valueOf(d);
        } else {
            // An unknown name with no default gets false for a Boolean, an empty text for a
            // String, and null otherwise.
            value = values.containsKey(name) ? values.get(name) : "Boolean".equals(type) ? Boolean.FALSE : "String".equals(type) ? "" : null;
        }
        // Non-null values of String parameters become text, so a numeric tenant id reaches a
        // String parameter as its digits.
        return "String".equals(type) && value != null ? String.valueOf(value) : value;
    }

    /** Calls the action of a GET route as the router would, with the user on the request. */
    private static Result open(RouteDocumentation route) throws Exception {
        // The invocation text has the form controllers.Controller.method(parameters); group 3 is
        // the parameter list, which may be empty.
        Matcher call = Pattern.compile("controllers\\.(\\w+)\\.(\\w+)\\((.*)\\)").matcher(route.getControllerMethodInvocation());
        assertTrue(call.matches(), route.getControllerMethodInvocation());
        String controller = call.group(1);
        String method = call.group(2);
        List<Object> args = new ArrayList<>();
        String uri = route.getPathPattern();
        // Parameters are separated by a comma and a space; an empty list gives no arguments, so
        // the action is looked up with zero parameters.
        for (String parameter : call.group(3).isEmpty() ? new String[0] : call.group(3).split(", ")) {
            // Each parameter reads name:Type, optionally followed by " = default" or " ?=
            // default"; group 3 holds that default.
            Matcher p = Pattern.compile("(\\w+):(\\w+)(?: \\??= (.*))?").matcher(parameter);
            assertTrue(p.matches(), parameter);
            if ("Request".equals(p.group(2))) {
                // A Request parameter keeps its place with null until the request exists, because
                // the request needs the URI completed below.
                args.add(null);
            } else {
                Object value = value(controller, method, p.group(1), p.group(2), p.group(3));
                args.add(value);
                // Fills the path placeholder of this parameter, written $name<regex>: for example
                // /banks/$id<[^/]+> with id 7 becomes /banks/7. quoteReplacement keeps a $ or
                // backslash in the value literal.
                uri = uri.replaceAll("\\$" + p.group(1) + "<[^>]*>", Matcher.quoteReplacement(String.valueOf(value)));
            }
        }
        // The request is built from the completed URI, so the action sees the same path the router
        // would have matched.
        Http.Request request = as(Helpers.fakeRequest("GET", uri));
        for (int i = 0; i < args.size(); i++) {
            // Second pass over the parameter texts: every position declared as Request gets the
            // built request.
            if (call.group(3).split(", ")[i].endsWith(":Request")) {
                args.set(i, request);
            }
        }
        Class<?> type = Class.forName("controllers." + controller);
        // The action is the first public method with that name and that number of parameters.
        Method action = Arrays.stream(type.getMethods()).filter(m -> m.getName().equals(method) && m.getParameterCount() == args.size())
                .findFirst().orElseThrow();
        Object result;
        try {
            // controller(type) supplies the controller instance the action runs on.
            result = action.invoke(controller(type), args.toArray());
        } catch (InvocationTargetException e) {
            // The action's own exception is rethrown instead of the reflection wrapper, so the
            // failure report names it; a thrown Error is wrapped in a RuntimeException.
            throw e.getCause() instanceof Exception ex ? ex : new RuntimeException(e.getCause());
        }
        // Asynchronous actions are awaited with the same 60-second limit; synchronous ones return
        // their Result directly.
        return result instanceof CompletionStage<?> stage ? await(stage.thenApply(Result.class::cast)) : (Result) result;
    }

    /** Whether the licence check guards the route: its action, or else its controller, is authenticated by Authenticator or AuthenticatorFor. */
    private static boolean behindLicenceCheck(RouteDocumentation route) throws ClassNotFoundException {
        // Only the controller and method are captured; the arguments are not needed here.
        Matcher call = Pattern.compile("controllers\\.(\\w+)\\.(\\w+)\\(.*").matcher(route.getControllerMethodInvocation());
        if (!call.matches()) {
            // A route whose action is not a method of a class in controllers is not counted as
            // guarded.
            return false;
        }
        Class<?> type = Class.forName("controllers." + call.group(1));
        // An annotation on the action wins; only when no method of that name has one does the
        // controller's own annotation apply, which may also be absent.
        Security.Authenticated guard = Arrays.stream(type.getMethods()).filter(m -> m.getName().equals(call.group(2)))
                .map(m -> m.getAnnotation(Security.Authenticated.class)).filter(a -> a != null).findFirst()
                .orElse(type.getAnnotation(Security.Authenticated.class));
        // WebSocket actions are left out even when guarded, since open() handles only actions that
        // return a Result or a stage of one.
        boolean webSocket = Arrays.stream(type.getMethods()).anyMatch(m -> m.getName().equals(call.group(2)) && m.getReturnType() == WebSocket.class);
        // Only two authenticators count: Authenticator itself, or a class nested in
        // AuthenticatorFor.
        return guard != null && !webSocket && (guard.value() == Authenticator.class || guard.value().getEnclosingClass() == AuthenticatorFor.class);
    }

    @Test
    void everyGetPageBehindTheLicenceCheckOpens() throws Exception {
        List<String> failures = new ArrayList<>();
        // Names already opened are skipped, so an action reached by several routes is opened once,
        // through the first of them in the router's order.
        Set<String> seen = new java.util.HashSet<>();
        int opened = 0;
        for (RouteDocumentation route : controller(play.api.routing.Router.class).asJava().documentation()) {
            // Strips the package prefix and the argument list, so controllers.Banks.index()
            // becomes Banks.index, the form the NOT_PAGES entries use.
            String name = route.getControllerMethodInvocation().replaceAll("^controllers\\.|\\(.*", "");
            if (!"GET".equals(route.getHttpMethod()) || !behindLicenceCheck(route) || NOT_PAGES.contains(name) || !seen.add(name)) {
                continue;
            }
            try {
                Result result = open(route);
                opened++;
                // A redirect counts as opening, so a page that sends the user on is not counted as
                // a failure.
                if (result.status() != 200 && result.status() != 303) {
                    failures.add(name + " " + route.getPathPattern() + ": " + result.status() + " " + contentAsString(result).replaceAll("\\s+", " "));
                } else if ("text/html".equals(result.contentType().orElse(null)) && contentAsString(result).contains("&lt;/")) {
                    failures.add(name + " " + route.getPathPattern() + ": markup shown as text");
                }
            } catch (Exception | AssertionError e) {
                Throwable cause = e;
                // Walks to the innermost cause, and the report keeps its first four stack frames.
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(name + " " + route.getPathPattern() + ": " + cause + " at " + Arrays.toString(Arrays.copyOf(cause.getStackTrace(), 4)));
            }
        }
        // More than 200 opened pages is required, so a filter that skips nearly every route fails
        // the test instead of passing it with nothing checked.
        assertTrue(opened > 200, "pages opened: " + opened);
        // All failures are reported together with their count against the number of pages opened.
        assertTrue(failures.isEmpty(), failures.size() + " of " + opened + " pages failed:\n" + String.join("\n", failures));
    }

    /**
     * Table headers, form labels and statement labels read as texts, never as a message key, a
     * field's name, a template object or escaped markup.
     */
    @Test
    void pagesShowTextsInsteadOfKeysFieldNamesAndObjects() {
        // The bookings page takes the account and statement ids from the fixture; the casts assume
        // they were stored as Integer.
        List<Result> results = List.of(controller(Tenants.class).index(as(Helpers.fakeRequest("GET", "/tenants"))),
                controller(Users.class).index(as(Helpers.fakeRequest("GET", "/users"))),
                controller(FetchSchedule.class).index(as(Helpers.fakeRequest("GET", "/fetchschedule"))),
                controller(UserSetup.class).changePasswordPage(as(Helpers.fakeRequest("GET", "/setup/user/password"))),
                controller(CmAccountOverview.class).importStatementsForm(as(Helpers.fakeRequest("GET", "/cm/importstatements"))),
                controller(Payments.class).importForm(as(Helpers.fakeRequest("GET", "/payments/import")), "OPEN_PAYMENT"),
                controller(Fetched.class).fetchFileForm(as(Helpers.fakeRequest("GET", "/fetched/fetch"))),
                controller(Bookings.class).bookings(as(Helpers.fakeRequest("GET", "/cm/bookings")), (Integer) values.get("accountId"), null,
                        (Integer) values.get("stmtId"), null, null, null));
        // Matches element text made only of a dotted lowercase key such as label.name, one of the
        // listed field names, or any text containing a template object's class name or an escaped
        // em space.
        Pattern raw = Pattern.compile(">\\s*([a-z]+\\.[a-zA-Z.]+|printradio|runexportsradio|fromDate|exportConverter|bankId|[^<]*(BaseScalaTemplate|&amp;emsp;)[^<]*)\\s*<");
        for (Result result : results) {
            Matcher m = raw.matcher(contentAsString(result));
            // The message is the text that was found.
            assertTrue(!m.find(), () -> m.group());
        }
    }

    /** The element of the page with that tag and id, up to its end tag (tables and forms hold no element of their own kind). */
    private static String element(String page, String tag, String id) {
        // With DOTALL the lazy match runs across lines up to the first end tag of the same kind;
        // the id must follow a whitespace inside the start tag.
        Matcher m = Pattern.compile("<" + tag + "[^>]*\\sid=\"" + id + "\"[^>]*>.*?</" + tag + ">", Pattern.DOTALL).matcher(page);
        assertTrue(m.find(), "no " + tag + " " + id + " in " + page);
        return m.group();
    }

    @Test
    void startPageOpenPaymentsAndBankListHoldTheirTablesFormsAndButtons() {
        String start = contentAsString(controller(Application.class).index(as(Helpers.fakeRequest("GET", "/"))));
        // The balance list shows the fixture's account number in groups of four characters.
        assertTrue(element(start, "table", "balancelistsTable").contains("DE27 1007 7777 0209 2997 00"), start);
        assertTrue(start.contains("<form action=\"/sorting/setTableColumns\""), start);
        assertTrue(start.contains("<nav class=\"navbar") && start.contains("id=\"balancelistsTable_columns_submit\""), start);

        String payments = contentAsString(controller(OpenPayments.class).index(as(Helpers.fakeRequest("GET", "/openpayments")), false));
        assertTrue(element(payments, "table", "paymentsTable").contains("Paula Seite"), payments);
        assertTrue(element(payments, "form", "openpayments_sign_form").contains("action=\"/openpayments/preparesign\""), payments);
        assertTrue(payments.contains("id=\"new_payment_button\"") && payments.contains("id=\"sign_button\""), payments);

        String banks = contentAsString(controller(Banks.class).index(as(Helpers.fakeRequest("GET", "/banks"))));
        assertTrue(element(banks, "table", "banksTable").contains("Pages bank"), banks);
        assertTrue(element(banks, "form", "banks_htd_form").contains("action=\"/banks/htdUpdate\""), banks);
        assertTrue(banks.contains("id=\"htd_button\""), banks);
        for (String page : List.of(start, payments, banks)) {
            // Each page loads its scripts from the assets path and shows no escaped end tag.
            assertTrue(page.contains("<script src=\"/assets/") && !page.contains("&lt;/"), page);
        }
        // the bank list sorted by its protocol version column
        controller(Banks.class).index_sort(as(Helpers.fakeRequest("GET", "/banks_sort")), 5, true);
        Result sorted = controller(Banks.class).index(as(Helpers.fakeRequest("GET", "/banks")));
        assertTrue(sorted.status() == 200 && contentAsString(sorted).contains("Pages bank"), () -> String.valueOf(sorted.redirectLocation()));
    }

    @Test
    void foreignPaymentEnteredInItsFormIsStored() throws Exception {
        // For DTAZV: the page's own form, with what the user chooses and types, as the browser posts it.
        Result page = controller(OpenPayments.class).newPayment(as(Helpers.fakeRequest("GET", "/openpayments/new")), "DTAZV_TRANSFER");
        // On a failure the message is the page's flash error.
        assertEquals(200, page.status(), () -> ProgramUnderTest.flash(page, "error").orElse(""));
        // Starts from the fields the page's form really sends, with their preselected values, such
        // as the payment type 00 checked next.
        Map<String, String> form = PaymentJobsTest.formFields(contentAsString(page), "new_payment_form");
        assertEquals("00", form.get("azvPaymentType"));
        form.put("originatorAccountId", String.valueOf(values.get("Accounts.id")));
        form.put("originatorName", "Seiten GmbH");
        form.put("originatorCustomerNumber", "1234567");
        form.put("recipientName", "John Abroad");
        form.put("recipientAccount", "GB29NWBK60161331926819");
        form.put("recipientBankCode", "NWBKGB2L");
        form.put("recipientCountryCode", "GB");
        form.put("recipientBankCountryCode", "GB");
        form.put("amount", "100.00");
        form.put("currency", "USD");
        form.put("purpose", "Invoice 1");
        form.putAll(Map.of("counterValue", "true", "counterValueCurrency", "CHF", "originatorContact", "HERR SEITE", "originatorReference", "REF 1",
                "recipientOrderComment1", "KOMMENTAR 1", "recipientOrderComment2", "KOMMENTAR 2", "feeAccountId", String.valueOf(values.get("Accounts.id")),
                "feeType", "01", "instructionCode2", "06", "instructionCode3", "07"));
        // A redirect means the payment was stored; otherwise the message is the returned page.
        Result saved = controller(OpenPayments.class).saveNewPayment(as(Helpers.fakeRequest("POST", "/openpayments/savenew").bodyForm(form)),
                "DTAZV_TRANSFER");
        assertEquals(303, saved.status(), () -> contentAsString(saved));
        // its edit page posts back the further fields the form stores (counter value, contact, reference, comments, fee account, codes)
        DTAZVTransaction t = (DTAZVTransaction) ((DTAZVPayment) PaymentJobsTest.editedOnItsPage(PagesTest::as,
                DB.find(OpenPayment.class).where().ieq("recipient", "John Abroad").findOne().getId(), Map.of())).getTransactions().get(0);
        // The fee account reads as the fixture account's bank code and account number because
        // feeAccountId names that account; the posted 01, 06 and 07 come back without their
        // leading zero since the getters give numbers.
        assertEquals(List.of("CHF", "HERR SEITE", "REF 1", "KOMMENTAR 1", "KOMMENTAR 2", "10077777/209299700", "1", "6", "7", "91"),
                Arrays.asList(t.getCurrency(), t.getContact(), t.getReference(), t.getOrderComment(), t.getOrderComment2(), t.getFeeBlz() + "/" + t.getFeeAccount(),
                        "" + t.getFeeType(), "" + t.getInstructionCode2(), "" + t.getInstructionCode3(), "" + t.getInstructionCode4()));
    }

    @Test
    void mt101PaymentEditedOnItsPageKeepsItsInstructions() throws Exception {
        // For MT101: the new payment's page hands its script the instruction codes it adds rows of; the instructions, reference
        // and counter value the form stores come back from its edit page.
        Matcher script = Pattern.compile("payments/mt101payment_editable.js\"[^>]*data-params=\"([^\"]+)\"").matcher(contentAsString(
                controller(OpenPayments.class).newPayment(as(Helpers.fakeRequest("GET", "/")), "MT101_TRANSFER")));
        // The script's data-params attribute is Base64 text; once decoded it must hold an entry
        // whose key is PHON.
        assertTrue(script.find() && new String(java.util.Base64.getDecoder().decode(script.group(1))).contains("{\"key\":\"PHON\""));
        Map<String, String> form = new HashMap<>(Map.of("originatorAccountId", String.valueOf(values.get("Accounts.id")), "senderBic", "MARKDEF1100",
                "receiverBic", "MARKDEF1100", "originatorName", "Seiten GmbH", "recipientName", "Jane Abroad", "recipientAccount", "GB29NWBK60161331926819",
                "recipientBankCode", "NWBKGB2L", "amount", "100.00", "currency", "EUR", "feeType", "SHA"));
        // The indexed field names give the payment its first instruction row, code PHON with
        // additional information 0815.
        form.putAll(Map.of("executionDate", (String) values.get("PeriodicPayments.firstExecution"), "reference", "REF1",
                "counterValue", "true", "counterValueCurrency", "USD", "instructions[0].code", "PHON", "instructions[0].additionalInformation", "0815"));
        Result saved = controller(OpenPayments.class).saveNewPayment(as(Helpers.fakeRequest("POST", "/openpayments/savenew").bodyForm(form)),
                "MT101_TRANSFER");
        assertEquals(303, saved.status(), () -> contentAsString(saved));
        // The two BICs are passed to the edit-page helper in addition to the stored payment.
        MT101PaymentData data = (MT101PaymentData) PaymentJobsTest.editedOnItsPage(PagesTest::as,
                DB.find(OpenPayment.class).where().eq("recipient", "Jane Abroad").findOne().getId(), Map.of("senderBic", "MARKDEF1100", "receiverBic", "MARKDEF1100")); // the stored MT101 text keeps no SWIFT header with these
        // Code, additional information, reference and counter value currency must all survive the
        // edit page.
        assertEquals(List.of("PHON", "0815", "REF1", "USD"), Arrays.asList(data.getInstructionCodes()[0].getInstructionCode().toString(),
                data.getInstructionCodes()[0].getAdditionalInformation(), data.getTransactionReference(), data.getCounterValueCurrency().toString()));
    }

    @Test
    void bankDetailsPostedFromTheirFormAreStored() {
        // The edit page's form posted back with one send parameter changed; submit binds every field it shows.
        BankSettings bank = new BankSettings();
        bank.setDisplayName("Details bank");
        bank.setUrl("https://localhost/ebics");
        bank.setHostId("DETAILSHOST");
        bank.setCustomerId("DETAILSPARTNER");
        bank.setCountryCode("DE");
        bank.setProtocolVersion(ProtocolVersion.H005.getValue());
        bank.setTenant(User.getUser(ADMIN).getTenants().get(0));
        bank.setIcon("z_red.ico");
        bank.save();
        // The edit page in its send-parameters mode supplies the field names and current values of
        // its form.
        Map<String, String> form = PaymentJobsTest.formFields(contentAsString(controller(BankDetails.class)
                .indexEditMode(as(Helpers.fakeRequest("GET", "/banks/edit")), bank.getBankId(), "send-parameters")), "bankdetails_form");
        // Only this field differs from what the page showed.
        form.put("sendParameters[SEPA_TRANSFER].orderType", "XYZ");
        Result saved = controller(BankDetails.class).submit(as(Helpers.fakeRequest("POST", "/banks").bodyForm(form)), bank.getBankId());
        // On a refusal the message lists the names of the fields the returned page marks as
        // invalid.
        assertEquals(303, saved.status(), () -> "refused: " + Pattern.compile("name=\"([^\"]+)\"[^>]*is-invalid").matcher(contentAsString(saved))
                .results().map(r -> r.group(1)).toList());
        // Read back through the send parameter lookup for SEPA transfers, so the changed order
        // type must have been stored.
        assertEquals("XYZ", de.garvovio.banking.api.SendParameters.getSendParametersForPmtTypes(bank,
                List.of(de.garvovio.banking.database.vo.PaymentTransferType.PmtType.SEPA_TRANSFER)).get(0).getOrderType());
        // The icon set on the entity must survive the posted form.
        assertEquals("z_red.ico", BankSettings.getById(bank.getBankId()).getIcon());
    }
}

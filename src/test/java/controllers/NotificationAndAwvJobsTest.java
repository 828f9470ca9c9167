/*
 * Drives the Notifications and Awv controllers directly against the app started once in start,
 * with each request carrying the notify user through AdminJobsTest.as. pain.002 status reports are
 * built from the PAIN002 template by string replacement and uploaded as a single chunk. They are
 * then checked in the database, the list page, the delete action and the PDF print, while a VOP
 * report is instead passed through SepaNotificationPostScheduler as a fetched file. The AWV tests
 * enter a notification or derive one from a booking or signed payment, build the month's report
 * file, and check what a non-admin user of another tenant may do. All tests share the bank and the
 * database, so each uses its own message ids, user names or institute ids to find its rows.
 */
package controllers;

import static controllers.ProgramUnderTest.await;
import static controllers.ProgramUnderTest.controller;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.AwzelParticipantCompany;
import de.garvovio.banking.database.vo.AwzelParticipantContactPerson;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.NotificationPmtInf;
import de.garvovio.banking.database.vo.NotificationTrx;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.mt940.api.CmDeleter;
import de.garvovio.banking.transfer.api.NotificationSettings;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.util.Currency;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import controllers.util.SepaNotificationPostScheduler;

import models.payments.PaymentHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * Notifications and AWV reporting behind the licence check: a pain.002 status report is imported
 * and listed; an AWV notification is entered and the month's report file is created. The actions are called with
 * the logged-in user on the request.
 */
class NotificationAndAwvJobsTest {

    /**
     * The one user every upload and list request runs as; start creates it together with its bank.
     */
    static final String USER = "notifyuser";

    /**
     * Template with one rejected group, one payment block and one rejected transaction (reason
     * AC04, 12.50 EUR). Tests swap STATUS-1 and ORDER-4711 for their own ids, ORDER-4711 through
     * ORDER-4715, so each finds its notification by OrgnlMsgId despite the shared database.
     */
    static final String PAIN002 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.002.001.03\"><CstmrPmtStsRpt>"
            + "<GrpHdr><MsgId>STATUS-1</MsgId><CreDtTm>2025-02-10T09:00:00</CreDtTm></GrpHdr>"
            + "<OrgnlGrpInfAndSts><OrgnlMsgId>ORDER-4711</OrgnlMsgId><OrgnlMsgNmId>pain.001.001.03</OrgnlMsgNmId>"
            + "<OrgnlNbOfTxs>1</OrgnlNbOfTxs><OrgnlCtrlSum>12.50</OrgnlCtrlSum><GrpSts>RJCT</GrpSts></OrgnlGrpInfAndSts>"
            + "<OrgnlPmtInfAndSts><OrgnlPmtInfId>PMT-1</OrgnlPmtInfId><PmtInfSts>RJCT</PmtInfSts>"
            + "<TxInfAndSts><OrgnlEndToEndId>E2E-1</OrgnlEndToEndId><TxSts>RJCT</TxSts><StsRsnInf><Rsn><Cd>AC04</Cd></Rsn></StsRsnInf>"
            + "<OrgnlTxRef><Amt><InstdAmt Ccy=\"EUR\">12.50</InstdAmt></Amt><Cdtr><Nm>Hans Meier</Nm></Cdtr>"
            + "<CdtrAcct><Id><IBAN>DE02120300000000202051</IBAN></Id></CdtrAcct></OrgnlTxRef></TxInfAndSts>"
            + "</OrgnlPmtInfAndSts></CstmrPmtStsRpt></Document>";

    /**
     * Set once in start and read by upload, bookingAbroad and paymentAbroad, so every test's data
     * belongs to this bank.
     */
    static BankSettings bank;

    @BeforeAll
    static void start() {
        ProgramUnderTest.app();
        // Runs after the app is started, because adminWithBank saves through the database of the
        // running app.
        bank = CashManagementJobsTest.adminWithBank(USER, "NOTIFY");
    }

    static Http.Request asUser(Http.RequestBuilder request) {
        return AdminJobsTest.as(USER, request);
    }

    /** The import page's upload of one pain.002 file in a single chunk. */
    static Result upload(String filename, String content) {
        // The credit-transfer status report type is the default for uploads.
        return upload(filename, content, "Pain002Credit");
    }

    static Result upload(String filename, String content, String type) {
        // firstChunk and lastChunk are both true, so the whole file goes in one request. The
        // values are String arrays because bodyMultipart takes multi-valued form fields.
        Map<String, String[]> fields = Map.of("bankId", new String[] { String.valueOf(bank.getBankId()) }, "notificationType",
                new String[] { type }, "filename", new String[] { filename }, "firstChunk", new String[] { "true" },
                "lastChunk", new String[] { "true" });
        // Calls the action on the controller instance taken from the app rather than through the
        // router, with the multipart file part built by CashManagementJobsTest.filePart.
        return controller(Notifications.class).uploadChunk(asUser(Helpers.fakeRequest("POST", "/notifications/upload")
                .bodyMultipart(fields, List.of(CashManagementJobsTest.filePart("file", filename, content.getBytes(StandardCharsets.UTF_8))))));
    }

    @Test
    void aMalformedFileAnswersWithTheImportErrorAndTheNextFileIsImported() {
        // Cutting the template to its first 300 characters leaves the XML unclosed, so the import
        // fails.
        String answer = contentAsString(upload("broken.xml", PAIN002.substring(0, 300)));
        // Expected error prefix: the program's import-error text formatted with an empty name,
        // count 1 and empty detail. The answer must start with it and carry more text after it.
        String error = MessageFormat.format(BankingApiMessages.getString(Locale.getDefault(), "ZipProcessingResult.log.error"), "", 1, "");
        assertTrue(answer.startsWith(error) && answer.length() > error.length(), answer);
        // An empty body means success; the upload right after a failed one still imports.
        assertEquals("", contentAsString(upload("good.xml", PAIN002.replace("STATUS-1", "STATUS-3").replace("ORDER-4711", "ORDER-4713"))));
        assertEquals(1, DB.find(Notification.class).where().eq("orgnlMsgId", "ORDER-4713").findCount());
    }

    @Test
    void aDeletedStatusReportGoesWithItsRows() {
        // tx runs from the first TxInfAndSts to the end of the payment block, i.e. the whole
        // single transaction element.
        int start = PAIN002.indexOf("<TxInfAndSts>");
        String tx = PAIN002.substring(start, PAIN002.indexOf("</OrgnlPmtInfAndSts>"));
        // Appending a copy of tx with E2E-2 gives one payment block with two transactions, so the
        // deletion below has more than one row to remove.
        assertEquals("", contentAsString(upload("two.xml", PAIN002.replace("STATUS-1", "STATUS-2").replace("ORDER-4711", "ORDER-4712")
                .replace(tx, tx + tx.replace("E2E-1", "E2E-2")))));
        Notification notification = DB.find(Notification.class).where().eq("orgnlMsgId", "ORDER-4712").findOne();
        assertEquals(2, NotificationTrx.findCountByNotification(notification));

        // The delete action answers with a 303 redirect. The checks that follow show that its
        // payment-block rows are gone and that the list no longer names the order.
        Result deleted = controller(Notifications.class).deleteNotification(asUser(Helpers.fakeRequest("GET", "/notifications/delete")), notification.getId());
        assertEquals(303, deleted.status());
        assertEquals(0, DB.find(NotificationPmtInf.class).where().eq("notification.id", notification.getId()).findCount());
        assertTrue(!contentAsString(controller(Notifications.class).index(asUser(Helpers.fakeRequest("GET", "/notifications")))).contains("ORDER-4712"));
    }

    @Test
    void anImportedStatusReportIsListed() {
        // The unmodified template, so this notification is found by ORDER-4711.
        Result upload = upload("status.xml", PAIN002);
        assertEquals(200, upload.status());
        assertEquals("", contentAsString(upload));

        Notification notification = DB.find(Notification.class).where().eq("orgnlMsgId", "ORDER-4711").findOne();
        assertEquals(Notification.Type.Pain002Credit, notification.getType());
        assertEquals("ORDER-4711", notification.getOrgnlMsgId());
        // One rejected transaction in the template gives a reject count of 1.
        assertEquals(1, notification.getNbOfRjct());

        Result list = controller(Notifications.class).index(asUser(Helpers.fakeRequest("GET", "/notifications")));
        assertEquals(200, list.status());
        assertTrue(contentAsString(list).contains("ORDER-4711"), contentAsString(list));
        // The filter offers what NotificationFilterForm binds.
        assertTrue(PaymentJobsTest.formFields(contentAsString(list), "filter_form").keySet().containsAll(List.of("orderTypeComparator", "orderType")));
    }

    @Test
    void aStatusReportOfDirectDebitsPrintsAsOne() throws Exception {
        // Turns the original message name pain.001 into pain.008 and uploads as Pain002Debit, so
        // the report is one of direct debits.
        assertEquals("", contentAsString(upload("debit.xml", PAIN002.replace("STATUS-1", "STATUS-5").replace("ORDER-4711", "ORDER-4715").replace("pain.001", "pain.008"), "Pain002Debit")));
        Notification notification = DB.find(Notification.class).where().eq("orgnlMsgId", "ORDER-4715").findOne();
        // print returns a future, so await blocks until the PDF result is ready.
        Result pdf = await(controller(Notifications.class).print(asUser(Helpers.fakeRequest("GET", "/notifications/print")), notification.getId()));
        // The PDF body is a stream, so reading it needs the app's Materializer; OpenPDF then
        // extracts the first page's text.
        PdfReader reader = new PdfReader(Helpers.contentAsBytes(pdf, controller(org.apache.pekko.stream.Materializer.class)).toArray());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text.contains("Status report of direct debits"), text);
    }

    @Test
    void aFetchedVopReportWithoutPaymentBlocksIsLinkedToAllPaymentsOfItsOrder() throws Exception {
        // The group's number of transactions per status covers the whole order, so each payment gets its result.
        // VOP reports are fetched under EBICS 3.0 only.
        BankSettings vopBank = CashManagementJobsTest.adminWithBank("vopuser", "VOPBANK");
        // The VOP fetch is only processed for a bank set to this protocol version.
        vopBank.setProtocolVersion(ProtocolVersion.H005.getValue());
        vopBank.save();
        // The sent order carries the same msgId as the report's OrgnlMsgId, which is how the
        // report finds the two signed payments created below.
        Send send = new Send();
        send.setBank(vopBank);
        send.setMsgId("VOP-ORDER-1");
        send.setScheme("pain.001.001.09");
        send.setSent(Timestamp.valueOf("2025-02-10 08:00:00"));
        send.save();
        for (String reference : List.of("E2E-V1", "E2E-V2")) {
            SignedPayment payment = new SignedPayment();
            payment.setSend(send);
            payment.setReference(reference);
            payment.setRecipient("Erika Muster");
            payment.save();
        }
        // Keeps only the group header and group status (everything before the payment block), then
        // closes the document itself. OrgnlNbOfTxs becomes 2, and GrpSts is replaced by a
        // per-status count of 2 transactions in RVNM, so the report has no per-payment detail.
        String report = PAIN002.substring(0, PAIN002.indexOf("<OrgnlPmtInfAndSts>")).replace("STATUS-1", "VOP-1").replace("ORDER-4711", "VOP-ORDER-1")
                .replace("<OrgnlNbOfTxs>1</OrgnlNbOfTxs>", "<OrgnlNbOfTxs>2</OrgnlNbOfTxs>").replace("<GrpSts>RJCT</GrpSts>",
                        "<NbOfTxsPerSts><DtldNbOfTxs>2</DtldNbOfTxs><DtldSts>RVNM</DtldSts></NbOfTxsPerSts>") + "</CstmrPmtStsRpt></Document>";
        // The temp file lies under the program's root directory and is referenced by its absolute
        // path through the ABSOLUTE_FILE prefix.
        File file = File.createTempFile("vop", ".xml", ProgramUnderTest.root);
        Files.writeString(file.toPath(), report);
        Fetch fetch = new Fetch();
        fetch.setBank(vopBank);
        fetch.setFile(WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.ABSOLUTE_FILE, file, 0, null, null));
        // The fetch type comes from the bank's notification settings for VOP notifications, so the
        // post-processing reads the file as a VOP report.
        fetch.setFetchType(NotificationSettings.getForBank(vopBank).getFetchTypeForVopNotifications());

        // Runs the post-processing in this thread, so the notification and its rows exist as soon
        // as the call returns.
        new SepaNotificationPostScheduler().doPostProcessing(fetch);

        Notification notification = DB.find(Notification.class).where().eq("orgnlMsgId", "VOP-ORDER-1").findOne();
        assertEquals(Notification.Type.Pain002Vop, notification.getType());
        List<NotificationTrx> rows = DB.find(NotificationTrx.class).where().eq("notification", notification).orderBy("orgnlEndToEndId").findList();
        // Ordering by end-to-end id makes the expected list stable: each of the two payments gets
        // a row with status RVNM.
        assertEquals(List.of("E2E-V1 RVNM", "E2E-V2 RVNM"), rows.stream().map(row -> row.getOrgnlEndToEndId() + " " + row.getTxSts()).toList());
    }

    @Test
    void anEnteredAwvNotificationGoesIntoTheMonthsReportFile() {
        // The company's institute id 12345678 reappears in the report file name checked below.
        AwzelParticipantCompany company = new AwzelParticipantCompany();
        company.setTenant(Tenant.getATenant());
        company.setInstituteId("12345678");
        company.setName("Beispiel GmbH");
        company.setStreet("Hauptstr. 1");
        company.setZipCode("10115");
        company.setTown("Berlin");
        company.setCountry("DE");
        company.save();
        AwzelParticipantContactPerson person = new AwzelParticipantContactPerson();
        person.setCompany(company);
        person.setFirstName("Erika");
        person.setSurname("Musterfrau");
        person.setPhone("+49 30 123456");
        person.setEmail("erika@example.com");
        person.save();

        // Month 2 of 2025 is stored as reportMonth 202502. serviceCode 521 shows in the report as
        // kennzahl, and the amount 12500.00 is written as 13 in the report, i.e. 12.5 thousand
        // rounded to a whole number.
        Map<String, String> form = new HashMap<>();
        form.put("reportMonth", "2");
        form.put("reportYear", "2025");
        form.put("entryReporter", String.valueOf(person.getPersonId()));
        form.put("category", "2");
        form.put("serviceCode", "521");
        form.put("tenantId", String.valueOf(Tenant.getATenant().getId()));
        form.put("amount", "12500.00");
        form.put("country", "US");
        form.put("purpose", "Lizenzgebuehren");
        form.put("settlementKey", "E");
        // The action takes DIKA both in the path and as its argument.
        Result saved = controller(Awv.class).postNewNotification(asUser(Helpers.fakeRequest("POST", "/awv/new/DIKA").bodyForm(form)), "DIKA");
        // A successful save redirects; the page body is the failure message if it does not.
        assertEquals(303, saved.status(), contentAsString(saved));
        assertEquals(1, DB.find(AwzelEntry.class).where().eq("reportMonth", "202502").findCount());
        String list = contentAsString(controller(Awv.class).notifications(asUser(Helpers.fakeRequest("GET", "/awv"))));
        // The list shows the entered country in parentheses.
        assertTrue(list.contains("(US)"), list);

        // createReportFile returns a future. The form names the month and the sender, who is the
        // contact person entered above.
        Result report = await(controller(Awv.class).createReportFile(asUser(Helpers.fakeRequest("POST", "/awv/report")
                .bodyForm(Map.of("monthString", "202502", "sender", String.valueOf(person.getPersonId())))), "202502"));
        // The supplier prints the flash data only when the status is not 200, which is where the
        // action reports why no file was built.
        assertEquals(200, report.status(), () -> String.valueOf(report.flash().data()));
        // The file name joins the report month and the company's institute id.
        assertTrue(report.header("Content-Disposition").orElse("").contains("awzel_202502_12345678.xml"));
        String xml = contentAsString(report, controller(org.apache.pekko.stream.Materializer.class));
        assertTrue(xml.contains("kennzahl=\"521\""), xml);
        assertTrue(xml.contains("land=\"US\" verrkz=\"E\">13</BETRAG>"), xml);
        // Building the file marks the month's entry as exported.
        assertTrue(DB.find(AwzelEntry.class).where().eq("reportMonth", "202502").findOne().isExported());

        // A second company of the same tenant exists only to be listed in companiesToDelete, and
        // it must be gone after the participant is saved.
        AwzelParticipantCompany unused = new AwzelParticipantCompany();
        unused.setTenant(Tenant.getATenant());
        unused.setInstituteId("87654321");
        unused.save();
        Map<String, String> participant = Map.of("companyId", String.valueOf(company.getId()), "companyNumber", "12345678", "companyName",
                "Beispiel GmbH", "companyCountry", "DE", "companyTenantId", String.valueOf(Tenant.getATenant().getId()), "contactLastname",
                "Musterfrau", "contactPhone", "+49 30 123456", "contactEmail", "erika@example.com", "companiesToDelete", String.valueOf(unused.getId()));
        Result edited = controller(Awv.class).postParticipant(asUser(Helpers.fakeRequest("POST", "/awv/participant").bodyForm(participant)), person.getPersonId());
        assertEquals(303, edited.status(), contentAsString(edited));
        assertEquals(null, DB.find(AwzelParticipantCompany.class, unused.getId()));
        // The participants sorted by name
        controller(Awv.class).participantsSort(asUser(Helpers.fakeRequest("GET", "/awv/participants_sort")), 1, true);
        Result sorted = controller(Awv.class).participants(asUser(Helpers.fakeRequest("GET", "/awv/participants")));
        // On failure the message shows where the page redirected instead.
        assertEquals(200, sorted.status(), () -> String.valueOf(sorted.redirectLocation()));
    }

    /** A statement of the notify user's bank with one booking abroad above the reporting limit, in March 2024. */
    static CmBooking bookingAbroad() {
        Account account = new Account();
        account.setBank(bank);
        account.setIban("DE02120300000000202051");
        account.setCurrency("EUR");
        // Account and statement are saved before the booking because the booking refers to both.
        DB.save(account);
        CmStatement statement = new CmStatement();
        statement.setAccount(account);
        DB.save(statement);
        CmBooking booking = new CmBooking();
        booking.setAccount(account);
        booking.setStatement(statement);
        // 20000.00 EUR to a French IBAN: a foreign booking above the reporting limit, as the
        // method's comment describes.
        booking.setAmount(new BigDecimal("20000.00"));
        booking.setCurrency("EUR");
        booking.setBookingDate(java.sql.Date.valueOf("2024-03-15"));
        booking.setCounterParty("Dupont SA");
        booking.setCounterPartyAccountNumber("FR7630006000011234567890189");
        DB.save(booking);
        return booking;
    }

    /** A transfer abroad above the reporting limit in March 2024 that the notify user signed and sent without an account. */
    static SignedPayment paymentAbroad() throws Exception {
        Send send = new Send();
        send.setBank(bank);
        // Order number A042 is what the AWV list must show for this payment in the test below.
        send.setOrderType("CCT");
        send.setOrderNumber("A042");
        send.setSender(USER + " (NOTIFYCUSTOMER)");
        send.setSent(Timestamp.valueOf("2024-03-15 08:00:00"));
        send.save();
        SEPAPaymentData data = new SEPAPaymentData();
        data.setOriginator("Muster GmbH");
        data.setOriginatorIban("DE02120300000000202051");
        data.setRecipient("Martin SARL");
        data.setRecipientIban("FR7630006000011234567890189");
        data.setRecipientBic("AGRIFRPP");
        data.setAmount(new BigDecimal("30000.00"));
        data.setCurrency(Currency.getInstance("EUR"));
        data.setExecutionDate(java.sql.Date.valueOf("2024-03-15"));
        data.setEndToEndId("E2E-AWV");
        SignedPayment payment = new SignedPayment();
        payment.setSend(send);
        payment.setPmtType(PmtType.SEPA_TRANSFER);
        // The handler for SEPA transfers turns the SEPAPaymentData (30000.00 EUR to a French
        // account) into the stored payment data for the notify user's bank.
        payment.setPaymentData(PaymentHandler.getHandler(data, PmtType.SEPA_TRANSFER).buildPaymentData(bank));
        payment.setRecipient("Martin SARL");
        payment.save();
        return payment;
    }

    @Test
    void aUserMakesAwvNotificationsAndDeletesCompaniesOfHisOwnTenantsOnly() throws Exception {
        // Both the booking and the payment belong to the notify user's bank, and so to its tenant,
        // not to the user created below.
        CmBooking booking = bookingAbroad();
        SignedPayment payment = paymentAbroad();
        AwzelParticipantCompany company = new AwzelParticipantCompany();
        company.setTenant(bank.getTenant());
        company.setInstituteId("11223344");
        company.save();
        // A user and manager of another tenant, with a bank of his own
        BankSettings ownBank = CashManagementJobsTest.adminWithBank("awvplain", "AWVOWN");
        Tenant own = new Tenant();
        own.setName("AWV own tenant");
        own.save();
        ownBank.setTenant(own);
        ownBank.save();
        // Taking admin rights away and limiting tenants and managed tenants to his own leaves him
        // no access to the notify bank's tenant.
        User plain = User.getUser("awvplain");
        plain.setAdmin(false);
        plain.setTenants(List.of(own));
        plain.setManagedTenants(List.of(own));
        plain.save();

        // The form field text carries the booking id, as the actions read it.
        Map<String, String> ids = Map.of("text", String.valueOf(booking.getId()));
        controller(Awv.class).createFromBookings(AdminJobsTest.as("awvplain", Helpers.fakeRequest("POST", "/awv/notifications/frombookings").bodyForm(ids)),
                booking.getAccount().getId(), null, null, null);
        controller(Awv.class).createFromDti(AdminJobsTest.as("awvplain", Helpers.fakeRequest("POST", "/awv/notifications/fromdti").bodyForm(ids)),
                booking.getAccount().getId(), null);
        // Neither action made an entry for the foreign tenant's booking.
        assertEquals(0, DB.find(AwzelEntry.class).where().eq("cmBooking", booking).findCount());
        controller(Awv.class).createFromSignedPayments(AdminJobsTest.as("awvplain", Helpers.fakeRequest("POST", "/awv/notifications/fromsignedpayments")
                .bodyForm(Map.of("text", String.valueOf(payment.getId())))));
        assertEquals(0, DB.find(AwzelEntry.class).where().eq("signedPayment", payment).findCount());

        // The new participant belongs to the user's own tenant, but companiesToDelete names the
        // company of the notify bank's tenant.
        Map<String, String> participant = Map.of("companyId", "-1", "companyNumber", "55667788", "companyName", "Eigene GmbH",
                "companyCountry", "DE", "companyTenantId", String.valueOf(own.getId()), "contactLastname", "Muster", "contactPhone",
                "+49 30 654321", "contactEmail", "muster@example.com", "companiesToDelete", String.valueOf(company.getId()));
        Result saved = controller(Awv.class).newParticipant(AdminJobsTest.as("awvplain", Helpers.fakeRequest("POST", "/awv/participants/new")
                .bodyForm(participant)), true);
        assertEquals(303, saved.status(), contentAsString(saved));
        // The save succeeds, yet the company of the other tenant still exists.
        assertTrue(DB.find(AwzelParticipantCompany.class, company.getId()) != null);
    }

    @Test
    void theAwvListShowsNotificationsOfDeletedBookingsAndOfPaymentsWithoutAccount() throws Exception {
        CmBooking booking = bookingAbroad();
        SignedPayment payment = paymentAbroad();
        // One notification from the booking and one from the payment, both as the notify user.
        controller(Awv.class).createFromBookings(asUser(Helpers.fakeRequest("POST", "/awv/notifications/frombookings")
                .bodyForm(Map.of("text", String.valueOf(booking.getId())))), booking.getAccount().getId(), null, null, null);
        controller(Awv.class).createFromSignedPayment(asUser(Helpers.fakeRequest("GET", "/awv/notifications/fromsignedpayment/" + payment.getId())), payment.getId());
        assertEquals(1, DB.find(AwzelEntry.class).where().eq("signedPayment", payment).findCount());
        AwzelEntry fromBooking = DB.find(AwzelEntry.class).where().eq("cmBooking", booking).findOne();
        // Deleting the statement through CmDeleter clears the entry's link to the booking but
        // keeps the entry.
        CmDeleter.delete(booking.getStatement());
        assertEquals(null, DB.find(AwzelEntry.class, fromBooking.getId()).getCmBooking());

        Result list = controller(Awv.class).notifications(asUser(Helpers.fakeRequest("GET", "/awv")));
        assertEquals(200, list.status());
        // The payment was sent without an account, so the list still shows it by recipient and
        // order number.
        assertTrue(contentAsString(list).contains("Martin SARL") && contentAsString(list).contains("A042"), contentAsString(list));
    }
}

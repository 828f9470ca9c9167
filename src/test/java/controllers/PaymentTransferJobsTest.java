package controllers;

import static controllers.ProgramUnderTest.controller;
import static controllers.ProgramUnderTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import controllers.util.EbicsUtil;
import controllers.util.FolderFileItem;

import de.garvovio.banking.api.SignedPaymentsUtil;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.DirectoryScanner;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.User;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.format.iso20022.pain00200103.HAC30Entry;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.util.Currency;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import models.banks.AcceptHashesHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * Payments through the EBICS bank stand-in: a SEPA file is sent to the bank, open payments are signed
 * and shown as signed payments, and a sent order is recalled with a camt.055 order. The bank access is made as in
 * EbicsBankJobsTest (INI through the new-user page, then HTD brings the account and order types); the actions are
 * called with the user on the request, behind the licence check.
 */
class PaymentTransferJobsTest {

    private static final String USER = "transferjobs";
    private static final String PARTNER = "PARTNERT";
    private static final String IBAN = "DE89370400440532013000";
    private static final String BIC = "COBADEFFXXX";

    /**
     * Made once in start and shared by every test that sends as USER.
     */
    static BankUser bankUser;

    @BeforeAll
    static void start() throws Exception {
        EbicsBankJobsTest.start();
        bankUser = bankAccess(USER, PARTNER, "USERT", IBAN, ProtocolVersion.H004);
    }

    /** A bank access at the stand-in whose account the bank's HTD brings, in the protocol version given. */
    private static BankUser bankAccess(String user, String partner, String userId, String iban, ProtocolVersion version) throws Exception {
        // Starts from a bank user that EbicsBankJobsTest has already initialised for this partner
        // and user id.
        BankUser access = EbicsBankJobsTest.initialisedBankUser(user, partner, userId);
        File customer = new File(EbicsBankJobsTest.bankDir, "customers/" + partner + "/customer.properties");
        Properties properties = new Properties();
        try (var in = Files.newInputStream(customer.toPath())) {
            properties.load(in);
        }
        // One semicolon-separated entry per account: an id, the IBAN, the BIC, the currency and
        // the holder's name, as the values show.
        properties.setProperty("account.1", "ACC1;" + iban + ";" + BIC + ";EUR;Muster GmbH");
        // A second account, so HTD brings two; only account.1 carries the IBAN that the SEPA files
        // name as originator.
        properties.setProperty("account.2", "ACC2;DE12500105170648489890;INGDDEFFXXX;EUR;Muster GmbH");
        // store writes the whole set back, so the entries loaded above stay in the file beside the
        // two accounts.
        try (var out = Files.newOutputStream(customer.toPath())) {
            properties.store(out, null);
        }
        // Set and saved before HTD, so HTD and the orders sent afterwards use this version; the
        // recall test passes H005 for EBICS 3.0.
        access.getBank().setProtocolVersion(version.getValue());
        access.getBank().save();
        // get() blocks until HTD has finished, so the accounts exist before the record is read
        // again.
        Banks.updateHTD(access, new AcceptHashesHandler()).get();
        // Read again from the database, so the caller sees what HTD stored rather than the copy
        // held before it ran.
        return BankUser.findById(access.getId());
    }

    @AfterAll
    static void stop() {
        EbicsBankJobsTest.stop();
    }

    /**
     * Every request in this class made as USER passes through here.
     */
    private static Http.Request asUser(Http.RequestBuilder request) {
        return AdminJobsTest.as(USER, request);
    }

    /** The signing page's form as the browser posts it, with the EBICS password typed in. */
    private static Http.RequestBuilder signed(Result signPage, String uri) {
        // A signing page must render with 200; on failure the page text becomes the assertion
        // message.
        assertEquals(200, signPage.status(), () -> contentAsString(signPage));
        // Copies the fields of the form that the page rendered, so whatever the prepare step put
        // there is posted back unchanged.
        Map<String, String> form = PaymentJobsTest.formFields(contentAsString(signPage), "signorder_signmodal_form");
        // The EBICS password as the user types it into the signing dialog.
        form.put("password", LoginsTest.PASSWORD);
        return Helpers.fakeRequest("POST", uri).bodyForm(form);
    }

    /** The orders the bank received for the Sends that the redirect after sending names, as text. */
    private static List<String> receivedAtBank(Result sent, String orderType) throws IOException {
        // A successful send redirects with 303; anything else shows its page as the failure
        // message.
        assertEquals(303, sent.status(), () -> contentAsString(sent));
        List<String> received = new ArrayList<>();
        // The flash lists the Send ids comma-separated, for example "12,13" for two orders; a
        // missing entry fails with the whole flash data.
        for (String id : sent.flash().get(Sent.SENDITEMS_FLASH_NAME).orElseThrow(() -> new AssertionError(sent.flash().data())).split(",")) {
            Send send = DB.find(Send.class, Integer.valueOf(id));
            File[] files = new File(EbicsBankJobsTest.bankDir, "upload/" + send.getBank().getCustomerId())
                    .listFiles((d, n) -> n.contains("_" + send.getOrderNumber() + "_") && n.endsWith("_" + orderType + ".dat"));
            // Exactly one stored file per order; more or none fails with the order number as the
            // message.
            assertEquals(1, files.length, send.getOrderNumber());
            // Read as UTF-8 so callers can compare it with the text of the file they uploaded.
            received.add(Files.readString(files[0].toPath(), StandardCharsets.UTF_8));
        }
        return received;
    }

    /** A pain.001 file of one transfer from the user's account. */
    private static byte[] sepaFile(String recipient, String amount) throws Exception {
        // One transfer to a fixed recipient IBAN; only the recipient name, which also goes into
        // the purpose, and the amount vary.
        SEPAPaymentData p = new SEPAPaymentData();
        p.setOriginator("Muster GmbH");
        p.setOriginatorIban(IBAN);
        p.setOriginatorBic(BIC);
        p.setRecipient(recipient);
        p.setRecipientIban("DE02120300000000202051");
        p.setRecipientBic("BYLADEM1001");
        p.setAmount(new BigDecimal(amount));
        p.setCurrency(Currency.getInstance("EUR"));
        // The execution day from PaymentJobsTest, taken at midnight in the system zone and turned
        // into a Date.
        p.setExecutionDate(Date.from(PaymentJobsTest.executionDay().atStartOfDay(ZoneId.systemDefault()).toInstant()));
        p.setPurpose("Datei " + recipient);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Written in the writer's V30 version into memory; the bytes are both uploaded and
        // compared with what the bank got.
        GeneralSEPAWriter.write(GeneralSEPAWriter.Version.V30, List.of(p), file);
        return file.toByteArray();
    }

    /** A pain.001 file of the user's account is uploaded, the bank is found from its IBAN, signed and sent. */
    private static Send sendSepaFile(String recipient) throws Exception {
        // Default amount 17.50, which aSentOrderKeepsItsSizeAndAmountAndPrints checks against the
        // stored Send.
        return sendSepaFile(recipient, sepaFile(recipient, "17.50"));
    }

    /**
     * Uploads the bytes as one multipart file in the field send_order_file, named after the
     * recipient, with the file type SEPA_FILE; the result is the signing page.
     */
    private static Result prepareSendFile(String recipient, byte[] file) throws IOException {
        return await(controller(Sent.class).prepareSendFile(asUser(PaymentJobsTest.multipart("/sent/checksend",
                Map.of("sendFileType", new String[] { "SEPA_FILE" }), "send_order_file", recipient + ".xml", file))));
    }

    private static Send sendSepaFile(String recipient, byte[] file) throws Exception {
        Result signPage = prepareSendFile(recipient, file);
        // The signed form goes to sendFile; the second argument is passed as null.
        Result sent = await(controller(Sent.class).sendFile(asUser(signed(signPage, "/sent/send")), null));

        // One order of type CCT reached the bank, and its content is the uploaded file byte for
        // byte.
        assertEquals(List.of(new String(file, StandardCharsets.UTF_8)), receivedAtBank(sent, "CCT"));
        assertEquals(ProgramUnderTest.message("sent.send.sent"), sent.flash().get("success").orElse(null));
        // With one file the flash holds a single id, so it parses as one Integer.
        return DB.find(Send.class, Integer.valueOf(sent.flash().get(Sent.SENDITEMS_FLASH_NAME).orElseThrow()));
    }

    @Test
    void sepaFileIsSentToTheBankOfItsAccount() throws Exception {
        byte[] file = sepaFile("Datei Empfaenger", "17.50");
        Send send = sendSepaFile("Datei Empfaenger", file);
        // After a successful send the stored order is in state SENT with the order type the bank
        // received.
        assertEquals(Send.State.SENT, send.getState());
        assertEquals("CCT", send.getOrderType());
        // The same file once more: the signing page warns that the order was sent already.
        String again = contentAsString(prepareSendFile("Datei Empfaenger", file));
        // The page must hold the warning dialog and name the earlier order's number.
        assertTrue(again.contains("already_sent_modal") && again.contains(send.getOrderNumber()), again);
    }

    /** Open payments entered in the form (recipient and amount), signed together and sent; the signed payment of the first one. */
    private static SignedPayment signOpenPayments(BankUser access, Map<String, String> amounts) throws Exception {
        // Requests are made as the access's own program user, not as USER, so other accesses can
        // sign too.
        String user = access.getUser().getName();
        // Payments are drawn on the first account the bank lists.
        Account account = Account.findAccountsForBank(access.getBank()).get(0);
        StringBuilder ids = new StringBuilder();
        for (Map.Entry<String, String> payment : amounts.entrySet()) {
            Map<String, String> form = new HashMap<>();
            form.put("originatorAccountId", String.valueOf(account.getId()));
            form.put("originatorName", "Muster GmbH");
            form.put("recipientName", payment.getKey());
            form.put("recipientAccount", "DE02120300000000202051");
            form.put("amount", payment.getValue());
            form.put("currency", "EUR");
            // The form expects the month first, for example 03/07/2025 for the seventh of March.
            form.put("executionDate", PaymentJobsTest.executionDay().format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
            form.put("purpose", "Rechnung 815");
            // The end-to-end reference drops spaces: "Gebuchter Empfaenger" gives
            // "E2E-GebuchterEmpfaenger", which the booking test reuses.
            form.put("reference", "E2E-" + payment.getKey().replace(" ", ""));
            // Each payment is saved as a SEPA_TRANSFER through the new-payment form, which answers
            // with 303.
            Result saved = controller(OpenPayments.class).saveNewPayment(AdminJobsTest.as(user, Helpers.fakeRequest("POST", "/openpayments/savenew")
                    .bodyForm(form)), "SEPA_TRANSFER");
            assertEquals(303, saved.status(), () -> contentAsString(saved));
            // Looked up by recipient, so each recipient name must occur in one open payment only;
            // ids are joined by commas, for example payments 7 and 9 give "7,9".
            ids.append(ids.isEmpty() ? "" : ",").append(DB.find(OpenPayment.class).where().eq("recipient", payment.getKey()).findOne().getId());
        }
        // The selected ids go in the "text" field, as the list page posts its selection.
        Result signPage = await(controller(OpenPayments.class).prepareSign(AdminJobsTest.as(user, Helpers.fakeRequest("POST", "/openpayments/preparesign")
                .bodyForm(Map.of("text", ids.toString())))));
        Result signedResult = await(controller(OpenPayments.class).signOrder(AdminJobsTest.as(user, signed(signPage, "/openpayments/sign"))));

        assertEquals(303, signedResult.status(), () -> contentAsString(signedResult));
        // After signing, none of these payments is left open.
        assertEquals(0, DB.find(OpenPayment.class).where().in("recipient", amounts.keySet()).findCount());
        // Signed payments appear after the action has returned, so this polls up to 100 times at
        // 100 ms, about ten seconds, until all of them are there.
        for (int i = 0; i < 100 && DB.find(SignedPayment.class).where().in("recipient", amounts.keySet()).findCount() < amounts.size(); i++) {
            Thread.sleep(100);
        }
        // With more than one entry, Map.of fixes no iteration order, so which of the payments is
        // returned is not fixed.
        SignedPayment signed = DB.find(SignedPayment.class).where().eq("recipient", amounts.keySet().iterator().next()).findOne();
        // Null here means the polling ran out before the signed payment was stored.
        assertTrue(signed != null, "no signed payment made");
        return signed;
    }

    @Test
    void twoSepaFilesSentTogetherReachTheBank() throws Exception {
        byte[] first = sepaFile("Zusammen Eins", "17.50"), second = sepaFile("Zusammen Zwei", "17.50");
        // Two files in one multipart body under the same field name, as the uploader posts a
        // multiple selection.
        Result signPage = await(controller(Sent.class).prepareSendFile(asUser(Helpers.fakeRequest("POST", "/sent/checksend").bodyMultipart(
                Map.of("sendFileType", new String[] { "SEPA_FILE" }), List.of(PaymentJobsTest.filePart("send_order_file", "eins.xml", first),
                        PaymentJobsTest.filePart("send_order_file", "zwei.xml", second))))));
        Result sent = await(controller(Sent.class).sendFile(asUser(signed(signPage, "/sent/send")), null));

        // Compared as sets because the order of the ids in the flash is not fixed.
        assertEquals(Set.of(new String(first, StandardCharsets.UTF_8), new String(second, StandardCharsets.UTF_8)), Set.copyOf(receivedAtBank(sent, "CCT")));
    }

    @Test
    void twoFilesUploadedIntoAFolderAreSentTogether() throws Exception {
        // A folder of the bank for CCT orders, two files uploaded into it as the page's uploader sends them,
        // selected together, signed and sent.
        String directory = new File(ProgramUnderTest.root, "folder-orders").getPath();
        // A folder for the bank with file pattern "*.xml" and order type CCT; the boolean argument
        // is passed as true.
        Result created = controller(Folders.class).newFolder(asUser(Helpers.fakeRequest("POST", "/folders/new").bodyForm(Map.of("bankId",
                String.valueOf(bankUser.getBank().getBankId()), "directory", directory, "regex", "*.xml", "orderOrFileType", "CCT"))), true);
        assertEquals(303, created.status(), () -> contentAsString(created));
        // Found by its pattern, which only this test uses.
        int scannerId = DB.find(DirectoryScanner.class).where().eq("regEx", "*.xml").findOne().getId();
        Set<String> files = new HashSet<>();
        for (String name : List.of("ordner1.xml", "ordner2.xml")) {
            byte[] file = sepaFile(name, "17.50");
            files.add(new String(file, StandardCharsets.UTF_8));
            // Each file goes up as a single chunk whose upload id is the file name, then
            // uploadDone completes it under the same name.
            assertEquals(200, controller(Folders.class).uploadChunk(asUser(PaymentJobsTest.multipart("/folders/" + scannerId + "/upload",
                    Map.of("dzuuid", new String[] { name }), "file", name, file)), scannerId).status());
            assertEquals(200, controller(Folders.class).uploadDone(asUser(Helpers.fakeRequest("GET", "/folders/" + scannerId + "/upload")), scannerId, name, name).status());
        }
        // The file list is fetched as the page fetches it, before the items are read for the
        // selection.
        assertEquals(200, await(controller(Folders.class).listFiles(asUser(Helpers.fakeRequest("GET", "/folders/files")))).status());
        // Each item's text is wrapped in parentheses and the results are joined, for example
        // "(a)(b)" for two items.
        String selection = FolderFileItem.findForUser(User.getUser(USER)).stream().map(item -> "(" + item + ")").collect(Collectors.joining());

        // Orders are made from the selection, and the result is the signing page for them.
        Result signPage = await(controller(Folders.class).createBankOrders(asUser(Helpers.fakeRequest("POST", "/folders/files/createorders")
                .bodyForm(Map.of("text", selection)))));
        Result sent = await(controller(Folders.class).sendFiles(asUser(signed(signPage, "/folders/files/send"))));

        // Both uploaded files reached the bank as CCT orders, in any order.
        assertEquals(files, Set.copyOf(receivedAtBank(sent, "CCT")));
    }

    @Test
    void theSentOrdersListOpensWithTheAccountsThatHtdBrought() {
        // The list sorts the accounts by name, and HTD brought two without one.
        Result list = controller(Sent.class).index(asUser(Helpers.fakeRequest("GET", "/sent")));
        // Only the status is checked: the page must render with the accounts that HTD brought.
        assertEquals(200, list.status());
    }

    @Test
    void aSentOrderKeepsItsSizeAndAmountAndPrints() throws Exception {
        Send send = sendSepaFile("Druck Empfaenger");
        // The stored order has a positive size.
        assertTrue(send.getSize() != null && send.getSize() > 0, String.valueOf(send.getSize()));
        // compareTo ignores scale, so a stored 17.5 or 17.500 passes as well as 17.50.
        assertEquals(0, new BigDecimal("17.50").compareTo(send.getAmount()), String.valueOf(send.getAmount()));
        Result print = await(controller(Sent.class).printOrder(asUser(Helpers.fakeRequest("GET", "/sent/print/" + send.getId())), send.getId()));
        // The print action answers with a PDF; on failure the flash data is shown.
        assertEquals("application/pdf", print.contentType().orElse(null), () -> String.valueOf(print.flash().data()));
    }

    @Test
    void fetchingProtocolsNowBringsTheBanksEntriesIn() throws Exception {
        // "Fetch protocols now": the bank's protocol of the upload comes in (HAC), and the order's state follows it.
        Send send = sendSepaFile("Protokoll Empfaenger");
        // The update action fetches the bank's protocols for the user's orders.
        Result updated = await(controller(Sent.class).update(asUser(Helpers.fakeRequest("GET", "/sent/update"))));
        assertEquals(ProgramUnderTest.message("sent.updated.success"), updated.flash().get("success").orElse(null));
        String protocol = contentAsString(controller(Sent.class).protocol(asUser(Helpers.fakeRequest("GET", "/sent/protocol/" + send.getId())), send.getId()));
        // The protocol page's JSON has a "hacs" key once the protocol has come in.
        assertTrue(protocol.contains("\"hacs\""), protocol);
        // The user is shown as "name (partner/user id)", here "transferjobs (PARTNERT/USERT)".
        assertTrue(protocol.contains("\"user\":\"" + USER + " (" + PARTNER + "/USERT)\""), protocol);
        // The protocol moves the order from SENT to FINISHED_OK.
        assertEquals(Send.State.FINISHED_OK, DB.find(Send.class, send.getId()).getState());
    }

    @Test
    void veuOrdersShowTheirAmountsAndTheHistoryHowTheyEnded() throws Exception {
        // Two orders wait for a second signature; the overview shows their amounts, one is signed and one
        // cancelled, and after the protocol came in the history lists them as executed and cancelled.
        BankUser sender = EbicsBankJobsTest.initialisedBankUser("veusender", "PARTNERV", "USERV1");
        // A second user at the same bank, who signs or cancels the sender's orders.
        BankUser signer = EbicsBankJobsTest.initialisedBankUser("veusigner", sender.getBank(), "USERV2");
        for (String user : new String[] { "USERV1", "USERV2" }) {
            File atBank = new File(EbicsBankJobsTest.bankDir, "customers/PARTNERV/users/" + user + ".properties");
            Properties properties = new Properties();
            try (var in = Files.newInputStream(atBank.toPath())) {
                properties.load(in);
            }
            properties.setProperty("authLevel", "A");
            try (var out = Files.newOutputStream(atBank.toPath())) {
                properties.store(out, null);
            }
        }
        // HTD runs for each user after the change to their properties.
        Banks.updateHTD(sender, new AcceptHashesHandler()).get();
        Banks.updateHTD(signer, new AcceptHashesHandler()).get();
        // A worker made straight from the bank user and password, so the orders are sent without
        // the controllers.
        EbicsWorker worker = EbicsUtil.getEbicsWorker(BankUser.findById(sender.getId()), LoginsTest.PASSWORD.toCharArray());
        for (String amount : new String[] { "11.00", "22.00" }) {
            byte[] file = sepaFile("VEU " + amount, amount);
            // Each file is sent as a CCT order with the sender's worker as the only signer; the
            // last two arguments are passed as false and null.
            worker.sendFile(() -> new ByteArrayInputStream(file), "veu.xml", "CCT", new EbicsWorker[] { worker }, false, null);
        }
        DesOverview overview = controller(DesOverview.class);
        // The signer fetches the overview of orders waiting for a signature, which fills
        // DsOpenOrder.
        await(overview.fetchDesOverview(AdminJobsTest.as("veusigner", Helpers.fakeRequest("GET", "/desoverview/fetch"))));
        List<DsOpenOrder> open = DsOpenOrder.queryForBankUser(BankUser.findById(signer.getId())).orderBy("amount").findList();
        // Sorted by amount, the two orders read 11 and 22; a missing amount maps to null and fails
        // the comparison.
        assertEquals(List.of(11, 22), open.stream().map(o -> o.getAmount() == null ? null : o.getAmount().intValue()).toList());
        String ticket = contentAsString(await(overview.fetchDisplayFile(AdminJobsTest.as("veusigner",
                Helpers.fakeRequest("GET", "/desoverview/displayfile/" + open.get(0).getId())), open.get(0).getId())));
        // The display file names the order type and the bank's order id.
        assertTrue(ticket.contains("CCT " + open.get(0).getOrderId()), ticket);

        Map<String, String> password = Map.of("password", LoginsTest.PASSWORD);
        // The 11.00 order is signed and the 22.00 order is cancelled, both with the password.
        await(overview.signDesOrder(AdminJobsTest.as("veusigner", Helpers.fakeRequest("POST", "/desoverview/sign/" + open.get(0).getId())
                .bodyForm(password)), open.get(0).getId()));
        await(overview.cancelDesOrder(AdminJobsTest.as("veusigner", Helpers.fakeRequest("POST", "/desoverview/cancel/" + open.get(1).getId())
                .bodyForm(password)), open.get(1).getId()));
        // The update brings the protocols, from which the history records are made.
        await(controller(Sent.class).update(AdminJobsTest.as("veusigner", Helpers.fakeRequest("GET", "/sent/update"))));
        List<DsOrderDetails> history = DB.find(DsOrderDetails.class).where().eq("bank", sender.getBank()).orderBy("amount").findList();
        // Sorted by amount, the history shows the signed order as executed and the cancelled one
        // as cancelled.
        assertEquals(List.of(DsOrderDetails.State.EXECUTED, DsOrderDetails.State.CANCELLED), history.stream().map(DsOrderDetails::getState).toList());
        // the history names the bank's reason beside the state
        String page = contentAsString(controller(DesHistory.class).index(AdminJobsTest.as("veusigner", Helpers.fakeRequest("GET", "/deshistory")), false));
        // The English reason text for code DS02 on a cancelled order must appear on the history
        // page.
        assertTrue(page.contains(HAC30Entry.getReasonMessage(Locale.ENGLISH, "DS02", HAC30Entry.Action.VEU_CANCEL_ORDER)), page);
    }

    @Test
    void signedOpenPaymentsAreListedAsSignedPayments() throws Exception {
        // The open payment is signed and sent; the signed payment appears in the overview and its export.
        SignedPayment signed = signOpenPayments(bankUser, Map.of("Signierter Empfaenger", "33.30"));
        Result list = controller(SignedPayments.class).index(asUser(Helpers.fakeRequest("GET", "/signedpayments")), false);
        assertEquals(200, list.status());
        assertTrue(contentAsString(list).contains("Signierter Empfaenger"));
        // exported with the IBAN column chosen in the table, it holds the recipient's IBAN
        PaymentJobsTest.showIbanColumn(USER, "PMT_SIGNED", 8);
        // Exports the signed payment whose id is posted in "text".
        Result export = await(controller(SignedPayments.class).exportOverview(asUser(Helpers.fakeRequest("POST", "/signedpayments/exportoverview")
                .bodyForm(Map.of("text", String.valueOf(signed.getId()))))));
        assertEquals(200, export.status());
        // The body is collected with the program's stream materializer and read as UTF-8.
        String csv = new String(Helpers.contentAsBytes(export, controller(org.apache.pekko.stream.Materializer.class)).toArray(), StandardCharsets.UTF_8);
        // The IBAN is printed in groups of four: DE02120300000000202051 becomes "DE02 1203 0000
        // 0000 2020 51".
        assertTrue(csv.contains("Signierter Empfaenger") && csv.contains("33") && csv.contains("DE02 1203 0000 0000 2020 51"), csv);
    }

    @Test
    void aBookingWithTheEndToEndIdOfASignedPaymentIsLinkedToIt() throws Exception {
        // The statement's booking names the order's payment information id and the payment's end-to-end id.
        SignedPayment signed = signOpenPayments(bankUser, Map.of("Gebuchter Empfaenger", "44.40"));
        // A booking as a statement would bring it: a debit of the same amount on the payment's
        // account.
        CmBooking booking = new CmBooking();
        booking.setAccount(signed.getAccount());
        booking.setAmount(new BigDecimal("-44.40"));
        // It carries the order's payment information id and the end-to-end id that
        // signOpenPayments built from the recipient name.
        booking.setPmtInfId(signed.getPmtInfId());
        booking.setEndToEndId("E2E-GebuchterEmpfaenger");
        DB.save(booking);

        // The booking is matched to the payments of the signed payment's order; the last argument
        // is passed as false.
        SignedPaymentsUtil.connectSignedPaymentsToBooking(booking, signed.getSend(), false);

        assertEquals(booking.getId(), DB.find(SignedPayment.class, signed.getId()).getBooking().getId());
        // The link is stored on the signed payment, and the order's status becomes ACSC.
        assertEquals("ACSC", DB.find(Send.class, signed.getSend().getId()).getSts());
    }

    @Test
    void paymentsSignedTogetherUnderEbics30AreRecalledTogether() throws Exception {
        // Two payments signed together under EBICS 3.0 are sent in one payment information block; the recall dialog takes the
        // sent order (stored under its BTF), and the camt.055 built from its file, posted as the dialog draws it with a reason chosen
        // from its list, signed and sent to the bank, recalls both at the file's bank. A file without originator BIC gets a BIC field.
        BankUser access = bankAccess("recalljobs", "PARTNERR", "USERR", "DE62370400440532013001", ProtocolVersion.H005);
        // Both payments are signed together, so their order is fetched from the first signed
        // payment.
        Send send = signOpenPayments(access, Map.of("Rueckruf Eins", "10.00", "Rueckruf Zwei", "20.50")).getSend();
        // The recall dialog for that order, chosen by its id in "text" for the kind SENT_PAYMENT.
        Result dialog = controller(Sent.class).prepareCallbackOrders(AdminJobsTest.as("recalljobs", Helpers.fakeRequest("POST",
                "/sent/prepareCallbackOrders").bodyForm(Map.of("text", String.valueOf(send.getId())))), "SENT_PAYMENT");
        assertEquals(200, dialog.status(), () -> String.valueOf(dialog.flash().data()));
        // The dialog's form is posted back as the browser would send it, with only the reason
        // filled in.
        Map<String, String> recall = PaymentJobsTest.formFields(contentAsString(dialog), "callback_form");
        assertTrue(contentAsString(dialog).contains("<option value=\"DUPL\">"), contentAsString(dialog));
        recall.put("callbackReason", "DUPL");
        // The recall order is built from the form, and the result is the signing page.
        Result signPage = controller(Sent.class).callbackOrders(AdminJobsTest.as("recalljobs", Helpers.fakeRequest("POST", "/sent/callbackOrders")
                .bodyForm(recall)));

        Result sent = await(controller(Sent.class).sendFile(AdminJobsTest.as("recalljobs", signed(signPage, "/sent/send")), null));

        String camt055 = receivedAtBank(sent, "SCT__RCL_camt.055").getFirst();
        assertTrue(camt055.contains("CstmrPmtCxlReq") && camt055.contains("DUPL") && camt055.contains("<BICFI>" + BIC + "</BICFI>"), camt055);
        // Both transactions are recalled, and the control sum is 10.00 + 20.50 = 30.50.
        assertTrue(camt055.contains("<NbOfTxs>2</NbOfTxs>") && camt055.contains("<CtrlSum>30.50</CtrlSum>"), camt055);
        // The original order now refers to its recall.
        assertTrue(DB.find(Send.class, send.getId()).getCallback() != null);
        // A file sent as USER whose originator BIC element is replaced by an Othr block holding
        // NOTPROVIDED.
        Send noBic = sendSepaFile("Ohne BIC", new String(sepaFile("Ohne BIC", "5.00"), StandardCharsets.UTF_8)
                .replace("<BIC>" + BIC + "</BIC>", "<Othr><Id>NOTPROVIDED</Id></Othr>").getBytes(StandardCharsets.UTF_8));
        String noBicDialog = contentAsString(controller(Sent.class).prepareCallbackOrders(asUser(Helpers.fakeRequest("POST",
                "/sent/prepareCallbackOrders").bodyForm(Map.of("text", String.valueOf(noBic.getId())))), "SENT_PAYMENT"));
        // For such an order the dialog offers a BIC input named after the order's id.
        assertTrue(noBicDialog.contains("name=\"bicForSentItem[" + noBic.getId() + "]\""), noBicDialog);
    }
}

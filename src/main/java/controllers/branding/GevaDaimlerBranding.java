/*
 * Customises a Geva-based branding: most overrides return fixed flags, stylesheet paths, message
 * keys or marker strings that switch parts of the user interface on or off. A few hooks carry
 * logic. End-to-end IDs are built from a timestamp plus a per-day running number kept in
 * ApplicationInfo. The SEPA message-ID generator is replaced at API setup. SEPA credit codes
 * depend on the user's bank customer IDs. The send report is rendered as a custom PDF:
 * printSendReport loads each signed payment of a send, picks a handler by type and passes the
 * payment to the SEPA, MT101 or DTAZV table printer, all writing into one shared BLDocument.
 */
package controllers.branding;

import controllers.Banks;
import controllers.branding.geva.GevaEbicsUserLoader;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.GeneralMessages;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.ApplicationInfo;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt101.api.MT101ApiMessages;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.banking.sepa.api.SepaApiMessages;
import de.garvovio.banking.transfer.api.SendOrderHandler;
import de.garvovio.banking.transfer.api.TransferApiMessages;
import de.garvovio.format.dta.DTAZVCapitalMessage;
import de.garvovio.format.dta.DTAZVMessage;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.dta.DTAZVTransaction;
import de.garvovio.format.dta.DTAZVTransitMessage;
import de.garvovio.format.dta.DtazvApi;
import de.garvovio.format.dta.DtazvFederalState;
import de.garvovio.format.dta.DtazvFeeType;
import de.garvovio.format.dta.DtazvInstructionCode;
import de.garvovio.format.dta.DtazvPaymentType;
import de.garvovio.format.printer.PaymentPrinterMessages;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.SEPALocalInstrument;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.iban.IbanUtil;
import de.garvovio.pdf.Alignment;
import de.garvovio.pdf.BLBorder;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.Currency;
import de.garvovio.util.PaymentUtils;
import de.garvovio.util.StringUtils;

import io.ebean.Query;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import models.payments.DtazvPaymentHandler;
import models.payments.Mt101PaymentHandler;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.SepaPaymentHandler;

import play.Environment;
import play.api.mvc.Call;
import play.i18n.Messages;
import play.mvc.Http;

import scala.Option;

/**
 * Extends GevaBranding and overrides only the hooks below; anything not overridden keeps the
 * parent's behaviour.
 */
class GevaDaimlerBranding extends GevaBranding {

	/**
	 * Caches a positive setup check so the loader is no longer asked once setup has been seen
	 * complete. A false result is never stored, so an incomplete setup is checked again on every
	 * call.
	 */
	private boolean setupComplete = false;

	@Override
	public List<String> getBootstrapCSS() {
		// Returned as a single-element immutable list, so callers cannot append further
		// stylesheets to it.
		return Collections.singletonList("geva_daimler/bootstrap.css");
	}

	@Override
	public List<String> getBrandingCSS() {
		return Collections.singletonList("geva_daimler/geva_daimler.css");
	}

	@Override
	public Call doBrandingSetup(Http.Request request) {
		// A null Call means no setup redirect is needed, which happens only when the EBICS user
		// loader reports DONE; in every other loader state the user is sent to the GevaSetup index
		// route.
		if (GevaEbicsUserLoader.getInstance().getDoneState() == GevaEbicsUserLoader.SetupState.DONE) {
			return null;
		} else {
			return controllers.routes.GevaSetup.index();
		}
	}

	@Override
	public boolean isSetupComplete(Environment environment) {
		if (setupComplete) {
			return true;
		}
		// Once the loader confirms completion, the flag is latched to true and later calls return
		// without asking the loader again.
		if (GevaEbicsUserLoader.getInstance().isSetupComplete(environment)) {
			setupComplete = true;
			return true;
		}
		return false;
	}

	@Override
	public play.mvc.Call getNewUserSetup() {
		return controllers.routes.GevaSetup.newUser();
	}

	@Override
	public String getOpenPaymentsLabel() {
		// Returns a message key rather than rendered text; the same applies to the other label
		// hooks in this class.
		return "GeneralMessages.payments";
	}

	@Override
	public boolean showSettingsMenuPref() {
		return true;
	}

	@Override
	public boolean showOrderTypeInTitle() {
		return true;
	}

	@Override
	public String getSignedPaymentStateLabel() {
		return "GeneralMessages.status";
	}

	@Override
	public boolean autofillBICFromIBAN() {
		return true;
	}

	@Override
	public Option<String> getAccountAfterOriginator() {
		// Returns a marker string wrapped in a Scala Option for the Scala-side templates; an empty
		// Option would disable the behaviour.
		return Option.apply("afterOriginator");
	}

	@Override
	public boolean showUltimateOriginatorAndRecipient() {
		return false;
	}

	@Override
	public boolean showDiscountButton() {
		return false;
	}

	@Override
	public boolean doSEPAThreeLinesPurpose() {
		return true;
	}

	@Override
	public boolean isPurposeMandatory() {
		return true;
	}

	@Override
	public Optional<String> prefillEndToEndId() {
		// Every call consumes a new running number from the database, even when the prefilled
		// value is later discarded or overwritten by the user.
		return Optional.of(buildNextEndToEndID());
	}

	/**
	 * Produces a second-precision timestamp ending in a hyphen, followed by the day's running
	 * number, for example timestamp "...-14-05-09-" plus 3 gives "...-14-05-09-3". A fresh
	 * SimpleDateFormat is created per call because that class is not thread-safe.
	 */
	private String buildNextEndToEndID() {
		final SimpleDateFormat timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-");
		return timeStamp.format(new Date()) + createNextRunningNumber();
	}

	/**
	 * Static and synchronized, so within one JVM two requests cannot read the same stored counter
	 * and hand out the same number. The stored value has the form "date,count".
	 */
	private static synchronized int createNextRunningNumber() {
		SimpleDateFormat dateStamp = new SimpleDateFormat("yyyy-MM-dd");
		int num = 1;

		String date = dateStamp.format(new Date());

		// The counter lives in a single ApplicationInfo row keyed by END_TO_END_ID_NUMBER, shared
		// by all users of this application.
		ApplicationInfo info = ApplicationInfo.findByKey(ApplicationInfo.PropKey.END_TO_END_ID_NUMBER);

		// On first use the row is created with an empty value and num stays 1; the value is
		// overwritten just below before saving.
		if (info == null) {
			info = ApplicationInfo.createInstance(ApplicationInfo.PropKey.END_TO_END_ID_NUMBER, "");
		} else {
			// If the stored date is today, the count is incremented: stored "D,7" with today equal
			// to D yields 8. A stored date from another day leaves num at 1, so numbering restarts
			// each day.
			String[] values = info.getPropValue().split(",");
			if (date.equals(values[0])) {
				num = Integer.parseInt(values[1]) + 1;
			}
		}
		// Writes back today's date with the number just issued, so the next call continues from
		// it.
		info.setPropValue(date + "," + num);

		info.save();

		return num;
	}

	@Override
	public boolean showBatchBookingWarning() {
		return true;
	}

	@Override
	public String originatorLabelForSEPADebit() {
		return "GeneralMessages.originator";
	}

	@Override
	public Optional<String> SEPADebitPaymentCategory() {
		return Optional.of("OTHR");
	}

	@Override
	public Optional<String> SEPADebitPurposeCode() {
		return Optional.of("COLL");
	}

	@Override
	public Optional<List<PaymentTransferType.PmtType>> excludedPaymentTypes() {
		// Starts from the parent's exclusions (or an empty list) and appends five Austrian and
		// cheque types; entries are added without checking whether the parent list already
		// contains them.
		List<PaymentTransferType.PmtType> result = super.excludedPaymentTypes().orElse(new ArrayList<PaymentTransferType.PmtType>());
		result.add(PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT);
		result.add(PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT);
		result.add(PaymentTransferType.PmtType.SEPA_FOREIGN_CHEQUE);
		result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
		result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN);
		return Optional.of(result);
	}

	@Override
	public boolean showBatchBookingCheckboxForCDD() {
		return false;
	}

	@Override
	public Option<String> reorderFieldsForDebitPayments() {
		return Option.apply("reorderInputs");
	}

	@Override
	public boolean hideOneDTAZVPurposeLine() {
		return true;
	}

	@Override
	public boolean hidePaymentImport() {
		return true;
	}

	@Override
	public boolean hideSaveInDes() {
		return true;
	}

	@Override
	public boolean hidePrintInDes() {
		return true;
	}

	@Override
	public boolean hideSaveInSentFiles() {
		return true;
	}

	@Override
	public boolean showCategoryInSendLogs() {
		return true;
	}

	@Override
	public boolean showResetPasswordInSendLogs() {
		return true;
	}

	@Override
	public String getAccountSuffix(Account account) {
		// A null or empty holder yields an empty suffix; a holder "X" yields " (X)", appended
		// after the account name.
		if (account.getAccountHolder() != null && !account.getAccountHolder().isEmpty()) {
			return " (" + account.getAccountHolder() + ")";
		}
		return "";
	}

	@Override
	public boolean showHTDReport() {
		return true;
	}

	@Override
	public List<User> getUserForHTDReport(User currentUser) {
		// Collects the futures first so every HKD update is started before any of them is awaited.
		List<Future<Boolean>> list = new ArrayList<>();
		for (BankUser bankUser : BankUser.findActiveBanksForUser(currentUser)) {
			list.add(Banks.updateHKD(bankUser, null));
		}
		// Blocks until all updates finish; an interruption or a failed update aborts the report
		// with a RuntimeException wrapping the cause.
		for (Future<Boolean> b : list) {
			try {
				b.get();
			} catch (InterruptedException | ExecutionException e) {
				throw new RuntimeException(e);
			}
		}
		// After the bank data refresh, returns all users of the current user's tenants rather than
		// only the current user.
		return User.getAllForTenants(currentUser.getTenants(), true);
	}

	@Override
	public void addToHTDReport(PDFCreator creator, BLDocument document, Messages messages) throws PDFException {
		// Three columns in ratio 1:1:8 form a yes/no questionnaire: answer word, a "____" blank to
		// tick, then the explanatory message.
		BLTable<?> table = creator.createTable(3);
		table.setWidths(new int[] { 1, 1, 8 });
		table.setBorder(BLBorder.NO_BORDER);
		table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.yes"));
		table.addCell("____");
		table.addCell(messages.at("openpayments.printHTDReport.yes.message"));
		table.addCell(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.no"));
		table.addCell("____");
		table.addCell(messages.at("openpayments.printHTDReport.no.message"));
		document.addTable(table);

		// A single-column table whose top border serves as the signature line, placed 50 units
		// below the questionnaire.
		table = creator.createTable(1);
		table.setBorder(BLBorder.TOP);
		table.setSpacingBefore(50);
		table.addCell(messages.at("openpayments.printHTDReport.signature"));
		document.addTable(table);
	}

	@Override
	public void setupBlApi() {
		// The parent setup runs first so the generator assigned below replaces the parent's and is
		// not overwritten afterwards.
		super.setupBlApi();

		// Replaces the static SEPA message-ID generator for the whole process, affecting every
		// later SEPA file built through SepaApi.
		SepaApi.messageIdGenerator = (bankUser, orderType) -> {
			final String order;
			// Order types longer than three characters are cut to their first three, e.g. "ABCDE"
			// becomes "ABC"; shorter ones and null pass through unchanged.
			if (orderType != null && orderType.length() > 3) {
				order = orderType.substring(0, 3);
			} else {
				order = orderType;
			}
			// Format is "GWP-" + bank customer ID + "-" + default user + "-" + order + "-" +
			// message ID with its digits reversed, e.g. message ID 1234 is appended as "4321".
			return "GWP-" + bankUser.getBank().getCustomerId() + "-"
					+ bankUser.getDefaultUser() + "-"
					+ order + "-"
					+ new StringBuilder(String.valueOf(SepaApi.getMsgId(bankUser))).reverse();
		};
	}

	@Override
	public boolean hideEdsOverviewImportAsOpenPaymentButton() {
		return true;
	}

	@Override
	public List<DtazvPaymentType> excludedDtazvPaymentTypes() {
		final List<DtazvPaymentType> result = new ArrayList<>();
		// Excludes every DTAZV type except TYPE_00, TYPE_10 and TYPE_20, so only those three
		// remain selectable; new enum values are excluded automatically.
		for (DtazvPaymentType paymentType : DtazvPaymentType.values()) {
			if (paymentType != DtazvPaymentType.TYPE_00
					&& paymentType != DtazvPaymentType.TYPE_10
					&& paymentType != DtazvPaymentType.TYPE_20) {
				result.add(paymentType);
			}
		}
		return result;
	}

	@Override
	public Optional<String> SEPACreditPaymentCategory(User user) {
		// If any bank assigned to the user has customer ID "DGSB0000", the category is "SUPP"; a
		// null user or no matching bank falls back to the parent's value.
		if (user != null) {
			for (BankSettings bank : BankSettings.findBanksForUser(user)) {
				if ("DGSB0000".equals(bank.getCustomerId())) {
					return Optional.of("SUPP");
				}
			}
		}
		return super.SEPACreditPaymentCategory(user);
	}

	@Override
	public Optional<String> SEPACreditPurposeCode(User user) {
		// Same bank check as the payment category above, returning "SUPP" as the purpose code
		// instead.
		if (user != null) {
			for (BankSettings bank : BankSettings.findBanksForUser(user)) {
				if ("DGSB0000".equals(bank.getCustomerId())) {
					return Optional.of("SUPP");
				}
			}
		}
		return super.SEPACreditPurposeCode(user);
	}

	@Override
	public boolean hideUpdateAvailableBanner() {
		return true;
	}

	/*
	 * Prints the send report as a custom PDF with one table per signed payment
	 */
	@Override
	public File printSendReport(Send send, User user, Messages msg) throws IOException {

		// The temp file name joins the bank display name, made file-name safe, with the order
		// number.
		File dest = Util.createTempFile(StringUtils.convertToValidFileName(send.getBank().getDisplayName()) + "_" + send.getOrderNumber(), ".pdf", true);
		Locale locale = msg.lang().toLocale();
		FileOutputStream fos = null;

		try {
			SendOrderHandler handler = new SendOrderHandler(send);
			// The print helper comes from the globally active branding, not necessarily this
			// instance, and supplies the order name and the closing ticket text.
			SendOrderHandler.SendReportPrintHelper helper = Branding.getBranding().getSendReportPrintHelper(handler, user, msg, false);

			fos = new FileOutputStream(dest);
			// The document writes through fos, so the stream must stay open until document.close()
			// below has flushed it.
			BLDocument document = Util.createBLDocument(fos, BLDocument.PageLayout.A4, BankingApiMessages.getString(locale, "GeneralMessages.sentReport"), GeneralUtils.printLogo(user), locale, Util.printLogo(user));
			final GeneralMessages messages = GeneralMessages.getInstance(locale);

			final String orderName = helper.getOrderName(send, locale);
			final String orderNumber = send.getOrderNumber();
			final String orderIdentification = Util.getOrderRepresentation(send);
			final String titleOrderName;
			final String titleOrderNumber;
			// With a known order name the title shows name and order number; otherwise it falls
			// back to the generic ORDER label and the send's order representation.
			if (orderName != null) {
				titleOrderName = orderName;
				titleOrderNumber = orderNumber;
			} else {
				titleOrderName = messages.ORDER;
				titleOrderNumber = orderIdentification;
			}

			BankSettings bank = send.getBank();

			String bankName = bank.getDisplayName();

			String title = TransferApiMessages.getString(locale, "sendorder.print.titleWithOrderName", titleOrderName, titleOrderNumber, bankName);

			BLFont font = BLFont.FONT_BIG_BOLD;
			document.addHeadline(title, font, Alignment.ALIGN_CENTER, 10);

			// Loads the signed payments of this single send visible to the user; each payment
			// becomes its own table or tables in the document, in query order.
			Query<SignedPayment> query = SignedPayment.getDefaultQuery(user, Collections.singletonList(send), true, false, false);
			for (SignedPayment signedPayment : query.findList()) {
				try {
					@SuppressWarnings("rawtypes")
					PaymentHandler paymentHandler = PaymentHandler.getHandler(signedPayment.getPmtType(), signedPayment.getPaymentData());

					// Dispatches on the concrete handler type; a payment whose handler is none of
					// the three types is skipped without any output.
					if (paymentHandler instanceof SepaPaymentHandler) {
						printSepaSendReport(((SepaPaymentHandler) paymentHandler).getPayment(), signedPayment, document, locale);
					} else if (paymentHandler instanceof Mt101PaymentHandler) {
						// MT101
						printMt101SendReport(((Mt101PaymentHandler) paymentHandler).getPayment(), signedPayment, document, locale);
					} else if (paymentHandler instanceof DtazvPaymentHandler) {
						// DTAZV
						printDtazvSendReport(((DtazvPaymentHandler) paymentHandler).getPayment(), signedPayment, document, locale);
					}
				} catch (PaymentException e) {
					// A payment that cannot be parsed is logged and skipped, so one broken payment
					// does not stop the rest of the report.
					BLLoggerPlay.error("Failed to load signed payment information for printing!", e);
				}
			}

			// The ticket, if any, is appended after all payment tables in a small monospaced font.
			String ticket = helper.generateTicket(handler, locale);
			if (ticket != null) {
				document.addVSpace(20);
				document.addTextln(ticket, BLFont.COURIER_SMALL, 0F);
			}
			// The document is closed before the stream so its content is completely written first.
			document.close();
			fos.close();
		} catch (Exception e) {
			BLLoggerPlay.error("Error occurred while printing send report! " + e.getMessage());
			Util.closeStream(fos);
			return null;
		}

		return dest;
	}

	private void printSepaSendReport(SEPAPaymentData paymentData, SignedPayment signedPayment, BLDocument document, java.util.Locale locale) throws PDFException {
		// The send's original type is printed in the order-type row of the payment table.
		Send send = signedPayment.getSend();
		String orderOrFileType = send.getOriginalSendType();

		// Four columns at 17/33/17/33 percent form two label/value pairs per row: originator side
		// on the left, counterparty on the right. Each row must be filled with exactly four cells,
		// which is why empty cells pad the rows below.
		BLTable<?> t = PDFCreator.getInstance().createTable(4);
		t.setBorder(BLBorder.NO_BORDER);
		t.setWidth(100.0F);
		t.setWidths(new int[] { 17, 33, 17, 33 });

		boolean isCredit = paymentData.isCredit();
		String headerText;
		// Credit headers prefer urgent over instant: a credit with service level URGP is shown as
		// urgent even if it is also marked instant.
		if (isCredit) {
			if (GeneralSEPAExtractor.URGP.equals(paymentData.getServiceLevel())) {
				headerText = SepaApiMessages.getString(locale, "printer.urgentcreditpayment");
			} else if (paymentData.isInstantPayment()) {
				headerText = SepaApiMessages.getString(locale, "printer.instantcreditpayment");
			} else {
				headerText = SepaApiMessages.getString(locale, "printer.creditpayment");
			}
		} else {
			// Any debit whose type is not B2B is labelled a core debit.
			if (SEPALocalInstrument.B2B.name().equals(paymentData.getDebitType())) {
				headerText = SepaApiMessages.getString(locale, "printer.b2bdebitpayment");
			} else {
				headerText = SepaApiMessages.getString(locale, "printer.coredebitpayment");
			}
		}

		t.setDefaultPaddingTop(3);
		t.setDefaultPaddingBottom(6);

		// Grey background, padding and a colspan across all columns apply only to the header cell;
		// resetDefaults clears them before the body rows.
		t.setBackgroundColor(new Color(200, 200, 200));
		t.setDefaultColspan(t.getColumnCount());
		t.addCell(headerText, BLFont.FONT_BOLD);

		t.resetDefaults();
		t.setDefaultColspan(2);

		String textOriginatorData;
		// For debits the left column holds the payee and the right column the payer, so the
		// section labels swap while the same originator/recipient getters fill the cells.
		if (isCredit) {
			textOriginatorData = PaymentPrinterMessages.getString(locale, "PaymentPrinter.originatorData");
		} else {
			textOriginatorData = PaymentPrinterMessages.getString(locale, "PaymentPrinter.payeeData");
		}
		t.addCell(textOriginatorData, BLFont.FONT_BOLD);
		String recipientData;
		if (isCredit) {
			recipientData = PaymentPrinterMessages.getString(locale, "PaymentPrinter.recipientData");
		} else {
			recipientData = PaymentPrinterMessages.getString(locale, "PaymentPrinter.payerData");
		}
		t.addCell(recipientData, BLFont.FONT_BOLD);

		t.setDefaultColspan(1);
		String textName = PaymentPrinterMessages.getString(locale, "PaymentPrinter.name");
		t.addCell(textName, BLFont.FONT_NORMAL);
		t.addCell(paymentData.getOriginator(), BLFont.FONT_NORMAL);
		t.addCell(textName, BLFont.FONT_NORMAL);
		t.addCell(paymentData.getRecipient(), BLFont.FONT_NORMAL);
		String textIban = PaymentPrinterMessages.getString(locale, "PaymentPrinter.iban");
		t.addCell(textIban, BLFont.FONT_NORMAL);
		t.addCell(IbanUtil.formatIBAN(paymentData.getOriginatorIban()), BLFont.FONT_NORMAL);
		t.addCell(textIban, BLFont.FONT_NORMAL);
		t.addCell(IbanUtil.formatIBAN(paymentData.getRecipientIban()), BLFont.FONT_NORMAL);
		String textBic = PaymentPrinterMessages.getString(locale, "PaymentPrinter.bic");
		t.addCell(textBic, BLFont.FONT_NORMAL);
		t.addCell(paymentData.getOriginatorBic(), BLFont.FONT_NORMAL);
		t.addCell(textBic, BLFont.FONT_NORMAL);
		t.addCell(paymentData.getRecipientBic(), BLFont.FONT_NORMAL);

		// Debit-only rows: creditor ID and mandate reference share one row; the mandate sign date
		// and sequence type sit in the right half, with two empty cells on the left to keep them
		// aligned.
		if (!isCredit) {
			t.addCell(SepaApiMessages.getString(locale, "printer.creditorid"), BLFont.FONT_NORMAL);
			t.addCell(paymentData.getCreditorId(), BLFont.FONT_NORMAL);
			t.addCell(SepaApiMessages.getString(locale, "printer.mandatereference"), BLFont.FONT_NORMAL);
			t.addCell(paymentData.getMandateId(), BLFont.FONT_NORMAL);

			t.addCell("", BLFont.FONT_NORMAL);
			t.addCell("", BLFont.FONT_NORMAL);
			t.addCell(SepaApiMessages.getString(locale, "printer.mandatesigndate"), BLFont.FONT_NORMAL);
			if (paymentData.getMandateSignDate() != null) {
				t.addCell(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(paymentData.getMandateSignDate()), BLFont.FONT_NORMAL);
			} else {
				t.addCell("", BLFont.FONT_NORMAL);
			}

			t.addCell("", BLFont.FONT_NORMAL);
			t.addCell("", BLFont.FONT_NORMAL);
			t.addCell(SepaApiMessages.getString(locale, "printer.sequencetype"), BLFont.FONT_NORMAL);
			t.addCell(paymentData.getSequenceType(), BLFont.FONT_NORMAL);

		}
		// A full-width empty cell acts as a spacer before the payment data heading.
		t.setDefaultColspan(4);
		t.addCell("", BLFont.FONT_NORMAL);
		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.paymentData"), BLFont.FONT_BOLD);

		t.setDefaultColspan(1);
		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.amount"), BLFont.FONT_NORMAL);
		t.addCell(PaymentUtils.formatAmount(paymentData.getAmount(), paymentData.getCurrency(), locale), BLFont.FONT_NORMAL);

		// Payments carrying an execution time show date and short time under the execution-time
		// label; the others show only the date, labelled as execution date for credits or payment
		// date for debits. A missing date gives an empty cell.
		if (paymentData.hasExecutionTime()) {
			t.addCell(GeneralMessages.getInstance(locale).EXECUTION_TIME, BLFont.FONT_NORMAL);
			if (paymentData.getExecutionDate() != null) {
				t.addCell(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(paymentData.getExecutionDate()),
						BLFont.FONT_NORMAL);
			} else {
				t.addCell("", BLFont.FONT_NORMAL);
			}

		} else {
			String executionDate;
			if (isCredit) {
				executionDate = PaymentPrinterMessages.getString(locale, "PaymentPrinter.executionDate");
			} else {
				executionDate = PaymentPrinterMessages.getString(locale, "PaymentPrinter.paymentDate");
			}
			t.addCell(executionDate, BLFont.FONT_NORMAL);
			if (paymentData.getExecutionDate() != null) {
				t.addCell(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(paymentData.getExecutionDate()), BLFont.FONT_NORMAL);
			} else {
				t.addCell("", BLFont.FONT_NORMAL);
			}
		}

		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.orderType"), BLFont.FONT_NORMAL);
		t.addCell(orderOrFileType, BLFont.FONT_NORMAL);

		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.reference"), BLFont.FONT_NORMAL);
		t.addCell(paymentData.getEndToEndId(), BLFont.FONT_NORMAL);

		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.purpose"), BLFont.FONT_NORMAL);
		// The purpose value spans the remaining three columns so long texts are not squeezed into
		// a single column.
		t.setDefaultColspan(3);
		t.addCell(paymentData.getPurpose(), BLFont.FONT_NORMAL);

		document.addTable(t);
	}

	private void printMt101SendReport(MT101PaymentData payment, SignedPayment signedPayment, BLDocument document, java.util.Locale locale) throws PDFException {
		// Same four-column layout as the SEPA table, with a fixed MT101 header.
		BLTable<?> t = PDFCreator.getInstance().createTable(4);
		t.setBorder(BLBorder.NO_BORDER);
		t.setWidth(100.0F);
		t.setWidths(new int[] { 17, 33, 17, 33 });

		String headerText = MT101ApiMessages.getString(locale, "printer.mt101payment");

		t.setDefaultPaddingTop(3);
		t.setDefaultPaddingBottom(6);

		t.setBackgroundColor(new Color(200, 200, 200));
		t.setDefaultColspan(t.getColumnCount());
		t.addCell(headerText, BLFont.FONT_BOLD);

		t.resetDefaults();
		t.setDefaultColspan(2);

		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.originatorData"), BLFont.FONT_BOLD);
		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.recipientData"), BLFont.FONT_BOLD);

		t.setDefaultColspan(1);
		String textName = PaymentPrinterMessages.getString(locale, "PaymentPrinter.name");
		t.addCell(textName, BLFont.FONT_NORMAL);
		t.addCell(payment.getOriginatorName(), BLFont.FONT_NORMAL);
		t.addCell(textName, BLFont.FONT_NORMAL);
		t.addCell(payment.getRecipientName(), BLFont.FONT_NORMAL);
		String textIban = PaymentPrinterMessages.getString(locale, "PaymentPrinter.accountNumber");
		t.addCell(textIban, BLFont.FONT_NORMAL);
		// Account values that pass the IBAN check are printed in IBAN grouping; other account
		// numbers are printed as stored.
		if (IbanUtil.checkIban(payment.getOriginatorAccount())) {
			t.addCell(IbanUtil.formatIBAN(payment.getOriginatorAccount()), BLFont.FONT_NORMAL);
		} else {
			t.addCell(payment.getOriginatorAccount(), BLFont.FONT_NORMAL);
		}
		t.addCell(textIban, BLFont.FONT_NORMAL);
		if (IbanUtil.checkIban(payment.getRecipientAccount())) {
			t.addCell(IbanUtil.formatIBAN(payment.getRecipientAccount()), BLFont.FONT_NORMAL);
		} else {
			t.addCell(payment.getRecipientAccount(), BLFont.FONT_NORMAL);
		}
		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.bic"), BLFont.FONT_NORMAL);
		// The right column shows the recipient's bank code instead of a BIC, so both sides use
		// different labels in this row.
		t.addCell(payment.getOriginatorBic(), BLFont.FONT_NORMAL);
		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.blz"), BLFont.FONT_NORMAL);
		t.addCell(payment.getRecipientBankCode(), BLFont.FONT_NORMAL);
		String intermediary = payment.getIntermediaryBankCode();
		// The intermediary row appears only for a non-blank code and is placed in the right half,
		// after two empty left cells.
		if (intermediary != null && !intermediary.trim().isEmpty()) {
			t.addCell("", BLFont.FONT_NORMAL);
			t.addCell("", BLFont.FONT_NORMAL);
			t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.intermediaryInstitution"), BLFont.FONT_NORMAL);
			t.addCell(payment.getIntermediaryBankCode(), BLFont.FONT_NORMAL);
		}

		t.setDefaultColspan(4);
		t.addCell("", BLFont.FONT_NORMAL);
		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.paymentData"), BLFont.FONT_BOLD);

		t.setDefaultColspan(1);
		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.amount"), BLFont.FONT_NORMAL);
		t.addCell(PaymentUtils.formatAmount(payment.getAmount(), payment.getCurrency(), locale), BLFont.FONT_NORMAL);

		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.executionDate"), BLFont.FONT_NORMAL);
		// A date that cannot be converted is logged and shown as an empty cell rather than
		// aborting the report.
		Date d = null;
		try {
			d = payment.getExecutionDateAsDate();
		} catch (Exception e) {
			BLLoggerPlay.error("Failed to get Mt101 payment execution date as date!", e);
		}
		if (d != null) {
			t.addCell(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(d), BLFont.FONT_NORMAL);
		} else {
			t.addCell("", BLFont.FONT_NORMAL);
		}

		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.reference"), BLFont.FONT_NORMAL);
		t.addCell(payment.getTransactionReference(), BLFont.FONT_NORMAL);

		t.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.purpose"), BLFont.FONT_NORMAL);
		// Purpose spans the last three columns, which completes the final row.
		t.setDefaultColspan(3);
		t.addCell(payment.getPurpose(), BLFont.FONT_NORMAL);

		document.addTable(t);
	}

	private void printDtazvSendReport(DTAZVPayment payment, SignedPayment signedPayment, BLDocument document, java.util.Locale locale) throws PDFException {
		boolean onePaymentPerPage = false;

		Send send = signedPayment.getSend();

		String orderOrFileType = send.getOriginalSendType();

		// A DTAZV payment without transactions adds nothing to the report.
		if (payment.getTransactions() == null || payment.getTransactions().isEmpty()) {
			return;
		}

		boolean firstPage = true;
		// Each transaction gets its own table; originator data and shared fields come from the
		// enclosing payment, recipient data from the transaction.
		for (DTAZVTransaction transaction : payment.getTransactions()) {
			if (firstPage) {
				firstPage = false;
			}

			BLTable<?> table = PDFCreator.getInstance().createTable(4);
			table.setBorder(BLBorder.NO_BORDER);
			table.setWidth(100.0F);
			table.setWidths(new int[] { 18, 32, 18, 32 });

			// The payment type byte is compared as a decimal string: "13" is treated as ESU, "11"
			// as EUE and every other value as AZV.
			String paymentType = Byte.toString(transaction.getPaymentType());

			boolean isEsuPayment = "13".equals(paymentType);

			String headerText;
			if (isEsuPayment) {
				headerText = PaymentPrinterMessages.getString(locale, "paymentprinter.esupayment");
			} else if ("11".equals(paymentType)) {
				// DTAZV payment (EUE)
				headerText = PaymentPrinterMessages.getString(locale, "paymentprinter.euepayment");
			} else {
				// DTAZV payment (AZV)
				headerText = PaymentPrinterMessages.getString(locale, "paymentprinter.azvpayment");
			}

			table.setDefaultPaddingTop(3);
			table.setDefaultPaddingBottom(6);

			table.setBackgroundColor(new Color(200, 200, 200));
			table.setDefaultColspan(table.getColumnCount());
			table.addCell(headerText, BLFont.FONT_BOLD);

			table.resetDefaults();
			// Rows below pair a left-hand item with a right-hand recipient or recipient-bank item;
			// empty cells stand in for any item that is absent so the columns stay aligned.
			table.setDefaultColspan(2);

			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.originatorData"), BLFont.FONT_BOLD);
			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.recipientData"), BLFont.FONT_BOLD);

			table.setDefaultColspan(1);
			String textName = PaymentPrinterMessages.getString(locale, "PaymentPrinter.name");
			table.addCell(textName, BLFont.FONT_NORMAL);
			table.addCell(payment.getOriginator(), BLFont.FONT_NORMAL);
			table.addCell(textName, BLFont.FONT_NORMAL);
			table.addCell(transaction.getRecipient(), BLFont.FONT_NORMAL);

			// Second name lines appear without a label, continuing the name row above.
			table.addCell("", BLFont.FONT_NORMAL);
			table.addCell(payment.getOriginator2(), BLFont.FONT_NORMAL);
			table.addCell("", BLFont.FONT_NORMAL);
			table.addCell(transaction.getRecipient2(), BLFont.FONT_NORMAL);

			String textStreet = PaymentPrinterMessages.getString(locale, "PaymentPrinter.street");
			table.addCell(textStreet, BLFont.FONT_NORMAL);
			table.addCell(payment.getOriginator3(), BLFont.FONT_NORMAL);
			table.addCell(textStreet, BLFont.FONT_NORMAL);
			table.addCell(transaction.getRecipient3(), BLFont.FONT_NORMAL);

			String textTown = PaymentPrinterMessages.getString(locale, "PaymentPrinter.town");
			table.addCell(textTown, BLFont.FONT_NORMAL);
			table.addCell(payment.getOriginator4(), BLFont.FONT_NORMAL);
			table.addCell(textTown, BLFont.FONT_NORMAL);
			table.addCell(transaction.getRecipient4(), BLFont.FONT_NORMAL);

			// ESU payments leave the federal-state slot empty; otherwise the state is looked up
			// from the payment's country code byte, and an unknown key prints an empty cell.
			if (isEsuPayment) {
				// no federal state for ESU payments
				table.addCell("", BLFont.FONT_NORMAL);
				table.addCell("", BLFont.FONT_NORMAL);
			} else {
				// federal state
				table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.federalState"), BLFont.FONT_NORMAL);

				DtazvFederalState state = DtazvFederalState.getByKey(Byte.toString(payment.getCountryCode()));
				if (state != null) {
					table.addCell(state.getName(locale), BLFont.FONT_NORMAL);
				} else {
					table.addCell("", BLFont.FONT_NORMAL);
				}
			}

			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.country"), BLFont.FONT_NORMAL);
			if (transaction.getRecipientCountry() != null) {
				table.addCell(transaction.getRecipientCountry(), BLFont.FONT_NORMAL);
			} else {
				table.addCell("", BLFont.FONT_NORMAL);
			}

			// The label is reused further down when a recipient IBAN fails validation.
			String textAccountNumber =  PaymentPrinterMessages.getString(locale, "PaymentPrinter.accountNumber");
			table.addCell(textAccountNumber, BLFont.FONT_NORMAL);
			table.addCell(String.valueOf(transaction.getAccount()), BLFont.FONT_NORMAL);

			// Cheque payments replace the IBAN and BIC cells with empty cells.
			boolean isChequePayment = DtazvApi.isChequePaymentType(paymentType);
			if (isChequePayment) {
				// cheque payments show no IBAN/BIC
				table.addCell("", BLFont.FONT_NORMAL);
				table.addCell("", BLFont.FONT_NORMAL);
			} else {
				String iban = transaction.getIban();
				// A single leading slash is stripped before validation, so "/X" is checked and
				// printed as "X".
				if (iban != null && !iban.isEmpty() && iban.charAt(0) == '/') {
					iban = iban.substring(1);
				}
				// Null, empty or valid values are labelled IBAN and formatted; a non-empty value
				// failing the check is labelled as an account number and printed unchanged.
				if (iban == null || iban.isEmpty() || IbanUtil.checkIban(iban)) {
					table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.iban"), BLFont.FONT_NORMAL);
					iban = IbanUtil.formatIBAN(iban);
				} else {
					// not valid IBAN - display account instead
					table.addCell(textAccountNumber, BLFont.FONT_NORMAL);
				}

				table.addCell((iban == null) ? "" : iban, BLFont.FONT_NORMAL);
			}

			String textBlz = PaymentPrinterMessages.getString(locale, "PaymentPrinter.blz");
			// The originator bank code is taken from the payment, so it is the same for every
			// transaction of that payment.
			String originatorBlz = String.valueOf(payment.getBlz());
			table.addCell(textBlz, BLFont.FONT_NORMAL);
			table.addCell(originatorBlz, BLFont.FONT_NORMAL);

			if (isChequePayment) {
				// cheque payments show no IBAN/BIC
				table.addCell("", BLFont.FONT_NORMAL);
				table.addCell("", BLFont.FONT_NORMAL);
			} else {
				String bic = transaction.getBic();
				// A BIC field starting with "///" is labelled as a bank code instead of a BIC.
				if (bic != null && bic.startsWith("///")) {
					table.addCell(textBlz, BLFont.FONT_NORMAL);
				} else {
					table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.bic"), BLFont.FONT_NORMAL);
				}
				table.addCell((bic == null) ? "" : bic, BLFont.FONT_NORMAL);
			}

			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.currency"), BLFont.FONT_NORMAL);
			if (transaction.getAccountCurrency() != null) {
				table.addCell(transaction.getAccountCurrency(), BLFont.FONT_NORMAL);
			} else {
				table.addCell("", BLFont.FONT_NORMAL);
			}

			// The recipient bank block is printed when any of the four bank lines or the bank
			// country is non-empty; otherwise all its right-hand cells stay empty.
			boolean isBankAddressPresent = (transaction.getBank() != null && !transaction.getBank().isEmpty())
					|| (transaction.getBank2() != null && !transaction.getBank2().isEmpty())
					|| (transaction.getBank3() != null && !transaction.getBank3().isEmpty())
					|| (transaction.getBank4() != null && !transaction.getBank4().isEmpty())
					|| (transaction.getBankCountry() != null && !transaction.getBankCountry().isEmpty());
			if (isBankAddressPresent) {
				table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.bank"), BLFont.FONT_NORMAL);
				table.addCell(transaction.getBank(), BLFont.FONT_NORMAL);
			} else {
				table.addCell("", BLFont.FONT_NORMAL);
				table.addCell("", BLFont.FONT_NORMAL);
			}
			// The left half of this row always shows the bank label with the fixed unknown text,
			// while the right half continues the recipient bank address.
			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.bank"), BLFont.FONT_NORMAL);
			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.unknown"), BLFont.FONT_NORMAL);
			table.addCell("", BLFont.FONT_NORMAL);
			if (isBankAddressPresent) {
				table.addCell(transaction.getBank2(), BLFont.FONT_NORMAL);
			} else {
				table.addCell("", BLFont.FONT_NORMAL);
			}

			// ESU payments drop this whole row, so both the company number and the recipient
			// bank's street line are omitted for them.
			if (!isEsuPayment) {
				table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.companyNumber"), BLFont.FONT_NORMAL);
				if (payment.getCompanyCode() != 0) {
					table.addCell(Integer.toString(payment.getCompanyCode()), BLFont.FONT_NORMAL);
				} else {
					table.addCell("", BLFont.FONT_NORMAL);
				}
				if (isBankAddressPresent) {
					table.addCell(textStreet, BLFont.FONT_NORMAL);
					table.addCell(transaction.getBank3(), BLFont.FONT_NORMAL);
				} else {
					table.addCell("", BLFont.FONT_NORMAL);
					table.addCell("", BLFont.FONT_NORMAL);
				}
			}

			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.contact"), BLFont.FONT_NORMAL);
			table.addCell(transaction.getContact(), BLFont.FONT_NORMAL);
			if (isBankAddressPresent) {
				table.addCell(textTown, BLFont.FONT_NORMAL);
				table.addCell(transaction.getBank4(), BLFont.FONT_NORMAL);
			} else {
				table.addCell("", BLFont.FONT_NORMAL);
				table.addCell("", BLFont.FONT_NORMAL);
			}

			// Zero customer and company numbers are treated as unset and printed as empty cells.
			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.customerNumber"), BLFont.FONT_NORMAL);
			if (payment.getCustomerNumber() != 0) {
				table.addCell(Long.toString(payment.getCustomerNumber()), BLFont.FONT_NORMAL);
			} else {
				table.addCell("", BLFont.FONT_NORMAL);
			}
			if (isBankAddressPresent) {
				table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.country"), BLFont.FONT_NORMAL);
				table.addCell(transaction.getBankCountry(), BLFont.FONT_NORMAL);
			} else {
				table.addCell("", BLFont.FONT_NORMAL);
				table.addCell("", BLFont.FONT_NORMAL);
			}

			table.setDefaultColspan(4);
			table.addCell("", BLFont.FONT_NORMAL);
			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.paymentData"), BLFont.FONT_BOLD);

			table.setDefaultColspan(1);
			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.amount"), BLFont.FONT_NORMAL);

			// Instruction code 4 equal to 91 marks a counter-value payment: the amount is
			// formatted in the account currency and a note naming the transaction currency spans
			// the two right-hand columns.
			boolean isCounterValue = "91".equals(Byte.toString(transaction.getInstructionCode4()));
			Currency currency;
			// The currency chosen here is reused for transit message amounts below: EUR for
			// counter-value payments, else the transaction currency.
			if (isCounterValue) {
				currency = Currency.getInstance("EUR");
				table.addCell(PaymentUtils.formatAmount(transaction.getAmount(), Currency.getInstance(transaction.getAccountCurrency()), locale), BLFont.FONT_NORMAL);
				table.setDefaultColspan(2);
				table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.counterValuePayment", transaction.getCurrency()), BLFont.FONT_NORMAL);
				table.setDefaultColspan(1);
			} else {
				currency = Currency.getInstance(transaction.getCurrency());
				table.addCell(PaymentUtils.formatAmount(transaction.getAmount(), currency, locale), BLFont.FONT_NORMAL);
				table.addCell("", BLFont.FONT_NORMAL);
				table.addCell("", BLFont.FONT_NORMAL);
			}

			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.paymentType"), BLFont.FONT_NORMAL);
			// An unknown payment type key falls back to the TYPE_00 description instead of an
			// empty cell.
			DtazvPaymentType dtazvPaymentType = DtazvPaymentType.getForKey(paymentType);
			if (dtazvPaymentType == null) {
				table.addCell(DtazvPaymentType.TYPE_00.getDescription(locale), BLFont.FONT_NORMAL);
			} else {
				table.addCell(dtazvPaymentType.getDescription(locale));
			}

			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.executionDate"), BLFont.FONT_NORMAL);
			// The transaction's own execution date wins; the payment-level date is used only when
			// it is null, and an empty cell when both are missing.
			Date date = transaction.getExecutionDate();
			if (date == null) {
				date = payment.getExecutionDate();
			}
			if (date != null) {
				table.addCell(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date), BLFont.FONT_NORMAL);
			} else {
				table.addCell("", BLFont.FONT_NORMAL);
			}

			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.orderType"), BLFont.FONT_NORMAL);
			table.addCell(orderOrFileType, BLFont.FONT_NORMAL);

			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.reference"), BLFont.FONT_NORMAL);
			table.addCell(transaction.getReference(), BLFont.FONT_NORMAL);

			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.purpose"), BLFont.FONT_NORMAL);
			table.setDefaultColspan(3);
			table.addCell(transaction.getPurpose(), BLFont.FONT_NORMAL);
			table.setDefaultColspan(1);

			String[] additionalPurposeLines = {transaction.getPurpose2(), transaction.getPurpose3(), transaction.getPurpose4()};
			for (String content : additionalPurposeLines) {
				if (content != null && !content.isEmpty()) {
					table.addCell("", BLFont.FONT_NORMAL);
					table.setDefaultColspan(3);
					table.addCell(content, BLFont.FONT_NORMAL);
					table.setDefaultColspan(1);
				}
			}

			// Cheque payments add the order comment, plus its second line when that is non-empty.
			if (isChequePayment) {
				table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.orderComment"), BLFont.FONT_NORMAL);
				table.setDefaultColspan(3);
				table.addCell(transaction.getOrderComment(), BLFont.FONT_NORMAL);
				table.setDefaultColspan(1);

				if (transaction.getOrderComment2() != null && !transaction.getOrderComment2().isEmpty()) {
					table.addCell("", BLFont.FONT_NORMAL);
					table.setDefaultColspan(3);
					table.addCell(transaction.getOrderComment2(), BLFont.FONT_NORMAL);
					table.setDefaultColspan(1);
				}
			}

			// The fee account row appears only for non-ESU payments with a positive fee bank code,
			// shown as code/account/currency, e.g. 100, 42 and EUR give "100/42/EUR".
			if (!isEsuPayment && transaction.getFeeBlz() > 0) {
				String feeAccountDisplayName = String.valueOf(transaction.getFeeBlz()) + "/" + transaction.getFeeAccount() + "/" + transaction.getFeeCurrency();
				table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.feeAccount"), BLFont.FONT_NORMAL);
				table.setDefaultColspan(3);
				table.addCell(feeAccountDisplayName, BLFont.FONT_NORMAL);
				table.setDefaultColspan(1);
			}

			table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.feeType"), BLFont.FONT_NORMAL);
			table.setDefaultColspan(3);
			// An unknown fee type key falls back to the TYPE_00 description.
			DtazvFeeType feeType = DtazvFeeType.getByKey(Byte.toString(transaction.getFeeType()));
			if (feeType == null) {
				table.addCell(DtazvFeeType.TYPE_00.getDescription(locale), BLFont.FONT_NORMAL);
			} else {
				table.addCell(feeType.getDescription(locale), BLFont.FONT_NORMAL);
			}
			table.setDefaultColspan(1);

			// Instruction codes and free-text instructions are skipped for ESU and cheque
			// payments.
			if (!isEsuPayment && !isChequePayment) {
				DtazvInstructionCode instrCode1 = DtazvInstructionCode.getByKey(Byte.toString(transaction.getInstructionCode()));
				DtazvInstructionCode instrCode2 = DtazvInstructionCode.getByKey(Byte.toString(transaction.getInstructionCode2()));
				DtazvInstructionCode instrCode3 = DtazvInstructionCode.getByKey(Byte.toString(transaction.getInstructionCode3()));
				DtazvInstructionCode instrCode4 = DtazvInstructionCode.getByKey(Byte.toString(transaction.getInstructionCode4()));
				// The four instruction-code rows are printed together when at least one code is
				// known and not TYPE_00; within that block unknown or TYPE_00 codes show as empty
				// cells.
				if ((instrCode1 != null && instrCode1 != DtazvInstructionCode.TYPE_00)
						|| (instrCode2 != null && instrCode2 != DtazvInstructionCode.TYPE_00)
						|| (instrCode3 != null && instrCode3 != DtazvInstructionCode.TYPE_00)
						|| (instrCode4 != null && instrCode4 != DtazvInstructionCode.TYPE_00)) {
					table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.instrCode1"), BLFont.FONT_NORMAL);
					table.setDefaultColspan(3);
					if (instrCode1 != null && instrCode1 != DtazvInstructionCode.TYPE_00) {
						table.addCell(instrCode1.getDescription(locale), BLFont.FONT_NORMAL);
					} else {
						table.addCell("", BLFont.FONT_NORMAL);
					}
					table.setDefaultColspan(1);

					table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.instrCode2"), BLFont.FONT_NORMAL);
					table.setDefaultColspan(3);
					if (instrCode2 != null && instrCode2 != DtazvInstructionCode.TYPE_00) {
						table.addCell(instrCode2.getDescription(locale), BLFont.FONT_NORMAL);
					} else {
						table.addCell("", BLFont.FONT_NORMAL);
					}
					table.setDefaultColspan(1);

					table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.instrCode3"), BLFont.FONT_NORMAL);
					table.setDefaultColspan(3);
					if (instrCode3 != null && instrCode3 != DtazvInstructionCode.TYPE_00) {
						table.addCell(instrCode3.getDescription(locale), BLFont.FONT_NORMAL);
					} else {
						table.addCell("", BLFont.FONT_NORMAL);
					}
					table.setDefaultColspan(1);

					table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.instrCode4"), BLFont.FONT_NORMAL);
					table.setDefaultColspan(3);
					if (instrCode4 != null && instrCode4 != DtazvInstructionCode.TYPE_00) {
						table.addCell(instrCode4.getDescription(locale), BLFont.FONT_NORMAL);
					} else {
						table.addCell("", BLFont.FONT_NORMAL);
					}
					table.setDefaultColspan(1);
				}

				// Free-text instructions get their own row only when non-empty.
				String additionalInfo = transaction.getInstructions();
				if (additionalInfo != null && !additionalInfo.isEmpty()) {
					table.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.instructions"), BLFont.FONT_NORMAL);
					table.setDefaultColspan(3);
					table.addCell(transaction.getInstructions(), BLFont.FONT_NORMAL);
					table.setDefaultColspan(1);
				}
			}

			List<DTAZVMessage> messages = transaction.getMessages();
			boolean hasMessages = messages != null && !messages.isEmpty();

			// The main table is added first, so the messages table always follows the transaction
			// it belongs to.
			document.addTable(table);

			if (hasMessages) {
				BLTable<?> messagesTable = PDFCreator.getInstance().createTable(3);
				messagesTable.setBorder(BLBorder.NO_BORDER);
				messagesTable.setWidth(100.0F);
				messagesTable.setWidths(new int[] { 40, 40, 20 });

				messagesTable.setDefaultColspan(3);
				messagesTable.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.messages"), BLFont.FONT_BOLD);
				messagesTable.setDefaultColspan(1);
				messagesTable.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.type"), BLFont.FONT_BOLD);
				messagesTable.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.messageDescription"), BLFont.FONT_BOLD);
				messagesTable.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.amount"), BLFont.FONT_BOLD);

				// Only capital and transit messages are printed; any other message subtype adds no
				// row.
				for (DTAZVMessage message : messages) {
					if (message instanceof DTAZVCapitalMessage) {
						DTAZVCapitalMessage capitalMessage = (DTAZVCapitalMessage) message;
						messagesTable.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.capitalType"), BLFont.FONT_NORMAL);
						messagesTable.addCell(capitalMessage.getDescription(), BLFont.FONT_NORMAL);
						// Capital message amounts always use the transaction currency, even for
						// counter-value payments.
						messagesTable.addCell(PaymentUtils.formatAmount(BigDecimal.valueOf(capitalMessage.getAmount()), Currency.getInstance(transaction.getCurrency()), locale), BLFont.FONT_NORMAL);
					} else if (message instanceof DTAZVTransitMessage) {
						DTAZVTransitMessage transitMessage = (DTAZVTransitMessage) message;
						messagesTable.addCell(PaymentPrinterMessages.getString(locale, "PaymentPrinter.transitType"), BLFont.FONT_NORMAL);
						messagesTable.addCell(transitMessage.getBuyDesciption(), BLFont.FONT_NORMAL);
						// Transit message amounts use the currency chosen above, so they show EUR
						// when the transaction is a counter-value payment.
						messagesTable.addCell(PaymentUtils.formatAmount(BigDecimal.valueOf(transitMessage.getBuyPrice()), currency, locale), BLFont.FONT_NORMAL);
					}
				}

				document.addTable(messagesTable);
			}

		}
	}
}

/*
 * Holds, validates and converts the fields of one DTAZV foreign transfer for a Play form, using a
 * DTAZVPayment record (paymentData) that carries a single transaction. Stored payments enter
 * through loadPayment, which parses the raw bytes, and loadPaymentDataInfo, which copies the
 * record and its first transaction into the public fields. Submitted input goes through
 * internalValidate, which normalizes text to the DTAZV character rules and collects field errors.
 * loadPaymentHandler then writes the fields back into paymentData and logs changed values. Static
 * helpers load the user's originators and recipients and build a Base64 JSON block of client-side
 * settings.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.routes;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.CountriesLoader;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.FormSettings;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.PermissionsLoader;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.dta.api.DtazvApi;
import de.garvovio.banking.dta.api.DtazvOriginatorData;
import de.garvovio.banking.dta.api.DtazvRecipientData;
import de.garvovio.banking.payments.api.BicLoader;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.format.dta.DTAReader;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.dta.DTAZVTransaction;
import de.garvovio.format.dta.DtazvPaymentType;
import de.garvovio.iban.IbanUtil;
import de.garvovio.validation.RegularExpressions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;

import play.data.Form;
import play.data.FormFactory;
import play.data.validation.Constraints;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Play's form binding fills and reads the public fields; the base class PaymentForm supplies the
 * shared ones such as originatorName, recipientName, amount, currency, executionDate and isUrgent.
 */
public final class DtazvPaymentForm extends PaymentForm {

	/** Supported payment types for AZV payments. */
	public static final PaymentTransferType.PmtType[] PMT_TYPES = new PaymentTransferType.PmtType[] { PaymentTransferType.PmtType.DTAZV_TRANSFER };

	/** DTZV limit for non EUE payments */
	public static final BigDecimal MAX_AMOUNT = new BigDecimal("99999999999999.999");

	/** DTAZV limit for EUE payments */
	public static final BigDecimal EUE_MAX_AMOUNT = BigDecimal.valueOf(50000L);

	/**
	 * Tests membership in PMT_TYPES, which holds only DTAZV_TRANSFER, so every other type and null
	 * give false.
	 */
	public static boolean isAzvPmtType(PaymentTransferType.PmtType pmtType) {
		return Arrays.asList(PMT_TYPES).contains(pmtType);
	}

	/**
	 * Loads all originators of the specified user.
	 * 
	 * @param user The user for whom we are retrieving originators.
	 * @return List of originators.
	 */
	public static List<DtazvOriginatorData> loadOriginators(User user) {
		List<DtazvOriginatorData> originators = new ArrayList<>();

		// Collects DTAZV originators from all of the user's tenants, so a multi-tenant user gets
		// one merged list.
		List<PaymentOriginator> paymentOriginators = PaymentOriginator
				.findOriginatorsForPaymentType(PaymentType.DTAZV, user.getTenants());
		for (PaymentOriginator po : paymentOriginators) {
			DtazvOriginatorData dod = new DtazvOriginatorData();
			// An originator whose data cannot be read is logged and left out, so the list may be
			// shorter than the number of stored originators.
			try {
				dod.setPaymentOriginator(po);
				originators.add(dod);
			} catch (IOException e) {
				BLLoggerPlay.error("Failed to load SEPA originator with ID: " + po.getId(), e);
			}
		}

		// Sorts by name with String.compareTo, which is case-sensitive: "Zeta" sorts before
		// "alpha" because upper-case letters have lower code points.
		Collections.sort(originators, (o1, o2) -> {
			if (o1 == null && o2 == null) {
				return 0;
			}
			if (o1 == null) {
				return 1;
			}
			if (o2 == null) {
				return -1;
			}
			String s1 = o1.getName();
			String s2 = o2.getName();
			return s1.compareTo(s2);
		});

		return originators;
	}

	/**
	 * Loads a sequence of originators of the specified user.
	 * 
	 * @param user The user for which to load originators.
	 * @param addEmptyValue If true, an option to leave the choice of the originator open will be available.
	 * @return List of originators.
	 */
	public static Seq<Tuple2<String, String>> loadOriginatorSequence(User user, boolean addEmptyValue) {
		// Each tuple is (value, label) for a select box: the value is the originator id as text
		// and the label is the display name.
		List<Tuple2<String, String>> list = new ArrayList<>();
		if (addEmptyValue) {
			// The "-1" entry gives the no-choice option; loadSelectedOriginator rejects ids of
			// zero or less with error.required, so submitting it counts as a missing originator.
			list.add(Scala.Tuple("-1", ""));
		}
		List<DtazvOriginatorData> originators = loadOriginators(user);
		for (DtazvOriginatorData o : originators) {
			// The label is the originator name passed through Utils.addZWNJ; the list comes
			// already sorted from loadOriginators.
			list.add(Scala.Tuple(o.getPaymentOriginator().getId().toString(), Utils.addZWNJ(o.getName())));
		}
		return Scala.toSeq(list);
	}

	/**
	 * Returns the current count of recipients for a given user.
	 * 
	 * @param user
	 * @return DTAZV recipients count
	 */
	public static int getRecipientsCount(User user) {
		// Counts only DTAZV recipients, summed over all of the user's tenants.
		List<PaymentType> paymentTypeList = new ArrayList<>();
		paymentTypeList.add(PaymentType.DTAZV);
		return PaymentRecipient.countRecipientsForPaymentTypes(paymentTypeList, user.getTenants());
	}

	/**
	 * Loads all recipients of the specified user.
	 * 
	 * @param user The user for whom we are retrieving recipients.
	 * @return List of recipients.
	 */
	public static List<DtazvRecipientData> loadRecipients(User user) {
		List<DtazvRecipientData> recipients = new ArrayList<>();

		// Mirrors loadOriginators: recipients that fail to load are logged and skipped, and the
		// rest are sorted case-sensitively by display name.
		List<PaymentRecipient> paymentRecipients = PaymentRecipient.findRecipientsForPaymentType(PaymentType.DTAZV,
				user.getTenants());
		for (PaymentRecipient pr : paymentRecipients) {
			DtazvRecipientData drd = new DtazvRecipientData();
			try {
				drd.setPaymentRecipient(pr);
				recipients.add(drd);
			} catch (IOException e) {
				BLLoggerPlay.error("Failed to load recipient with ID " + pr.getId(), e);
			}
		}

		Collections.sort(recipients, (o1, o2) -> {
			if (o1 == null && o2 == null) {
				return 0;
			}
			if (o1 == null) {
				return 1;
			}
			if (o2 == null) {
				return -1;
			}
			String s1 = o1.getDisplayName();
			String s2 = o2.getDisplayName();
			return s1.compareTo(s2);
		});

		return recipients;
	}

	/**
	 * Tells whether the given field should be enabled for the user.
	 *
	 * @param field The field name to check.
	 * @param operator The current user.
	 * @return True if the field is enabled.
	 */
	public static boolean isFieldEnabled(String field, User operator) {
		// Preferences are read in the PAYMENTS scope for this operator on every call, with no
		// caching between calls.
		DatabasePreferenceStore dps = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, operator);

		boolean allowOriginatorRecording = dps.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
		boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(operator);

		// The originator address and contact fields are editable only when free originator
		// recording is allowed; otherwise they come from the chosen stored originator.
		if ("originatorName2".equals(field) || "originatorStreet".equals(field) || "originatorTown".equals(field)
				|| "originatorContact".equals(field)) {
			return allowOriginatorRecording;
		}
		else if ("recipientCountryCode".equals(field) || "recipientBankCountryCode".equals(field)
				|| "recipientAccount".equals(field) || "recipientBankCode".equals(field)
				|| "recipientName2".equals(field) || "recipientStreet".equals(field) || "recipientTown".equals(field)
				|| "recipientBankName".equals(field) || "recipientBankName2".equals(field)
				|| "recipientBankStreet".equals(field) || "recipientBankTown".equals(field)) {
			return allowRecipientRecording;
		}
		else {
			return true;
		}
	}

	/**
	 * Loads the JavaScript parameter string for this form containing settings for use on the client side.
	 * 
	 * @param user The operator who is executing the payment.
	 * @param messages The output messages.
	 * @param isNew Whether the payment is new or existing.
	 * @param formHasError Whether the form has to be displayed with an error.
	 * @return The JavaScript parameter string.
	 */
	public static String loadJsParameters(User user, Messages messages, boolean isNew, boolean formHasError) {
		DatabasePreferenceStore dps = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
		// A new payment always allows the recipient data to be overwritten; for an existing
		// payment the preference decides.
		boolean overwriteRecipientData = isNew || dps.getBoolean(PreferenceConstants.OVERWRITE_RECIPIENT_DATA);
		boolean allowOriginatorRecording = dps.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
		// Account and originator are prefilled only for new payments, and only when the preference
		// differs from NONE. A missing preference also counts as different: "NONE".equals(null) is
		// false, so isNew alone makes this true.
		boolean initializeAccountAndOriginator = isNew && !PreferenceConstants.InitializationOfAccAndOrig.NONE.name()
				.equals(dps.getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG));
		ObjectNode jsObject = Json.newObject();
		jsObject.put("initializeAccountAndOriginator", initializeAccountAndOriginator);
		jsObject.put("hasError", formHasError);
		jsObject.put("isNew", isNew);
		jsObject.put("overwriteRecipientData", overwriteRecipientData);
		jsObject.put("showRecipientWithAccountNumber",
				dps.getBoolean(PreferenceConstants.DISPLAY_RECIPIENTS_WITH_ACCOUNT_NUMBER));
		// The search URLs are built by reverse routing with fixed arguments and handed to the
		// client as plain strings.
		jsObject.put("searchOriginatorsUrl",
				routes.Payments.findOriginators("SEARCH", 999, "DTAZV").toString());
		jsObject.put("searchRecipientsUrl",
				routes.Payments.findRecipients("SEARCH", 999, "DTAZV").toString());
		jsObject.put("searchOriginatorCustomerNumberUrl",
				routes.Payments.findDtazvCustomerNumberForOriginatorAccount(999).toString());
		jsObject.put("displayNameLocalized",
				BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.displayName"));
		PermissionsLoader.AccountType accountType = PermissionsLoader.AccountType.GERMAN;
		ArrayNode accountsNode = jsObject.putArray("accounts");
		// Only accounts that carry one of the two given permission keys and are of the German
		// account type are offered.
		for (Account account : new PermissionsLoader(user).loadAccounts(
				new String[] { "AZV", "XCT:DE_dtazv" }, accountType)) {
			ObjectNode q = accountsNode.addObject();
			q.put("accountId", account.getId());
			if (account.getCurrency() != null && !account.getCurrency().isEmpty()) {
				q.put("currency", account.getCurrency());
			}
			if (account.getAccountHolder() != null && !account.getAccountHolder().isEmpty()) {
				// The holder is converted with the same 35-character DTAZV rule that
				// internalValidate applies to originatorName, so a prefilled holder already passes
				// the character check.
				q.put("holder", convertToDtazvStringFormat(account.getAccountHolder(), 35));
			}
			// With free originator recording the client fills a name into the text field;
			// otherwise it selects an originator id, which loadSelectedOriginator later reads back
			// out of originatorName.
			if (account.getDtazvOriginator() != null) {
				if (allowOriginatorRecording) {
					q.put("defaultOriginator", account.getDtazvOriginator().getName());
				}
				else {
					q.put("defaultOriginator", account.getDtazvOriginator().getId());
				}
			}
			// Tenant ids are sent only when the user has more than one tenant, since the client
			// needs them only then to match accounts to originators and recipients.
			if (user.getTenants().size() > 1) {
				q.put("tenantId", account.getBank().getTenant().getId());
			}
		}
		ArrayNode originatorsNode = jsObject.putArray("originators");
		List<DtazvOriginatorData> originators = loadOriginators(user);
		for (DtazvOriginatorData od : originators) {
			ObjectNode q = originatorsNode.addObject();
			q.put("id", od.getPaymentOriginator().getId());
			if (user.getTenants().size() > 1) {
				q.put("tenantId", od.getPaymentOriginator().getTenant().getId());
			}
			if (od.getDefaultAccount() != null) {
				q.put("defaultAccountId", od.getDefaultAccount().getId());
			}
			q.put("name", od.getName());
			q.put("name2", od.getName2());
			q.put("street", od.getStreet());
			q.put("town", od.getTown());
			q.put("contact", od.getContact());
		}
		// Recipients are sent only in the multi-tenant case and only as id/tenant pairs; names are
		// fetched through searchRecipientsUrl instead.
		if (user.getTenants().size() > 1) {
			ArrayNode recipientsNode = jsObject.putArray("recipients");
			List<DtazvRecipientData> recipients = loadRecipients(user);
			for (DtazvRecipientData rd : recipients) {
				recipientsNode.addObject().put("id", rd.getPaymentRecipient().getId()).put("tenantId",
						rd.getPaymentRecipient().getTenant().getId());
			}
		}
		// Json.asciiStringify escapes non-ASCII characters, so encoding the text as US-ASCII loses
		// nothing before the Base64 step.
		return Base64.getEncoder().encodeToString(Json.asciiStringify(jsObject).getBytes(StandardCharsets.US_ASCII));
	} // loadJsParameters

	/**
	 * Parsed payment record; null until loadPayment or a constructor sets it, and
	 * loadPaymentHandler creates an empty one when none exists. Only its first transaction is read
	 * or written.
	 */
	private DTAZVPayment paymentData;

	/**
	 * When true, the transaction currency is counterValueCurrency, instruction code 4 is written
	 * as 91, and reading a record back with code 91 sets this flag and resets currency to EUR.
	 */
	public boolean counterValue;
	public String counterValueCurrency = "EUR";

	public String purpose2;
	public String purpose3;
	public String purpose4;

	/**
	 * Bound as text and parsed as a byte in loadPaymentHandler, so it must be a whole number from
	 * -128 to 127 by then; internalValidate checks it against DtazvPaymentType or sets it to "11"
	 * for urgent payments.
	 */
	@Constraints.Required
	public String azvPaymentType;

	public String originatorName2;
	public String originatorStreet;
	public String originatorTown;
	public String originatorContact;
	public String originatorReference;
	public String originatorCustomerNumber;

	public String recipientName2;
	public String recipientStreet;
	public String recipientTown;
	public String recipientCountryCode;
	public String recipientOrderComment1;
	public String recipientOrderComment2;

	public String recipientBankName;
	public String recipientBankName2;
	public String recipientBankStreet;
	public String recipientBankTown;
	public String recipientBankCountryCode;
	public String recipientBankNameDisplay;
	/**
	 * Optional; when it is null or the account lacks German numbers, loadPaymentHandler writes a
	 * zero fee account, bank code and null currency.
	 */
	public Integer feeAccountId;
	public String feeType;
	public String instructionCode1;
	public String instructionCode2;
	public String instructionCode3;
	public String instructionCode4;
	public String instructionAdditionalInfo;

	/** Default constructor for the Play Framework. */
	public DtazvPaymentForm() {
		// Leaves paymentData null; loadPaymentHandler reads it from the stored bytes or creates it
		// when first needed.
		super();
	}

	/**
	 * Constructor for initial input
	 * 
	 * @param usageContext The context for the current payment.
	 * @param pmtType The payment type of the current payment.
	 * @param folder Optional payment folder for the current payment.
	 */
	public DtazvPaymentForm(PaymentContextType usageContext, PaymentTransferType.PmtType pmtType, PaymentFolder folder, boolean modifyRecipientData) throws PaymentException {
		super(usageContext, pmtType, folder, modifyRecipientData);

		// A new payment starts with exactly one empty transaction, because getTransaction and
		// loadPaymentHandler work only on the first one.
		paymentData = new DTAZVPayment();
		paymentData.getTransactions().add(new DTAZVTransaction());
		isUrgent = isUrgentPmtType(pmtType);
		currency = "EUR";
		counterValueCurrency = "EUR";
		// If the base constructor preselected an originator account, its German account number
		// becomes the default customer number.
		if (originatorAccountId != null) {
			Account oa = DB.find(Account.class, originatorAccountId);
			if (oa != null) {
				originatorCustomerNumber = oa.getGermanAccountNumber();
			}
		}
	}

	/**
	 * @param dataVO The database value object of the payment.
	 * @param overwriteRecipientData If true, the recipient name is taken from the payment data as is.
	 * @param modifyRecipientData Whether the form is being used to modify recipient data.
	 */
	public DtazvPaymentForm(Object dataVO, boolean overwriteRecipientData, boolean modifyRecipientData) throws PaymentException {
		super(dataVO, modifyRecipientData);

		// loadPayment must run first: loadPaymentDataInfo reads paymentData, and
		// fillInBankNameForDisplaying needs the recipientBankCode that loadPaymentDataInfo sets.
		loadPayment();
		loadPaymentDataInfo(overwriteRecipientData);
		fillInBankNameForDisplaying();
	}

	/**
	 * @param dataVO The database value object of the payment.
	 * @param paymentData Data for the payment.
	 * @param overwriteRecipientData If true, the recipient name is taken from the payment data as is.
	 * @param modifyRecipientData Whether the form is being used to modify recipient data.
	 */
	public DtazvPaymentForm(Object dataVO, DTAZVPayment paymentData, boolean overwriteRecipientData, boolean modifyRecipientData) throws PaymentException {
		super(dataVO, modifyRecipientData);

		// The record is used as given, without reparsing the stored bytes.
		this.paymentData = paymentData;
		loadPaymentDataInfo(overwriteRecipientData);
		isUrgent = isUrgentPmtType(getPmtType());

		fillInBankNameForDisplaying();
		// Runs after loadPaymentDataInfo, so when the originator account is found its German
		// account number replaces the customer number just read from the record.
		if (originatorAccountId != null) {
			Account oa = DB.find(Account.class, originatorAccountId);
			if (oa != null) {
				originatorCustomerNumber = oa.getGermanAccountNumber();
			}
		}
	}

	/**
	 * Sets the display name only when recipientBankCode matches the BIC pattern and BicLoader
	 * knows the bank; otherwise recipientBankNameDisplay keeps its value, which is null by
	 * default.
	 */
	private void fillInBankNameForDisplaying() {
		if (recipientBankCode != null && RegularExpressions.BIC.matches(recipientBankCode)) {
			String sclBank = BicLoader.getInstance().getBankName(recipientBankCode);
			if (sclBank != null) {
				recipientBankNameDisplay = sclBank;
			}
		}
	}

	/**
	 * @param user The current user of the banking application.
	 * @return The PaymentHandler for this payment.
	 */
	@Override
	public PaymentHandler<?> loadPaymentHandler(User user) throws PaymentException {
		// A form bound from a request has no paymentData yet, so the stored bytes are parsed
		// first; without stored bytes paymentData stays null.
		if (paymentData == null) {
			loadPayment();
		}

		// A freshly created record has no earlier values, so virginPaymentData suppresses every
		// reportFieldChange call below.
		boolean virginPaymentData = false;
		if (paymentData == null) {
			paymentData = new DTAZVPayment();
			paymentData.getTransactions().add(new DTAZVTransaction());
			virginPaymentData = true;
		}

		Account originatorAccount = DB.find(Account.class, originatorAccountId);

		if (originatorAccount != null && originatorAccount.getGermanBankCode() != null) {
			// internalValidate requires an 8-character German bank code, and the largest such
			// number, 99999999, fits in an int.
			paymentData.setBlz(Integer.parseInt(originatorAccount.getGermanBankCode()));
		}

		if (!virginPaymentData) {
			reportFieldChange(Logger.PaymentField.ORIGINATOR, paymentData.getOriginator(), originatorName);
		}
		paymentData.setOriginator(originatorName);
		paymentData.setOriginator2(originatorName2);
		paymentData.setOriginator3(originatorStreet);
		paymentData.setOriginator4(originatorTown);
		// Throws NumberFormatException on null or non-numeric text, so this relies on
		// internalValidate having accepted the customer number as a positive number.
		paymentData.setCustomerNumber(Long.parseLong(originatorCustomerNumber));

		if (!virginPaymentData) {
			reportFieldChange(Logger.PaymentField.EXECUTION_DATE, paymentData.getExecutionDate(), executionDate);
		}
		paymentData.setExecutionDate(executionDate);

		DTAZVTransaction transaction = getTransaction();
		if (transaction != null) {
			if (originatorAccount != null) {
				if (originatorAccount.getGermanAccountNumber() != null) {
					transaction.setAccount(Long.parseLong(originatorAccount.getGermanAccountNumber()));
				}
				if (originatorAccount.getGermanBankCode() != null) {
					transaction.setBlz(Integer.parseInt(originatorAccount.getGermanBankCode()));
				}
				transaction.setAccountCurrency(originatorAccount.getCurrency());
			}
			if (recipientAccount != null) {
				// The account is stored with spaces removed and a leading slash, e.g. "AB12 3456
				// 7890" becomes "/AB1234567890"; loadPaymentDataInfo strips the slash again when
				// reading.
				String iban = "/" + recipientAccount.replace(" ", "").trim();
				if (!virginPaymentData) {
					// Both sides of the comparison are compared without the slash, so an unchanged
					// account is not logged as a change.
					reportFieldChange(Logger.PaymentField.RECIPIENT_ACCOUNT_NUMBER, ((transaction.getIban() == null || !transaction.getIban().startsWith("/")) ? transaction.getIban() : transaction.getIban().substring(1)), iban.substring(1));
				}
				transaction.setIban(iban);
			}
			if (!virginPaymentData) {
				reportFieldChange(Logger.PaymentField.RECIPIENT_BANK_CODE, transaction.getBic(), recipientBankCode);
			}
			transaction.setBic(recipientBankCode);
			if (!virginPaymentData) {
				reportFieldChange(Logger.PaymentField.RECIPIENT, transaction.getRecipient(), recipientName);
			}
			transaction.setRecipient(recipientName);
			transaction.setRecipient2(recipientName2);
			transaction.setRecipient3(recipientStreet);
			transaction.setRecipient4(recipientTown);
			transaction.setRecipientCountry(recipientCountryCode);

			if (!virginPaymentData) {
				reportFieldChange(Logger.PaymentField.AMOUNT, transaction.getAmount(), amount);
			}
			if (amount != null) {
				transaction.setAmount(amount);
			}
			else {
				transaction.setAmount(null);
			}
			// With a counter value the chosen counter-value currency replaces the payment currency
			// in the transaction, and the form's currency field is not stored.
			if (counterValue) {
				if (!virginPaymentData) {
					reportFieldChange(Logger.PaymentField.COUNTER_VALUE_CURRENCY, transaction.getCurrency(), counterValueCurrency);
				}
				transaction.setCurrency(counterValueCurrency);
			}
			else {
				if (!virginPaymentData) {
					reportFieldChange(Logger.PaymentField.CURRENCY, transaction.getCurrency(), currency);
				}
				transaction.setCurrency(currency);
			}

			if (!virginPaymentData) {
				// The old and new purposes are each logged as one string joined by single spaces,
				// skipping empty lines: "Invoice", "", "42" gives "Invoice 42". When the first
				// line is null, the extra lines are not added.
				String oldPurpose = transaction.getPurpose();
				if (oldPurpose != null) {
					if (transaction.getPurpose2() != null && !transaction.getPurpose2().isEmpty()) {
						oldPurpose = oldPurpose + " " + transaction.getPurpose2();
					}
					if (transaction.getPurpose3() != null && !transaction.getPurpose3().isEmpty()) {
						oldPurpose = oldPurpose + " " + transaction.getPurpose3();
					}
					if (transaction.getPurpose4() != null && !transaction.getPurpose4().isEmpty()) {
						oldPurpose = oldPurpose + " " + transaction.getPurpose4();
					}
				}
				String newPurpose = purpose;
				if (newPurpose != null) {
					if (purpose2 != null && !purpose2.isEmpty()) {
						newPurpose = newPurpose + " " + purpose2;
					}
					if (purpose3 != null && !purpose3.isEmpty()) {
						newPurpose = newPurpose + " " + purpose3;
					}
					if (purpose4 != null && !purpose4.isEmpty()) {
						newPurpose = newPurpose + " " + purpose4;
					}
				}
				reportFieldChange(Logger.PaymentField.PURPOSE, oldPurpose, newPurpose);
			}
			transaction.setPurpose(purpose);
			transaction.setPurpose2(purpose2);
			transaction.setPurpose3(purpose3);
			transaction.setPurpose4(purpose4);

			if (!virginPaymentData) {
				reportFieldChange(Logger.PaymentField.EXECUTION_DATE, transaction.getExecutionDate(), executionDate);
			}
			transaction.setExecutionDate(executionDate);
			// azvPaymentType must be a byte-sized number here; a null or non-numeric value throws
			// NumberFormatException.
			transaction.setPaymentType(Byte.parseByte(azvPaymentType));
			transaction.setContact(originatorContact);
			transaction.setReference(originatorReference);
			transaction.setOrderComment(recipientOrderComment1);
			transaction.setOrderComment2(recipientOrderComment2);
			transaction.setBank(recipientBankName);
			transaction.setBank2(recipientBankName2);
			transaction.setBank3(recipientBankStreet);
			transaction.setBank4(recipientBankTown);
			transaction.setBankCountry(recipientBankCountryCode);
			// The three fee fields are set together, or reset together to 0, 0 and null;
			// loadPaymentDataInfo looks up a fee account only when both numbers are non-zero.
			boolean successfullyChangedFeeAccount = false;
			if (feeAccountId != null) {
				Account feeAccount = DB.find(Account.class, feeAccountId);
				if (feeAccount != null && feeAccount.getGermanAccountNumber() != null && feeAccount.getGermanBankCode() != null) {
					transaction.setFeeAccount(Long.parseLong(feeAccount.getGermanAccountNumber()));
					transaction.setFeeBlz(Integer.parseInt(feeAccount.getGermanBankCode()));
					transaction.setFeeCurrency(feeAccount.getCurrency());
					successfullyChangedFeeAccount = true;
				}
			}
			if (!successfullyChangedFeeAccount) {
				transaction.setFeeAccount(0L);
				transaction.setFeeBlz(0);
				transaction.setFeeCurrency(null);
			}

			// A missing fee type or instruction code is written as 0, which loadPaymentDataInfo
			// later reads back as the text "0".
			if (feeType != null) {
				if (!virginPaymentData) {
					reportFieldChange(Logger.PaymentField.FEE_TYPE, Byte.toString(transaction.getFeeType()),feeType);
				}
				transaction.setFeeType(Byte.parseByte(feeType));
			}
			else {
				transaction.setFeeType((byte) 0);
			}
			if (instructionCode1 != null) {
				transaction.setInstructionCode(Byte.parseByte(instructionCode1));
			}
			else {
				transaction.setInstructionCode((byte) 0);
			}
			if (instructionCode2 != null) {
				transaction.setInstructionCode2(Byte.parseByte(instructionCode2));
			}
			else {
				transaction.setInstructionCode2((byte) 0);
			}
			if (instructionCode3 != null) {
				transaction.setInstructionCode3(Byte.parseByte(instructionCode3));
			}
			else {
				transaction.setInstructionCode3((byte) 0);
			}
			// A counter value always writes 91 as instruction code 4, replacing any code 4 the
			// user entered.
			if (counterValue) {
				transaction.setInstructionCode4((byte) 91);
			}
			else {
				if (instructionCode4 != null) {
					transaction.setInstructionCode4(Byte.parseByte(instructionCode4));
				}
				else {
					transaction.setInstructionCode4((byte) 0);
				}
			}
			transaction.setInstructions(instructionAdditionalInfo);
		}
		// paymentData now holds all form values; the handler is chosen from it together with the
		// payment type.
		return PaymentHandler.getHandler(paymentData, getPmtType());
	}

	/**
	 * No urgency for DTA
	 */
	@Override
	public boolean isUrgentPmtType(PaymentTransferType.PmtType pmtType) {
		// The constructors set isUrgent from this method, so they always set it to false for DTAZV
		// forms.
		return false;
	}

	@Override
	public boolean isCredit() {
		return true;
	}

	@Override
	protected PaymentType getPaymentType(User user) {
		return PaymentType.DTAZV;
	}

	@Override
	protected Form<? extends PaymentForm> loadSelectedOriginator(Form<? extends PaymentForm> form, Tenant tenant) {
		// Here originatorName carries the selected originator's id as text, not a name; text that
		// is empty, zero or negative counts as missing.
		if (originatorName == null || originatorName.length() == 0) {
			return form.withError("originatorName", "error.required");
		}
		PaymentOriginator originator;
		try {
			int paymentOriginatorId = Integer.parseInt(originatorName);
			if (paymentOriginatorId <= 0) {
				return form.withError("originatorName", "error.required");
			}
			// The originator must match the id, the given tenant and the DTAZV type at once, so an
			// id from another tenant gives error.originatorNotFound.
			originator = DB.find(PaymentOriginator.class).where()
					.eq("id", paymentOriginatorId)
					.eq("tenant", tenant)
					.eq("paymentType", PaymentType.DTAZV)
					.setMaxRows(1)
					.findOne();
		}
		catch (NumberFormatException nfe) {
			originator = null;
		}
		if (originator == null) {
			return form.withError("originatorName","error.originatorNotFound");
		}
		// The id text in originatorName is replaced by the real name, so later validation and
		// storage see the name.
		originatorName = originator.getName();
		DtazvOriginatorData data = new DtazvOriginatorData();
		try {
			data.setPaymentOriginator(originator);
			originatorName2 = data.getName2();
			originatorStreet = data.getStreet();
			originatorTown = data.getTown();
			originatorContact = data.getContact();
		}
		catch (IOException e) {
			BLLoggerPlay.warning("Failed to load DTAZV originator!", e);
		}
		return form;
	}

	@Override
	protected Form<? extends PaymentForm> loadSelectedRecipient(Form<? extends PaymentForm> form, User user,
			Tenant tenant) {
		form.withGlobalError("");
		if (recipientName == null || recipientName.length() == 0) {
			return form.withError("recipientName", "error.required");
		}
		// The lookup by display name comes first; a plain-name match is used only when exactly one
		// recipient has that name, so two recipients named "Smith" give error.recipientNotFound.
		PaymentRecipient recipient = PaymentRecipient.findRecipientByDisplayName(PaymentType.DTAZV, recipientName, tenant);
		if (recipient == null) {
			List<PaymentRecipient> recipients = PaymentRecipient.findRecipientByName(PaymentType.DTAZV, recipientName, tenant);
			if (recipients.size() == 1) {
				recipient = recipients.get(0);
			}
		}
		if (recipient == null) {
			return form.withError("recipientName", "error.recipientNotFound");
		}
		// The account and bank code come straight from the stored recipient and overwrite any
		// values typed in the form.
		recipientName = recipient.getName();
		recipientAccount = recipient.getAccountNumber();
		recipientBankCode = recipient.getBankCode();

		DtazvRecipientData recipientData = new DtazvRecipientData();
		try {
			recipientData.setPaymentRecipient(recipient);
			recipientName2 = recipientData.getName2();
			recipientStreet = recipientData.getStreet();
			recipientTown = recipientData.getTown();
			recipientCountryCode = recipientData.getCountry();

			recipientBankName = recipientData.getBankName();
			recipientBankName2 = recipientData.getBankName2();
			recipientBankStreet = recipientData.getBankStreet();
			recipientBankTown = recipientData.getBankTown();
			recipientBankCountryCode = recipientData.getBankCountry();
		}
		catch (IOException e) {
			BLLoggerPlay.warning("Failed to load DTAZV recipient!", e);
		}
		return form;
	}

	@Override
	protected Form<? extends PaymentForm> internalValidate(Form<? extends PaymentForm> displayForm, Messages messages, FormFactory formFactory, User signedInUser, Map<String, String> argsMap) {

		// Text fields are converted before they are checked, so the pattern checks below see
		// uppercase ASCII within DTAZV limits: 35 characters for most fields, 27 for the reference
		// and 25 for the additional instruction info.
		originatorName = convertToDtazvStringFormat(originatorName, 35);
		originatorName2 = convertToDtazvStringFormat(originatorName2, 35);
		originatorStreet = convertToDtazvStringFormat(originatorStreet, 35);
		originatorTown = convertToDtazvStringFormat(originatorTown, 35);
		recipientName = convertToDtazvStringFormat(recipientName, 35);
		recipientName2 = convertToDtazvStringFormat(recipientName2, 35);
		recipientStreet = convertToDtazvStringFormat(recipientStreet, 35);
		recipientTown = convertToDtazvStringFormat(recipientTown, 35);
		recipientBankName = convertToDtazvStringFormat(recipientBankName, 35);
		recipientBankName2 = convertToDtazvStringFormat(recipientBankName2, 35);
		recipientBankStreet = convertToDtazvStringFormat(recipientBankStreet, 35);
		recipientBankTown = convertToDtazvStringFormat(recipientBankTown, 35);
		purpose = convertToDtazvStringFormat(purpose, 35);
		purpose2 = convertToDtazvStringFormat(purpose2, 35);
		purpose3 = convertToDtazvStringFormat(purpose3, 35);
		purpose4 = convertToDtazvStringFormat(purpose4, 35);
		originatorContact = convertToDtazvStringFormat(originatorContact, 35);
		originatorReference = convertToDtazvStringFormat(originatorReference, 27);
		recipientOrderComment1 = convertToDtazvStringFormat(recipientOrderComment1, 35);
		recipientOrderComment2 = convertToDtazvStringFormat(recipientOrderComment2, 35);
		instructionAdditionalInfo = convertToDtazvStringFormat(instructionAdditionalInfo, 25);

		// Spaces are removed before the IBAN pattern and checksum tests, so grouped input such as
		// "AB12 3456" is tested as "AB123456".
		if (recipientAccount != null && recipientAccount.length() > 0) {
			recipientAccount = recipientAccount.replaceAll(" ", "").trim();
		}
		if (recipientBankCode != null && recipientBankCode.length() > 0) {
			recipientBankCode = recipientBankCode.replaceAll(" ", "").trim();
		}

		// Periodic payments and templates take a missing execution date from firstExecution and
		// skip the past-date check.
		if (getPaymentContextType() == PaymentContextType.PERIODIC_PAYMENT ||
			getPaymentContextType() == PaymentContextType.PAYMENT_TEMPLATE
		   ) {
			if (executionDate == null) {
				executionDate = displayForm.get().firstExecution;
			}
		}
		else {	
			if (executionDate == null) {
				displayForm = displayForm.withError("executionDate", messages.at("error.required"));
			}
			else {
				// Compared against midnight today, so a date earlier today is still accepted and
				// only earlier days are moved.
				Calendar today = Calendar.getInstance();
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);
				// A past date is moved to today. The form is rebuilt from this object so it shows
				// the new date, the earlier errors are copied over, and the update message is
				// added as an executionDate error, which makes the user submit again.
				if (executionDate.before(today.getTime())) {
					executionDate = today.getTime();
					Form<DtazvPaymentForm> f = formFactory.form(DtazvPaymentForm.class).fill(this);
					for (ValidationError error : displayForm.errors()) {
						f = f.withError(error);
					}
					displayForm = f.withError("executionDate", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.executionDateUpdated"));
				}
			}
		}
		if (originatorAccountId == null) {
			displayForm = displayForm.withError("originatorAccountId", messages.at("error.required"));
		}
		else {
			Account originatorAccount = DB.find(Account.class, originatorAccountId);
			if (originatorAccount == null) {
				displayForm = displayForm.withError("originatorAccountId", messages.at("payment.error.unknownaccount"));
			}
			else {
				// The originator account must have an 8-character German bank code and a non-empty
				// German account number, which loadPaymentHandler parses into numbers.
				String bankCode = originatorAccount.getGermanBankCode();
				if (bankCode == null || bankCode.length() != 8) {
					displayForm = displayForm.withError("originatorAccountId", messages.at("payment.error.nogermanaccount"));
				}
				else {
					String accountNumber = originatorAccount.getGermanAccountNumber();
					if (accountNumber == null || accountNumber.length() == 0) {
						displayForm = displayForm.withError("originatorAccountId", messages.at("payment.error.nogermanaccount"));
					}
				}
			}
		}
		// The fee account is optional, but when one is given it must pass the same German bank
		// code and account number checks.
		if (feeAccountId != null) {
			Account feeAccount = DB.find(Account.class, feeAccountId);
			if (feeAccount == null) {
				displayForm = displayForm.withError("feeAccountId", messages.at("payment.error.unknownaccount"));
			}
			else {
				String bankCode = feeAccount.getGermanBankCode();
				if (bankCode == null || bankCode.length() != 8) {
					displayForm = displayForm.withError("feeAccountId", messages.at("payment.error.nogermanaccount"));
				}
				else {
					String accountNumber = feeAccount.getGermanAccountNumber();
					if (accountNumber == null || accountNumber.length() == 0) {
						displayForm = displayForm.withError("feeAccountId", messages.at("payment.error.nogermanaccount"));
					}
				}
			}
		}
		if (originatorName == null || originatorName.length() == 0) {
			displayForm = displayForm.withError("originatorName", messages.at("error.required"));
		}
		else if (!RegularExpressions.DTAZV_GUI.matches(originatorName)) {
			displayForm = displayForm.withError("originatorName", messages.at("error.invalid"));
		}
		if (originatorName2 != null && originatorName2.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(originatorName2)) {
			displayForm = displayForm.withError("originatorName2", messages.at("error.invalid"));
		}
		if (originatorStreet != null && originatorStreet.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(originatorStreet)) {
			displayForm = displayForm.withError("originatorStreet", messages.at("error.invalid"));
		}
		if (originatorTown != null && originatorTown.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(originatorTown)) {
			displayForm = displayForm.withError("originatorTown", messages.at("error.invalid"));
		}
		if (originatorContact != null && originatorContact.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(originatorContact)) {
			displayForm = displayForm.withError("originatorContact", messages.at("error.invalid"));
		}
		if (originatorReference != null && originatorReference.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(originatorReference)) {
			displayForm = displayForm.withError("originatorReference", messages.at("error.invalid"));
		}
		// The customer number is required and must parse as a positive long: "0" gives
		// error.negativevalue, while "12a" or a value too large for a long gives error.notnumeric.
		if (originatorCustomerNumber != null && originatorCustomerNumber.length() > 0) {
			try {
				if (Long.parseLong(originatorCustomerNumber) <= 0) {
					displayForm = displayForm.withError("originatorCustomerNumber", messages.at("error.negativevalue"));
				}
			}
			catch (NumberFormatException e) {
				displayForm = displayForm.withError("originatorCustomerNumber", messages.at("error.notnumeric"));
			}
		}
		else {
			displayForm = displayForm.withError("originatorCustomerNumber", messages.at("error.required"));
		}
		// Cheque payments do not need a recipient account or bank data, but they do need the
		// recipient street and town, as checked below.
		boolean chequePayment = DtazvApi.isChequePaymentType(azvPaymentType);
		boolean invalidBankConnectionAllowed = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, signedInUser)
				.getBoolean(PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION);		
		// The checksum is tested only when the text matches the IBAN pattern and invalid bank
		// connections are not allowed, so other account formats pass unchecked.
		if (recipientAccount != null && recipientAccount.length() != 0) {
			if (!invalidBankConnectionAllowed && RegularExpressions.IBAN.matches(recipientAccount)
					&& !IbanUtil.checkIban(recipientAccount)) {
				displayForm = displayForm.withError("recipientAccount", messages.at("error.invalid"));
			}
		}
		else if (!chequePayment) {
			displayForm = displayForm.withError("recipientAccount", messages.at("error.required"));
		}
		// Without a bank code (and not a cheque), an empty bank address adds this summary error;
		// the per-field checks below add their own errors for the same case.
		if ((recipientBankCode == null || recipientBankCode.length() == 0)
				&& !chequePayment
				&& (recipientBankName == null || recipientBankName.length() == 0)
				&& (recipientBankStreet == null || recipientBankStreet.length() == 0)
				&& (recipientBankTown == null || recipientBankTown.length() == 0)
				&& (recipientBankCountryCode == null || recipientBankCountryCode.length() == 0)) {
			displayForm = displayForm.withError("recipientBankCode", messages.at("dtazvpayment.error.bankaddressneeded"));
		}

		if (recipientName == null || recipientName.length() == 0) {
			displayForm = displayForm.withError("recipientName", messages.at("error.required"));
		}
		else if (!RegularExpressions.DTAZV_GUI.matches(recipientName)) {
			displayForm = displayForm.withError("recipientName", messages.at("error.invalid"));
		}
		if (recipientName2 != null && recipientName2.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(recipientName2)) {
			displayForm = displayForm.withError("recipientName2", messages.at("error.invalid"));
		}
		if (recipientStreet != null && recipientStreet.length() > 0) {
			if (!RegularExpressions.DTAZV_GUI.matches(recipientStreet)) {
				displayForm = displayForm.withError("recipientStreet", messages.at("error.invalid"));
			}
		}
		else if (chequePayment) {
			displayForm = displayForm.withError("recipientStreet", messages.at("dtazvpayment.error.recipientaddressneeded"));
		}
		if (recipientTown != null && recipientTown.length() > 0) {
			if (!RegularExpressions.DTAZV_GUI.matches(recipientTown)) {
				displayForm = displayForm.withError("recipientTown", messages.at("error.invalid"));
			}
		}
		else if (chequePayment) {
			displayForm = displayForm.withError("recipientTown", messages.at("dtazvpayment.error.recipientaddressneeded"));
		}
		if (recipientCountryCode != null && recipientCountryCode.length() != 0) {
			String country = CountriesLoader.getInstance(messages.lang().locale()).getCountryName(recipientCountryCode);
			if (country == null) {
				displayForm = displayForm.withError("recipientCountryCode", messages.at("error.invalid"));
			}
		}
		else {
			displayForm = displayForm.withError("recipientCountryCode", messages.at("error.required"));
		}
		// Each bank address field is required only when no bank code is given and the payment is
		// not a cheque; with a BIC the address may stay empty, but whatever is entered must still
		// pass the pattern check.
		if ((recipientBankCode == null || recipientBankCode.length() == 0)
				&& (recipientBankName == null || recipientBankName.length() == 0)
				&& !chequePayment) {
			displayForm = displayForm.withError("recipientBankName", messages.at("dtazvpayment.error.bankaddressneeded"));
		}
		else if (recipientBankName != null && recipientBankName.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(recipientBankName)) {
			displayForm = displayForm.withError("recipientBankName", messages.at("error.invalid"));
		}
		if (recipientBankName2 != null && recipientBankName2.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(recipientBankName2)) {
			displayForm = displayForm.withError("recipientBankName2", messages.at("error.invalid"));
		}
		if ((recipientBankCode == null || recipientBankCode.length() == 0)
				&& (recipientBankStreet == null || recipientBankStreet.length() == 0) 
				&& !chequePayment) {
			displayForm = displayForm.withError("recipientBankStreet", messages.at("dtazvpayment.error.bankaddressneeded"));
		}
		else if (recipientBankStreet != null && recipientBankStreet.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(recipientBankStreet)) {
			displayForm = displayForm.withError("recipientBankStreet", messages.at("error.invalid"));
		}
		if ((recipientBankCode == null || recipientBankCode.length() == 0)
				&& (recipientBankTown == null || recipientBankTown.length() == 0)
				&& !chequePayment) {
			displayForm = displayForm.withError("recipientBankTown", messages.at("dtazvpayment.error.bankaddressneeded"));
		}
		else if (recipientBankTown != null && recipientBankTown.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(recipientBankTown)) {
			displayForm = displayForm.withError("recipientBankTown", messages.at("error.invalid"));
		}
		if ((recipientBankCode == null || recipientBankCode.length() == 0)
				&& (recipientBankCountryCode == null || recipientBankCountryCode.length() == 0)
				&& !chequePayment) {
			displayForm = displayForm.withError("recipientBankCountryCode", messages.at("dtazvpayment.error.bankaddressneeded"));
		}
		else if (recipientBankCountryCode != null && recipientBankCountryCode.length() > 0) {
			String country = CountriesLoader.getInstance(messages.lang().locale()).getCountryName(recipientBankCountryCode);
			if (country == null) {
				displayForm = displayForm.withError("recipientBankCountryCode", messages.at("error.invalid"));
			}
		}
		// The limits include their bounds because of compareTo(amount) < 0: an urgent amount of
		// 50000 passes and 50000.01 fails, and urgent payments must also be in EUR.
		if (isUrgent) {
			if (EUE_MAX_AMOUNT.compareTo(amount) < 0) {
				displayForm = displayForm.withError("amount", messages.at("dtazvpayment.error.euemaxamount"));
			}
			if (!"EUR".equals(currency)) {
				displayForm = displayForm.withError("amount", messages.at("dtazvpayment.error.euecurrency"));
			}
		} else {
			if (MAX_AMOUNT.compareTo(amount) < 0) {
				displayForm = displayForm.withError("amount", messages.at("dtazvpayment.error.maxamount"));
			}
		}
		// A purpose is required only when the branding says so; the pattern checks apply whenever
		// it is filled in.
		if (Branding.getBranding().isPurposeMandatory() && (purpose == null || purpose.isEmpty())) {
			displayForm = displayForm.withError("purpose", messages.at("error.required"));
		}
		if (purpose != null && purpose.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(purpose)) {
			displayForm = displayForm.withError("purpose", messages.at("error.invalid"));
		}
		if (purpose2 != null && purpose2.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(purpose2)) {
			displayForm = displayForm.withError("purpose2", messages.at("error.invalid"));
		}
		if (purpose3 != null && purpose3.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(purpose3)) {
			displayForm = displayForm.withError("purpose3", messages.at("error.invalid"));
		}
		if (purpose4 != null && purpose4.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(purpose4)) {
			displayForm = displayForm.withError("purpose4", messages.at("error.invalid"));
		}
		// Only non-urgent payments let the user choose the type, and the key must be known to
		// DtazvPaymentType.
		if (!isUrgent) {
			if(azvPaymentType == null || azvPaymentType.length() == 0) {
				displayForm = displayForm.withError("azvPaymentType", messages.at("error.required"));
			}
			else {
				if(DtazvPaymentType.getForKey(azvPaymentType) == null) {
					displayForm = displayForm.withError("azvPaymentType", messages.at("error.invalid"));
				}
			}
		} else {
			// EUE payment type
			azvPaymentType = "11";
		}
		if (recipientOrderComment1 != null && recipientOrderComment1.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(recipientOrderComment1)) {
			displayForm = displayForm.withError("recipientOrderComment1", messages.at("error.invalid"));
		}
		if (recipientOrderComment2 != null && recipientOrderComment2.length() > 0 && !RegularExpressions.DTAZV_GUI.matches(recipientOrderComment2)) {
			displayForm = displayForm.withError("recipientOrderComment2", messages.at("error.invalid"));
		}
		if (instructionAdditionalInfo != null && instructionAdditionalInfo.length() > 0 && !RegularExpressions.DTAUS_GUI.matches(instructionAdditionalInfo)) {
			displayForm = displayForm.withError("instructionAdditionalInfo", messages.at("error.invalid"));
		}
		return displayForm;
	}

	/**
	 * No recipient is stored or updated here after the payment is handled.
	 */
	@Override
	protected void internalRecipientHandling(User signedInUser, PaymentHandler<?> paymentHandler, Tenant tenant) {
		// Do nothing here
	}
	
	@Override
	protected PaymentTransferType.PmtType getInternalPmtType() {
		return DtazvApi.getPmtType();
	}

	@Override
	protected Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory) {
		// Builds a new form from this object's current field values, including changes made during
		// validation.
		return formFactory.form(DtazvPaymentForm.class).fill(this);
	}

	@Override
	protected FormSettings.Form getFormSettingsType() {
		return FormSettings.Form.DTAZV_PAYMENT;
	}

	/**
	 * Each of these helpers is true when at least one of its fields is non-empty; the view can use
	 * them to decide whether to show a section.
	 */
	public boolean hasFurtherOriginatorData() {
		return (originatorName2 != null && !originatorName2.isEmpty())
				|| (originatorStreet != null && !originatorStreet.isEmpty())
				|| (originatorTown != null && !originatorTown.isEmpty())
				|| (originatorContact != null && !originatorContact.isEmpty())
				|| (originatorReference != null && !originatorReference.isEmpty());
	}

	public boolean hasRecipientBankData() {
		return (recipientBankName != null && !recipientBankName.isEmpty())
				|| (recipientBankName2 != null && !recipientBankName2.isEmpty())
				|| (recipientBankStreet != null && !recipientBankStreet.isEmpty())
				|| (recipientBankTown != null && !recipientBankTown.isEmpty())
				|| (recipientBankCountryCode != null && !recipientBankCountryCode.isEmpty());
	}

	/**
	 * After loadPaymentDataInfo the instruction codes hold text such as "0" rather than null, so
	 * this is true for any payment read from a record.
	 */
	public boolean hasInstructionData() {
		return (instructionCode1 != null && !instructionCode1.isEmpty())
				|| (instructionCode2 != null && !instructionCode2.isEmpty())
				|| (instructionCode3 != null && !instructionCode3.isEmpty())
				|| (instructionCode4 != null && !instructionCode4.isEmpty())
				|| (instructionAdditionalInfo != null && !instructionAdditionalInfo.isEmpty());
	}

	private void loadPayment() throws PaymentException {
		// The raw bytes come from the base class; without them paymentData is set to null, and
		// callers must handle that case.
		byte[] rawPaymentData = getPaymentData();
		if (rawPaymentData != null) {
			try {
				// A parse failure is wrapped in a PaymentException, so constructors and
				// loadPaymentHandler pass it on instead of working with a partial record.
				paymentData = DTAZVPayment.readFrom(new DTAReader(new ByteArrayInputStream(rawPaymentData)));
			}
			catch (IOException e) {
				throw new PaymentException("Failed to parse DTAZV payment data!", e);
			}
		}
		else {
			paymentData = null;
		}
	}

	private void loadPaymentDataInfo(boolean overwriteRecipientData) {
		if (paymentData != null) {
			originatorName = paymentData.getOriginator();
			originatorName2 = paymentData.getOriginator2();
			originatorStreet = paymentData.getOriginator3();
			originatorTown = paymentData.getOriginator4();
			// The numeric customer number is turned into text; a record without a number therefore
			// gives "0", which internalValidate rejects with error.negativevalue.
			originatorCustomerNumber = String.valueOf(paymentData.getCustomerNumber());

			DTAZVTransaction transaction = getTransaction();
			if (transaction != null) {
				// The originator account is looked up by bank, bank code, account number and
				// currency together; if none matches, originatorAccountId keeps the value set by
				// the base constructor.
				Account originatorAccount = Account.findGermanAccount(getBankFromVO(),
						String.valueOf(paymentData.getBlz()),
						String.valueOf(transaction.getAccount()),
						transaction.getAccountCurrency()
				);
				if (originatorAccount != null) {
					originatorAccountId = originatorAccount.getId();
				}
				originatorContact = transaction.getContact();
				this.originatorAccount = IbanUtil.formatIfIBAN(String.valueOf(transaction.getAccount()));
				originatorBankCode = String.valueOf(paymentData.getBlz());

				String iban = transaction.getIban();
				// Removes the slash that loadPaymentHandler adds in front of the account, e.g.
				// "/AB12..." becomes "AB12...".
				if (iban != null && iban.length() > 0 && iban.charAt(0) == '/') {
					iban = iban.substring(1);
				}
				recipientAccount = IbanUtil.formatIfIBAN(iban);
				recipientBankCode = transaction.getBic();
				// Without the overwrite option, a matching stored recipient (same name, account
				// and BIC in the bank's tenant) supplies its display name, so
				// loadSelectedRecipient can find it again on submit; otherwise the raw name is
				// used.
				if (overwriteRecipientData) {
					recipientName = transaction.getRecipient();
				} else {
					PaymentRecipient paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(PaymentType.DTAZV, transaction.getRecipient(), iban , transaction.getBic(), bank.getTenant());
					if (paymentRecipient == null) {
						recipientName = transaction.getRecipient();
					} else {
						recipientName = paymentRecipient.getDisplayName();
					}
				}

				recipientName2 = transaction.getRecipient2();
				recipientStreet = transaction.getRecipient3();
				recipientTown = transaction.getRecipient4();
				recipientCountryCode = transaction.getRecipientCountry();
				recipientBankName = transaction.getBank();
				recipientBankName2 = transaction.getBank2();
				recipientBankStreet = transaction.getBank3();
				recipientBankTown = transaction.getBank4();
				recipientBankCountryCode = transaction.getBankCountry();
				purpose = transaction.getPurpose();
				purpose2 = transaction.getPurpose2();
				purpose3 = transaction.getPurpose3();
				purpose4 = transaction.getPurpose4();
				amount = transaction.getAmount();
				// Instruction code 4 equal to 91 is how a stored payment marks a counter value;
				// the form then shows EUR as the currency and the stored currency as the
				// counter-value currency.
				counterValue = transaction.getInstructionCode4() == 91;
				if (counterValue) {
					currency = "EUR";
					counterValueCurrency = transaction.getCurrency();
				}
				else {
					currency = transaction.getCurrency();
				}
				executionDate = transaction.getExecutionDate();
				azvPaymentType = String.valueOf(transaction.getPaymentType());
				originatorReference = transaction.getReference();
				recipientOrderComment1 = transaction.getOrderComment();
				recipientOrderComment2 = transaction.getOrderComment2();
				// A fee account of zero, as written by loadPaymentHandler when no fee account is
				// set, is skipped here, so feeAccountId stays null.
				if (transaction.getFeeBlz() != 0 && transaction.getFeeAccount() != 0) {
					Account feeAccount = Account.findGermanAccount(getBankFromVO(),
							String.valueOf(transaction.getFeeBlz()),
							String.valueOf(transaction.getFeeAccount()),
							transaction.getFeeCurrency()
					);
					if (feeAccount != null) {
						feeAccountId = feeAccount.getId();
					}
				}
				feeType = String.valueOf(transaction.getFeeType());
				instructionCode1 = String.valueOf(transaction.getInstructionCode());
				instructionCode2 = String.valueOf(transaction.getInstructionCode2());
				instructionCode3 = String.valueOf(transaction.getInstructionCode3());
				instructionCode4 = String.valueOf(transaction.getInstructionCode4());
				instructionAdditionalInfo = transaction.getInstructions();
			}
		}
	}

	/**
	 * Returns only the first transaction, or null when the list is null or empty; paymentData
	 * itself must not be null, which the constructors and loadPaymentHandler ensure before
	 * calling.
	 */
	private DTAZVTransaction getTransaction() {
		if (paymentData.getTransactions() != null && paymentData.getTransactions().size() > 0) {
			return paymentData.getTransactions().get(0);
		}
		else {
			return null;
		}
	}

	/**
	 * Converts a string to the DTAZV string format: umlauts are transliterated,
	 * other characters are reduced to ASCII, invalid characters are removed and
	 * the result is cut to the maximum length.
	 */
	public static String convertToDtazvStringFormat(String value, int maximumLength) {
		// A null value stays null, so optional fields keep their unset state.
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();

		//produce Umlaute + E
		Matcher matchUmlaut = Pattern.compile("[ÄÖÜ]").matcher(value.toUpperCase());
		while (matchUmlaut.find()) {
			// Each umlaut is followed by an E, e.g. "Ü" becomes "ÜE"; the next step removes the
			// diacritic, giving "UE".
			matchUmlaut.appendReplacement(sb, matchUmlaut.group(0) + "E");
		}
		matchUmlaut.appendTail(sb);

		//remove diacritics, unicode to ascii
		sb = new StringBuffer(Normalizer.normalize(sb, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

		// remove invalid characters DTAZV regular config
		for(int i = 0; i < sb.length(); i++) {
			// Each remaining character is checked alone against the DTAZV pattern; after a
			// deletion i is decreased so the character that moved into position i is checked too.
			if(!RegularExpressions.DTAZV_GUI.matches(sb.substring(i, i+1))) {
				sb.delete(i, i+1);
				i--;
			}
		}

		//maximum Length
		if (sb.length() > maximumLength) {
			return sb.substring(0, maximumLength);
		}
		else {
			return sb.toString();
		}
	}

}

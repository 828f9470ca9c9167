/*
 * Backs the web form for a single MT101 credit transfer: it binds the form's flat text fields,
 * validates and normalizes them, and moves them to and from an MT101PaymentData record held in
 * paymentData. Stored payments enter through the constructors, which parse the stored bytes in
 * loadPayment and copy the record into the fields in loadPaymentDataInfo. internalValidate
 * converts text to the SWIFT character set and checks it. loadPaymentHandler writes the fields
 * back into the record and reports each changed field for payments that already existed. Static
 * helpers give the page its originators, recipients, fee types, instruction codes and a Base64
 * JSON parameter block, and decide from the operator's payment preferences which fields are
 * editable.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.routes;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.FormSettings;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.PermissionsLoader;
import de.garvovio.banking.api.mt101.MT101FeeType;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt101.api.MT101Api;
import de.garvovio.banking.mt101.api.MT101OriginatorData;
import de.garvovio.banking.mt101.api.MT101RecipientData;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.format.swift.Field23E;
import de.garvovio.format.swift.InstructionCode;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.Currency;
import de.garvovio.util.StringUtils;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import models.payments.Mt101PaymentHandler;
import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;

import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

public final class Mt101PaymentForm extends PaymentForm {

	/**
	 * Codes whose entries are flagged to the page script under "instructionCodesWithAddInfo" by
	 * loadJsParameters, through isInstructionWithAdditionalInfo. The match is exact on the code
	 * string, so it is case sensitive.
	 */
	private static final List<String> INSTRUCTION_CODES_WITH_ADDITIONAL_INFO = Arrays.asList(
			InstructionCode.REPA.toString(),
			InstructionCode.CMTO.toString(),
			InstructionCode.PHON.toString(),
			InstructionCode.OTHR.toString()
	);
	/**
	 * Gets the payment types which are handled by this subclass.
	 * 
	 * @return The payment types handled by this subclass.
	 */
	public static PaymentTransferType.PmtType[] getPmtTypes() {
		// A new array on each call, so callers cannot change the set seen by isMt101PmtType;
		// MT101_TRANSFER is its only member.
		return new PaymentTransferType.PmtType[] { PaymentTransferType.PmtType.MT101_TRANSFER };
	}
	
	/**
	 * Gets the information whether the payment transfer type is 
	 * handled by this subclass.
	 * 
	 * @return TRUE if the payment transfer type is handled by this subclass, FALSE otherwise.
	 */
	public static boolean isMt101PmtType(PaymentTransferType.PmtType pmtType) {
		// Linear search over the one-element array from getPmtTypes, so only MT101_TRANSFER yields
		// true; a null pmtType yields false.
		return Arrays.asList(getPmtTypes()).contains(pmtType);
	}
	
	/**
	 * Loads the available originators for a user.
	 * 
	 * @param user The user to load the originators for.
	 * 
	 * @return List<MT101OriginatorData> included originators.
	 */
	public static List<MT101OriginatorData> loadOriginators(User user) {
		// Collects the MT101 originators across all of the user's tenants; an empty tenant set or
		// no stored originators gives an empty list, never null.
		List<MT101OriginatorData> originators = new ArrayList<MT101OriginatorData>();
		for(PaymentOriginator vPaymentOriginator : PaymentOriginator.findOriginatorsForPaymentType(PaymentType.MT101, user.getTenants())) {
			MT101OriginatorData originator = new MT101OriginatorData();
			// An originator whose stored data fails to load with IOException is logged and left
			// out, and the loop goes on, so one broken record does not hide the others.
			try {
				originator.setPaymentOriginator(vPaymentOriginator);
				originators.add(originator);
			} catch(IOException e) {
				BLLoggerPlay.error("Failed to load MT101 originator with ID: " 
						+ vPaymentOriginator.getId(), e);
			}
		}
		
		return originators;
	}

	/**
	 * Loads the available originators for a user as scala sequence.
	 * 
	 * @param user The user to load the originators for.
	 * @param includeEmptyLine TRUE... add an empty line in any case
	 * 
	 * @return Seq<Tuple2<String, String>> including originators.
	 */
	public static Seq<Tuple2<String, String>> loadOriginatorSequence(User user, boolean includeEmptyLine) {
		// Builds (key, label) pairs for a select box, where the key is the originator id as text.
		List<Tuple2<String, String>> originators = new ArrayList<Tuple2<String, String>>();
		// The blank entry has key "-1"; loadSelectedOriginator parses the key as an id and rejects
		// any id <= 0 with error.required, so picking this entry reads as "nothing selected".
		if (includeEmptyLine) {
			originators.add(Scala.Tuple("-1", ""));
		}
		for(MT101OriginatorData originator : loadOriginators(user)) {
			// The label is the originator name after Utils.addZWNJ, while the key stays the plain
			// id.
			originators.add(Scala.Tuple(originator.getPaymentOriginator().getId().toString(), Utils.addZWNJ(originator.getName())));
		}
		return Scala.toSeq(originators);
	}
	
	/**
	 * Loads the available recipients for a user.
	 *
	 * @param user The user to load the recipients for.
	 * 
	 * @return List<MT101RecipientData> included recipients.
	 */
	public static List<MT101RecipientData> loadRecipients(User user) {
		// Same pattern as loadOriginators: MT101 recipients over all tenants of the user. A
		// recipient whose data throws IOException is logged and skipped.
		List<MT101RecipientData> recipients = new ArrayList<MT101RecipientData>();
		for(PaymentRecipient paymentRecipient : PaymentRecipient.findRecipientsForPaymentType(PaymentType.MT101, user.getTenants())) {
			MT101RecipientData recipient = new MT101RecipientData();
			try {
				recipient.setPaymentRecipient(paymentRecipient);
				recipients.add(recipient);
			} catch(IOException e) {
				BLLoggerPlay.error("Failed to load MT101 recipient with ID: " 
						+ paymentRecipient.getId(), e);
			}
		}
		
		return recipients;

	}
	

	/**
	 * Loads the available feetypes for the new MT101 payment / MT101 template.
	 * 
	 * @param locale The locale.
	 * 
	 * @return Seq<Tuple2<String, String>> including feetypes and description.
	 */
	public static Seq<Tuple2<String, String>> loadFeeTypes(Locale locale) {
		// One pair per MT101FeeType constant in declaration order. The key is the constant name
		// and the label is its description in the given locale.
		List<Tuple2<String, String>> feeTypes = new ArrayList<Tuple2<String, String>>();
		for (MT101FeeType feeType : MT101FeeType.values()) {
			feeTypes.add(Scala.Tuple(feeType.name(), feeType.getDescription(locale)));
		}
		return Scala.toSeq(feeTypes);
	}

	/**
	 * Loads the available instruction codes for the new MT101 payment / MT101 template.
	 *
	 * @return Seq<Tuple2<String, String>> including codes and description.
	 */
	public static Seq<Tuple2<String, String>> loadInstructionCodes() {
		// Wraps the same fixed list that loadJsParameters sends to the page, so the select box and
		// the script agree on the codes offered.
		return Scala.toSeq(loadInstructionCodesList());
	}

	private static List<Tuple2<String, String>> loadInstructionCodesList() {
		// Thirteen codes in alphabetical order, each used as both key and label, so the page shows
		// the raw code. Adding a code here adds it to both the select box and the script
		// parameters.
		List<Tuple2<String, String>> instructionCodes = new ArrayList<Tuple2<String, String>>();

		instructionCodes.add(Scala.Tuple(InstructionCode.CHQB.toString(), InstructionCode.CHQB.toString()));
		instructionCodes.add(Scala.Tuple(InstructionCode.CMSW.toString(), InstructionCode.CMSW.toString()));
		instructionCodes.add(Scala.Tuple(InstructionCode.CMTO.toString(), InstructionCode.CMTO.toString()));
		instructionCodes.add(Scala.Tuple(InstructionCode.CMZB.toString(), InstructionCode.CMZB.toString()));
		instructionCodes.add(Scala.Tuple(InstructionCode.CORT.toString(), InstructionCode.CORT.toString()));
		instructionCodes.add(Scala.Tuple(InstructionCode.EQUI.toString(), InstructionCode.EQUI.toString()));
		instructionCodes.add(Scala.Tuple(InstructionCode.INTC.toString(), InstructionCode.INTC.toString()));
		instructionCodes.add(Scala.Tuple(InstructionCode.NETS.toString(), InstructionCode.NETS.toString()));
		instructionCodes.add(Scala.Tuple(InstructionCode.OTHR.toString(), InstructionCode.OTHR.toString()));
		instructionCodes.add(Scala.Tuple(InstructionCode.PHON.toString(), InstructionCode.PHON.toString()));
		instructionCodes.add(Scala.Tuple(InstructionCode.REPA.toString(), InstructionCode.REPA.toString()));
		instructionCodes.add(Scala.Tuple(InstructionCode.RTGS.toString(), InstructionCode.RTGS.toString()));
		instructionCodes.add(Scala.Tuple(InstructionCode.URGP.toString(), InstructionCode.URGP.toString()));

		return instructionCodes;
	}

	public static boolean isInstructionWithAdditionalInfo(String code) {
		// Membership test against INSTRUCTION_CODES_WITH_ADDITIONAL_INFO; null or unknown strings
		// give false.
		return INSTRUCTION_CODES_WITH_ADDITIONAL_INFO.contains(code);
	}

	public static List<Integer> getFormInstructionIds(Form<Mt101PaymentForm> form) {
		// Returns the keys of the bound instructions map in ascending order. If the form holds no
		// value or the map is null, the list is empty.
		List<Integer> formInstructionIds = new ArrayList<>();
		form.value().ifPresent(filledForm -> {
			if (filledForm.instructions != null) {
				 formInstructionIds.addAll(filledForm.instructions.keySet());
			}
		});
		// Sorting is needed because the map keys come from form field indexes in no set order. For
		// example, keys {5, 0, 2} come back as [0, 2, 5].
		formInstructionIds.sort(Comparator.naturalOrder());
		return formInstructionIds;
	}

	public static boolean isFieldEnabled(String fieldName, User operator) {
		// Both preferences are read on every call, even for fields that end in the final true
		// branch.
		DatabasePreferenceStore paymentPreference = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, operator);
		boolean allowOriginatorRecording = paymentPreference.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
		boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(operator);

		// Originator address and BIC fields are editable only when originator recording is
		// allowed, because otherwise they are filled from the selected stored originator.
		if ("originatorName2".equals(fieldName)
				|| "originatorStreet".equals(fieldName)
				|| "originatorTown".equals(fieldName)
				|| "senderBic".equals(fieldName)
				|| "receiverBic".equals(fieldName)) {
			return allowOriginatorRecording;
		} else if ("recipientName2".equals(fieldName)
				|| "recipientStreet".equals(fieldName)
				|| "recipientTown".equals(fieldName)
				|| "recipientAccount".equals(fieldName)
				|| "recipientBankCode".equals(fieldName)
				|| "intermediaryBankCode".equals(fieldName)) {
			return allowRecipientRecording;
		} else {
			return true;
		}
	}

	/**
	 * Builds the parameters for the MT101 payment page script.
	 *
	 * @return The parameters as Base64 encoded JSON.
	 */
	public static String loadJsParameters(User operator, Messages messages, boolean isNew, boolean formHasError) {
		// Builds one JSON object, serializes it with Json.asciiStringify and Base64-encodes it, so
		// the page receives a single opaque ASCII token.
		ObjectNode root = Json.newObject();

		DatabasePreferenceStore paymentPreference = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, operator);
		boolean allowOriginatorRecording = paymentPreference.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
		// New payments always allow the script to overwrite recipient data. Existing ones do so
		// only when the OVERWRITE_RECIPIENT_DATA preference is set.
		boolean overwriteRecipientData = isNew || paymentPreference.getBoolean(PreferenceConstants.OVERWRITE_RECIPIENT_DATA);
		// True only for new payments whose INITIALIZATION_OF_ACC_AND_ORIG preference is something
		// other than NONE; a missing preference string also counts as not NONE.
		boolean initializeAccountAndOriginator = isNew && !PreferenceConstants.InitializationOfAccAndOrig.NONE.name().equals(paymentPreference.getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG));
		root.put("initializeAccountAndOriginator", initializeAccountAndOriginator);
		root.put("hasError", formHasError);
		root.put("isNew", isNew);
		root.put("overwriteRecipientData", overwriteRecipientData);

		boolean showRecipientWithAccountNumber = paymentPreference.getBoolean(PreferenceConstants.DISPLAY_RECIPIENTS_WITH_ACCOUNT_NUMBER);
		root.put("showRecipientWithAccountNumber", showRecipientWithAccountNumber);

		root.put("searchOriginatorsUrl", routes.Payments.findOriginators("SEARCH", 999, "MT101").toString());
		root.put("searchRecipientsUrl", routes.Payments.findRecipients("SEARCH", 999, "MT101").toString());

		root.put("deleteMessage", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.delete"));
		root.put("displayNameLocalized", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.displayName"));

		ArrayNode accountsNode = root.putArray("accounts");
		// Only accounts the operator may use under the two permission keys passed here, and only
		// accounts that carry an IBAN or national account number and a BIC.
		for (Account account : new PermissionsLoader(operator).loadAccounts(
				new String[]{"RFT", "RFT_mt101"},
				PermissionsLoader.AccountType.IBAN_OR_NAT_ACC_NUMBER_AND_BIC)) {
			ObjectNode accountNode = accountsNode.addObject();
			accountNode.put("accountId", account.getId());
			accountNode.put("bankId", account.getBank().getBankId());
			// tenantId is sent only when the operator has more than one tenant, so the script can
			// filter by tenant; with a single tenant the key is absent.
			if (operator.getTenants().size() > 1) accountNode.put("tenantId", account.getBank().getTenant().getId());
			if (account.getCurrency() != null && !account.getCurrency().isEmpty()) accountNode.put("currency", account.getCurrency());
			// The default originator is sent as its name when free recording is allowed, which
			// fills a text field, and as its id otherwise, which matches a select key from
			// loadOriginatorSequence.
			if (account.getMt101Originator() != null) {
				if (allowOriginatorRecording) {
					accountNode.put("defaultOriginator", account.getMt101Originator().getName());
				} else {
					accountNode.put("defaultOriginator", account.getMt101Originator().getId());
				}
			}
			// The holder goes through convertToMt101StringFormat with the 35-character limit, the
			// same conversion internalValidate applies to originator lines.
			if (account.getAccountHolder() != null && !account.getAccountHolder().isEmpty()) accountNode.put("holder", convertToMt101StringFormat(account.getAccountHolder(), 35));
		}

		ArrayNode banksBicsNode = root.putArray("bankBics");
		for (BankUser user : BankUser.findActiveBanksForUser(operator)) {
			// sb stays null until the first non-empty BIC, so a bank whose BICs are all null or
			// empty adds no entry. For example, BICs [X, null, "", Y] give "X,Y".
			StringBuilder sb = null;
			for (String bic : Account.findBicsForBank(user.getBank())) {
				if (bic == null || bic.isEmpty()) continue;
				if (sb == null) sb = new StringBuilder();
				else if (sb.length() > 0) sb.append(',');
				sb.append(bic);
			}
			if (sb != null && sb.length() > 0) {
				banksBicsNode.addObject()
						.put("bankId", user.getBank().getBankId())
						.put("bics", sb.toString());
			}
		}

		// Each originator carries its full address and both BICs, so the script can fill the
		// originator fields when one is chosen without another request.
		ArrayNode originatorsNode = root.putArray("originators");
		for(MT101OriginatorData originator : loadOriginators(operator)) {
			ObjectNode originatorNode = originatorsNode.addObject();
			originatorNode.put("id", originator.getPaymentOriginator().getId());
			if (operator.getTenants().size() > 1)
				originatorNode.put("tenantId", originator.getPaymentOriginator().getTenant().getId());
			if (originator.getDefaultAccount() != null)
				originatorNode.put("defaultAccountId", originator.getDefaultAccount().getId());
			originatorNode.put("name", originator.getName());
			originatorNode.put("name2", originator.getName2());
			originatorNode.put("street", originator.getStreet());
			originatorNode.put("town", originator.getTown());
			originatorNode.put("senderbic", originator.getSenderBic());
			originatorNode.put("receiverbic", originator.getReceiverBic());
		}

		// Recipient tenant ids matter only with several tenants, so the array is omitted entirely
		// for single-tenant operators.
		if (operator.getTenants().size() > 1) {
			ArrayNode recipientsNode = root.putArray("recipients");
			for(MT101RecipientData recipientData : loadRecipients(operator)) {
				recipientsNode.addObject()
						.put("id", recipientData.getPaymentRecipient().getId())
						.put("tenantId", recipientData.getPaymentRecipient().getTenant().getId())
				;
			}
		}

		ArrayNode instructionCodesNode = root.putArray("instructionCodes");
		ArrayNode instructionCodesWithInfoNode = root.putArray("instructionCodesWithAddInfo");
		for (Tuple2<String, String> code : loadInstructionCodesList()) {
			ObjectNode instructionCodeNode = instructionCodesNode.addObject();
			instructionCodeNode.put("key", code._1());
			instructionCodeNode.put("value", code._2());
			// A non-null array lists codes that may not be combined with this one;
			// internalValidate enforces the same rule on the server.
			String[] otherCodes = InstructionCode.getForbiddenMT101Codes(code._1());
			if (otherCodes != null) {
				ArrayNode otherCodesNode = instructionCodeNode.putArray("forbiddenOtherCodes");
				for (String otherCode : otherCodes) otherCodesNode.add(otherCode);
			}
			if (isInstructionWithAdditionalInfo(code._1())) {
				instructionCodesWithInfoNode.addObject().put("key", code._1());
			}
		}

		root.put("instructionPlaceholder", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.additionalInformationSingular"));

		// asciiStringify escapes characters outside ASCII, so encoding the text as US_ASCII bytes
		// loses nothing before Base64.
		return Base64.getEncoder().encodeToString(Json.asciiStringify(root).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * One entry of the instructions map: an instruction code string and its optional free text, as
	 * bound from the form.
	 */
	public static class Instruction {

		public String code;

		public String additionalInformation;

		/**
		 * Copies a stored Field23E into form shape. A null field or a null code leaves the
		 * matching member null rather than failing.
		 */
		private Instruction(Field23E field23E) {
			if (field23E != null && field23E.getInstructionCode() != null) {
				this.code = field23E.getInstructionCode().toString();
			}
			if (field23E != null) {
				this.additionalInformation = field23E.getAdditionalInformation();
			}
		}

		/**
		 * Lets instances be created without a Field23E, as form data binding needs.
		 */
		public Instruction() {
		}
	}

	
	//==========================================================
	// Member attributes
	//==========================================================

	public String originatorName2;
	public String originatorStreet;
	public String originatorTown;
	/**
	 * Together with the originator name, street and town, these are filled from the selected
	 * originator in loadSelectedOriginator and written to the record in loadPaymentHandler.
	 */
	public String senderBic;
	public String receiverBic;

	/**
	 * Optional recipient address lines. loadSelectedRecipient fills them from a stored recipient,
	 * and loadPaymentHandler writes them after the recipient name.
	 */
	public String recipientName2;
	public String recipientStreet;
	public String recipientTown;
	public String intermediaryBankCode;

	/**
	 * Both currencies default to EUR for a blank form. loadPaymentDataInfo also falls back to EUR
	 * when the stored payment has no currency code.
	 */
	public String currency = "EUR";
	/**
	 * When true, loadPaymentHandler takes the payment currency from the originator account and
	 * uses counterValueCurrency as the counter-value currency; when false, it uses currency and
	 * clears the counter values.
	 */
	public boolean counterValue;
	public String counterValueCurrency = "EUR";

	/**
	 * Up to three purpose lines after purpose. Empty lines are dropped before writing, so the
	 * remaining ones move up.
	 */
	public String purpose2;
	public String purpose3;
	public String purpose4;

	/**
	 * Fee type key, required by internalValidate and checked with MT101FeeType.getByKey.
	 */
	public String feeType;
	/**
	 * Keys come from the form field indexes, such as instructions[3].code, and need not be
	 * contiguous. loadPaymentDataInfo numbers stored codes from 0 in stored order.
	 */
	public Map<Integer, Instruction> instructions;

	/**
	 * The parsed MT101 record the fields are read from and written to. It is null for a new
	 * payment until loadPaymentHandler creates one.
	 */
	private  MT101PaymentData paymentData;
	
	//==========================================================
	// Constructor methods
	//==========================================================

	/** 
	 * Default constructor.
	 */
	public Mt101PaymentForm() {
	}

	/**
	 * Constructor.
	 * 
	 * @param vPayment Database object containing the Payment informations.
	 * @throws PaymentException 
	 */
	public Mt101PaymentForm(Object vPayment, boolean allowRecipientRecording, boolean saveRecipient) throws PaymentException {
		// The superclass sets up the stored payment first; loadPayment then parses its bytes, and
		// loadPaymentDataInfo copies the record into the fields. That order is required because
		// the copy reads paymentData.
		super(vPayment, saveRecipient);
		
		loadPayment();
		loadPaymentDataInfo(allowRecipientRecording);
	}

	public Mt101PaymentForm(Object vPayment, MT101PaymentData paymentData, boolean allowRecipientRecording, boolean saveRecipient) throws PaymentException {
		super(vPayment, saveRecipient);

		// Takes an already parsed record instead of parsing the stored bytes, then fills the
		// fields from it in the same way.
		this.paymentData = paymentData;
		loadPaymentDataInfo(allowRecipientRecording);
	}

	/**
	 * Constructor for new payments.
	 * 
	 * @param paymentContextType Payment context type.
	 * 
	 * @param pmtType Payment transfer type which will be actually be created.
	 * 
	 * @param folder Payment folder.
	 * @throws PaymentException 
	 */
	public Mt101PaymentForm(PaymentContextType paymentContextType,
			PaymentTransferType.PmtType pmtType, PaymentFolder folder, boolean saveRecipient) throws PaymentException {
		super(paymentContextType, pmtType, folder, saveRecipient);

		// For a new payment the stored bytes are usually absent, so paymentData ends up null here
		// and loadPaymentHandler creates it later.
		loadPayment();
	}

	/**
	 * Load the payment handler for the current form in specific format.
	 * 
	 * @param user Current user.
	 * @return The payment handler.
	 * @throws PaymentException 
	 */
	@Override
	public PaymentHandler<?> loadPaymentHandler(User user) throws PaymentException {
		// Tries the stored bytes again in case this instance was built without them being parsed,
		// for example by the no-argument constructor used in form binding.
		if(paymentData == null) {
			loadPayment();
		}

		boolean newPayment = false;
		// A still missing record means a new payment. newPayment then suppresses every
		// reportFieldChange below, since there is no old value to compare.
		if(paymentData == null) {
			paymentData = new MT101PaymentData();
			newPayment = true;
		}
		

		// The originator account id comes from the form. If no account is found, the record keeps
		// its earlier originator account and BIC.
		Account originatorAccount =DB.find(Account.class, originatorAccountId);
		if(originatorAccount != null) {
			// An IBAN is preferred over the national account number. If both are empty, the
			// record's originator account is left unchanged.
			if(originatorAccount.getIban() != null && originatorAccount.getIban().length() > 0) {
				paymentData.setOriginatorAccount(originatorAccount.getIban());
			} else if(originatorAccount.getNationalAccountNumber() != null && originatorAccount.getNationalAccountNumber().length() > 0) {
				paymentData.setOriginatorAccount(originatorAccount.getNationalAccountNumber());
			}
			// Without an account BIC, the originator BIC falls back to the form's receiverBic.
			if(originatorAccount.getBic() != null && originatorAccount.getBic().length() > 0) {
				paymentData.setOriginatorBic(originatorAccount.getBic());
			} else {
				paymentData.setOriginatorBic(receiverBic);
			}
		}

		// Only non-empty lines are kept, in the order name, name2, street, town. For example, a
		// name and a town alone give a two-line address.
		List<String> address = new ArrayList<String>();
		if(originatorName != null && originatorName.length() > 0) {
			address.add(originatorName);
		}
		if(originatorName2 != null && originatorName2.length() > 0) {
			address.add(originatorName2);
		}
		if(originatorStreet != null && originatorStreet.length() > 0) {
			address.add(originatorStreet);
		}
		if(originatorTown != null && originatorTown.length() > 0) {
			address.add(originatorTown);
		}
		// The 4 and 35 passed here are the same arguments used for the recipient address and the
		// purpose lines below.
		String[] newOriginatorAddress = StringUtils.addSpaceWhenLineStartsWithMinus(address.toArray(new String[0]), 4, 35);
		// Each change report runs before its setter, so the getter still returns the old value.
		// Swapping the two would report every field as unchanged.
		if(!newPayment) {
			reportFieldChange(Logger.PaymentField.ORIGINATOR, 
					String.join(", ", paymentData.getOriginatorAddress()),
					String.join(", ", newOriginatorAddress));
		}
		paymentData.setOriginatorAddress(newOriginatorAddress);
		if(!newPayment) {
			reportFieldChange(Logger.PaymentField.SENDER_BIC, 
					paymentData.getSenderBic(),
					senderBic);
		}
		paymentData.setSenderBic(senderBic);
		if(!newPayment) {
			reportFieldChange(Logger.PaymentField.RECEIVER_BIC, 
					paymentData.getReceiverBic(),
					receiverBic);
		}
		paymentData.setReceiverBic(receiverBic);

		// The same list object is reused for the recipient address, so it must be cleared first or
		// the originator lines would leak into it.
		address.clear();
		if(recipientName != null && recipientName.length() > 0) {
			address.add(recipientName);
		}
		if(recipientName2 != null && recipientName2.length() > 0) {
			address.add(recipientName2);
		}
		if(recipientStreet != null && recipientStreet.length() > 0) {
			address.add(recipientStreet);
		}
		if(recipientTown != null && recipientTown.length() > 0) {
			address.add(recipientTown);
		}
		String[] newRecipientAddress = StringUtils.addSpaceWhenLineStartsWithMinus(address.toArray(new String[0]), 4, 35);
		if(!newPayment) {
			reportFieldChange(Logger.PaymentField.RECIPIENT, 
					String.join(", ", paymentData.getRecipientAddress()),
					String.join(", ", newRecipientAddress));
		}
		paymentData.setRecipientAddress(newRecipientAddress);
		if(!newPayment) {
			reportFieldChange(Logger.PaymentField.INTERMEDIARY_BANK_CODE, 
					paymentData.getIntermediaryBankCode(),
					intermediaryBankCode);
		}
		paymentData.setIntermediaryBankCode(intermediaryBankCode);

		// Spaces are stripped only when the result is a valid IBAN. A formatted IBAN in groups of
		// four is stored compact, while a non-IBAN account keeps its spaces.
		String recipientAccountTrimmed = recipientAccount.replace(" ", "");
		if (IbanUtil.checkIban(recipientAccountTrimmed)) {
			recipientAccount = recipientAccountTrimmed;
		}
		if(!newPayment) {
			reportFieldChange(Logger.PaymentField.RECIPIENT_ACCOUNT_NUMBER, 
					paymentData.getRecipientAccount(),
					recipientAccount);
		}
		paymentData.setRecipientAccount(recipientAccount);
		if(!newPayment) {
			reportFieldChange(Logger.PaymentField.RECIPIENT_BANK_CODE, 
					paymentData.getRecipientBankCode(),
					recipientBankCode);
		}
		paymentData.setRecipientBankCode(recipientBankCode);

		// A null amount keeps the record's existing amount instead of clearing it.
		if(amount!=null) {
			if(!newPayment) {
				reportFieldChange(Logger.PaymentField.AMOUNT, 
						paymentData.getAmount(),
						amount);
			}
			paymentData.setAmount(amount);
		}
		// For a counter-value payment, the payment currency is the originator account's currency,
		// which internalValidate requires to be present in that case.
		if (counterValue) {
			Currency newCurrency = Currency.getInstance(originatorAccount.getCurrency());
			if(!newPayment) {
				reportFieldChange(Logger.PaymentField.CURRENCY, 
						paymentData.getCurrency(),
						newCurrency);
			}
			paymentData.setCurrency(newCurrency);

			if(!newPayment) {
				reportFieldChange(Logger.PaymentField.COUNTER_VALUE_CURRENCY, 
						paymentData.getCounterValueCurrency(),
						(counterValueCurrency!=null)?Currency.getInstance(counterValueCurrency):null);
			}
			paymentData.setCounterValueCurrency(Currency.getInstance(counterValueCurrency));
			// The amount in the counter-value currency is reset to zero here rather than taken
			// from the form.
			paymentData.setAmountInCounterValueCurrency(BigDecimal.ZERO);
		} else {
			if(!newPayment) {
				reportFieldChange(Logger.PaymentField.CURRENCY, 
						paymentData.getCurrency(),
						(currency!=null)?Currency.getInstance(currency):null);
			}
			// Without counter value the form currency is used, and both counter-value fields are
			// cleared to null below.
			paymentData.setCurrency(Currency.getInstance(currency));

			if(!newPayment) {
				reportFieldChange(Logger.PaymentField.COUNTER_VALUE_CURRENCY, 
						paymentData.getCounterValueCurrency(),
						null);
			}
			paymentData.setCounterValueCurrency(null);
			paymentData.setAmountInCounterValueCurrency(null);
		}

		// Purpose lines follow the same skip-empty rule as the address lines, so purpose2 alone
		// becomes the first line.
		List<String> purposeList = new ArrayList<String>();
		if(purpose != null && purpose.length() > 0) {
			purposeList.add(purpose);
		}
		if(purpose2 != null && purpose2.length() > 0) {
			purposeList.add(purpose2);
		}
		if(purpose3 != null && purpose3.length() > 0) {
			purposeList.add(purpose3);
		}
		if(purpose4 != null && purpose4.length() > 0) {
			purposeList.add(purpose4);
		}
		String[] newPurpose = StringUtils.addSpaceWhenLineStartsWithMinus(purposeList.toArray(new String[0]), 4, 35);
		
		if(!newPayment) {
			reportFieldChange(Logger.PaymentField.PURPOSE, 
					String.join(", ", paymentData.getPurposeArray()),
					String.join(", ", newPurpose));
		}
		paymentData.setPurposeArray(newPurpose);

		if (executionDate != null) {
			if(!newPayment) {
				// A stored date that cannot be read is reported as a null old value instead of
				// aborting the save.
				Date oldDate = null;
				try {
					oldDate = paymentData.getExecutionDateAsDate();
				} catch(Exception e) {
				}
				reportFieldChange(Logger.PaymentField.EXECUTION_DATE, 
						oldDate,
						executionDate);
			}
			paymentData.setExecutionDate(executionDate);
		}

		if(!newPayment) {
			reportFieldChange(Logger.PaymentField.END_TO_END_REFERENCE, 
					paymentData.getTransactionReference(),
					reference);
		}
		paymentData.setTransactionReference(reference);
		if(!newPayment) {
			reportFieldChange(Logger.PaymentField.FEE_TYPE, 
					paymentData.getFeeType(),
					feeType);
		}
		paymentData.setFeeType(feeType);

		// A null map clears all instruction codes. A non-null map replaces them with the entries
		// that carry a known code.
		if (instructions != null) {
			Field23E[] paymentInstructions = new Field23E[instructions.size()];
			int counter = 0;
			for (Integer id : instructions.keySet()) {
				Instruction instruction = instructions.get(id);
				InstructionCode instructionCode = instruction.code == null ? null : InstructionCode.getInstance(instruction.code);
				// Entries with a null code or a code that InstructionCode.getInstance does not
				// know are skipped, and counter does not advance for them.
				if (instructionCode == null) continue;
				paymentInstructions[counter] = new Field23E(instructionCode);
				String additionalInfo = instruction.additionalInformation;
				// The free text is cut to its first 30 characters, and an empty result is stored
				// as null. For example, a 42-character text keeps characters 0 to 29.
				if (additionalInfo != null && additionalInfo.length() > 30) {
					additionalInfo = additionalInfo.substring(0, 30);
				}
				additionalInfo = additionalInfo != null && !additionalInfo.isEmpty() ? additionalInfo : null;
				paymentInstructions[counter].setAdditionalInformation(additionalInfo);
				counter++;
			}
			// Old and new codes are read as strings around the setter so the change report
			// compares what the record actually holds.
			String[] oldInstructionCodes = paymentData.getInstructionCodeArray();
			paymentData.setInstructionCodes(paymentInstructions);
			String[] newInstructionCodes = paymentData.getInstructionCodeArray();
			if (!newPayment) {
				String oldInstructionCodesString = null;
				if (oldInstructionCodes != null) {
					// Both sides are sorted before joining, so reordering the same codes does not
					// count as a change. For example, [URGP, CHQB] and [CHQB, URGP] both give
					// "CHQB, URGP".
					Arrays.sort(oldInstructionCodes);
					oldInstructionCodesString = String.join(", ", oldInstructionCodes);
				}
				String newInstructionCodesString = null;
				if (newInstructionCodes != null) {
					Arrays.sort(newInstructionCodes);
					newInstructionCodesString = String.join(", ", newInstructionCodes);
				}
				reportFieldChange(Logger.PaymentField.INSTRUCTION_CODES, oldInstructionCodesString, newInstructionCodesString);
			}
		} else {
			// Clearing is reported with a null new value, but only when old codes existed for a
			// payment that already existed.
			String[] oldInstructionCodes = paymentData.getInstructionCodeArray();
			paymentData.setInstructionCodes(null);
			if (!newPayment) {
				String oldInstructionCodesString = null;
				if (oldInstructionCodes != null) {
					Arrays.sort(oldInstructionCodes);
					oldInstructionCodesString = String.join(", ", oldInstructionCodes);
				}
				reportFieldChange(Logger.PaymentField.INSTRUCTION_CODES, oldInstructionCodesString, null);
			}
		}

		// Wraps the updated record in a handler for this form's payment transfer type.
		return PaymentHandler.getHandler(paymentData, getPmtType());
	}

	@Override
	public boolean isUrgentPmtType(PaymentTransferType.PmtType pmtType) {
		// MT101 payments are never treated as urgent, whatever transfer type is passed.
		return false;
	}

	@Override
	public boolean isCredit() {
		return true;
	}

	@Override
	protected PaymentType getPaymentType(User user) {
		// Fixes the payment type for the superclass, which the originator and recipient lookups
		// below also filter on.
		return PaymentType.MT101;
	}

	@Override
	protected Form<? extends PaymentForm> loadSelectedOriginator(Form<? extends PaymentForm> form, Tenant tenant) {
		// Here originatorName holds the selected key from the originator select box, a numeric id,
		// and not a display name.
		if (this.originatorName == null || this.originatorName.length() == 0) {
			return form.withError("originatorName", "error.required");
		}
		PaymentOriginator originator = null;
		try {
			// A non-numeric value throws NumberFormatException. originator then stays null and the
			// form gets error.originatorNotFound.
			int originatorId = Integer.parseInt(this.originatorName);
			// The blank select entry has key "-1", so it lands here and reports the field as
			// required.
			if (originatorId <= 0) {
				return form.withError("originatorName", "error.required");
			}
			// The lookup is limited to the given tenant and to MT101 originators, so an id from
			// another tenant or payment type is not found.
			originator = DB.find(PaymentOriginator.class)
					.where().eq("id", originatorId).eq("tenant", tenant).eq("paymentType", PaymentType.MT101)
					.setMaxRows(1).findOne();
		} catch (NumberFormatException e) {
			// not a numeric originator id
		}

		if (originator == null) {
			return form.withError("originatorName", "error.originatorNotFound");
		}
		// Replaces the id with the originator's name, so later steps and the record see the name.
		this.originatorName = originator.getName();

		MT101OriginatorData originatorData = new MT101OriginatorData();
		try {
			originatorData.setPaymentOriginator(originator);
			this.originatorName2 = originatorData.getName2();
			this.originatorStreet = originatorData.getStreet();
			this.originatorTown = originatorData.getTown();
			this.senderBic = originatorData.getSenderBic();
			this.receiverBic = originatorData.getReceiverBic();

		} catch(IOException e) {
			// On IOException the name is already replaced, the other fields keep whatever was set
			// before the failure, and the form is returned without an error.
			BLLoggerPlay.warning("Failed to load MT101 originator!", e);
		}

		return form;
	}

	@Override
	protected Form<? extends PaymentForm> loadSelectedRecipient(Form<? extends PaymentForm> form, User user, Tenant tenant) {
		// Unlike originators, recipients are looked up by text, not by id.
		if (this.recipientName == null || this.recipientName.length() == 0) {
			return form.withError("recipientName", "error.required");
		}
		// An exact display-name match is tried first, within the tenant and the MT101 type.
		PaymentRecipient recipient = PaymentRecipient.findRecipientByDisplayName(PaymentType.MT101, this.recipientName, tenant);
		
		if(recipient == null) {
			// A plain name match is accepted only when it is unique. Zero matches or two or more
			// leave recipient null and give error.recipientNotFound.
			List<PaymentRecipient> recipients = PaymentRecipient.findRecipientByName(PaymentType.MT101, this.recipientName, tenant);
			if(recipients.size() == 1) {
				recipient = recipients.get(0);
			}
		}

		if (recipient == null) {
			return form.withError("recipientName", "error.recipientNotFound");
		}
		// The stored name, account and bank code overwrite what the user typed, so a matched
		// display name becomes the real recipient name.
		this.recipientName = recipient.getName();
		this.recipientAccount = recipient.getAccountNumber();
		this.recipientBankCode = recipient.getBankCode();

		MT101RecipientData mt101RecipientData = new MT101RecipientData();
		try {
			mt101RecipientData.setPaymentRecipient(recipient);
			this.recipientName2 = mt101RecipientData.getName2();
			this.recipientStreet = mt101RecipientData.getStreet();
			this.recipientTown = mt101RecipientData.getTown();
			this.intermediaryBankCode = mt101RecipientData.getIntermediaryBankCode();
		} catch(IOException e) {
			// On IOException the name, account and bank code are already set from the recipient;
			// only the optional detail fields may be left as they were.
			BLLoggerPlay.warning("Failed to load MT101 recipient!", e);
		}

		return form;
	}

	public static int getRecipientsCount(User user) {
		// Counts stored MT101 recipients across all of the user's tenants, using the same
		// payment-type filter as loadRecipients.
		List<PaymentType> paymentTypes = new ArrayList<>();
		paymentTypes.add(PaymentType.MT101);
		return PaymentRecipient.countRecipientsForPaymentTypes(paymentTypes, user.getTenants());
	}

	@Override
	protected Form<? extends PaymentForm> internalValidate(Form<? extends PaymentForm> form, Messages messages, FormFactory formFactory, User user, Map<String, String> data) {
		// Every text field is converted first, so the SWIFT checks below run on converted values
		// and the converted values stay in this object for saving.
		originatorName = convertToMt101StringFormat(originatorName, 35);
		originatorName2 = convertToMt101StringFormat(originatorName2, 35);
		originatorStreet = convertToMt101StringFormat(originatorStreet, 35);
		originatorTown = convertToMt101StringFormat(originatorTown, 35);
		recipientName = convertToMt101StringFormat(recipientName, 35);
		recipientName2 = convertToMt101StringFormat(recipientName2, 35);
		recipientStreet = convertToMt101StringFormat(recipientStreet, 35);
		recipientTown = convertToMt101StringFormat(recipientTown, 35);
		intermediaryBankCode = convertToMt101StringFormat(intermediaryBankCode, 35);
		purpose = convertToMt101StringFormat(purpose, 35);
		purpose2 = convertToMt101StringFormat(purpose2, 35);
		purpose3 = convertToMt101StringFormat(purpose3, 35);
		purpose4 = convertToMt101StringFormat(purpose4, 35);
		// The reference has a 16-character limit, while the address and purpose lines have 35.
		reference = convertToMt101StringFormat(reference, 16);

		// A null or empty map means no instructions and skips all instruction checks.
		if (instructions != null && !instructions.isEmpty()) {
			Set<Integer> instructionIds = instructions.keySet();
			// The codes of all entries are gathered up front, so each entry is checked against the
			// full set, including entries that come later.
			Set<String> usedCodes = instructionIds.stream().map(id -> instructions.get(id).code).collect(Collectors.toSet());
			for (Integer key : instructionIds) {
				Instruction instruction = instructions.get(key);
				if (instruction.code == null || instruction.code.isEmpty()) {
					form = form.withError(new ValidationError("instructions[" + key + "].code", messages.at("error.required")));
				} else {
					InstructionCode code = InstructionCode.getInstance(instruction.code);
					if (code == null) {
						form = form.withError(new ValidationError("instructions["+key+"].code", messages.at("error.invalid")));
					} else {
						// If any code forbidden alongside this one is also in use, this entry is
						// flagged and the message lists the whole forbidden set. With a
						// conflicting pair, each side whose list names the other gets its own
						// error.
						String[] forbiddenCodes = InstructionCode.getForbiddenMT101Codes(instruction.code);
						if (forbiddenCodes != null && Arrays.stream(forbiddenCodes).anyMatch(usedCodes::contains)) {
							form = form.withError(new ValidationError("instructions["+key+"].code", messages.at("mt101payment.error.forbiddenInstruction", String.join(", ", forbiddenCodes))));
						}
					}
				}
			}
		}

		// The account must exist and have an IBAN or a national account number, because
		// loadPaymentHandler copies one of the two into the record.
		Account originatorAccount = DB.find(Account.class, originatorAccountId);
		if (originatorAccount == null || ((originatorAccount.getIban() == null || originatorAccount.getIban().length() == 0) && (originatorAccount.getNationalAccountNumber() == null || originatorAccount.getNationalAccountNumber().length() == 0))) {
			form = form.withError(new ValidationError("originatorAccountId", "error.invalid"));
		} else if (counterValue && (originatorAccount.getCurrency() == null || originatorAccount.getCurrency().isEmpty())) {
			form = form.withError(new ValidationError("originatorAccountId", "error.invalid"));
		}

		// Errors are added, never returned early, so every failing field is reported in one pass.
		if(originatorName == null || originatorName.length() == 0) {
			form = form.withError(new ValidationError("originatorName", "error.required"));
		} else if(!RegularExpressions.SWIFT.matches(originatorName)) {
			form = form.withError(new ValidationError("originatorName", "error.invalid"));
		}
		// Optional lines are checked only when non-empty, so a blank name2, street or town is
		// accepted.
		if(originatorName2 != null && originatorName2.length() > 0) {
			if(!RegularExpressions.SWIFT.matches(originatorName2)) {
				form = form.withError(new ValidationError("originatorName2", "error.invalid"));
			}
		}
		if(originatorStreet != null && originatorStreet.length() > 0) {
			if(!RegularExpressions.SWIFT.matches(originatorStreet)) {
				form = form.withError(new ValidationError("originatorStreet", "error.invalid"));
			}
		}
		if(originatorTown != null && originatorTown.length() > 0) {
			if(!RegularExpressions.SWIFT.matches(originatorTown)) {
				form = form.withError(new ValidationError("originatorTown", "error.invalid"));
			}
		}
		// Both BICs are required and must match the BIC pattern, while the text fields must match
		// the SWIFT pattern.
		if(senderBic == null || senderBic.length() == 0) {
			form = form.withError(new ValidationError("senderBic", "error.required"));
		} else if(!RegularExpressions.BIC.matches(senderBic)) {
			form = form.withError(new ValidationError("senderBic", "error.invalid"));
		}
		if(receiverBic == null || receiverBic.length() == 0) {
			form = form.withError(new ValidationError("receiverBic", "error.required"));
		} else if(!RegularExpressions.BIC.matches(receiverBic)) {
			form = form.withError(new ValidationError("receiverBic", "error.invalid"));
		}
		if(recipientName == null || recipientName.length() == 0) {
			form = form.withError(new ValidationError("recipientName", "error.required"));
		} else if(!RegularExpressions.SWIFT.matches(recipientName)) {
			form = form.withError(new ValidationError("recipientName", "error.invalid"));
		}
		if(recipientName2 != null && recipientName2.length() > 0) {
			if(!RegularExpressions.SWIFT.matches(recipientName2)) {
				form = form.withError(new ValidationError("recipientName2", "error.invalid"));
			}
		}
		if(recipientStreet != null && recipientStreet.length() > 0) {
			if(!RegularExpressions.SWIFT.matches(recipientStreet)) {
				form = form.withError(new ValidationError("recipientStreet", "error.invalid"));
			}
		}
		if(recipientTown != null && recipientTown.length() > 0) {
			if(!RegularExpressions.SWIFT.matches(recipientTown)) {
				form = form.withError(new ValidationError("recipientTown", "error.invalid"));
			}
		}
		// recipientAccount is left unchanged here; loadPaymentHandler later strips the spaces of a
		// valid IBAN.
		if(recipientAccount == null || recipientAccount.length() == 0) {
			form = form.withError(new ValidationError("recipientAccount", "error.required"));
		} else if((IbanUtil.checkIban(recipientAccount.replace(" ", "")) ? recipientAccount.replace(" ", "") : recipientAccount).length() > 34 || !RegularExpressions.SWIFT.matches(recipientAccount)) {
			form = form.withError(new ValidationError("recipientAccount", "error.invalid"));
		}
		if(recipientBankCode == null || recipientBankCode.length() == 0) {
			form = form.withError(new ValidationError("recipientBankCode", "error.required"));
		} else if(!RegularExpressions.SWIFT.matches(recipientBankCode) || recipientBankCode.length() > 34) {
			form = form.withError(new ValidationError("recipientBankCode", "error.invalid"));
		}
		// The intermediary bank code is optional but must be a BIC when present.
		if(intermediaryBankCode != null && !intermediaryBankCode.isEmpty() && !RegularExpressions.BIC.matches(intermediaryBankCode)) {
			form = form.withError(new ValidationError("intermediaryBankCode", "error.invalid"));
		}
		// Only an amount above MT101PaymentData.MAX_AMOUNT is rejected; an amount equal to it
		// passes, and a null amount is not reported here.
		if(amount != null && MT101PaymentData.MAX_AMOUNT.compareTo(amount) < 0) {
			form = form.withError(new ValidationError("amount", "mt101payment.error.maxamount"));
		}
		// Currency errors are attached to the amount field rather than a currency field.
		if(this.currency == null || this.currency.length() == 0) {
			form = form.withError(new ValidationError("amount", "error.required"));
		} else {
			try {
				Currency.getInstance(this.currency);
			} catch(IllegalArgumentException e) {
				BLLoggerPlay.warning("Invalid currency: " + this.currency, e);
				form = form.withError(new ValidationError("amount", "error.invalid"));
			}
		}
		// Whether the purpose is required depends on the active branding. The SWIFT pattern check
		// below applies either way.
		if (Branding.getBranding().isPurposeMandatory() && (purpose == null || purpose.isEmpty())) {
			form = form.withError(new ValidationError("purpose", messages.at("error.required")));
		}
		if(purpose != null && purpose.length() > 0) {
			if(!RegularExpressions.SWIFT.matches(purpose)) {
				form = form.withError(new ValidationError("purpose", "error.invalid"));
			}
		}
		if(purpose2 != null && purpose2.length() > 0) {
			if(!RegularExpressions.SWIFT.matches(purpose2)) {
				form = form.withError(new ValidationError("purpose2", "error.invalid"));
			}
		}
		if(purpose3 != null && purpose3.length() > 0) {
			if(!RegularExpressions.SWIFT.matches(purpose3)) {
				form = form.withError(new ValidationError("purpose3", "error.invalid"));
			}
		}
		if(purpose4 != null && purpose4.length() > 0) {
			if(!RegularExpressions.SWIFT.matches(purpose4)) {
				form = form.withError(new ValidationError("purpose4", "error.invalid"));
			}
		}
		// Periodic payments and templates take a missing execution date from firstExecution in the
		// bound form value instead of raising an error.
		if(this.getPaymentContextType() == PaymentContextType.PERIODIC_PAYMENT || this.getPaymentContextType() == PaymentContextType.PAYMENT_TEMPLATE) {
			if(this.executionDate == null) {
				// form.get() reads the bound form value, which need not be this object, so the
				// date comes from the submitted data.
				executionDate = form.get().firstExecution;
			}
		} else if(this.executionDate == null) {
			form = form.withError(new ValidationError("executionDate", messages.at("error.required")));
		} else {
			// Today at 00:00:00.000 in the default time zone; any earlier date counts as past, and
			// today itself passes.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY,0);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			// A past date is moved to today and flagged with an informational error, so the user
			// sees the corrected date instead of a plain failure.
			if(executionDate.before(cal.getTime())) {
				this.executionDate = cal.getTime();
				form = form.withError(new ValidationError("executionDate", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.executionDateUpdated")));
				// A new form filled from this object shows the corrected date and the converted
				// strings. All errors gathered so far are copied over, because filling starts
				// without errors.
				Form<Mt101PaymentForm> refilledForm = formFactory.form(Mt101PaymentForm.class).fill(this);
				for(ValidationError error : form.errors()) {
					refilledForm = refilledForm.withError(error);
				}
				form = refilledForm;
			}
		}
		if(reference != null && reference.length() > 0) {
			if(!RegularExpressions.SWIFT.matches(reference)) {
				form = form.withError(new ValidationError("reference", "error.invalid"));
			}
		}
		// The fee type is required and must be a key that MT101FeeType.getByKey recognizes.
		if(feeType == null || feeType.length() == 0) {
			form = form.withError(new ValidationError("feeType", "error.required"));
		} else if(MT101FeeType.getByKey(feeType) == null) {
			form = form.withError(new ValidationError("feeType", "error.invalid"));
		}

		return form;
	}

	@Override
	protected void internalRecipientHandling(User user, PaymentHandler<?> paymentHandler, Tenant tenant) {
	}

	@Override
	protected PaymentTransferType.PmtType getInternalPmtType() {
		// The transfer type comes from MT101Api instead of the constant in getPmtTypes.
		return MT101Api.getPmtType();
	}

	@Override
	protected Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory) {
		// Refills from the current field values, which include any conversions and lookups done
		// since binding.
		return formFactory.form(Mt101PaymentForm.class).fill(this);
	}

	@Override
	protected FormSettings.Form getFormSettingsType() {
		return FormSettings.Form.MT101_PAYMENT;
	}

	private void loadPayment() throws PaymentException {
		// Raw bytes of the stored payment; null when there is no stored payment yet.
		byte[] body = getPaymentData();
		if(body != null) {
			// The handler parses the stored bytes for this transfer type. The cast assumes the
			// MT101 handler is returned.
			Mt101PaymentHandler mt101PaymentHandler = (Mt101PaymentHandler)PaymentHandler.getHandler(this.getPmtType(), this.getPaymentData());
			this.paymentData = mt101PaymentHandler.getPayment();
		} else {
			// Resets to null when there are no stored bytes, so loadPaymentHandler treats the form
			// as a new payment.
			this.paymentData = null;
		}
	}

	private void loadPaymentDataInfo(boolean allowRecipientRecording) throws PaymentException {
		// With no parsed record, the fields keep their defaults and nothing is copied.
		if(this.paymentData != null) {
			PaymentHandler<?> ph = PaymentHandler.getHandler(this.paymentData, this.getPmtType());

			// Maps the stored originator account back to an account of the form's bank. If none is
			// found, originatorAccountId keeps its earlier value.
			Account oa = ph.getOriginatorAccount(getBankFromVO());
			if (oa != null) {
				this.originatorAccountId = oa.getId();
			}
			// The account is shown in formatted form when it is an IBAN, and as stored otherwise.
			this.originatorAccount = IbanUtil.formatIfIBAN(this.paymentData.getOriginatorAccount());
			this.originatorBankCode = this.paymentData.getOriginatorBic();
			this.amount = ph.getAmount();
			// Falls back to EUR, the same default as the field initializer.
			if(ph.getCurrencyCode() != null) {
				this.currency = ph.getCurrencyCode();
			} else {
				this.currency = "EUR";
			}
			this.originatorName = ph.getOriginator();

			this.recipientAccount = ph.getRecipientAccountNumber();
			// IBANs are shown grouped for readability; loadPaymentHandler strips the spaces again
			// on save.
			if(IbanUtil.checkIban(this.recipientAccount)) {
				this.recipientAccount = IbanUtil.formatIBAN(this.recipientAccount);
			}
			this.recipientBankCode = ph.getRecipientBankcode();
			// With recording allowed, the stored name fills the free text field. Otherwise the
			// display name of a matching stored recipient is shown, so loadSelectedRecipient can
			// find it again by display name.
			if(allowRecipientRecording) {
				this.recipientName = ph.getRecipient();
			} else {
				String recipientAccountTrimmed = recipientAccount.replace(" ", "");
				// The match uses the name, the account with spaces removed and the bank code,
				// within the tenant of the form's bank. With no match, the stored name is used.
				PaymentRecipient paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(PaymentType.MT101, ph.getRecipient(), recipientAccountTrimmed, recipientBankCode, bank.getTenant());
				if (paymentRecipient == null) {
					this.recipientName = ph.getRecipient();
				} else {
					this.recipientName = paymentRecipient.getDisplayName();
				}
			}
			this.purpose = ph.getPurpose();
			this.executionDate = ph.getExecutionDate();
			this.originatorName2 = this.paymentData.getOriginatorName2();
			this.originatorStreet = this.paymentData.getOriginatorStreet();
			this.originatorTown = this.paymentData.getOriginatorTown();
			this.senderBic = this.paymentData.getSenderBic();
			this.receiverBic = this.paymentData.getReceiverBic();
			this.recipientName2 = this.paymentData.getRecipientName2();
			this.recipientStreet = this.paymentData.getRecipientStreet();
			this.recipientTown = this.paymentData.getRecipientTown();
			this.intermediaryBankCode = this.paymentData.getIntermediaryBankCode();
			this.purpose2 = this.paymentData.getPurpose2();
			this.purpose3 = this.paymentData.getPurpose3();
			this.purpose4 = this.paymentData.getPurpose4();
			this.reference = paymentData.getTransactionReference();
			this.feeType = paymentData.getFeeType();
			// Stored codes are keyed 0, 1, 2 and so on in stored order. With no stored codes the
			// map stays as it was, null for a fresh instance.
			if (paymentData.getInstructionCodes() != null) {
				this.instructions = new HashMap<>();
				int counter = 0;
				for (Field23E instructionCode : paymentData.getInstructionCodes()) {
					this.instructions.put(counter++, new Instruction(instructionCode));
				}
			}
			// The counter-value currency is copied only for counter-value payments; otherwise the
			// field keeps its EUR default.
			this.counterValue = paymentData.isCounterValuePayment();
			if(this.counterValue) {
				this.counterValueCurrency = paymentData.getCounterValueCurrency().toString();
			}
		}
	}

	/**
	 * Converts the String to valid SWIFT character set.
	 *
	 * @param toConvert The String to convert.
	 * @param maximumLength Maximum number of characters.
	 *
	 * @return A converted String.
	 */
	public static String convertToMt101StringFormat(String toConvert, int maximumLength) {
		// A null input stays null, so optional fields remain unset instead of becoming empty
		// strings.
		if (toConvert == null) {
			return null;
		}
		// Scans for any ASCII lowercase letter; the scan stops at the first one found.
		boolean lowerCase = false;
		int i = 0;
		while (!lowerCase && i < toConvert.length()) {
			lowerCase = toConvert.charAt(i) >= 'a' && toConvert.charAt(i) <= 'z';
			i++;
		}
		// for upper and lowercase separation (e.g. Ae, Oe, ...),
		// the first letter must be uppercase (A, O, ...).
		// The second letter has to be uppercase in case of no lowercase letter,
		// or lowercase in case of any lowercase letter ('a', 'o', ...).
		char c = lowerCase ? 'e' : 'E';

		// Each escaped umlaut becomes its base letter plus e, in the case chosen above. For
		// example, "Müller" contains lowercase letters and gives "Mueller", while "MÜLLER" gives
		// "MUELLER".
		String returnString = toConvert.replaceAll("\u00c4", "A" + c);
		returnString = returnString.replaceAll("\u00d6", "O" + c);
		returnString = returnString.replaceAll("\u00dc", "U" + c);
		returnString = returnString.replaceAll("\u00e4", "a" + c);
		returnString = returnString.replaceAll("\u00f6", "o" + c);
		returnString = returnString.replaceAll("\u00fc", "u" + c);
		// The escaped sharp s always becomes lowercase "ss", even in all-uppercase text. Any
		// character still outside the allowed set is then deleted rather than replaced.
		returnString = returnString.replaceAll("\u00df", "ss");

		// remove all characters outside the SWIFT character set
		returnString = returnString.replaceAll("[^A-Za-z0-9 .,\\-/+)(?:']", "");

		// The cut happens after conversion, so expanded umlauts count toward the limit. For
		// example, a 36-character result with a limit of 35 loses its last character.
		if (returnString.length() > maximumLength) {
			return returnString.substring(0, maximumLength);
		}
		return returnString;
	}
}

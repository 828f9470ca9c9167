/*
 * Extends the SEPA payment form for Austrian tax office payments. Static helpers build option
 * lists and the sorted recipient list, and fee-type options come from a provider loaded once from
 * a workspace file. Validation turns submitted date lines and their fee lines into fee messages,
 * checks each line, removes duplicates, and derives the purpose and amount from the result,
 * applying an optional offset. When an order is loaded, the fee messages are parsed back from the
 * purpose, and any gap between their sum and the stored amount becomes that offset. Before VO
 * creation, an urgent service level is downgraded if the originator account does not allow it.
 */
package models;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.banking.sepa.api.SepaRecipientData;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAServiceLevel;
import de.garvovio.format.sepa.at.AustrianFeeItem;
import de.garvovio.format.sepa.at.AustrianFeeMessage;
import de.garvovio.format.sepa.at.AustrianFeeMessageHandler;
import de.garvovio.format.sepa.at.AustrianFeeType;
import de.garvovio.format.sepa.at.AustrianFeeTypeProvider;
import de.garvovio.util.PaymentUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import models.payments.PaymentContextType;
import models.payments.PaymentException;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Special form for tax office payments in Austria.
 */
public class TaxOfficePaymentForm extends SepaPaymentForm {

	/**
	 * Written into purposeCode on every validation, so each tax office payment carries this code
	 * whatever was submitted.
	 */
	public static final String PURPOSE_CODE = "TAXS";
	/**
	 * Option key that feeTypeOptions inserts between high- and low-priority fee types, with an
	 * empty label.
	 */
	public static final String SEPARATOR_KEY = "SEPARATOR";

	/**
	 * Stays null if loading fails in the static block. feeTypeOptions then returns an empty list,
	 * and validation sees no fee type on any line.
	 */
	public static AustrianFeeTypeProvider FEE_TYPE_PROVIDER;
	
	static {
		try {
			// Resolved as data/AustrianFeeTypes.txt under the workspace directory.
			File feeTypesFile = new File(new File(Util.WORKSPACEDIR, "data"), "AustrianFeeTypes.txt");
			FEE_TYPE_PROVIDER = new AustrianFeeTypeProvider(feeTypesFile);
		}
		catch (Exception ex) {
			// The failure is only logged, so the class still loads, with a null provider.
			BLLoggerPlay.error("Could not load Austrian fee types", ex);
		}
	}
	
	/**
	 * Used for handling dateline forms from frontend
	 */
	public static class DateLine {
		/**
		 * Decides which feetype_* field of each FeeLine validation reads, and which period fields
		 * feed the date info.
		 */
		public AustrianFeeTypeProvider.DateType datetype;
		public String month1;
		public String month2;
		public String quarter;
		public Integer year;
		public Date date;

		public List<FeeLine> feelines;
	}
	
	/**
	 * Used for handling feeline forms from frontend
	 */
	public static class FeeLine {
		/**
		 * Only the field matching the enclosing DateLine's datetype is read during validation; the
		 * other fields are ignored.
		 */
		public String feetype_YEAR;
		public String feetype_MONTH;
		public String feetype_INTERVAL;
		public String feetype_DATE;
		public String feetype_QUARTER;
		public String feetype_YEAR_01_12;
		public BigDecimal amount;
		/**
		 * Compared with "credit"; any other value, including null, counts as a debit.
		 */
		public String creditordebit;
	}

	/**
	 * @return An array of all pmt types relevant to Austrian tax office payments
	 */
	public static PaymentTransferType.PmtType[] getPmtTypes() {
		return new PaymentTransferType.PmtType[] {PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT, 
				PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT};
	}

	/**
	 * Returns false for null, because equals is called on the constants.
	 */
	public static boolean isTaxofficePmtType(PaymentTransferType.PmtType pmtType) {
		return PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT.equals(pmtType) || 
				PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT.equals(pmtType);
	}
	
	/**
	 * @return Number of available recipients for Austrian Tax Office Payments
	 */
	public static int getRecipientsCount(User user) {
		return PaymentRecipient.countRecipientsForPaymentTypes(Collections.singletonList(PaymentType.AUSTRIAN_TAX_OFFICE), user.getTenants());
	}
	
	/**
	 * @return allowed service levels
	 */
	public static Seq<Tuple2<String, String>> loadTaxOfficeServiceLevels(Messages messages) {
		// Keys are SEPAServiceLevel names, which getInternalPmtType and validateBeforeVOCreation
		// compare against URGP.
		List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(Scala.Tuple(SEPAServiceLevel.SEPA.name(), messages.at("sepapayment.atSEPA")));
		result.add(Scala.Tuple(SEPAServiceLevel.URGP.name(), messages.at("sepapayment.atURGP")));
		return Scala.toSeq(result);
	}
	
	/**
	 * @return Available recipients for Austrian Tax Office Payments
	 */
	public static List<SepaRecipientData> loadRecipients(User user) {
		List<SepaRecipientData> result = new ArrayList<>();
		// If a recipient's data fails to load, the failure is logged and that recipient is left
		// out of the list.
		for (PaymentRecipient pr : PaymentRecipient.findRecipientsForPaymentType(PaymentType.AUSTRIAN_TAX_OFFICE, user.getTenants())) {
			SepaRecipientData srd = new SepaRecipientData();
			try {
				srd.setPaymentRecipient(pr);
				result.add(srd);
			} catch (IOException ex) {
				BLLoggerPlay.error("Failed to load recipient with ID " + pr.getId(), ex);
			}
		}
		// Orders by display name with case-sensitive String comparison and puts null entries last.
		result.sort((recipient1, recipient2) -> {
			if (recipient1 == null && recipient2 == null) {
				return 0;
			}
			if (recipient1 == null) {
				return 1;
			}
			if (recipient2 == null) {
				return -1;
			}
			return recipient1.getDisplayName().compareTo(recipient2.getDisplayName());
		});
		return result;
	}

	public static Seq<Tuple2<String, String>> dateTypeOptions(Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		for (AustrianFeeTypeProvider.DateType dt : AustrianFeeTypeProvider.DateType.values()) {
			// Each label is looked up under a key built from the enum name, e.g.
			// "...periodType.MONTH" for MONTH.
			String dateTypeKey = "GeneralMessages.taxoffice.periodType." + dt.name();
			result.add(new Tuple2<>(dt.name(), 
						BankingApiMessages.getString(
							messages.lang().locale(), 
							dateTypeKey)));
		}
		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> monthOptions(Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		int i=0;
		// getMonths() can hold an empty extra entry. Empty names are skipped, and the counter
		// advances only for kept names, so January gets key "01".
		for (String month : new DateFormatSymbols(messages.lang().locale()).getMonths()) {
			if (month.length() > 0) {
		    	result.add(new Tuple2<>(String.format("%02d", ++i), month));
			}
		}
		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> quarterOptions(Messages messages) {		
		List<Tuple2<String, String>> result = new ArrayList<>();
		// Each key is the first and last month of its quarter, e.g. "04/06" for the second
		// quarter.
		result.add(new Tuple2<>("01/03", messages.at("taxofficepayment.quarter1")));
		result.add(new Tuple2<>("04/06", messages.at("taxofficepayment.quarter2")));
		result.add(new Tuple2<>("07/09", messages.at("taxofficepayment.quarter3")));
		result.add(new Tuple2<>("10/12", messages.at("taxofficepayment.quarter4")));

		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> feeTypeOptions(AustrianFeeTypeProvider.DateType dateType) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		if (FEE_TYPE_PROVIDER != null) {
			List<AustrianFeeType> prioTypes = FEE_TYPE_PROVIDER.getHighPriorityFeeTypes(dateType);
			if (prioTypes.isEmpty()) {
				// There are no priority types, so we fall back to the general list
				for (AustrianFeeType ft : FEE_TYPE_PROVIDER.getFeeTypes(dateType)) {
					result.add(new Tuple2<>(ft.getCode(), ft.getCode() + " - " + ft.getDescription()));
				}
			}
			else {
				// As we have high priority types, we put them at the top
				for (AustrianFeeType ft : prioTypes) {
					result.add(new Tuple2<>(ft.getCode(), ft.getCode() + " - " + ft.getDescription()));
				}
				List<AustrianFeeType> lowPrioTypes = FEE_TYPE_PROVIDER.getLowPriorityFeeTypes(dateType);
				if (!lowPrioTypes.isEmpty()) {
					// Added only when low-priority types follow high-priority ones, so the
					// separator never ends the list.
					result.add(new Tuple2<>(SEPARATOR_KEY, ""));
					for (AustrianFeeType ft : lowPrioTypes) {
						result.add(new Tuple2<>(ft.getCode(), ft.getCode() + " - " + ft.getDescription()));
					}
				}
			}
		}
		return Scala.toSeq(result);
	}

	/**
	 * Only recipientAccount and recipientBankCode depend on the operator preference, although the
	 * preference is read on every call.
	 */
	public static boolean isFieldEnabled(String fieldName, User operator) {
		boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(operator);
		if ("recipientAccount".equals(fieldName) || "recipientBankCode".equals(fieldName)) {
			return allowRecipientRecording;
		}
		return true; // All other fields are always enabled
	}
	
	/*****************************************************************
	 * Class Instance Variables, Constructors, Methods
	 *****************************************************************/
	
    public List<DateLine> datelines;
    
    /**
     * Built by validateSEPASpecialisation from the date lines, or by loadSEPASpecialisationInfo
     * from the stored purpose.
     */
    private List<AustrianFeeMessage> feeMessages;
    
	// Variables related to loading of SEPA Order
    private boolean includeOffsetAmount_used;
	/**
	 * "credit" makes validation subtract the offset from the fee sum; any other value makes it add
	 * the offset.
	 */
	private String includeOffsetAmount_type;
	/**
	 * Never negative when set by loadSEPASpecialisationInfo; the direction is carried by
	 * includeOffsetAmount_type.
	 */
	private BigDecimal includeOffsetAmount_amount;
    
	public TaxOfficePaymentForm() {
	}
	
	public TaxOfficePaymentForm(PaymentContextType ctxType, PaymentTransferType.PmtType pmtType, User operator, 
			PaymentFolder folder, boolean singleBooking, boolean saveRecipient) 
			throws PaymentException {
		super(ctxType, pmtType, operator, folder, singleBooking, saveRecipient);
	}

	// Constructor for the case that a prior order VO is given
	public TaxOfficePaymentForm(Object databaseVO, boolean displaySalaries, boolean allowRecipientRecording, boolean saveRecipient) 
			throws PaymentException {
		super(databaseVO, displaySalaries, allowRecipientRecording, false, saveRecipient);
	}

	// Constructor for the case that a prior order VO and its payment data are given
	public TaxOfficePaymentForm(Object dsOrder, SEPAPaymentData sepaPaymentData, 
			boolean displaySalaries, boolean allowRecipientRecording, boolean saveRecipient) 
			throws PaymentException {
		super(dsOrder, sepaPaymentData, displaySalaries, allowRecipientRecording, false, saveRecipient);
	}
	

	@Override
	protected PaymentType getPaymentType(User operator) {
		return PaymentType.AUSTRIAN_TAX_OFFICE;
	}

	@Override
	protected Form<? extends PaymentForm> loadSelectedRecipient(Form<? extends PaymentForm> paymentForm, User operator, Tenant tenant) {
		// Looks up by display name first, then by plain name. A name match is accepted only when
		// exactly one recipient has that name, so zero or several matches give recipientNotFound.
		if (recipientName == null || recipientName.length() == 0) {
			return paymentForm.withError("recipientName", "error.required");
		}
		else {
			PaymentRecipient pr = PaymentRecipient.findRecipientByDisplayName(PaymentType.AUSTRIAN_TAX_OFFICE, recipientName, tenant);
			if (pr == null) {
				List<PaymentRecipient> recipients = PaymentRecipient.findRecipientByName(PaymentType.AUSTRIAN_TAX_OFFICE, recipientName, tenant);
				if (recipients.size() == 1) {
					pr = recipients.get(0);
				}
			}
			if (pr == null) {
				return paymentForm.withError("recipientName", "error.recipientNotFound");
			}
			else {
				// Replaces the entered text with the stored name, and copies the account number
				// and bank code from the matched recipient.
				recipientName = pr.getName();
				recipientAccount = pr.getAccountNumber();
				recipientBankCode = pr.getBankCode();
			}
		}
		return paymentForm;
	}

	@Override
	protected PaymentTransferType.PmtType getInternalPmtType() {
		// Any service level other than URGP, including null, maps to the normal tax payment type.
		return SEPAServiceLevel.URGP.name().equals(this.paymentData.getServiceLevel()) ? 
				PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT
				: PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT;
	}
	
	@Override
	protected Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory) {
		return formFactory.form(TaxOfficePaymentForm.class).fill(this);
	}
	
	@Override
	protected Form<? extends PaymentForm> validateSEPASpecialisation(Form<? extends PaymentForm> dataForm, 
			FormFactory formFactory, Messages messages) {
	
		purposeCode = PURPOSE_CODE;

		if (datelines == null) {
			// A null list counts as no date lines, which yields no fee messages.
			datelines = new ArrayList<>();
		}

		// validate one or many fee lines
		feeMessages = new ArrayList<>();		

		for (DateLine dl : datelines) {
			if (dl.datetype == null || dl.feelines == null) {
				continue; // there is no dateline info defined
			}
		
			// The index in the error key is the number of fee messages built so far, not the loop
			// position. For example, if the first date line is skipped, the second one reports as
			// datelines[0].
			String errorKey = String.format("datelines[%d]", feeMessages.size());
			String dateInfo = null;
			// A DATE line without a date gets an error and keeps a null dateInfo, but its fee
			// lines are still checked so their errors appear too.
			if (AustrianFeeTypeProvider.DateType.DATE.equals(dl.datetype) && (dl.date == null)) {
			    dataForm = dataForm.withError(errorKey, "taxofficepayment.error.daterequired");
			} else {			
			    dateInfo = AustrianFeeMessageHandler.FeeMessageDate.getDateInfo(dl.datetype, dl.year, dl.month1, dl.month2, dl.quarter, dl.date);
			}
			
			List<AustrianFeeItem> feeitems = new ArrayList<>();
			// Each of these flags allows at most one error of its kind per date line.
			boolean firstNoFeeTypeError = true;
			boolean firstMissingAmountError = true;
		     
			for (FeeLine fl : dl.feelines) {
				AustrianFeeType feeType = null;
				// Without a provider, feeType stays null for every line.
				if (FEE_TYPE_PROVIDER != null) switch (dl.datetype) {
				case YEAR:
					feeType = FEE_TYPE_PROVIDER.getFeeType(fl.feetype_YEAR, dl.datetype);
					break;
				
				case MONTH:
					feeType = FEE_TYPE_PROVIDER.getFeeType(fl.feetype_MONTH, dl.datetype);
					break;
				
				case INTERVAL:
					feeType = FEE_TYPE_PROVIDER.getFeeType(fl.feetype_INTERVAL, dl.datetype);
					break;
				
				case QUARTER:
					feeType = FEE_TYPE_PROVIDER.getFeeType(fl.feetype_QUARTER, dl.datetype);
					break;
				
				case YEAR_01_12:
					feeType = FEE_TYPE_PROVIDER.getFeeType(fl.feetype_YEAR_01_12, dl.datetype);
					break;

				case DATE:
					feeType = FEE_TYPE_PROVIDER.getFeeType(fl.feetype_DATE, dl.datetype);
					break;
				
				} // switch

				// A line with neither value is skipped. A line with only one of the two gets an
				// error but is still added as a fee item below.
				if (fl.amount == null && feeType == null) {
					continue; // not filled or nothing defined. Shall be ignored
				}
				else {
					// Either amount or feeType is set					
					if (feeType == null && firstNoFeeTypeError) {
				    	dataForm = dataForm.withError(errorKey, "taxofficepayment.error.selectFeeType");	
				    	firstNoFeeTypeError = false;
				    }
				    if (fl.amount == null && firstMissingAmountError) {
				    	dataForm = dataForm.withError(errorKey, "taxofficepayment.error.amountNeeded");	
				    	firstMissingAmountError = false;
				    }
				}
				
				// Set only when both amount and fee type exist; otherwise the item is built as a
				// debit.
				boolean isCredit = false;
				if (fl.amount != null && feeType != null) {
					// checking for invalid credit amounts
					if ("credit".equals(fl.creditordebit)) {
						isCredit = true;
						// A zero credit is accepted for any fee type. A nonzero credit needs a fee
						// type that allows negative amounts.
						if (fl.amount.signum() != 0 && !feeType.canAmountBeNegative()) {
							dataForm = dataForm.withError(errorKey, "taxofficepayment.error.noCreditAllowed", 
									Collections.singletonList(feeType.getDescription()));
						}
					}
					
					if (!AustrianFeeType.isValidAmount(feeType, fl.amount, isCredit)) {
						// Shown in the message with two decimals in the user's locale.
						String formattedAmount = PaymentUtils.formatAmount(fl.amount, null, 2, messages.lang().locale());
						dataForm = dataForm.withError(errorKey, "taxofficepayment.error.invalidAmount", 
								Arrays.asList(formattedAmount, feeType.getDescription()));
					}
				}
				AustrianFeeItem feeItem = new AustrianFeeItem(feeType, fl.amount, isCredit);
				feeitems.add(feeItem);
			}
			// A date line whose fee lines were all empty adds no fee message.
			if (!feeitems.isEmpty()) {
				AustrianFeeMessage feeMessage = new AustrianFeeMessage(dateInfo, feeitems);
				feeMessages.add(feeMessage);
			}
		}
		
		// make sure there are no duplicate entries
		feeMessages = AustrianFeeMessageHandler.getUniqueFeeMessages(feeMessages);
		
		// Erase model to ensure the rendered datelines in html reflect as erased so there will not be multiple datelines pop up
		this.datelines = null;
		
		dataForm = reloadForm(dataForm, formFactory);
		
		if (!dataForm.hasErrors()) {
			// Purpose and amount are derived only when no errors exist so far; the tax number
			// check below runs either way.
			purpose = AustrianFeeMessageHandler.getPurpose(feeMessages);
			
			// The error reports the excess length, e.g. a 150-character purpose gives 10.
			if (purpose != null && purpose.length() > 140) {
				dataForm = dataForm.withGlobalError(messages.at("taxofficepayment.purpose.tooLong", 
						Collections.singletonList((purpose.length()-140))));
			}
			amount = AustrianFeeMessageHandler.getAmountSum(feeMessages);
			// Reverses the offset found by loadSEPASpecialisationInfo. For example, a fee sum of
			// 100.00 with a credit offset of 20.00 gives 80.00.
			if (includeOffsetAmount_used) {
				if (includeOffsetAmount_amount.signum() != 0) {
					if ("credit".equals(includeOffsetAmount_type)) {
						amount = amount.subtract(includeOffsetAmount_amount);
					}
					else {
						amount = amount.add(includeOffsetAmount_amount);
					}
				}
			}
		}
		
		// An empty tax number is an error. Otherwise lowercase letters and separators are removed
		// too, e.g. "12-345/6789" becomes "123456789".
		if (this.reference == null || this.reference.length() == 0) {
			dataForm = dataForm.withError("reference", "taxofficepayment.error.entertaxnumber");
		}
		else {
			// Keep only uppercase letters and digits of the tax number
			this.reference = this.reference.replaceAll("[^A-Z0-9]", "");
		}
		return dataForm;
	}
	
	@Override
	public final Form<? extends PaymentForm> validateBeforeVOCreation(Form<? extends PaymentForm> boundPaymentForm, Messages messages, 
			FormFactory formFactory, Map<String, String> flashMap) {
		// Only URGP is checked. If the account found by originatorAccountId may not send urgent
		// tax payments, the service level, urgency flag and pmt type are reset to the normal
		// variant.
		if (SEPAServiceLevel.URGP.name().equals(serviceLevel)) {
			Account account = Account.findById(originatorAccountId);
			if (!SepaApi.isAustrianUrgentTaxOfficePaymentAllowed(account)) {
				// Replace the urgent service level with a normal one
				String oldServiceLevel = serviceLevel;
				this.serviceLevel = SEPAServiceLevel.SEPA.name();
				this.isUrgent = false;
				this.pmtType = PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT;
				
				// The form is reloaded from the changed fields before the warning naming the old
				// level is attached, and an info hint is added to the flash map.
				boundPaymentForm = reloadForm(boundPaymentForm, formFactory);
				boundPaymentForm = boundPaymentForm.withError("serviceLevel", 
						BankingApiMessages.getString(
								messages.lang().locale(), 
								"GeneralMessages.taxoffice.warning.serviceLevel", 
								oldServiceLevel));
				
				String infoKey = "GeneralMessages.taxoffice.hint.serviceLevel";
				Utils.addToFlash(flashMap, "info", BankingApiMessages.getString(
						messages.lang().locale(), 
						infoKey));

			}
		}
		return boundPaymentForm;
	}

	@Override
	protected void loadSEPASpecialisationInfo() {
		// Parses fee messages back out of the stored purpose; a null result counts as a zero sum.
		feeMessages = AustrianFeeMessageHandler.getFeeMessagesAsList(purpose, FEE_TYPE_PROVIDER);
		
		BigDecimal sum = (feeMessages == null) ? BigDecimal.ZERO : AustrianFeeMessageHandler.getAmountSum(feeMessages); 
		// For example, a fee sum of 100.00 with a stored amount of 80.00 gives diff 20.00, which
		// becomes a credit offset of 20.00.
		BigDecimal diff = sum.subtract(this.amount);
		if (diff.signum() == 0) {
			includeOffsetAmount_used = false;
		}
		else {
			includeOffsetAmount_used = true;
			includeOffsetAmount_type = (diff.signum() > 0) ? "credit" : "debit";  
			includeOffsetAmount_amount = diff.abs();
		}			
	}
	
	/**
	 * Returns the internal list itself, so changes made by callers affect this form.
	 */
	public List<AustrianFeeMessage> getFeeMessages() {
		return this.feeMessages;
	}
}

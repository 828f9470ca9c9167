package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.OpenPayments;
import controllers.routes;
import controllers.util.BLLoggerPlay;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.FormSettings;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.Logger.PaymentField;
import de.garvovio.banking.api.PermissionsLoader;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentExchangeRate;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.PeriodicPayment.ExecutionInterval;
import de.garvovio.banking.database.vo.Preference.ApplicationId;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.OriginatorData;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.banking.payments.api.ScheduleHandler;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.banking.payments.core.PreferenceConstants.InitializationOfAccAndOrig;
import de.garvovio.util.Currency;
import de.garvovio.util.PaymentUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;

import play.data.Form;
import play.data.FormFactory;
import play.data.validation.Constraints.Required;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Json;

import views.Utils;

/**
 * Abstract base class for all payment/payment template/periodic payment forms.
 * <p>
 * Subclasses may contain additional fields.
 */
public abstract class PaymentForm {

	/** Calculates the parameters for the JavaScript side, which need translations. */
	public static String loadJsParameters(Messages messages) {
		final ObjectNode resultJson = Json.newObject();
		resultJson.put("conversionMessage", messages.at("payment.amountconversiontext"));
		resultJson.put("conversionNotPossibleMessage", messages.at("payment.amountconversionnotpossible"));

		// REST API URLs
		resultJson.put("addDecimalsUrl", routes.Application.addDecimals().toString());
		resultJson.put("multiplyDecimalsUrl", routes.Application.multiplyDecimals().toString());
		resultJson.put("convertAmountUrl", routes.Payments.convertAmount().toString());
		resultJson.put("calculateDiscountUrl", routes.Payments.calculateDiscount().toString());

		// Currency list
		final ArrayNode conversionFactorsNode = resultJson.putArray("conversionFactors");
		// Rate dates are formatted in the user's language, not the server default.
		final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, messages.lang().locale());

		// One database query per available currency.
		for (final Currency currency : Currency.getAvailableCurrencies()) {
			final PaymentExchangeRate exchangeRate = DB.find(PaymentExchangeRate.class)
					.where()
					.eq("currencyCode", currency.getCurrencyCode())
					.findOne();

			// skip currencies without exchange rate that use the default of 2 fraction digits or have none defined
			if (exchangeRate != null || (currency.getDefaultFractionDigits() >= 0 && currency.getDefaultFractionDigits() != 2)) {
				// Every listed entry carries "currency" and "fractions". "factor" and "date" are
				// added only when a rate exists, so readers of this JSON must handle entries
				// without them.
				final ObjectNode currencyNode = conversionFactorsNode.addObject();
				currencyNode.put("currency", currency.getCurrencyCode());
				if (exchangeRate != null) {
					currencyNode.put("factor", exchangeRate.getExchangeRate());
					currencyNode.put("date", dateFormat.format(exchangeRate.getRateTime()));
				}
				currencyNode.put("fractions", currency.getDefaultFractionDigits());
			}
		}

		// asciiStringify escapes non-ASCII characters, so encoding as US-ASCII loses nothing. The
		// Base64 result holds only letters, digits, '+', '/' and '=', so it can be placed into
		// HTML without further escaping.
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Checks, whether a payment of the given type can be edited.
	 *
	 * @param paymentContextType the type of the payment
	 * @param paymentDatabaseId the database ID of the payment to check
	 * @param forUser the logged-in user
	 * @param inEditMode should be <code>true</code> if payment is edited at this time
	 * @return <code>true</code> if editable, <code>false</code> if not
	 */
	public static boolean isEditable(final PaymentContextType paymentContextType, final Integer paymentDatabaseId, final User forUser, final boolean inEditMode) {
		// Context types without their own case reach default and are editable.
		switch (paymentContextType) {
		case SIGNED_PAYMENT: case SENT_PAYMENT:
			return false;
		case OPEN_PAYMENT:
			if (paymentDatabaseId == null) {
				return true;
			}
			if (!inEditMode) {
				return false;
			}
			final OpenPayment openPayment = DB.find(OpenPayment.class, paymentDatabaseId);
			// A payment deleted in the meantime counts as editable. Otherwise it is editable
			// unless OpenPayments reports it locked for this user.
			return openPayment == null
					|| !OpenPayments.isPaymentLocked(openPayment, forUser);
		// New periodic payments and templates (null ID) are editable, and stored ones only in edit
		// mode. The check falls through to PAYMENT_TEMPLATE, which repeats it, and then to
		// default.
		case PERIODIC_PAYMENT:
			if (paymentDatabaseId != null && !inEditMode) {
				return false;
			}
			//noinspection fallthrough
		case PAYMENT_TEMPLATE:
			if (paymentDatabaseId != null && !inEditMode) {
				return false;
			}
			//noinspection fallthrough
		default:
			return true;
		}
	}

	public static boolean isGenericPurposeAllowed(final PaymentContextType paymentContextType) {
		// Periodic payments, templates and conversions into periodic payments allow it. All other
		// contexts return false.
		return switch (paymentContextType) {
			case PERIODIC_PAYMENT, PAYMENT_TEMPLATE,
				 OPEN_TO_PERIODIC_PAYMENT, SIGNED_TO_PERIODIC_PAYMENT -> true;
			default -> false;
		};
	}

	/** The referring page. */
	public String referer;

	/** The ID of the originator's account. Used as a unique key to load the account from the DB when submitting the form. */
	@Required
	public Integer originatorAccountId;

	/** The amount to be transferred. */
	@Required
	public BigDecimal amount;

	/** The ISO-4217 code of the currency in which the amount is given. */
	public String currency = "EUR";

	/** Name of the originator. */
	@Required
	public String originatorName;

	/** Account of the originator. */
	public String originatorAccount;

	/** Bank code of the originator. */
	public String originatorBankCode;

	/** Name of the recipient. */
	@Required
	public String recipientName;

	/** ID of the recipient. */
	public Integer recipientId;

	/** Account number of the receiver. */
	public String recipientAccount;

	/** Bank code of the receiver. */
	public String recipientBankCode;

	/** Purpose text. */
	public String purpose;

	/** Execution date for normal payments. */
	public Date executionDate;

	/** Payment reference. */
	public String reference;

	/** If set, the payment uses a fast/urgent transfer type. */
	public boolean isUrgent;

	/**
	 * If checked, the data of the recipient is stored for later reuse.
	 * Defaults to saving the recipient.
	 */
	public boolean rememberRecipient = true;

	/**
	 * If checked, saving the recipient creates a new recipient even if the payment was loaded from an existing one.
	 * Defaults to not creating a new recipient.
	 */
	public boolean createNewRecipient = false;

	/** First execution date for periodic payments. Defaults to the current date. */
	public Date firstExecution = new Date();

	/** Previous execution date for periodic payments. */
	public Date previousExecution;

	/** Next scheduled execution date for periodic payments. */
	public Date nextExecution;

	/** Date of last execution of periodic payment. */
	public Date lastExecution;

	/** Interval for periodic payment execution. One of the values of {@link PeriodicPayment.ExecutionInterval}. */
	public String executionInterval = PeriodicPayment.ExecutionInterval.MONTHLY.name();

	/** Number of executions for periodic payments. */
	public Integer executionCount = 0;

	/** ID of the folder to select for the payment, template, or periodic payment. */
	public Integer targetFolder;

	/** Name under which the payment is stored as a template. */
	public String templateName;

	/** The open payment database VO. */
	private OpenPayment openPaymentVO;

	/** The signed payment database VO. */
	private SignedPayment signedPaymentVO;

	/** The periodic payment database VO. */
	private PeriodicPayment periodicPaymentVO;

	/** The payment template database VO. */
	private PaymentTemplate paymentTemplateVO;

	/** The DES open order database VO. */
	private DsOpenOrder dsOpenOrderVO;

	/** The DES order details database VO. */
	private DsOrderDetails dsOrderDetailsVO;

	/** The send transfer database VO. */
	private Send sendVO;

	/** The bank associated with the payment instance. */
	protected BankSettings bank;

	/** Determines the type of the payment. */
	protected PmtType pmtType;

	/** Contains field change information for logging after successful change of the payment object. */
	protected Map<PaymentField, String[]> fieldChangeReportingMap;

	/**
	 * Play's form binding needs a no-arg constructor. No VO is set, so getPaymentContextType
	 * throws until createNewVO or updateVO sets one.
	 */
	protected PaymentForm() {
		// left empty as it is called by play's form processing
	}

	/**
	 * Initialization constructor. Initializes the form instance with a new VO of the given context type
	 * and the given pmtType.
	 *
	 * @param paymentContextType defines the type of the payment to create
	 * @param pmtType the payment transfer type
	 * @param folder the folder in which the new payment is stored
	 * @param saveRecipient if set, the recipient entered for the payment is saved upon storing the payment
	 * @throws PaymentException if a payment of the given context type cannot be created
	 */
	public PaymentForm(final PaymentContextType paymentContextType, final PmtType pmtType, final PaymentFolder folder, final boolean saveRecipient) throws PaymentException {
		// Called while targetFolder is still null, so the given folder is used. createNewVO also
		// sets pmtType and isUrgent.
		createNewVO(paymentContextType, pmtType, null, null, folder);
		this.pmtType = pmtType;
		// A new form proposes today as the execution date.
		executionDate = new Date();
		rememberRecipient = saveRecipient;
	}

	/**
	 * Convenience constructor for loading payment content to the form; fills the class with the data
	 * from the given database VO.
	 *
	 * @param databaseVO the VO which provides the data
	 * @param saveRecipient whether or not to save the recipient upon storing this payment
	 *
	 * @throws PaymentException if the VO is of an unsupported type
	 */
	protected PaymentForm(final Object databaseVO, final boolean saveRecipient) throws PaymentException {
		rememberRecipient = saveRecipient;
		// Exactly one VO field is set here, which getPaymentContextType and the other accessors
		// rely on. Only the open, signed, periodic and template branches fill isUrgent or
		// targetFolder. A null VO is rejected like an unknown type.
		switch (databaseVO) {
		case final OpenPayment openPayment -> {
		  openPaymentVO = openPayment;
		  pmtType = openPaymentVO.getPmtType();
		  isUrgent = openPaymentVO.isUrgent();
		  bank = openPaymentVO.getBank();
		  if (openPaymentVO.getFolder() != null) {
		    targetFolder = openPaymentVO.getFolder().getId();
		  }
		}
		case final SignedPayment signedPayment -> {
		  signedPaymentVO = signedPayment;
		  pmtType = signedPaymentVO.getPmtType();
		  isUrgent = signedPaymentVO.isUrgent();
		  bank = signedPaymentVO.getSend().getBank();
		  if (signedPaymentVO.getFolder() != null) {
		    targetFolder = signedPaymentVO.getFolder().getId();
		  }
		}
		case final PeriodicPayment periodicPayment -> {
		  periodicPaymentVO = periodicPayment;
		  pmtType = periodicPaymentVO.getPmtType();
		  firstExecution = periodicPaymentVO.getFirstExecutionDate();
		  previousExecution = periodicPaymentVO.getPreviousExecutionDate();
		  nextExecution = periodicPaymentVO.getNextExecutionDate();
		  lastExecution = periodicPaymentVO.getLastExecutionDate();
		  if (periodicPaymentVO.getExecutionInterval() != null) {
		    executionInterval = periodicPaymentVO.getExecutionInterval().name();
		  }
		  // The count is derived from the schedule by ScheduleHandler, not copied from a field of
		  // the VO.
		  executionCount = new ScheduleHandler(periodicPaymentVO).determineNumberOfExecutions();
		  isUrgent = periodicPaymentVO.isUrgent();
		  if (periodicPaymentVO.getFolder() != null) {
		    targetFolder = periodicPaymentVO.getFolder().getId();
		  }
		  bank = periodicPaymentVO.getBank();
		}
		case final PaymentTemplate paymentTemplate -> {
		  paymentTemplateVO = paymentTemplate;
		  pmtType = paymentTemplateVO.getPmtType();
		  isUrgent = paymentTemplateVO.isUrgent();
		  templateName = paymentTemplateVO.getName();
		  bank = paymentTemplateVO.getBank();
		  if (paymentTemplateVO.getFolder() != null) {
		    targetFolder = paymentTemplateVO.getFolder().getId();
		  }
		}
		case final DsOpenOrder dsOpenOrder -> {
		  dsOpenOrderVO = dsOpenOrder;
		  pmtType = dsOpenOrderVO.getPmtType();
		  bank = dsOpenOrderVO.getBankUser().getBank();
		}
		case final DsOrderDetails dsOrderDetails -> {
		  dsOrderDetailsVO = dsOrderDetails;
		  pmtType = dsOrderDetailsVO.getPmtType();
		  bank = dsOrderDetailsVO.getBank();
		}
		case final Send send -> {
		  sendVO = send;
		  pmtType = sendVO.getPmtType();
		  bank = sendVO.getBank();
		}
		case null, default ->
		  throw new PaymentException("Invalid type of database VO!");
		}
	}

	/**
	 * Stores the data in this form in the database and does also store the originator and the recipient
	 * if respective flags have been set.
	 *
	 * @param user the user under which the payment is stored
	 * @param flashData if not <code>null</code>, failures to save originators or recipients are shown in flash messages;
	 * 		 	if <code>null</code>, failures lead to exceptions
	 * @param messages localized messages for flash warnings
	 * @throws PaymentException thrown in case of problems with storing the data
	 */
	public final void store(final User user, final Map<String, String> flashData, final Messages messages) throws PaymentException {
		// The account is loaded again and may have been removed since validation. Storing stops
		// before any VO is changed.
		final Account account = DB.find(Account.class, originatorAccountId);
		if (account == null) {
			throw new PaymentException("Did not find account with ID " + originatorAccountId);
		}

		PaymentFolder folder = null;
		// A folder belonging to a tenant other than the account's bank is dropped, and the payment
		// is stored without a folder.
		if (targetFolder != null) {
			folder = PaymentFolder.findById(targetFolder, user);
			if (folder != null && !folder.getTenant().equals(account.getBank().getTenant())) {
				folder = null;
			}
		}

		// here it must be initialized to stop having null pointers below
		fieldChangeReportingMap = new HashMap<>();

		PaymentHandler<?> handler;
		// fieldChangeReportingMap was just replaced, so only changes reported from here on are
		// logged, including those reported by the handler's update calls. Anything reported
		// earlier on this instance is dropped.
		switch (getPaymentContextType()) {
		case OPEN_PAYMENT:
			openPaymentVO.setBank(account.getBank());
			// The old account name is read before setAccount replaces it. A payment without an
			// account reports null as the old value.
			reportFieldChange(PaymentField.ORIGINATOR_ACCOUNT, openPaymentVO.getAccount() == null ? null : openPaymentVO.getAccount().getName(), account.getName());
			openPaymentVO.setAccount(account);
			openPaymentVO.setFolder(folder);
			openPaymentVO.setOriginator(originatorName);

			handler = loadPaymentHandler(user);
			handler.updateOpenPayment(openPaymentVO);

			// New or existing is decided before saving, because save assigns the ID and getId()
			// would no longer be null afterwards.
			final boolean isNewPayment = openPaymentVO.getId() == null;
			openPaymentVO.save(user, false);

			if (isNewPayment) {
				Logger.logOpenPaymentCreated(user, openPaymentVO);
			} else {
				for (final Map.Entry<PaymentField, String[]> entry : fieldChangeReportingMap.entrySet()) {
					Logger.logOpenPaymentModified(user, openPaymentVO, entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
				}
			}
			break;
		case PERIODIC_PAYMENT:
			periodicPaymentVO.setBank(account.getBank());
			periodicPaymentVO.setAccount(account);
			periodicPaymentVO.setFirstExecutionDate(getSqlDate(firstExecution));
			periodicPaymentVO.setPreviousExecutionDate(getSqlDate(previousExecution));
			periodicPaymentVO.setNextExecutionDate(getSqlDate(nextExecution));
			periodicPaymentVO.setLastExecutionDate(getSqlDate(lastExecution));
			periodicPaymentVO.setFolder(folder);
			periodicPaymentVO.setOriginator(originatorName);

			// An unknown interval name leaves the VO's previous interval in place.
			for (final ExecutionInterval interval : ExecutionInterval.values()) {
				if (interval.name().equals(executionInterval)) {
					periodicPaymentVO.setExecutionInterval(interval);
					break;
				}
			}

			handler = loadPaymentHandler(user);
			handler.updatePeriodicPayment(periodicPaymentVO);

			final boolean isNewPeriodicPayment = periodicPaymentVO.getId() == null;
			periodicPaymentVO.save(user, false);

			if (isNewPeriodicPayment) {
				Logger.logPeriodicPaymentCreated(user, periodicPaymentVO);
			} else {
				for (final Map.Entry<PaymentField, String[]> entry : fieldChangeReportingMap.entrySet()) {
					Logger.logPeriodicPaymentModified(user, periodicPaymentVO, entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
				}
			}
			break;
		case PAYMENT_TEMPLATE:
			final String oldName = paymentTemplateVO.getName();
			paymentTemplateVO.setName(templateName);
			paymentTemplateVO.setBank(account.getBank());
			paymentTemplateVO.setAccount(account);
			paymentTemplateVO.setFolder(folder);
			paymentTemplateVO.setOriginator(originatorName);

			handler = loadPaymentHandler(user);
			handler.updatePaymentTemplate(paymentTemplateVO);

			final boolean isNewPaymentTemplate = paymentTemplateVO.getId() == null;
			paymentTemplateVO.save();

			if (isNewPaymentTemplate) {
				Logger.logPaymentTemplateCreated(user, paymentTemplateVO);
			} else {
				// The name change is reported after saving and only for existing templates. It is
				// logged together with the other entries below.
				reportFieldChange(PaymentField.TEMPLATE_NAME, oldName, templateName);
				for (final Map.Entry<PaymentField, String[]> entry : fieldChangeReportingMap.entrySet()) {
					if (PaymentField.EXECUTION_DATE.equals(entry.getKey())) {
						// no need to log updated execution date after editing template
					} else {
						Logger.logPaymentTemplateModified(user, paymentTemplateVO, entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
					}
				}
			}
			break;
		// Other contexts return here and skip the folder, originator, recipient and preference
		// handling below.
		default: // nothing defined for other contexts
			return;
		}

		// remember the folder selection for the open payments list
		final SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.PMT_OPEN);
		// "-1" means no folder is selected in the list. parseInt throws on a non-numeric stored
		// value.
		final String sortingHandlerFolder = sortingHandler.getProperty("folder", "-1");
		if (Integer.parseInt(sortingHandlerFolder) >= 0) {
			// only change the folder setting if a folder is already selected
			final String folderId = folder == null ? "-1" : String.valueOf(folder.getId());
			sortingHandler.setProperty("folder", folderId);
		}

        // handling of originator
        final OriginatorData originator = handler.buildOriginator(account.getBank().getTenant());
        if (originator != null) {
	        try {
	        	final DatabasePreferenceStore preferences = new DatabasePreferenceStore(ApplicationId.PAYMENTS, user);

	        	// the account becomes the originator's default account if previous values are used for initialization
	        	final String iniMode = preferences.getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG);
	        	if (InitializationOfAccAndOrig.WITH_PREVIOUS_VALUES.name().equals(iniMode)) {
	        		originator.setDefaultAccount(account);
	        	}
	        	// The payment itself is already saved at this point, so a failure here does not
	        	// undo it.
	        	originator.save();
			} catch (final IOException e) {
				// Without flashData the failure is propagated. With flashData the payment counts
				// as stored and only a warning is shown.
				if (flashData == null) {
					throw new PaymentException("Failed to save originator info!", e);
				}
				BLLoggerPlay.error("Failed to save originator info!", e);
				Utils.addToFlash(flashData, "warning", messages.at("payment.warning.noOriginatorSaved"));
			}
        }

		// remember the save recipient setting
		storeRememberRecipientPreference(user);

        // handling of recipient
        if (rememberRecipient) {
	        final RecipientData recipient = handler.buildRecipient(createNewRecipient, recipientId, pmtType.getRecipientPaymentType(), account.getBank().getTenant(), user.getTenants(), true);
	        if (recipient != null) {
	        	try {
					recipient.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
	        	} catch (final IOException e) {
	        		if (flashData == null) {
						throw new PaymentException("Failed to save recipient info!", e);
					}
	        		BLLoggerPlay.error("Failed to store recipient info!", e);
					Utils.addToFlash(flashData, "warning", messages.at("payment.warning.noRecipientSaved"));
				}
	        }
		} else {
		    // subclasses handle recipients that are not remembered
		    internalRecipientHandling(user, handler, account.getBank().getTenant());
		}

        storeDefaultFormSettings(user);

        // if previous values are used for initialization, store the originator as default originator of the
        // account, depending on the payment type
    	final DatabasePreferenceStore preferences = new DatabasePreferenceStore(ApplicationId.PAYMENTS, user);
    	final String iniMode = preferences.getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG);
    	if (originator != null && InitializationOfAccAndOrig.WITH_PREVIOUS_VALUES.name().equals(iniMode)) {
    		PaymentType t = originator.getPaymentType();
    		// Any payment type other than DTAZV and MT101, including null, sets the SEPA
    		// originator.
    		if (PaymentType.DTAZV.equals(t)) {
    			account.setDtazvOriginator(originator.getPaymentOriginator());
    		} else if (PaymentType.MT101.equals(t)) {
    			account.setMt101Originator(originator.getPaymentOriginator());
    		} else {
    			account.setSepaOriginator(originator.getPaymentOriginator());
    		}

    		// The account is saved only in this case.
    		account.save();
    	}
	}

	/**
	 * Creates a new, empty payment VO of the given context type and sets it up with the given payment type,
	 * order type, file type and folder.
	 *
	 * @param paymentContextType defines the type of VO to create
	 * @param pmtType the payment transfer type / order type
	 * @param orderType the order type for the new entry
	 * @param fileType the file type for the new entry
	 * @param selectedFolder a potentially selected folder
	 * @throws PaymentException if a payment of the given context type cannot be created
	 */
	public final void createNewVO(final PaymentContextType paymentContextType, final PmtType pmtType, final String orderType, final String fileType, final PaymentFolder selectedFolder) throws PaymentException {
		this.pmtType = pmtType;
		// isUrgent is derived from the transfer type by the subclass, not taken from the form
		// input.
		isUrgent = isUrgentPmtType(pmtType);

		// use the target folder if set, otherwise the selected one
		PaymentFolder folder;
		// A positive targetFolder overrides selectedFolder. If that ID is not found, folder
		// becomes null rather than falling back to selectedFolder.
		if (targetFolder != null && targetFolder > 0) {
			folder = DB.find(PaymentFolder.class, targetFolder);
		} else {
			folder = selectedFolder;
		}
		// targetFolder is normalized to the folder actually used, or null.
		targetFolder = folder == null ? null : folder.getId();

		// the new payment object
		switch (paymentContextType) {
		case OPEN_PAYMENT:
			openPaymentVO = new OpenPayment();
			openPaymentVO.setPmtType(pmtType);
			openPaymentVO.setOrderType(orderType);
			openPaymentVO.setFileType(fileType);
			openPaymentVO.setUrgent(isUrgent);
			openPaymentVO.setFolder(folder);
			if (folder != null) {
				openPaymentVO.setFolder(folder);
			}
			break;
		case PERIODIC_PAYMENT:
			periodicPaymentVO = new PeriodicPayment();
			periodicPaymentVO.setPmtType(pmtType);
			periodicPaymentVO.setOrderType(orderType);
			periodicPaymentVO.setFileType(fileType);
			periodicPaymentVO.setUrgent(isUrgent);
			if (folder != null) {
				periodicPaymentVO.setFolder(folder);
			}
			break;
		case PAYMENT_TEMPLATE:
			paymentTemplateVO = new PaymentTemplate();
			paymentTemplateVO.setPmtType(pmtType);
			paymentTemplateVO.setOrderType(orderType);
			paymentTemplateVO.setFileType(fileType);
			paymentTemplateVO.setUrgent(isUrgent);
			if (folder != null) {
				paymentTemplateVO.setFolder(folder);
			}
			break;
		// pmtType, isUrgent and targetFolder have already been changed when this is thrown.
		default:
			throw new PaymentException("A payment of type " + paymentContextType + " cannot be created!");
		}
	}

	/**
	 * Sets up the form with the given open payment VO and payment transfer type.
	 *
	 * @param openPayment the existing open payment
	 * @param newPmtType the payment transfer type
	 */
	public final void setOpenPaymentVOWithPmtType(final OpenPayment openPayment, final PmtType newPmtType) {
		// The given type replaces the one stored in the VO. No other form fields are taken from
		// the VO.
		openPaymentVO = openPayment;
		this.pmtType = newPmtType;
	}

	/**
	 * Loads the VO instance in this form with the given databaseId.
	 *
	 * @param paymentContextType defines the type of VO to load
	 * @param databaseId the database ID of the VO to load
	 * @param defaultPmtType the payment transfer type used if the VO has none
	 * @throws PaymentException thrown if the indicated VO cannot be loaded
	 */
	public final void updateVO(final PaymentContextType paymentContextType, final int databaseId, final PmtType defaultPmtType) throws PaymentException {
		// For other context types nothing is loaded and pmtType keeps its current value before the
		// default applies. VO fields set earlier are not cleared.
		switch (paymentContextType) {
		case SIGNED_PAYMENT:
			signedPaymentVO = DB.find(SignedPayment.class, databaseId);
			if (signedPaymentVO == null) {
				throw new PaymentException("Failed to load signed payment with ID " + databaseId + " - seems to be already deleted!");
			}
			pmtType = signedPaymentVO.getPmtType();
			break;
		case OPEN_PAYMENT:
			openPaymentVO = DB.find(OpenPayment.class, databaseId);
			if (openPaymentVO == null) {
				throw new PaymentException("Failed to load open payment with ID " + databaseId + " - seems to be already deleted!");
			}
			pmtType = openPaymentVO.getPmtType();
			break;
		case PERIODIC_PAYMENT:
			periodicPaymentVO = DB.find(PeriodicPayment.class, databaseId);
			if (periodicPaymentVO == null) {
				throw new PaymentException("Failed to load periodic payment with ID " + databaseId + " - seems to be already deleted!");
			}
			pmtType = periodicPaymentVO.getPmtType();
			break;
		case PAYMENT_TEMPLATE:
			paymentTemplateVO = DB.find(PaymentTemplate.class, databaseId);
			if (paymentTemplateVO == null) {
				throw new PaymentException("Failed to load payment template with ID " + databaseId + " - seems to be already deleted!");
			}
			pmtType = paymentTemplateVO.getPmtType();
			break;
		}

		// it can happen that an existing payment has no payment type
		if (pmtType == null) {
			pmtType = defaultPmtType;
		}
	}

	/**
	 * Allows a payment form implementation to do preliminary validation before its VO is created.
	 * In the base class PaymentForm it simply returns the input form.
	 *
	 * @param form the input form to validate
	 * @param messages localized messages
	 * @param formFactory factory for creating new forms
	 * @return either the input form or an enhanced copy of it with validation errors
	 */
	public Form<? extends PaymentForm> validateBeforeVOCreation(final Form<? extends PaymentForm> form, final Messages messages, final FormFactory formFactory, final Map<String, String> flashData) {
		return form;
	}

	/**
	 * Performs validation of the data in this form.
	 * <p>
	 * The method validates the general data of a payment entry and then calls
	 * {@link #internalValidate(Form, Messages, FormFactory, User, Map)}, which is implemented by
	 * subclasses for specific data.
	 * </p>
	 *
	 * @param form the input form to validate
	 * @param messages localized messages
	 * @param formFactory factory for creating new forms
	 * @param user current logged-in user
	 * @param flashData container for Play flash values, in case flash messages need to be added
	 *
	 * @return form including possible validation errors
	 */
	public final Form<? extends PaymentForm> validateInputData(Form<? extends PaymentForm> form, final Messages messages, final FormFactory formFactory, final User user, final Map<String, String> flashData) {
		// evaluate the save recipient checkbox
		rememberRecipient = Boolean.parseBoolean(form.rawData().get("rememberRecipient"));

		// determine the originator account, which must be a valid account
		if (originatorAccountId == null) {
			// Returns at once, so none of the later checks run and no further errors are
			// collected.
			return form.withError("originatorAccountId", "error.required");
		}

		final Account originatorAccount = DB.find(Account.class, originatorAccountId);
		final String orderTypeOrBtf = SendParameters.getTransferTypeByAccount(originatorAccount, getPmtType());
		if (originatorAccount == null) {
			return form.withError("originatorAccountId", "error.invalid");
		}

		// store tenant in a local variable for use in other checks
		final Tenant tenant = originatorAccount.getBank().getTenant();

		// check for payment type permission
		if (new DatabasePreferenceStore(ApplicationId.PAYMENTS, user, tenant).getBoolean(PreferenceConstants.CHECK_PERMISSION_FOR_PAYMENT_RECORDING)
				&& new PermissionsLoader(user).getAccountOrderTypes(originatorAccount, new String[] { orderTypeOrBtf }).isEmpty()) {
			// Checked only when the tenant's preference enables it. The user must hold the
			// transfer type resolved for this account.
			return form.withError("originatorAccountId", "payment.error.nopaymenttypepermissionfororiginatoraccount");
		}

		// make sure that the folder and the bank have the same tenant, if selected or unset, if not
		PaymentFolder folder = null;
		if (targetFolder != null && targetFolder > 0) {
			folder = PaymentFolder.findById(targetFolder, user);
			// A folder not found for the user ends as null without a warning. A folder of another
			// tenant falls back to the folder of the loaded VO, which may itself be null.
			if (folder != null && !tenant.equals(folder.getTenant())) {
				// cannot use folder in this tenant (different tenant) -> fall back to folder before
				folder = getCurrentFolder();
				Utils.addToFlash(flashData, "warning", messages.at("payment.created.nofolder"));
			}
		}

		// From here on targetFolder holds only an ID found for this user and tenant, or null.
		targetFolder = folder == null ? null : folder.getId();

		// check the amount if entered
		if (amount != null) {
			// Zero and negative amounts are rejected, and the scale check runs only for positive
			// amounts.
			if (BigDecimal.ZERO.compareTo(amount) >= 0) {
				form = form.withError("amount", "payment.error.amountgreaternull");
			} else {
				final int fractionDigits;
				if (currency != null) {
					fractionDigits = Currency.getInstance(currency).getDefaultFractionDigits();
				} else {
					fractionDigits = 2;
				}
				// stripTrailingZeros lets padded input pass. With 2 fraction digits, 10.500
				// becomes 10.5 (scale 1) and is accepted, while 10.505 keeps scale 3 and is
				// rejected. A null currency is checked against 2 digits.
				if (amount.stripTrailingZeros().scale() > fractionDigits) {
					form = form.withError("amount", "error.invalid");
				}
			}
		}

		if (getPaymentContextType() == PaymentContextType.OPEN_PAYMENT) {
			// execution dates in the past are not accepted for ordinary payments
			if (isExecutionDateInPast()) {
				// Only open payments are checked. Templates and periodic payments may carry past
				// execution dates.
				form = form.withError("executionDate", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.executionDateInPast"));
			}
		}

		if (getPaymentContextType() == PaymentContextType.PERIODIC_PAYMENT) {
			// A stored periodic payment may keep an empty firstExecution. Only new ones need it.
			if (getDatabaseId() == null) {
				// when creating a new periodic payment, firstExecution must be set
				if (firstExecution == null) {
					form = form.withError("firstExecution", "error.required");
				}
			}

			// Midnight today in the default time zone. Any time on today's date passes and only
			// earlier days fail.
			final Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);

			// nextExecution is not allowed to be empty and must not be in the past
			if (nextExecution == null) {
				form = form.withError("nextExecution", "error.required");
			} else if (nextExecution.before(today.getTime())) {
				form = form.withError("nextExecution", "error.invalid");
			}

			if (executionInterval == null) {
				form = form.withError("executionInterval", "error.required");
			}
		}

		if (getPaymentContextType() == PaymentContextType.PAYMENT_TEMPLATE) {
			if (templateName != null && !templateName.isEmpty()) {
				final PaymentTemplate paymentTemplate = PaymentTemplate.findTemplateByNameAndTenant(templateName, tenant);
				// A new template may not reuse any name of the tenant. An existing one may keep
				// its own name but not take another template's. && binds tighter than ||, which
				// yields exactly these two cases.
				if (getDatabaseId() == null && paymentTemplate != null
						|| getDatabaseId() != null && paymentTemplate != null && !getDatabaseId().equals(paymentTemplate.getId())) {
					// never allow duplicate template names
					form = form.withError("templateName", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.nameAlreadyExists"));
				}
		    } else {
		        // A null or empty name is an error, so stored templates always carry a name.
		        form = form.withError("templateName", "error.required");
		    }
		}

	   // load the selected originator from DB if defined in that way
	   if (doLoadOriginatorById(user)) {
	     form = loadSelectedOriginator(form, tenant);
	   }

	   // if saving the recipient is not allowed, we need to load the selected recipient from the DB
	   if (!PreferenceUtil.allowUnrestrictedRecipientRecording(user)) {
	     // This overrides the checkbox value read at the start, so store() takes the
	     // internalRecipientHandling path.
	     rememberRecipient = false;
	     form = loadSelectedRecipient(form, user, tenant);
	   }

	   // subclass-specific validation
	   return internalValidate(form, messages, formFactory, user, flashData);
	}

	/**
	 * Determines whether the originator is loaded from the DB by its ID, which is the case if originator
	 * recording is not allowed by the preferences.
	 *
	 * @param user the current logged-in user
	 * @return <code>true</code> if the payment form should load the selected originator from the DB or
	 * 		<code>false</code> if it should initialize from originator fields of the form
	 */
	protected boolean doLoadOriginatorById(final User user) {
		final DatabasePreferenceStore preferences = new DatabasePreferenceStore(ApplicationId.PAYMENTS, user);
		return !preferences.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
	}

	/**
	 * Loads the default form settings (originator account and originator name) if prefills shall be done
	 * from them.
	 *
	 * @param user the current logged-in user
	 */
	public void loadDefaultFormSettings(final User user) {
		final DatabasePreferenceStore preferences = new DatabasePreferenceStore(ApplicationId.PAYMENTS, user);
		final String iniMode = preferences.getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG);
		// A missing preference differs from NONE, so prefill is on by default.
		if (!InitializationOfAccAndOrig.NONE.name().equals(iniMode)) {
			final FormSettings form = new FormSettings(user, getFormSettingsType(), BLLoggerPlay.getLogger());
			originatorAccountId = form.getValueInt("originatorAccountId", -1);
			if (originatorAccountId != -1) {
				String name = "";
				final Account account = DB.find(Account.class, originatorAccountId);
				// -1 is the no-prefill marker. Direct debits never get a prefilled account or
				// originator name.
				if (account == null || PmtType.SEPA_CORE_DIRECT_DEBIT.equals(pmtType) || PmtType.SEPA_B2B_DIRECT_DEBIT.equals(pmtType)) {
					originatorAccountId = -1; // no prefill without account or for direct debits
				} else {
					PaymentOriginator originator;
					// The default originator depends on the transfer type: MT101, DTAZV, otherwise
					// SEPA.
					if (PmtType.MT101_TRANSFER.equals(pmtType)) {
						originator = account.getMt101Originator();
					} else if (PmtType.DTAZV_TRANSFER.equals(pmtType)) {
						originator = account.getDtazvOriginator();
					} else {
						originator = account.getSepaOriginator();
					}
					if (originator != null) {
						name = originator.getName();
					} else if (account.getAccountHolder() != null) {
						name = account.getAccountHolder();
					}
					// A stored originatorName setting takes precedence. The name derived from the
					// account, or an empty string, is only the fallback.
					originatorName = form.getValue("originatorName", name);
				}
			}
		} else {
			originatorAccountId = -1; // no prefill
		}
	}

	/**
	 * Saves the selected originator account as default value for a new form of the same type (subclass).
	 *
	 * @param user the current logged-in user
	 */
	public void storeDefaultFormSettings(final User user) {
		final DatabasePreferenceStore preferences = new DatabasePreferenceStore(ApplicationId.PAYMENTS, user);
		final String iniMode = preferences.getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG);
		// As in loadDefaultFormSettings, a missing preference enables storing. The ID stored here
		// is read back there for the next new form of this type.
		if (!InitializationOfAccAndOrig.NONE.name().equals(iniMode)) {
			final FormSettings form = new FormSettings(user, getFormSettingsType(), BLLoggerPlay.getLogger());
			form.setValue("originatorAccountId", originatorAccountId);
		}
	}

	/** Restores the form with all form data and carries over the errors of the given form. */
	protected Form<? extends PaymentForm> reloadForm(final Form<? extends PaymentForm> form, final FormFactory factory) {
		// reloadFormInternal builds a fresh form from the field values, so the errors of the old
		// form must be copied over.
		Form<? extends PaymentForm> reloadedForm = reloadFormInternal(factory);
		for (final ValidationError error : form.errors()) {
			reloadedForm = reloadedForm.withError(error);
		}

		return reloadedForm;
	}

	/** Called by reloadForm() to create a new form of the type of this class with all form data. */
	protected abstract Form<? extends PaymentForm> reloadFormInternal(FormFactory factory);

	/** Returns the form settings that store the default values to be filled in a new form. */
	protected abstract FormSettings.Form getFormSettingsType();

	/**
	 * Loads the instance of the payment handler configured for this form.
	 *
	 * @param user the current user
	 * @return the payment handler
	 * @throws PaymentException if the payment handler cannot be loaded
	 */
	public abstract PaymentHandler<?> loadPaymentHandler(final User user) throws PaymentException;

	/** Checks if the given payment transfer type belongs to an urgent or fast payment. */
	public abstract boolean isUrgentPmtType(final PmtType pmtType);

	public abstract boolean isCredit();

	protected abstract PaymentType getPaymentType(final User user);

	/** Called by validateInputData() to load the originator by the given ID instead of checking the form input. */
	protected abstract Form<? extends PaymentForm> loadSelectedOriginator(Form<? extends PaymentForm> form,	Tenant tenant);

	/** Called by validateInputData() to load the recipient by the given ID instead of checking the form input. */
	protected abstract Form<? extends PaymentForm> loadSelectedRecipient(Form<? extends PaymentForm> form, User user, Tenant tenant);

	/** Called by validateInputData() to perform validations beyond the validations necessary for all types of payments. */
	protected abstract Form<? extends PaymentForm> internalValidate(Form<? extends PaymentForm> form, final Messages messages, FormFactory factory, User user, Map<String, String> flashData);

	/**
	 * Called by store() to handle the recipient if it is not remembered.
	 *
	 * @param user the current user
	 * @param handler the payment handler
	 * @param tenant the tenant of the originator account selected for this payment
	 * @throws PaymentException if anything fails
	 */
	protected abstract void internalRecipientHandling(final User user, final PaymentHandler<?> handler, final Tenant tenant) throws PaymentException;

	/**
	 * Returns the payment transfer type stored in the database, if the form is updating a DB object
	 * or the pmtType that must be set otherwise.
	 */
	public PmtType getPmtType() {
		// Falls back lazily to the subclass's VO-based type and caches the result in pmtType.
		if (pmtType == null) {
			pmtType = getInternalPmtType();
		}
		return pmtType;
	}

	/** Internal method to get the payment transfer type from VO instance if VO type is used.  */
	protected abstract PmtType getInternalPmtType();

	/** Stores the save recipient setting as preference in the DB. */
	protected void storeRememberRecipientPreference(final User user) {
		new DatabasePreferenceStore(ApplicationId.PAYMENTS, user).setValue(PreferenceConstants.SAVE_RECIPIENT, rememberRecipient);
	}

	/**
	 * Register that the payment has been changed, with the given old and new field value. The field
	 * and values are logged after the payment has been stored successfully.
	 * <p>
	 * This method can be called several times for a field and also several times for several fields. It
	 * is allowed to call it regardless of whether the old and new value are equal; then it has no effect.
	 * If several changes for the same field are reported, a warning is written and only the last change
	 * is kept.
	 * </p>
	 * <p>
	 * The method does not throw exceptions but performs logging in case of a failure.
	 * </p>
	 *
	 * @param field the field that has changed
	 * @param oldValue the old value of the field
	 * @param newValue the updated value of the field
	 */
	protected final void reportFieldChange(final PaymentField field, final Object oldValue, final Object newValue) {
		try {
			if (fieldChangeReportingMap == null) {
				fieldChangeReportingMap = new HashMap<>();
			}
			if (Utils.fieldValueChanged(oldValue, newValue)) {
				if (fieldChangeReportingMap.containsKey(field)) {
					BLLoggerPlay.warning("Payment field change for field " + field + " has already been " +
							"reported! Old value: '" + oldValue + "' New value: '" + newValue + "'");
				}

				final String[] values;
				// Values are formatted only when both are BigDecimal or both are Date. Mixed or
				// null values fall back to String.valueOf, so a missing value appears as "null".
				if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
					values = new String[] {
							PaymentUtils.formatAmount((BigDecimal) oldValue, (Currency)null),
							PaymentUtils.formatAmount((BigDecimal) newValue, (Currency)null)
					};
				} else if (oldValue instanceof Date && newValue instanceof Date) {
					// Dates here use the default locale, not the user's.
					values = new String[] {
							DateFormat.getDateInstance(DateFormat.MEDIUM).format((Date) oldValue),
							DateFormat.getDateInstance(DateFormat.MEDIUM).format((Date) newValue)
					};
				} else {
					values = new String[] { String.valueOf(oldValue), String.valueOf(newValue) };
				}
				// A repeated report for the same field replaces the earlier values after the
				// warning.
				fieldChangeReportingMap.put(field, values);
			}
		} catch (final Exception e) {
			// A failure in formatting or recording yields only a warning and does not abort
			// storing.
			BLLoggerPlay.warning("Exception while trying to log payment change: " + e.getMessage());
		}
	}

	/**
	 * Checks, if the configured execution date is in the past.
	 *
	 * @return <code>true</code> if the execution date is in the past, <code>false</code> otherwise
	 */
	private boolean isExecutionDateInPast() {
		if (executionDate == null) {
			// no execution date set -> not in the past
			return false;
		}
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Compared against midnight today, so today is not in the past and only earlier dates are.
		return cal.getTime().compareTo(executionDate) > 0;
	}

	/**
	 * Turns an utility date into a VO date.
	 *
	 * @return the sql date representing the utility date provided a parameter
	 */
	private java.sql.Date getSqlDate(final Date date) {
		if (date == null) {
			return null;
		}
		// Keeps the full millisecond value. The time of day is not cut off here.
		return new java.sql.Date(date.getTime());
	}

	/**
	 * Retrieves the folder of the currently loaded DB record. Used as fallback if the selected folder
	 * belongs to a different tenant.
	 *
	 * @return the folder of the currently loaded VO, or <code>null</code>
	 */
	private PaymentFolder getCurrentFolder() {
		final PaymentFolder oldFolder;
		// Only open, periodic and template VOs are consulted. For signed, sent and DES entries
		// null is returned.
		if (openPaymentVO != null) {
			oldFolder = openPaymentVO.getFolder();
		} else if (periodicPaymentVO != null) {
			oldFolder = periodicPaymentVO.getFolder();
		} else if (paymentTemplateVO != null) {
			oldFolder = paymentTemplateVO.getFolder();
		} else {
			oldFolder = null;
		}
		return oldFolder;
	}

	/**
	 * Returns the context of the payment (or template), determined by the VO that is set up.
	 *
	 * @return the payment context type
	 * @throws RuntimeException if no value object is set up
	 */
	public final PaymentContextType getPaymentContextType() {
		// The first non-null VO in this order decides the context.
		if (openPaymentVO != null) {
			return PaymentContextType.OPEN_PAYMENT;
		}
		if (signedPaymentVO != null) {
			return PaymentContextType.SIGNED_PAYMENT;
		}
		if (periodicPaymentVO != null) {
			return PaymentContextType.PERIODIC_PAYMENT;
		}
		if (paymentTemplateVO != null) {
			return PaymentContextType.PAYMENT_TEMPLATE;
		}
		if (dsOpenOrderVO != null) {
			return PaymentContextType.OPEN_DES_DETAILS;
		}
		if (dsOrderDetailsVO != null) {
			return PaymentContextType.DES_HISTORY_DETAILS;
		}
		if (sendVO != null) {
			return PaymentContextType.SENT_PAYMENT;
		}
		// A form from the no-arg constructor has no VO until createNewVO or updateVO sets one, so
		// calling this earlier throws.
		throw new RuntimeException("Unknown context type, no value object is set up!");
	}

	/**
	 * Returns the ID of the current database instance. Is <code>null</code> if the VO is not stored yet.
	 *
	 * @return the ID of the associated database instance (or <code>null</code>)
	 */
	public final Integer getDatabaseId() {
		final Integer id;
		switch(getPaymentContextType()){
		case SIGNED_PAYMENT:
			id = signedPaymentVO.getId();
			break;
		case SENT_PAYMENT:
			id = sendVO.getId();
			break;
		case OPEN_PAYMENT:
			id = openPaymentVO.getId();
			break;
		case PERIODIC_PAYMENT:
			id = periodicPaymentVO.getId();
			break;
		case PAYMENT_TEMPLATE:
			id = paymentTemplateVO.getId();
			break;
		case OPEN_DES_DETAILS:
			id = dsOpenOrderVO.getId();
			break;
		case DES_HISTORY_DETAILS:
			id = dsOrderDetailsVO.getId();
			break;
		default:
			id = null;
		}

		return id;
	}

	/**
	 * Retrieves the bank setting of the VO related to this instance.
	 *
	 * @return the bank of this instance, <code>null</code> if the bank could not be determined
	 */
	protected final BankSettings getBankFromVO() {
		final BankSettings bank;
		switch (getPaymentContextType()) {
		case SIGNED_PAYMENT:
			// The bank of a signed payment is taken from its Send.
			bank = signedPaymentVO.getSend().getBank();
			break;
		case SENT_PAYMENT:
			bank = sendVO.getBank();
			break;
		case OPEN_PAYMENT:
			bank = openPaymentVO.getBank();
			break;
		case PERIODIC_PAYMENT:
			bank = periodicPaymentVO.getBank();
			break;
		case PAYMENT_TEMPLATE:
			bank = paymentTemplateVO.getBank();
			break;
		case OPEN_DES_DETAILS:
			bank = dsOpenOrderVO.getBankUser().getBank();
			break;
		case DES_HISTORY_DETAILS:
			bank = dsOrderDetailsVO.getBank();
			break;
		default:
			bank = null;
			break;
		}

		return bank;
	}

	/**
	 * Retrieves the raw payment data of the database VO.
	 *
	 * @return the raw data as defined for the database VO loaded into this {@link PaymentForm}
	 */
	protected final byte[] getPaymentData() {
		final byte[] paymentData;
		switch (getPaymentContextType()) {
		case SIGNED_PAYMENT:
			paymentData = signedPaymentVO.getPaymentData();
			break;
		case OPEN_PAYMENT:
			paymentData = openPaymentVO.getPaymentData();
			break;
		case PERIODIC_PAYMENT:
			paymentData = periodicPaymentVO.getPaymentData();
			break;
		case PAYMENT_TEMPLATE:
			paymentData = paymentTemplateVO.getPaymentData();
			break;
		// Sent payments and DES entries yield null.
		default: // no payment data for other VOs
			paymentData = null;
			break;
		}
		return paymentData;
	}
}

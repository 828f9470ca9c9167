package models;

import controllers.util.BLLoggerPlay;
import controllers.util.BankOrderFactory;
import controllers.util.CsvImport;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.CsvColumnSeparator;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.PermissionsLoader;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.sepa.SepaSchemeHandler;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.dta.api.DtazvApi;
import de.garvovio.banking.dta.api.DtazvPaymentConversionHandler;
import de.garvovio.banking.mt101.api.MT101Api;
import de.garvovio.banking.mt101.api.MT101PaymentConversionHandler;
import de.garvovio.banking.payments.api.BankOrderPayment;
import de.garvovio.banking.payments.api.PaymentConversionHandler;
import de.garvovio.banking.payments.api.PaymentConversionHandler2;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.api.TableFileReader;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.banking.sepa.api.SepaPaymentConversionHandler2;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.SystemUtils;

import io.ebean.Transaction;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import models.payments.DtazvPaymentCsvImportHandler;
import models.payments.Mt101PaymentCsvImportHandler;
import models.payments.PaymentContextType;
import models.payments.PaymentCsvImportHandler;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentImportOriginatorAndRecipientHandler;
import models.payments.SepaForeignPaymentCsvImportHandler;
import models.payments.SepaPaymentCsvImportHandler;

import play.data.Form;
import play.data.validation.ValidationError;
import play.i18n.Messages;

import views.Utils;

/**
 * Holds state between the import steps: one of the load methods sets the handler, validate sets
 * the bank, template name and execution dates, and runImport or createBankOrders then reads them,
 * so the steps must run in that order on the same instance.
 */
public final class PaymentCsvImportForm
{

	public boolean hasHeadline;

	public String numberFormat;

	/** Import handler for the selected payment type. */
	private PaymentCsvImportHandler handler;

	private PaymentContextType paymentContext;

	private BankSettings bank;

	private String templateName;

	public Date firstExecution;

	public Date nextExecution;

	public Date lastExecution;

	public String executionInterval;

	private int importCount;

	/**
	 * @param user user for whom import is done
	 * @param file the file to load
	 * @param pmtType the payment type
	 * @param context the payment context, used to decide in which part of the system payments are saved to (payments, templates, periodic payments)
	 * @param dataMap the data map for the UI
	 * @param conversionHandler a {@link PaymentConversionHandler} used for DTAZV payments
	 * @param conversionHandler2 a {@link PaymentConversionHandler2} used for SEPA and MT101 payments
	 * @param converterFormat defines how the file is configured (columns and order)
	 * @param encoding the character set of the file, optional
	 * @return the content of the file to import
	 */
	public String[][] loadFromCsv(User user, File file, PmtType pmtType, PaymentContextType context, Map<String, String> dataMap,
			PaymentConversionHandler<?> conversionHandler, PaymentConversionHandler2<?> conversionHandler2, ConverterFormat converterFormat, String encoding)
	{
		paymentContext = context;
		// The checks run in this order and the first match picks the handler. Both SEPA branches
		// pass the template and periodic flags from the context.
		if (SepaApi.isForeignPayment(pmtType))
		{
			handler = new SepaForeignPaymentCsvImportHandler(user, conversionHandler2, converterFormat);
		}
		else if (SepaApi.isCreditPmtType(pmtType))
		{
			handler = new SepaPaymentCsvImportHandler(user, conversionHandler2, converterFormat, true, SepaApi.isUrgent(pmtType),
					PaymentContextType.PAYMENT_TEMPLATE.equals(paymentContext), PaymentContextType.PERIODIC_PAYMENT.equals(paymentContext));
		}
		else if (SepaApi.isDebitPmtType(pmtType))
		{
			handler = new SepaPaymentCsvImportHandler(user, conversionHandler2, converterFormat, false, SepaApi.isUrgent(pmtType), PaymentContextType.PAYMENT_TEMPLATE.equals(paymentContext),
					PaymentContextType.PERIODIC_PAYMENT.equals(paymentContext));
		}
		else if (DtazvApi.isDtazvPmtType(pmtType))
		{
			handler = new DtazvPaymentCsvImportHandler(user, conversionHandler, converterFormat);
		}
		else if (MT101Api.isMt101PmtType(pmtType))
		{
			handler = new Mt101PaymentCsvImportHandler(user, conversionHandler2, converterFormat);
		}
		else
		{
			BLLoggerPlay.error("Unsupported order type for CSV payment import!");
			// An unsupported type yields an empty table rather than an exception, and the handler
			// is left unchanged.
			return new String[0][0];
		}

		// A converter format overrides the headline and number format and mirrors both into
		// dataMap for the UI.
		if (converterFormat != null)
		{
			hasHeadline = converterFormat.hasHeader();
			numberFormat = converterFormat.getCountryCode();
			dataMap.put("hasHeadline", String.valueOf(hasHeadline));
			dataMap.put("numberFormat", String.valueOf(numberFormat));
		}
		Charset usedCharset;

		// The charset is taken from the explicit encoding first, then from the converter format,
		// then from the platform default. An unknown name is logged and falls back to the default
		// rather than failing the load.
		if (encoding != null && !encoding.isEmpty())
		{
			try
			{
				usedCharset = Charset.forName(encoding);
			}
			catch (IllegalArgumentException x)
			{
				BLLoggerPlay.error("Unknown character set: " + encoding, x);
				usedCharset = Charset.defaultCharset();
			}
		}
		else if ((converterFormat != null) && (converterFormat.getEncoding()) != null)
		{
			try
			{
				usedCharset = Charset.forName(converterFormat.getEncoding());
			}
			catch (IllegalArgumentException x)
			{
				BLLoggerPlay.error("Unknown character set: " + converterFormat.getEncoding(), x);
				usedCharset = Charset.defaultCharset();
			}
		}
		else
		{
			usedCharset = Charset.defaultCharset();
		}

		TableFileReader reader = new TableFileReader(CsvColumnSeparator.SEMICOLON, usedCharset, 0);

		try
		{
			reader.readFile(file);
			String content[][] = reader.getTableContent(false);
			// Field values reach dataMap only after the file was read successfully.
			handler.loadFieldsToDataMap(dataMap);
			return content;
		}
		catch (Exception x)
		{
			BLLoggerPlay.error("Failed to load content of payment import file " + file.getAbsolutePath(), x);
			// A read failure yields an empty table, so callers see no rows instead of an
			// exception.
			return new String[0][0];
		}
	}

	/**
	 * Instantiates a {@link #handler} using provided arguments and returns the data loaded from the provided file
	 * 
	 * @param user the current {@link User}
	 * @param bankId the ID of the selected bank
	 * @param pmtType the payment type
	 * @param paymentContext the payment context, either transfer, template or periodic payment
	 * @param orderOrFileType the order type, optionally already selection
	 * @param converterFormatId in case a converter format has been selected, this is the ID of the selected converter format
	 * @param file the uploaded CSV file
	 * @return two dimensional String array holding the data of the provided CSV file
	 */
	public String[][] loadFromForm(User user, Integer bankId, PmtType pmtType, PaymentContextType paymentContext, String orderOrFileType, Integer converterFormatId,
			File file)
	{
		if (pmtType == null)
		{
			// Without an explicit payment type, it is derived from the order or file type key.
			pmtType = SendParameters.getPmtTypeFromHandlerKey(orderOrFileType);
		}
		this.paymentContext = paymentContext;
		BankSettings bank;
		// Negative or null ids mean nothing is selected. The lookup can also return null for an id
		// that does not belong to the user.
		if ((bankId != null) && (bankId.intValue() >= 0))
		{
			bank = BankSettings.getByIdAndUser(bankId, user);
		}
		else
		{
			bank = null;
		}
		ConverterFormat converterFormat;
		if ((converterFormatId != null) && (converterFormatId.intValue() >= 0))
		{
			converterFormat = ConverterFormat.findById(converterFormatId, user);
		}
		else
		{
			converterFormat = null;
		}

		if (SepaApi.isForeignPayment(pmtType))
		{
			// Here each conversion handler is built from the SEPA version for the selected bank,
			// which may be null, whereas loadFromCsv receives its handlers from the caller.
			PaymentConversionHandler2<?> conversionHandler2 = new SepaPaymentConversionHandler2(SepaSchemeHandler.getSepaVersion(bank, pmtType), ConverterFormat.Type.PAIN_001_INTERNATIONAL, BLLoggerPlay.getLogger(), null);
			handler = new SepaForeignPaymentCsvImportHandler(user, conversionHandler2, converterFormat);
		}
		else if (SepaApi.isCreditPmtType(pmtType))
		{
			PaymentConversionHandler2<?> conversionHandler2 = new SepaPaymentConversionHandler2(SepaSchemeHandler.getSepaVersion(bank, pmtType), ConverterFormat.Type.SEPA_CREDIT, BLLoggerPlay.getLogger(), null);
			handler = new SepaPaymentCsvImportHandler(user, conversionHandler2, converterFormat, true, SepaApi.isUrgent(pmtType),
					PaymentContextType.PAYMENT_TEMPLATE.equals(paymentContext), PaymentContextType.PERIODIC_PAYMENT.equals(paymentContext));
		}
		else if (SepaApi.isDebitPmtType(pmtType))
		{
			PaymentConversionHandler2<?> conversionHandler2 = new SepaPaymentConversionHandler2(SepaSchemeHandler.getSepaVersion(bank, pmtType), ConverterFormat.Type.SEPA_DEBIT, BLLoggerPlay.getLogger(), null);
			handler = new SepaPaymentCsvImportHandler(user, conversionHandler2, converterFormat, false, SepaApi.isUrgent(pmtType), PaymentContextType.PAYMENT_TEMPLATE.equals(paymentContext),
					PaymentContextType.PERIODIC_PAYMENT.equals(paymentContext));
		}
		else if (DtazvApi.isDtazvPmtType(pmtType))
		{
			PaymentConversionHandler<?> conversionHandler = new DtazvPaymentConversionHandler(BLLoggerPlay.getLogger(), null);
			handler = new DtazvPaymentCsvImportHandler(user, conversionHandler, converterFormat);
		}
		else if (MT101Api.isMt101PmtType(pmtType))
		{
			PaymentConversionHandler2<?> conversionHandler2 = new MT101PaymentConversionHandler(BLLoggerPlay.getLogger(), null);
			handler = new Mt101PaymentCsvImportHandler(user, conversionHandler2, converterFormat);
		}
		else
		{
			BLLoggerPlay.error("Unsupported order type for CSV payment import!");
			return new String[0][0];
		}
		// Always uses the platform default charset, not the converter format's encoding.
		TableFileReader reader = new TableFileReader(CsvColumnSeparator.SEMICOLON, Charset.defaultCharset(), 0);

		InputStream inputStream = null;
		try
		{
			// The upload is read through EncryptData and not directly from the file. The finally
			// block closes the stream on every path.
			inputStream = EncryptData.getInstance().openInputStream(file);
			reader.readCsvFile(inputStream);
			return reader.getTableContent(false);
		}
		catch (Exception x)
		{
			BLLoggerPlay.error("Failed to load content of payment import file " + file.getAbsolutePath(), x);
			return new String[0][0];
		}
		finally
		{
			SystemUtils.close(inputStream);
		}
	}

	/**
	 * @param messages the messages for translation
	 * @return fields to be imported
	 */
	public List<CsvImport.Field> getColumnFields(Messages messages)
	{
		if (handler != null)
		{
			return handler.getFields(messages);
		}
		else
		{
			// An empty list when no load method has set a handler yet.
			return new ArrayList<>();
		}
	}

	/**
	 * Carries out the validation of this form. If any error occurs, these errors will be added to the given form and the form is returned.
	 * 
	 * @param form the form to validate
	 * @param paymentContext
	 * @param bankId
	 * @param user
	 * @param templateName
	 * @param firstExecution
	 * @param nextExecution
	 * @param lastExecution
	 * @param executionInterval
	 * @param content
	 * @param messages
	 * @return the form, with added validation errors (if any)
	 */
	public Form<PaymentCsvImportForm> validate(Form<PaymentCsvImportForm> form, PaymentContextType paymentContext, Integer bankId, User user, String templateName,
			String firstExecution, String nextExecution, String lastExecution, String executionInterval, String[][] content, Messages messages)
	{
		this.paymentContext = paymentContext;

		if ((bankId != null) && (bankId.intValue() >= 0))
		{
			// An id that does not belong to the user adds a global error and leaves bank null.
			bank = BankSettings.getByIdAndUser(bankId, user);
			if (bank == null)
			{
				form = form.withGlobalError("error.invalid");
			}
		}
		else
		{
			bank = null;
		}

		if (paymentContext == PaymentContextType.PAYMENT_TEMPLATE)
		{
			this.templateName = templateName;

			// Template names must have 1 to 80 characters.
			if ((templateName == null) || (templateName.isEmpty()) || (templateName.length() > 80))
			{
				form = form.withGlobalError("paymenttemplates.error.invalidName");
			}
		}
		else if (paymentContext == PaymentContextType.PERIODIC_PAYMENT)
		{
			try
			{
				this.firstExecution = Utils.getDateFromDatePickerFormattedDate(messages.lang().locale(), firstExecution);
				if (this.firstExecution == null)
				{
					form = form.withGlobalError("periodicpayments.error.firstExecutionRequired");
				}
			}
			catch (ParseException | NullPointerException e)
			{
				form = form.withGlobalError("periodicpayments.error.firstExecutionRequired");
			}
			try
			{
				this.nextExecution = Utils.getDateFromDatePickerFormattedDate(messages.lang().locale(), nextExecution);
				if (this.nextExecution == null)
				{
					form = form.withGlobalError("periodicpayments.error.nextExecutionRequired");
				}
			}
			catch (ParseException | NullPointerException e)
			{
				form = form.withGlobalError("periodicpayments.error.nextExecutionRequired");
			}
			try
			{
				// The last execution date is optional, so a parse failure clears it without adding
				// a form error.
				this.lastExecution = Utils.getDateFromDatePickerFormattedDate(messages.lang().locale(), lastExecution);
			}
			catch (ParseException | NullPointerException e)
			{
				this.lastExecution = null;
			}
			try
			{
				this.executionInterval = executionInterval;
				if (executionInterval == null)
				{
					form = form.withGlobalError("periodicpayments.error.executionIntervalRequired");
				}
				else
				{
					// Only checks that the text names an ExecutionInterval constant. The result is
					// discarded, and runImport converts the same text again.
					PeriodicPayment.ExecutionInterval.valueOf(executionInterval);
				}
			}
			catch (IllegalArgumentException e)
			{
				form = form.withGlobalError("periodicpayments.error.executionIntervalRequired");
			}
		}

		// The widest row sets the allowed column range, so ragged rows are accepted. For example,
		// rows of 3 and 5 cells give columns = 5, and only indexes 0 to 4 pass.
		int columns = 0;

		if (content != null)
		{
			for (String[] line : content)
			{
				if (line != null)
				{
					if (line.length > columns)
					{
						columns = line.length;
					}
				}
			}
		}

		// check for wrong/missing entries
		String columnString;
		// Relies on a load method having set the handler first; nothing here checks for null.
		for (CsvImport.Field field : handler.getFields(null))
		{
			columnString = form.rawData().get(field.getFieldId());
			// no column selected -> check for fixed text
			if ((columnString == null) || columnString.isEmpty())
			{
				columnString = form.rawData().get(field.getFieldId() + "_fix");
			}
			else {
				try
				{
					int column = Integer.parseInt(columnString);
					// An index outside the widest row, or one that is not a number, gets its own
					// error and skips the mandatory check, so each field reports at most one
					// error.
					if (column < 0 || column >= columns)
					{
						form = form.withError(field.getFieldId(), "error.invalid");
						continue;
					}
				}
				catch (NumberFormatException x)
				{
					form = form.withError(field.getFieldId(), "error.invalid");
					continue;
				}
			}

			if (field.isMandatory() && ((columnString == null) || columnString.isEmpty()))
			{
				form = form.withError(field.getFieldId(), "error.required");
			}

		}
		return form;
	}

	/**
	 * Executes actual import and collects the errors occurred during this process
	 * @param form This import form
	 * @param user the import is done for
	 * @param pmtType the payment type 
	 * @param content the content to import
	 * @param folderId the ID of the payment folder
	 * @param saveRecipients whether or not new recipients shall be remembered
	 * @param saveOriginators whether or not new originators shall be remembered
	 * @param encoding the content encoding
	 * @param messages the messages for translation
	 * @param errorMessages placeholder to collect error messages
	 */
	public void runImport(Form<PaymentCsvImportForm> form, User user, PmtType pmtType, String[][] content, Integer folderId, boolean saveRecipients,
			boolean saveOriginators, String encoding, Messages messages, Set<String> errorMessages) throws PaymentException
	{
		importCount = 0;
		List<BankSettings> banks;
		// With no bank chosen, every bank of the user is searched, and the first bank that yields
		// the originator account is the one used.
		if (bank == null)
		{
			banks = BankSettings.findBanksForUser(user);
		}
		else
		{
			banks = new ArrayList<>(1);
			banks.add(bank);
		}

		PaymentFolder folder;
		if ((folderId != null) && (folderId.intValue() >= 0))
		{
			folder = PaymentFolder.findById(folderId, user);
		}
		else
		{
			folder = null;
		}

		DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
		// Preferences can only switch recording off. A caller's false is never turned into true.
		saveOriginators &= preferenceStore.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
		saveRecipients &= !PreferenceUtil.disableRecipientRecording(user);

		PaymentImportOriginatorAndRecipientHandler originatorAndRecipientHandler = new PaymentImportOriginatorAndRecipientHandler();
		PaymentType recipientType = handler.getRecipientPaymentType(user);
		PaymentType originatorType = handler.getOriginatorPaymentType();

		List<PaymentHandler<?>> payments = generatePayments(form, content, pmtType, encoding);

		errorMessages.addAll(handler.getErrorMessages(messages));
		if ((payments != null) && (!payments.isEmpty()))
		{
			// clear the list of template names to be sure no interference with bulk saving previously created templates
			PaymentHandler.USED_TEMPLATE_NAMES.clear();

			// Every payment is saved in this one transaction, which is committed only after the
			// loop. An exception before the commit leaves the transaction uncommitted when
			// try-with-resources closes it.
			try (Transaction t = DB.beginTransaction())
			{
				for (PaymentHandler<?> payment : payments)
				{
					Account originatorAccount = null;
					for (BankSettings bank : banks)
					{
						originatorAccount = payment.getOriginatorAccount(bank);
						if (originatorAccount != null)
						{
							break;
						}
					}

					if (originatorAccount == null)
					{
						BLLoggerPlay.error("Did not find originator account " + payment.getOriginatorAccount() + ", payment can not be imported!");
						errorMessages.add(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.unknownOriginatorAccount", new Object[] { payment.getOriginatorAccount() }));
					}
					// if we have originator account, we check for permissions
					else
					{
						boolean checkPermissions = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user, originatorAccount.getBank().getTenant())
								.getBoolean(PreferenceConstants.CHECK_PERMISSION_FOR_PAYMENT_RECORDING);
						if (checkPermissions)
						{
							// check for permission for the account and the order type
							BankSettings bankSettings = originatorAccount.getBank();

							// Protocol H005 and newer are checked against the BTF, and older
							// protocols against the order type.
							String orderTypeOrBtf = BankUtils.isProtocolH005OrNewer(bankSettings.getProtocolVersion()) ? SendParameters.getBTF(bankSettings, pmtType)
									: SendParameters.getOrderType(bankSettings, pmtType);

							if (new PermissionsLoader(user).getAccountOrderTypes(originatorAccount, new String[] { orderTypeOrBtf }).isEmpty())
							{
								String iban = IbanUtil.formatIfIBAN(payment.getOriginatorAccount());
								BLLoggerPlay.info("No permission for originator account " + iban + " or for order type " + orderTypeOrBtf);
								errorMessages.add(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.noPermissionForAccountOrOrderType", new Object[] { orderTypeOrBtf, iban }));
								// A missing permission skips only this payment. The rest of the
								// batch is still imported and the message is collected.
								continue;
							}
						}

						// if no previous errors, create open payment, payment template or periodic payment
						if (PaymentContextType.OPEN_PAYMENT == paymentContext)
						{
							payment.createOpenPayment(originatorAccount.getBank(), pmtType, folder, false).save(user, false);
							// importCount counts only saved payments. Rows that fail conversion,
							// lack an originator account or lack permission are not counted.
							importCount++;
						}
						else if (PaymentContextType.PAYMENT_TEMPLATE == paymentContext)
						{
							payment.createPaymentTemplate(originatorAccount.getBank(), pmtType, templateName, folder).save();
							importCount++;
						}
						else if (PaymentContextType.PERIODIC_PAYMENT == paymentContext)
						{
							PeriodicPayment periodicPayment = payment.createPeriodicPayment(originatorAccount.getBank(), pmtType, folder, false);
							// firstExecution and nextExecution are not null-checked here, so
							// validate must have set them for the periodic context.
							periodicPayment.setFirstExecutionDate(new java.sql.Date(firstExecution.getTime()));
							periodicPayment.setNextExecutionDate(new java.sql.Date(nextExecution.getTime()));
							if (lastExecution != null)
							{
								periodicPayment.setLastExecutionDate(new java.sql.Date(lastExecution.getTime()));
							}
							periodicPayment.setExecutionInterval(PeriodicPayment.ExecutionInterval.valueOf(executionInterval));
							periodicPayment.save(user, false);
							importCount++;
						}

						if (saveRecipients)
						{
							if (!originatorAndRecipientHandler.checkForRecipient(payment.getRecipient(), payment.getRecipientAccountNumber(), payment.getRecipientBankcode(), recipientType,
									originatorAccount.getBank().getTenant()))
							{
								originatorAndRecipientHandler.addRecipient(payment.buildRecipient(false, null, recipientType, originatorAccount.getBank().getTenant(), user.getTenants(),
										true));
							}
						}
						if (saveOriginators)
						{
							if (!originatorAndRecipientHandler.checkForOriginator(payment.getOriginator(), originatorType, originatorAccount.getBank().getTenant()))
							{
								originatorAndRecipientHandler.addOriginator(payment.buildOriginator(originatorAccount.getBank().getTenant()));
							}
						}
					}
				}
				t.commit();
			}
			// now the templates should have been saved, so we can clear the list
			PaymentHandler.USED_TEMPLATE_NAMES.clear();
		}
		// Collected recipients and originators are saved after the payment transaction, outside
		// it.
		originatorAndRecipientHandler.save(user);
		// Writes the headline choice back to the converter format.
		handler.updateConverterFormat(hasHeadline);
	}

	public List<BankOrderWithPayments> createBankOrders(Form<PaymentCsvImportForm> form, User user, String[][] content, Integer bankId, PmtType pmtType, String orderOrFileType,
			Messages messages, String encoding, List<ValidationError> errors)
	{

		List<PaymentHandler<?>> payments = generatePayments(form, content, pmtType, encoding);
		Set<String> errorMessages = handler.getErrorMessages(messages);

		if ((errorMessages != null) && (!errorMessages.isEmpty()))
		{
			for (String errorMessage : errorMessages)
			{
				errors.add(new ValidationError("", errorMessage));
			}
			return null;
		}

		// Continues only if every content row produced a payment. Any conversion shortfall goes to
		// the error branch instead.
		if ((payments != null) && (!payments.isEmpty()) && (payments.size() >= content.length))
		{
			// A bank id that does not belong to this user is reported as missing bank permission.
			BankSettings bank = BankSettings.getByIdAndUser(bankId, user);
			if (bank == null)
			{
				errors.add(new ValidationError("", "sent.import.csv.nobankpermission"));
				return null;
			}

			String orderTypeOrBtf = (orderOrFileType != null) ? orderOrFileType : SendParameters.getTransferTypeByBank(bank, pmtType);

			// create an open payment group, and the payments inside
			OpenPayment openPayment = new OpenPayment();
			openPayment.setBank(bank);

			// H005 and newer send a BTU order carrying the BTF as file type, and French banks send
			// FUL with the file type. All other banks use the order type directly with no file
			// type.
			if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()))
			{
				openPayment.setOrderType("BTU");
				openPayment.setFileType(orderTypeOrBtf);
			}
			else if (bank.isFrenchBank())
			{
				openPayment.setOrderType("FUL");
				openPayment.setFileType(orderTypeOrBtf);
			}
			else
			{
				openPayment.setOrderType(orderTypeOrBtf);
				openPayment.setFileType(null);
			}

			// The whole group takes its payment type from the first payment.
			openPayment.setPmtType(payments.getFirst().getPaymentType(pmtType));

			List<BankOrderPayment<PaymentHandler<?>>> bankOrderPayments = new ArrayList<>();
			for (PaymentHandler<?> payment : payments)
			{
				bankOrderPayments.add(new BankOrderPayment<PaymentHandler<?>>(openPayment, payment));
			}

			handler.updateConverterFormat(hasHeadline);
			return BankOrderWithPayments.getListFromMap(new BankOrderFactory(user, messages.lang().locale()).createBankOrders(user, bankOrderPayments));
		}
		else
		{
			// Example: 5 rows and 3 converted payments give failed = 2. A null payment list counts
			// every row as failed.
			int failed = (payments == null) ? content.length : content.length - payments.size();
			// With at most one row, the single-payment message is used and the failed count is not
			// shown.
			if (content.length <= 1)
			{
				errors.add(new ValidationError("", messages.at("sent.import.csv.couldnotconvertpayment", content.length)));
			}
			else
			{
				errors.add(new ValidationError("", messages.at("sent.import.csv.couldnotconvertallpayments", failed, content.length)));
			}
		}
		return null;
	}

	public boolean hasImportedPayments()
	{
		return importCount > 0;
	}

	public String getResultMessage(Messages messages, int totalSize)
	{
		String s;
		switch (paymentContext)
		{
			case PAYMENT_TEMPLATE:
				// The second argument is the number not imported. For example, totalSize 10 and
				// importCount 7 give 3.
				s = messages.at("payment.importedtemplates", importCount, totalSize - importCount);
				break;
			case PERIODIC_PAYMENT:
				s = messages.at("periodicpayments.import.done", importCount, totalSize - importCount);
				break;
			// Covers OPEN_PAYMENT and any other context.
			default:
				s = messages.at("payment.importedpayments", importCount, totalSize - importCount);
				break;
		}
		return s;
	}

	/**
	 * Helper method to create {@link PaymentHandler} for given CSV import data
	 * 
	 * @param form
	 *            The form holding the user input
	 * @param content
	 *            All lines of the currently uploaded CSV file
	 * @param pmtType
	 *            The user selected payment type
	 * @return {@link PaymentHandler} for transmitted data.
	 */
	private List<PaymentHandler<?>> generatePayments(Form<PaymentCsvImportForm> form, String[][] content, PmtType pmtType, String encoding)
	{
		// from this data, a format string is generated
		Map<String, Object> formatFields = new HashMap<>();

		String columnString;
		for (CsvImport.Field field : handler.getFields(null))
		{
			columnString = form.rawData().get(field.getFieldId());
			// no manually set parameters for a column -> check column
			if ((columnString != null) && (!columnString.isEmpty()))
			{
				// A chosen column is stored as an Integer and fixed text as a String, so the
				// format map mixes both kinds. A field with neither is left out of the map.
				// parseInt relies on validate having already rejected non-numeric column entries.
				formatFields.put(field.getFieldId(), Integer.parseInt(columnString));
			}
			else
			// fixed field -> check for fixed text
			{
				columnString = form.rawData().get(field.getFieldId() + "_fix");
				if ((columnString != null) && (!columnString.isEmpty()))
				{
					formatFields.put(field.getFieldId(), columnString);
				}
			}
		}
		String formatString = handler.buildFormatString(formatFields, pmtType);
		// Uses the bank set by validate, which is null when no bank was chosen.
		return handler.loadPayments(bank, formatString, pmtType, numberFormat, content, false, encoding);
	}
}

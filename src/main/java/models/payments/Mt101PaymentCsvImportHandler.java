/*
 * Imports MT101 payments from CSV rows and keeps the column mapping used as a converter format.
 * loadFieldsToDataMap fills a form map from the saved or default format, and getFields describes
 * that form. buildFormatString turns the submitted form values back into a format string, which
 * loadPayments uses to parse each row into a payment handler. loadPayments records per-row
 * failures in errors, for getErrorMessages, and updates converterFormat, which
 * updateConverterFormat later saves. updateConverterFormat therefore only saves something after
 * loadPayments has run or when a format was passed to the constructor.
 */
package models.payments;

import controllers.util.BLLoggerPlay;
import controllers.util.CsvImport;
import controllers.util.TenantUtils;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PaymentConversionHandler2;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.sepa.PreferenceConstants;
import de.garvovio.format.csv.CSVConverterException;
import de.garvovio.format.csv.Column;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.format.swift.mt101.csv.Format;
import de.garvovio.format.swift.mt101.csv.MT101CSVFormatParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import models.Mt101PaymentForm;

import play.i18n.Messages;

public final class Mt101PaymentCsvImportHandler implements PaymentCsvImportHandler {

	private final User user;
	private final PaymentConversionHandler2<?> conversionHandler;
	/**
	 * May be null when no saved format exists; loadPayments then creates one, so the field is
	 * reassigned and not final.
	 */
	private ConverterFormat converterFormat;
	
	/**
	 * Only ever added to in this class, so failures from repeated loadPayments calls on one
	 * instance accumulate.
	 */
	private final List<Throwable> errors = new ArrayList<>();
	
	public Mt101PaymentCsvImportHandler(User user, PaymentConversionHandler2<?> conversionHandler, ConverterFormat converterFormat) {
		this.user = user;
		this.conversionHandler = conversionHandler;
		this.converterFormat = converterFormat;
	}
	
	@Override
	public void loadFieldsToDataMap(Map<String, String> dataMap) {
		Format format;
		// Without a saved format the default format's columns prefill the form, and no countryCode
		// entry is written.
		if (converterFormat != null) {
			format = new Format(converterFormat.getFormat(), converterFormat.getCountryCode());
			if (dataMap != null && converterFormat.getCountryCode() != null) dataMap.put("countryCode", converterFormat.getCountryCode());
		} else {
			format = Format.DEFAULT_FORMAT;
		}		
		// Each field ends up either as a fixed value under its lower-case name plus "_fix" or as a
		// column index under the plain lower-case name; fields the format has no column for stay
		// absent from the map.
		this.loadToDataMap(dataMap, format, Format.Fields.ORIGINATOR1);
		this.loadToDataMap(dataMap, format, Format.Fields.ORIGINATOR2);
		this.loadToDataMap(dataMap, format, Format.Fields.ORIGINATOR3);
		this.loadToDataMap(dataMap, format, Format.Fields.ORIGINATOR4);
		this.loadToDataMap(dataMap, format, Format.Fields.ORIGINATOR_ACCOUNT_NUMBER);
		this.loadToDataMap(dataMap, format, Format.Fields.ORIGINATOR_BIC);
		this.loadToDataMap(dataMap, format, Format.Fields.SENDER_BIC);
		this.loadToDataMap(dataMap, format, Format.Fields.RECEIVER_BIC);
		this.loadToDataMap(dataMap, format, Format.Fields.RECIPIENT1);
		this.loadToDataMap(dataMap, format, Format.Fields.RECIPIENT2);
		this.loadToDataMap(dataMap, format, Format.Fields.RECIPIENT3);
		this.loadToDataMap(dataMap, format, Format.Fields.RECIPIENT4);
		this.loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_ACCOUNT_NUMBER);
		this.loadToDataMap(dataMap, format, Format.Fields.RECIPIENT_BANK_CODE);
		this.loadToDataMap(dataMap, format, Format.Fields.INTERMEDIARY_BANK_CODE);
		this.loadToDataMap(dataMap, format, Format.Fields.AMOUNT);
		this.loadToDataMap(dataMap, format, Format.Fields.CURRENCY);
		this.loadToDataMap(dataMap, format, Format.Fields.DATE);
		this.loadToDataMap(dataMap, format, Format.Fields.PURPOSE1);
		this.loadToDataMap(dataMap, format, Format.Fields.PURPOSE2);
		this.loadToDataMap(dataMap, format, Format.Fields.PURPOSE3);
		this.loadToDataMap(dataMap, format, Format.Fields.PURPOSE4);
		this.loadToDataMap(dataMap, format, Format.Fields.TRANSACTON_REFERENCE);
		this.loadToDataMap(dataMap, format, Format.Fields.FEE_TYPE);
	}

	@Override
	public List<CsvImport.Field> getFields(Messages messages) {		
		Locale locale;
		// The locale is only used for the fee type labels; without messages the JVM default locale
		// applies.
		if (messages != null) locale = messages.lang().locale();
		else locale = Locale.getDefault();
		List<CsvImport.Field> result = new ArrayList<>();
		result.add(CsvImport.Field.getSeparator());
		// Field keys are the lower-case enum names, the same keys appendFieldToFormatString reads,
		// so submitted form values line up with buildFormatString.
		result.add(CsvImport.Field.getTextField("GeneralMessages.originator", Format.Fields.ORIGINATOR1.name().toLowerCase(), true));
		result.add(CsvImport.Field.getTextField("GeneralMessages.address1", Format.Fields.ORIGINATOR2.name().toLowerCase(), false));
		result.add(CsvImport.Field.getTextField("GeneralMessages.address2", Format.Fields.ORIGINATOR3.name().toLowerCase(), false));
		result.add(CsvImport.Field.getTextField("GeneralMessages.address3", Format.Fields.ORIGINATOR4.name().toLowerCase(), false));
		result.add(CsvImport.Field.getTextField("GeneralMessages.originatorIban", Format.Fields.ORIGINATOR_ACCOUNT_NUMBER.name().toLowerCase(), true));
		result.add(CsvImport.Field.getTextField("GeneralMessages.originatorBic", Format.Fields.ORIGINATOR_BIC.name().toLowerCase(), true));
		result.add(CsvImport.Field.getTextField("GeneralMessages.sendingInstitute", Format.Fields.SENDER_BIC.name().toLowerCase(), true));
		result.add(CsvImport.Field.getTextField("GeneralMessages.receivingInstitute", Format.Fields.RECEIVER_BIC.name().toLowerCase(), true));
		result.add(CsvImport.Field.getSeparator());
		result.add(CsvImport.Field.getTextField("GeneralMessages.recipient", Format.Fields.RECIPIENT1.name().toLowerCase(), true));
		result.add(CsvImport.Field.getTextField("GeneralMessages.address1", Format.Fields.RECIPIENT2.name().toLowerCase(), false));
		result.add(CsvImport.Field.getTextField("GeneralMessages.address2", Format.Fields.RECIPIENT3.name().toLowerCase(), false));
		result.add(CsvImport.Field.getTextField("GeneralMessages.address3", Format.Fields.RECIPIENT4.name().toLowerCase(), false));
		result.add(CsvImport.Field.getTextField("GeneralMessages.recipientIban", Format.Fields.RECIPIENT_ACCOUNT_NUMBER.name().toLowerCase(), true));
		result.add(CsvImport.Field.getTextField("GeneralMessages.recipientBic", Format.Fields.RECIPIENT_BANK_CODE.name().toLowerCase(), true));
		result.add(CsvImport.Field.getTextField("GeneralMessages.intermediaryInstitutionBic", Format.Fields.INTERMEDIARY_BANK_CODE.name().toLowerCase(), false));
		result.add(CsvImport.Field.getSeparator());
		result.add(CsvImport.Field.getTextField("GeneralMessages.amount", Format.Fields.AMOUNT.name().toLowerCase(), true));
		result.add(CsvImport.Field.getSelectField("GeneralMessages.currency", Format.Fields.CURRENCY.name().toLowerCase(), true,
				PaymentUtils.getCurrencies()));
		result.add(CsvImport.Field.getTextField("GeneralMessages.purpose1", Format.Fields.PURPOSE1.name().toLowerCase(), false));
		result.add(CsvImport.Field.getTextField("GeneralMessages.purpose2", Format.Fields.PURPOSE2.name().toLowerCase(), false));
		result.add(CsvImport.Field.getTextField("GeneralMessages.purpose3", Format.Fields.PURPOSE3.name().toLowerCase(), false));
		result.add(CsvImport.Field.getTextField("GeneralMessages.purpose4", Format.Fields.PURPOSE4.name().toLowerCase(), false));
		result.add(CsvImport.Field.getTextField("GeneralMessages.executionDate", Format.Fields.DATE.name().toLowerCase(), false));
		result.add(CsvImport.Field.getTextField("GeneralMessages.reference", Format.Fields.TRANSACTON_REFERENCE.name().toLowerCase(), false));
		result.add(CsvImport.Field.getSelectField("GeneralMessages.feeType", Format.Fields.FEE_TYPE.name().toLowerCase(), true, Mt101PaymentForm.loadFeeTypes(locale)));
		
		return result;
	}
	
	@Override
	public String buildFormatString(Map<String, Object> formatFields, PaymentTransferType.PmtType pmtType) {
		StringBuilder result = new StringBuilder();
		this.appendFieldToFormatString(Format.Fields.ORIGINATOR1, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.ORIGINATOR2, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.ORIGINATOR3, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.ORIGINATOR4, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.ORIGINATOR_ACCOUNT_NUMBER, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.ORIGINATOR_BIC, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.SENDER_BIC, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.RECEIVER_BIC, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.RECIPIENT1, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.RECIPIENT2, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.RECIPIENT3, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.RECIPIENT4, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.RECIPIENT_ACCOUNT_NUMBER, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.RECIPIENT_BANK_CODE, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.INTERMEDIARY_BANK_CODE, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.AMOUNT, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.CURRENCY, formatFields, result);
		// An extra separator after the currency leaves one empty column slot before the date. With
		// all 24 fields this gives 25 separators; the final substring removes the trailing one, so
		// an empty map yields a string of 24 separators, i.e. 25 empty segments.
		result.append(Format.MT101_SEPARATOR);
		this.appendFieldToFormatString(Format.Fields.DATE, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.PURPOSE1, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.PURPOSE2, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.PURPOSE3, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.PURPOSE4, formatFields, result);
		this.appendFieldToFormatString(Format.Fields.TRANSACTON_REFERENCE, formatFields, result);
		appendFieldToFormatString(Format.Fields.FEE_TYPE, formatFields, result);
		return result.substring(0, result.length() - 1);
	}

	@Override
	public List<PaymentHandler<?>> loadPayments(BankSettings bank, String formatString, PaymentTransferType.PmtType pmtType, String language, String[][] data, boolean stringentCheck, String encoding) {
		// The language both configures the parser and is stored later as the format's country
		// code.
		Format format = new Format(formatString, language);
		MT101CSVFormatParser csvParser = new MT101CSVFormatParser(format);
		boolean displaySalaries = Util.displayOpenSalaries(user);
		List<PaymentHandler<?>> result = new ArrayList<>(data.length);
		// Rows are parsed independently with their index i; a row that throws one of the three
		// caught exception types is logged and skipped, so the result only holds rows that
		// succeeded. Other exceptions stop the whole import.
		for (int i = 0; i < data.length; i++) {
			try {
				MT101PaymentData paymentData = csvParser.getPaymentData(data[i], i);
				// Strict checks run before the handler is built, so a row failing them never
				// becomes a payment.
				if (stringentCheck) this.checkPaymentData(paymentData, bank);
				PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(paymentData, pmtType);
				// Salary payments are rejected for users who may not see open salaries, which
				// counts as a row error like any other.
				if (!displaySalaries && paymentHandler.isSalaryPayment()) throw new PaymentCsvImportException("sepapayment.csv.error.salarynotallowed");
				Account account;
				Tenant tenant;
				// Without a bank, the user's banks are tried in order and the first one that
				// yields an originator account wins; the tenant comes from that account's bank, or
				// stays null when no bank matched.
				if (bank == null) {
					account = null;
					for (BankSettings b : BankSettings.findBanksForUser(user)) {
						account = paymentHandler.getOriginatorAccount(b);
						if (account != null) break;						
					}
					if (account != null)
						tenant = account.getBank().getTenant();
					else
						tenant = null;
				} else {
					account = paymentHandler.getOriginatorAccount(bank);
					tenant = bank.getTenant();
				}
				// Preferences are read in the scope of the tenant just found, which can be null.
				DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user, tenant);
				// The originator BIC is filled from the matched account only when the CSV row gave
				// none and the SAVE_ACCOUNT_CURRENCY preference is on; it is set on the handler's
				// own payment object.
				if (store.getBoolean(PreferenceConstants.SAVE_ACCOUNT_CURRENCY) &&
						account != null && 
						paymentData.getOriginatorBic() == null) {
					((MT101PaymentData)paymentHandler.getPayment()).setOriginatorBic(account.getBic());
				} 
				result.add(paymentHandler);
			} catch (
					PaymentException 
					| PaymentCsvImportException
					| CSVConverterException e) {
				this.errors.add(e);
				BLLoggerPlay.error("Failed to read payment from CSV data in line " + i + "!", e); 
			}
		}
		// A new format gets its tenant from the bank, the parsed handlers and the user, so this
		// runs after the loop. Nothing is saved here; updateConverterFormat does that.
		if (this.converterFormat == null) {
			this.converterFormat = new ConverterFormat();
			this.converterFormat.setTenant(TenantUtils.findTenantForConverterFormat(bank, result, user));
		}
		// Type, separator, country code and format string are overwritten on every call, whereas
		// the encoding is only replaced when a non-empty one is given, so a previously stored
		// encoding survives.
		this.converterFormat.setType(ConverterFormat.Type.MT101);
		if (encoding != null && !encoding.isEmpty()) this.converterFormat.setEncoding(encoding);
		this.converterFormat.setFieldSeparator(String.valueOf(Format.MT101_SEPARATOR));
		this.converterFormat.setCountryCode(language);
		this.converterFormat.setFormat(formatString);
		return result;
	}

	@Override
	public PaymentType getRecipientPaymentType(User user) {
		return PaymentType.MT101;
	}

	@Override
	public PaymentType getOriginatorPaymentType() {
		return PaymentType.MT101;
	}

	@Override
	public void updateConverterFormat(boolean hasHeader) {
		// With no format passed in and no prior loadPayments call there is nothing to save.
		if (this.converterFormat == null) return;
		this.converterFormat.setHasHeader(hasHeader);
		this.converterFormat.save();
	}
	
	/**
	 * A non-empty fixed value takes precedence over the column index. For example, a CURRENCY
	 * column with value "EUR" gives "currency_fix" → "EUR", while an AMOUNT column at index 5 with
	 * no value gives "amount" → "5".
	 */
	private void loadToDataMap(Map<String, String> dataMap, Format format, Format.Fields field) {
		Column column = format.getColumn(field);
		if (column != null) {
			if (column.getValue() != null && !column.getValue().isEmpty()) dataMap.put(field.name().toLowerCase() + "_fix", column.getValue());
			else dataMap.put(field.name().toLowerCase(), String.valueOf(column.getColumnIndex()));
		}
	}
	
	private void appendFieldToFormatString(Format.Fields field, Map<String, Object> fields, StringBuilder builder) {
		Object o = fields.get(field.name().toLowerCase());
		if (o != null) {
			// String values are written with a leading '=', while other objects such as numbers
			// are written as they are.
			if (o instanceof String) builder.append('=');
			builder.append(o);
		}
		// The separator is written even when the field has no value, so every field keeps its
		// position in the string.
		builder.append(Format.MT101_SEPARATOR);
	}
	
	/**
	 * Checks run in a fixed order (originator name, known originator, recipient name, known
	 * recipient, maximum amount) and the first failure throws with its message key, so a row
	 * reports only one problem.
	 */
	private void checkPaymentData(MT101PaymentData paymentData, BankSettings bank) throws PaymentCsvImportException {
		if (paymentData.getOriginatorName() == null || paymentData.getOriginatorName().isEmpty())
			throw new PaymentCsvImportException("mt101payment.csv.missingInformation.originatorname");
		boolean allowOriginatorRecording = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
				.getBoolean(de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
		// Without a bank, loadPayments tries every bank of the user, so the lookups below search the
		// tenants of all these banks.
		List<Tenant> tenants = new ArrayList<>();
		if (bank != null) tenants.add(bank.getTenant());
		else for (BankSettings b : BankSettings.findBanksForUser(user)) tenants.add(b.getTenant());
		// A known originator is required only when recording new originators is disabled, and the
		// lookup is by name within these tenants.
		if (!allowOriginatorRecording) {
			// The row fails only when no tenant knows the originator name. With an empty tenant
			// list, such as a user with no banks and no bank given, allMatch is true and the row
			// always fails.
			if (tenants.stream().allMatch(t -> PaymentOriginator.findOriginatorByName(PaymentType.MT101, paymentData.getOriginatorName(), t) == null))
				throw new PaymentCsvImportException("mt101payment.csv.invalid.originatorname", paymentData.getOriginatorName());
		}
		if (paymentData.getRecipientName() == null || paymentData.getRecipientName().isEmpty())
			throw new PaymentCsvImportException("mt101payment.csv.missingInformation.recipientname");
		// Known recipients are matched on name, account and bank code together, unlike
		// originators, which are matched on name alone.
		boolean allowRecipientRecording = !PreferenceUtil.disableRecipientRecording(this.user);
		if (!allowRecipientRecording) {
			if (tenants.stream().allMatch(t -> PaymentRecipient.findRecipientByAccountInfo(PaymentType.MT101, paymentData.getRecipientName(), 
					paymentData.getRecipientAccount(), paymentData.getRecipientBankCode(), t) == null))
			throw new PaymentCsvImportException("mt101payment.csv.invalid.recipientname", paymentData.getRecipientAccount());
		}
		//check if amount is bigger than PAYMENT_MAX_AMOUNT
		BigDecimal PAYMENT_MAX_AMOUNT = new BigDecimal("99999999999.999");
		// Only amounts strictly above the limit fail; exactly 99999999999.999 passes, and
		// 100000000000 does not.
		if(PAYMENT_MAX_AMOUNT.compareTo(paymentData.getAmount()) < 0){
			throw new PaymentCsvImportException("mt101payment.error.maxamount", de.garvovio.util.PaymentUtils.formatAmount(paymentData.getAmount(), paymentData.getCurrency()));			
		}
	}

	@Override
	public Set<String> getErrorMessages(Messages messages) {
		// A set drops identical messages, so an error repeated on many rows is reported once, and
		// the order of the errors is not kept.
		Set<String> result = new HashSet<>(this.errors.size());
		for (Throwable t : this.errors) {
			// Import exceptions are localised through messages, while the other exception types
			// report their raw message.
			if (t instanceof PaymentCsvImportException) result.add(((PaymentCsvImportException) t).getMessage(messages));
			else result.add(t.getMessage());
		}
		return result;
	}

}

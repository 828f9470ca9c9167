/*
 * Imports SEPA credit transfers or SEPA direct debits from CSV rows. The isCredit flag picks the
 * credit or the debit variant everywhere. The class describes the mapping form's fields, restores
 * a saved column mapping into a data map, and encodes the user's mapping as a pipe-separated
 * format string. It then parses rows with that string into payment handlers and records the
 * mapping in a ConverterFormat. loadPayments fills the errors list that getErrorMessages reads,
 * and it creates or updates converterFormat, which updateConverterFormat then persists;
 * updateConverterFormat does nothing while converterFormat is still null.
 */
package models.payments;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.CsvImport.Field;
import controllers.util.TenantUtils;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.BicLoader;
import de.garvovio.banking.payments.api.PaymentConversionHandler2;
import de.garvovio.banking.sepa.PreferenceConstants;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.format.csv.CSVConverterException;
import de.garvovio.format.csv.Column;
import de.garvovio.format.sepa.GeneralSEPAWriter.DebitType;
import de.garvovio.format.sepa.GeneralSEPAWriter.ServiceLevel;
import de.garvovio.format.sepa.SEPALocalInstrument;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.format.sepa.SepaCountry;
import de.garvovio.format.sepa.csv.Format2;
import de.garvovio.format.sepa.csv.Format2.Fields;
import de.garvovio.format.sepa.csv.SepaCSVFormatParser;
import de.garvovio.format.sepa.csv.XLSColumHandler;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.Currency;
import de.garvovio.validation.RegularExpressions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import play.i18n.Messages;

/**
 * An instance is bound to one user and one fixed set of flags, and it carries mutable state
 * (errors, converterFormat) across calls, so one instance serves one import run.
 */
public final class SepaPaymentCsvImportHandler implements PaymentCsvImportHandler {
	private final User user;
	private final PaymentConversionHandler2<?> conversionHandler;
	private final boolean isCredit;
	private final boolean isUrgent;
	private final boolean isTemplate;
	private final boolean isPeriodicPayment;
	/**
	 * Not final: null means no saved mapping was supplied, and loadPayments then creates a fresh
	 * ConverterFormat here.
	 */
	private ConverterFormat converterFormat;
	/**
	 * Failures from loadPayments accumulate here and are never cleared in this class, so repeated
	 * loadPayments calls on one instance add to the same list.
	 */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	public SepaPaymentCsvImportHandler(
			User user,
			PaymentConversionHandler2<?> conversionHandler, 
			ConverterFormat converterFormat, 
			boolean isCredit,
			boolean isUrgent,
			boolean isTemplate,
			boolean isPeriodicPayment) {
		this.user = user;
		this.conversionHandler = conversionHandler;
		this.converterFormat = converterFormat;
		this.isCredit = isCredit;
		this.isUrgent = isUrgent;
		this.isTemplate = isTemplate;
		this.isPeriodicPayment = isPeriodicPayment;
	}
	
	@Override
	public void loadFieldsToDataMap(Map<String, String> dataMap) {	
		Format2 format;
		// A saved format is rebuilt from its stored format string and country code; without one,
		// the conversion handler's default layout is used, cast to Format2.
		if(converterFormat != null) {
			format = new Format2(
					converterFormat.getFormat(),
					converterFormat.getCountryCode(),
					new XLSColumHandler());
			if(dataMap != null && converterFormat.getCountryCode() != null) {
				dataMap.put("countryCode", converterFormat.getCountryCode());
			}
		} else {
			format = (Format2) conversionHandler.getDefaultFormat();
		}
		
		loadToDataMap(dataMap, format, Fields.ORIGINATOR_NAME);
		loadToDataMap(dataMap, format, Fields.ULTIMATE_ORIGINATOR);
		loadToDataMap(dataMap, format, Fields.ORIGINATOR_IBAN);
		loadToDataMap(dataMap, format, Fields.ORIGINATOR_BIC);
		loadToDataMap(dataMap, format, Fields.ACCOUNT_CURRENCY);
		loadToDataMap(dataMap, format, Fields.RECIPIENT_NAME);
		loadToDataMap(dataMap, format, Fields.ULTIMATE_RECIPIENT);
		loadToDataMap(dataMap, format, Fields.RECIPIENT_IBAN);
		loadToDataMap(dataMap, format, Fields.RECIPIENT_BIC);
		loadToDataMap(dataMap, format, Fields.AMOUNT);
		loadToDataMap(dataMap, format, Fields.CURRENCY);
		loadToDataMap(dataMap, format, Fields.PURPOSE);
		loadToDataMap(dataMap, format, Fields.PURPOSE_REFERENCE);
		loadToDataMap(dataMap, format, Fields.CATEGORY_PURPOSE);
		loadToDataMap(dataMap, format, Fields.PURPOSE_CODE);
		loadToDataMap(dataMap, format, Fields.DATE);
		loadToDataMap(dataMap, format, Fields.END_TO_END);
		loadToDataMap(dataMap, format, Fields.SINGLE_BOOKING);
		loadToDataMap(dataMap, format, Fields.ORIGINATOR_STREET);
		loadToDataMap(dataMap, format, Fields.ORIGINATOR_TOWN);
		loadToDataMap(dataMap, format, Fields.ORIGINATOR_COUNTRY);
		loadToDataMap(dataMap, format, Fields.RECIPIENT_STREET);
		loadToDataMap(dataMap, format, Fields.RECIPIENT_TOWN);
		loadToDataMap(dataMap, format, Fields.RECIPIENT_COUNTRY);
		// Only credit transfers carry an instruction priority; debits instead need the creditor
		// id, mandate reference, mandate signature date and sequence type.
		if(isCredit) {
			loadToDataMap(dataMap, format, Fields.INSTRUCTION_PRIORITY);
		} else {
			loadToDataMap(dataMap, format, Fields.CREDITOR_ID);
			loadToDataMap(dataMap, format, Fields.MANDATE_ID);
			loadToDataMap(dataMap, format, Fields.MANDATE_SIGNATURE);
			loadToDataMap(dataMap, format, Fields.SEQUENCE_TYPE);
		}
	}
	
	@Override
	public List<Field> getFields(Messages messages) {		
		Locale locale;
		if(messages != null) {
			locale = messages.lang().locale();
		} else {
			locale = Locale.getDefault();
		}
		List<Field> result = new ArrayList<Field>();
		if(isCredit) {
			result.add(Field.getSeparator());
			result.add(Field.getTextField("GeneralMessages.originator", Fields.ORIGINATOR_NAME.name().toLowerCase(), true));
			result.add(Field.getTextField("GeneralMessages.ultimateOriginator", Fields.ULTIMATE_ORIGINATOR.name().toLowerCase(), false));
			result.add(Field.getTextField("GeneralMessages.originatorIban", Fields.ORIGINATOR_IBAN.name().toLowerCase(), true));
			result.add(Field.getTextField("GeneralMessages.originatorBic", Fields.ORIGINATOR_BIC.name().toLowerCase(), false));
			result.add(Field.getSelectField("GeneralMessages.accountCurrency", Fields.ACCOUNT_CURRENCY.name().toLowerCase(), false, PaymentUtils.getCurrencies(true)));
			result.add(Field.getTextField("GeneralMessages.address1", Fields.ORIGINATOR_STREET.name().toLowerCase(), false));
			result.add(Field.getTextField("GeneralMessages.address2", Fields.ORIGINATOR_TOWN.name().toLowerCase(), false));
			result.add(Field.getTextField("GeneralMessages.originatorCountryCode", Fields.ORIGINATOR_COUNTRY.name().toLowerCase(), false));
			result.add(Field.getSeparator());
			result.add(Field.getTextField("GeneralMessages.recipient", Fields.RECIPIENT_NAME.name().toLowerCase(), true));
			result.add(Field.getTextField("GeneralMessages.ultimatePayee", Fields.ULTIMATE_RECIPIENT.name().toLowerCase(), false));
			result.add(Field.getTextField("GeneralMessages.recipientIban", Fields.RECIPIENT_IBAN.name().toLowerCase(), true));
			result.add(Field.getTextField("GeneralMessages.recipientBic", Fields.RECIPIENT_BIC.name().toLowerCase(), false));
			result.add(Field.getTextField("GeneralMessages.address1", Fields.RECIPIENT_STREET.name().toLowerCase(), false));
			result.add(Field.getTextField("GeneralMessages.address2", Fields.RECIPIENT_TOWN.name().toLowerCase(), false));
			result.add(Field.getTextField("GeneralMessages.recipientCountryCode", Fields.RECIPIENT_COUNTRY.name().toLowerCase(), false));
		} else {
			result.add(Field.getSeparator());
			// For debits the originator label comes from the branding rather than a fixed message
			// key; the remaining debit labels describe the payee and payer roles.
			result.add(Field.getTextField(Branding.getBranding().originatorLabelForSEPADebit(), Fields.ORIGINATOR_NAME.name().toLowerCase(), true));
			result.add(Field.getTextField("GeneralMessages.ultimatePayee", Fields.ULTIMATE_ORIGINATOR.name().toLowerCase(), false));
			result.add(Field.getTextField("GeneralMessages.payeeIban", Fields.ORIGINATOR_IBAN.name().toLowerCase(), true));
			result.add(Field.getTextField("GeneralMessages.payeeBic", Fields.ORIGINATOR_BIC.name().toLowerCase(), false));
			result.add(Field.getSelectField("GeneralMessages.accountCurrency", Fields.ACCOUNT_CURRENCY.name().toLowerCase(), false, PaymentUtils.getCurrencies(true)));
			result.add(Field.getTextField("GeneralMessages.creditorId", Fields.CREDITOR_ID.name().toLowerCase(), true));
			result.add(Field.getSeparator());
			result.add(Field.getTextField("GeneralMessages.payer", Fields.RECIPIENT_NAME.name().toLowerCase(), true));
			result.add(Field.getTextField("GeneralMessages.ultimatePayer", Fields.ULTIMATE_RECIPIENT.name().toLowerCase(), false));
			result.add(Field.getTextField("GeneralMessages.payerIban", Fields.RECIPIENT_IBAN.name().toLowerCase(), true));
			result.add(Field.getTextField("GeneralMessages.payerBic", Fields.RECIPIENT_BIC.name().toLowerCase(), false));
			result.add(Field.getTextField("GeneralMessages.address1", Fields.RECIPIENT_STREET.name().toLowerCase(), false));
			result.add(Field.getTextField("GeneralMessages.address2", Fields.RECIPIENT_TOWN.name().toLowerCase(), false));
			result.add(Field.getTextField("GeneralMessages.payerCountryCode", Fields.RECIPIENT_COUNTRY.name().toLowerCase(), false));
			result.add(Field.getTextField("GeneralMessages.mandateReference", Fields.MANDATE_ID.name().toLowerCase(), true));
			result.add(Field.getTextField("GeneralMessages.mandateSignDate", Fields.MANDATE_SIGNATURE.name().toLowerCase(), true));
			result.add(Field.getSelectField("GeneralMessages.sequenceType", Fields.SEQUENCE_TYPE.name().toLowerCase(), true, PaymentUtils.getSepaSequenceTypes(locale)));
		}
		result.add(Field.getSeparator());
		result.add(Field.getTextField("GeneralMessages.amount", Fields.AMOUNT.name().toLowerCase(), true));
		result.add(Field.getSelectField("GeneralMessages.currency", Fields.CURRENCY.name().toLowerCase(), false, PaymentUtils.getCurrencies(true)));
		result.add(Field.getTextField("GeneralMessages.purpose", Fields.PURPOSE.name().toLowerCase(), false));
		result.add(Field.getTextField("GeneralMessages.creditorReference", Fields.PURPOSE_REFERENCE.name().toLowerCase(), false));
		result.add(Field.getSelectField("GeneralMessages.paymentCategory", Fields.CATEGORY_PURPOSE.name().toLowerCase(), false, PaymentUtils.getSepaCategories(user, locale, isUrgent)));
		result.add(Field.getSelectField("GeneralMessages.paymentMethod", Fields.PURPOSE_CODE.name().toLowerCase(), false, PaymentUtils.getSepaPurposeCodes(user, locale, isUrgent)));
		if(isCredit) {
			result.add(Field.getSelectField("GeneralMessages.priority", Fields.INSTRUCTION_PRIORITY.name().toLowerCase(), false, PaymentUtils.getSepainstructionPriorities(locale)));
		}
		// Templates and periodic payments get no date field; one-off credits label it as execution
		// date and debits as payment date.
		if(!isTemplate && !isPeriodicPayment) {
			if(isCredit) {
				result.add(Field.getTextField("GeneralMessages.executionDate", Fields.DATE.name().toLowerCase(), true));
			} else {
				result.add(Field.getTextField("GeneralMessages.paymentDate", Fields.DATE.name().toLowerCase(), true));
			}
		}
		result.add(Field.getTextField("GeneralMessages.endToEndReference", Fields.END_TO_END.name().toLowerCase(), false));
		result.add(Field.getBooleanField("GeneralMessages.displayAsSingleBooking", Fields.SINGLE_BOOKING.name().toLowerCase(), false));
		return result;
	}

	@Override
	public String buildFormatString(Map<String, Object> formatFields, PmtType pmtType) {
		if(isCredit) {
			// Urgent credit types map to service level URGP; every other credit gets SEPA.
			if(SepaApi.isUrgent(pmtType)) {
				formatFields.put(Fields.CREDIT_TYPE.name().toLowerCase(), ServiceLevel.URGP.name());
			} else {
				formatFields.put(Fields.CREDIT_TYPE.name().toLowerCase(), ServiceLevel.SEPA.name());
			}
		} else {
			// B2B debits, including the Swiss variant, map to B2B and COR1 maps to COR1; any other
			// debit type falls back to CORE.
			if(PmtType.SEPA_B2B_DIRECT_DEBIT.equals(pmtType) || PmtType.SWISS_SEPA_B2B_DIRECT_DEBIT.equals(pmtType)) {
				formatFields.put(Fields.DEBIT_TYPE.name().toLowerCase(), DebitType.B2B.name());
			} else if(PmtType.SEPA_COR1_DIRECT_DEBIT.equals(pmtType)) {
				formatFields.put(Fields.DEBIT_TYPE.name().toLowerCase(), DebitType.COR1.name());
			} else {
				formatFields.put(Fields.DEBIT_TYPE.name().toLowerCase(), DebitType.CORE.name());
			}
 		}
		
		StringBuilder result = new StringBuilder();
		// The call order fixes each field's slot; inserting, removing or reordering a call shifts
		// every later field to a different position in the string.
		appendFieldToFormatString(Fields.ORIGINATOR_NAME, formatFields, result);
		appendFieldToFormatString(Fields.ORIGINATOR_IBAN, formatFields, result);
		appendFieldToFormatString(Fields.AMOUNT, formatFields, result);
		appendFieldToFormatString(Fields.RECIPIENT_NAME, formatFields, result);
		appendFieldToFormatString(Fields.RECIPIENT_IBAN, formatFields, result);
		appendFieldToFormatString(Fields.ORIGINATOR_BIC, formatFields, result);
		appendFieldToFormatString(Fields.ULTIMATE_ORIGINATOR, formatFields, result);
		appendFieldToFormatString(Fields.RECIPIENT_BIC, formatFields, result);
		appendFieldToFormatString(Fields.ULTIMATE_RECIPIENT, formatFields, result);
		appendFieldToFormatString(Fields.DATE, formatFields, result);
		appendFieldToFormatString(Fields.CATEGORY_PURPOSE, formatFields, result);
		appendFieldToFormatString(Fields.END_TO_END, formatFields, result);
		appendFieldToFormatString(Fields.PURPOSE, formatFields, result);
		appendFieldToFormatString(Fields.SINGLE_BOOKING, formatFields, result);
		appendFieldToFormatString(Fields.CREDIT_TYPE, formatFields, result);
		appendFieldToFormatString(Fields.MANDATE_ID, formatFields, result);
		appendFieldToFormatString(Fields.MANDATE_SIGNATURE, formatFields, result);
		appendFieldToFormatString(Fields.CREDITOR_ID, formatFields, result);
		appendFieldToFormatString(Fields.SEQUENCE_TYPE, formatFields, result);
		appendFieldToFormatString(Fields.DEBIT_TYPE, formatFields, result);
		appendFieldToFormatString(Fields.PURPOSE_CODE, formatFields, result);
		appendFieldToFormatString(Fields.RECIPIENT_STREET, formatFields, result);
		appendFieldToFormatString(Fields.RECIPIENT_TOWN, formatFields, result);
		appendFieldToFormatString(Fields.RECIPIENT_COUNTRY, formatFields, result);
		appendFieldToFormatString(Fields.INSTRUCTION_ID, formatFields, result);
		appendFieldToFormatString(Fields.CURRENCY, formatFields, result);
		appendFieldToFormatString(Fields.ACCOUNT_CURRENCY, formatFields, result);
		appendFieldToFormatString(Fields.ORIGINATOR_STREET, formatFields, result);
		appendFieldToFormatString(Fields.ORIGINATOR_TOWN, formatFields, result);
		appendFieldToFormatString(Fields.ORIGINATOR_COUNTRY, formatFields, result);
		appendFieldToFormatString(Fields.INSTRUCTION_PRIORITY, formatFields, result);
		// Unmapped columns stay empty
		result.append("|");
		result.append("|");
		result.append("|");
		result.append("|");
		result.append("|");
		result.append("|");
		// After 31 field slots and the 6 empty ones, PURPOSE_REFERENCE lands in the 38th slot
		// (zero-based index 37).
		appendFieldToFormatString(Fields.PURPOSE_REFERENCE, formatFields, result);
		// Each append leaves a trailing "|", so the last one is cut off; the builder always has at
		// least 38 characters, so the substring cannot fail.
		return result.substring(0, result.length()-1);
	}
	
	@Override
	public List<PaymentHandler<?>> loadPayments(BankSettings bank, String formatString, PmtType pmtType, String language, String[][] data, boolean stringentCheck, String encoding) {
		Format2 format = PaymentUtils.getCsvFormat2(bank, pmtType, formatString, language);
		SepaCSVFormatParser csvParser = new SepaCSVFormatParser(format, true);
		boolean displaySalaries = Util.displayOpenSalaries(user);
		List<PaymentHandler<?>> result = new ArrayList<PaymentHandler<?>>(data.length);
		for (int i = 0; i < data.length; i++) {
			try {
				SEPAPaymentData paymentData = csvParser.getPaymentData(data[i], i);
				// Instant credit payment types are marked with the INST local instrument on top of
				// whatever the row contained.
				if(SepaApi.isInstantCreditPaymentType(pmtType)) {
					paymentData.setLocalInstrument(SEPALocalInstrument.INST.name());
				}
				// A row with no initiating party uses the originator as initiating party.
				if(paymentData.getInitiatingParty() == null) {
					paymentData.setInitiatingParty(paymentData.getOriginator());
				}
				// Validation beyond parsing runs only when stringentCheck is set; see
				// checkPaymentData for the order of checks.
				if(stringentCheck) {
					checkPaymentData(paymentData);
				}
				PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(paymentData, pmtType);
				// Salary payments are rejected for users who may not see open salaries; the
				// exception is caught below, so only this row is dropped.
				if(!displaySalaries && paymentHandler.isSalaryPayment()) {
					throw new PaymentCsvImportException("sepapayment.csv.error.salarynotallowed");
				}
				Account account;
				Tenant tenant;
				// Without a bank, the user's banks are tried in order and the first one holding
				// the originator's account wins; if none matches, both account and tenant stay
				// null.
				if(bank == null) {
					account = null;
					for(BankSettings b : BankSettings.findBanksForUser(user)) {
						account = paymentHandler.getOriginatorAccount(b);
						if(account != null) {
							break;
						}
					}
					tenant = account != null ? account.getBank().getTenant() : null;
				} else {
					account = paymentHandler.getOriginatorAccount(bank);
					tenant = bank.getTenant();
				}
				// With the SAVE_ACCOUNT_CURRENCY preference, the account's currency is copied onto
				// the payment and a missing originator BIC is filled from the account. This
				// changes the payment held by the handler, which is cast to SEPAPaymentData.
				if(new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user, tenant).getBoolean(de.garvovio.banking.sepa.PreferenceConstants.SAVE_ACCOUNT_CURRENCY)) {
					if(account != null && account.getCurrency() != null) {
						((SEPAPaymentData)paymentHandler.getPayment()).setAccountCurrency(Currency.getInstance(account.getCurrency()));
					} 
					if(account != null && paymentData.getOriginatorBic() == null) {
						((SEPAPaymentData)paymentHandler.getPayment()).setOriginatorBic(account.getBic());
					}
				}
				result.add(paymentHandler);
			} catch(CSVConverterException e) {
				errors.add(e);
				BLLoggerPlay.error("Failed to read payment from CSV data in line " + i + "!", e);
			} catch(PaymentException e) {
				errors.add(e);
				BLLoggerPlay.error("Failed to read payment from CSV data in line " + i + "!", e);
			} catch(PaymentCsvImportException e) {
				errors.add(e);
				BLLoggerPlay.error("Failed to read payment from CSV data in line " + i + "!", e);
			} 
		}
		// Only a newly created format gets a tenant, derived from the bank, the parsed handlers
		// and the user; an existing format keeps its tenant.
		if(converterFormat == null) {
			converterFormat = new ConverterFormat();
			converterFormat.setTenant(TenantUtils.findTenantForConverterFormat(bank, result, user));
		}
		if(isCredit) {
			converterFormat.setType(ConverterFormat.Type.SEPA_CREDIT);
		} else {
			converterFormat.setType(ConverterFormat.Type.SEPA_DEBIT);
		}
		// A null or empty encoding leaves the stored encoding unchanged.
		if(encoding != null && !encoding.isEmpty()) {
			converterFormat.setEncoding(encoding);
		}
		// The separator is always "|", matching what buildFormatString produces.
		converterFormat.setFieldSeparator("|");
		// The language is stored as the country code, which loadFieldsToDataMap later passes to
		// Format2 and exposes as "countryCode".
		converterFormat.setCountryCode(language);
		converterFormat.setFormat(formatString);
		return result;
	}

	@Override
	public PaymentType getRecipientPaymentType(User user) {
		if(!isCredit) {
			if(new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION)) {
				return PaymentType.MANDATE;
			}
		}
		return PaymentType.SEPA;
	}

	@Override
	public PaymentType getOriginatorPaymentType() {
		return PaymentType.SEPA;
	}

	@Override
	public void updateConverterFormat(boolean hasHeader) {
		if(converterFormat == null) {
			return;
		}
		converterFormat.setHasHeader(hasHeader);
		converterFormat.save();
	}
	
	/**
	 * Fields absent from the format add no key at all. A non-empty fixed value takes precedence
	 * over the column index.
	 */
	private void loadToDataMap(Map<String, String> dataMap, Format2 format, Format2.Fields field) {
		Column column = format.getColumn(field);
		if(column != null) {
			if(column.getValue() != null && !column.getValue().isEmpty()){
				dataMap.put(field.name().toLowerCase() + "_fix", column.getValue());
			} else {
				dataMap.put(field.name().toLowerCase(), String.valueOf(column.getColumnIndex()));
			}
		}
	}
	
	/**
	 * A missing or null value leaves an empty slot, but the separator is still written so later
	 * slots keep their positions.
	 */
	private void appendFieldToFormatString(Format2.Fields field, Map<String, Object> fields, StringBuilder builder) {
		Object o = fields.get(field.name().toLowerCase());
		if(o != null) {
			if(o instanceof String) {
				builder.append('=');
			}
			builder.append(o);
		}
		builder.append("|");
	}
	
	/**
	 * Runs the checks in a fixed order, and the first failing one throws, so a row reports at most
	 * one problem. Debits need a valid creditor id unless invalid ids are allowed. A non-empty
	 * creditor reference must match ISO 11649 when that preference is set. The recipient IBAN must
	 * pass unless invalid bank connections are allowed. Finally either a BIC or an IBAN-only
	 * country is required.
	 */
	private void checkPaymentData(SEPAPaymentData paymentData) throws PaymentCsvImportException {
		if(!isCredit) {
			if(!new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(de.garvovio.banking.sepa.PreferenceConstants.ALLOW_INVALID_CREDITOR_ID)) {
				if(!SEPAUtil.checkCreditorId(paymentData.getCreditorId())) {
					throw new PaymentCsvImportException("sepapayment.csv.error.invalidcreditorid", paymentData.getCreditorId());
				}
			}
		}
		// This preference relaxes both the IBAN check and the BIC lookup below, but not the amount
		// limit or the IBAN-only rule.
		boolean allowInvalidBankConnection = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION);
		if(paymentData.getPurposeReference() != null && !paymentData.getPurposeReference().isEmpty()) {
			if(new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(de.garvovio.banking.sepa.PreferenceConstants.ALLOW_ONLY_ISO11649_CREDTIOR_REFERENCES)) {
				if(!RegularExpressions.CREDITOR_REFERENCE_ISO11649.matches(paymentData.getPurposeReference())) {
					throw new PaymentCsvImportException("sepapayment.csv.error.invalidpaymentreference", paymentData.getPurposeReference());
				}
			}
		}
		if(!allowInvalidBankConnection && !IbanUtil.checkIban(paymentData.getRecipientIban())) {
			throw new PaymentCsvImportException("sepapayment.csv.error.invalidiban", IbanUtil.formatIfIBAN(paymentData.getRecipientIban()));
		} 
		// The branch is entered when a BIC is given or when the IBAN's first two characters name a
		// country allowing IBAN-only payments. With an empty BIC and a non-IBAN-only country code,
		// the row fails with ibanonlynotallowed and that two-letter code.
		if((paymentData.getRecipientBic() != null && !paymentData.getRecipientBic().isEmpty()) || (paymentData.getRecipientIban().length() >= 2 && SepaCountry.isIbanOnlyAllowed(paymentData.getRecipientIban().substring(0, 2)))) {
			// A given BIC counts as valid only if BicLoader knows a bank name for it.
			if(!allowInvalidBankConnection && paymentData.getRecipientBic() != null && !paymentData.getRecipientBic().isEmpty() && BicLoader.getInstance().getBankName(paymentData.getRecipientBic()) == null) {
				throw new PaymentCsvImportException("sepapayment.csv.error.invalidbic", paymentData.getRecipientBic());
			}
			// The maximum SEPA amount is enforced only inside this branch, and the message shows
			// the amount formatted with its currency.
			if(SEPAUtil.SEPA_PAYMENT_MAX_AMOUNT.compareTo(paymentData.getAmount()) < 0) {
				throw new PaymentCsvImportException("sepapayment.csv.error.maxamountexceeded", de.garvovio.util.PaymentUtils.formatAmount(paymentData.getAmount(), paymentData.getCurrency()));
			}
		} else if(paymentData.getRecipientIban().length() < 2) {
			throw new PaymentCsvImportException("sepapayment.csv.error.invalidiban", paymentData.getRecipientIban());
		} else {
			throw new PaymentCsvImportException("sepapayment.csv.error.ibanonlynotallowed", paymentData.getRecipientIban().substring(0, 2));
		}
	}
	
	@Override
	public Set<String> getErrorMessages(Messages messages){
		Set<String> result = new HashSet<String>(errors.size());
		for(Throwable t : errors) {
			if(t instanceof PaymentCsvImportException) {
				result.add(((PaymentCsvImportException)t).getMessage(messages));
			} else {
				result.add(t.getMessage());
			}
		}
		return result;
	}

}

/*
 * Imports CSV rows as international SEPA credit transfers and keeps the column layout as a
 * ConverterFormat. getFields describes the mapping form, and buildFormatString turns the filled-in
 * form into a pipe-separated format string. loadPayments parses each row with that format into
 * PaymentHandler objects, collects row failures in the errors list, and then writes the format
 * string, language and encoding into converterFormat. updateConverterFormat later sets the header
 * flag and saves that format. loadFieldsToDataMap works the other way, turning a stored or default
 * format back into form values. getErrorMessages reports what loadPayments collected, so it only
 * has content after that call.
 */
package models.payments;

import controllers.util.BLLoggerPlay;
import controllers.util.CsvImport.Field;
import controllers.util.TenantUtils;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference.ApplicationId;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.BicLoader;
import de.garvovio.banking.payments.api.PaymentConversionHandler2;
import de.garvovio.banking.sepa.PreferenceConstants;
import de.garvovio.format.csv.CSVConverterException;
import de.garvovio.format.csv.Column;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.format.sepa.SepaCountry;
import de.garvovio.format.sepa.csv.Format2;
import de.garvovio.format.sepa.csv.Format2.Fields;
import de.garvovio.format.sepa.csv.SepaCSVFormatParser;
import de.garvovio.format.sepa.csv.XLSColumHandler;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.Currency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import models.SepaPaymentForm;

import play.i18n.Messages;

public final class SepaForeignPaymentCsvImportHandler implements PaymentCsvImportHandler {

	private final User user;
	private final PaymentConversionHandler2<?> conversionHandler;
	/**
	 * Null means no stored format; loadPayments then creates one, and only updateConverterFormat
	 * persists it.
	 */
	private ConverterFormat converterFormat;
	
	/**
	 * Holds every row failure from each loadPayments call on this instance, for getErrorMessages
	 * to turn into text.
	 */
	private final List<Throwable> errors = new ArrayList<>();
	
	public SepaForeignPaymentCsvImportHandler(final User user, final PaymentConversionHandler2<?> conversionHandler, final ConverterFormat converterFormat) {
		super();
		this.user = user;
		this.conversionHandler = conversionHandler;
		this.converterFormat = converterFormat;
	}

	/**
	 * Prefills the mapping form from the stored format, or from the conversion handler's default
	 * format when none is stored. Each listed field goes through loadToDataMap, which writes
	 * either a fixed value or a column index.
	 */
	@Override
	public void loadFieldsToDataMap(final Map<String, String> dataMap) {
		final Format2 format;
		if (converterFormat != null) {
			// Rebuilds the parser format from the stored format text and country code, so the
			// columns reflect the saved mapping.
			format = new Format2(converterFormat.getFormat(), converterFormat.getCountryCode(), new XLSColumHandler());
			// The country code is only added when both the map and the stored code are present.
			if (dataMap != null && converterFormat.getCountryCode() != null) {
				dataMap.put("countryCode", converterFormat.getCountryCode());
			}
		} else {
			format = (Format2) conversionHandler.getDefaultFormat();
		}

		loadToDataMap(dataMap, format, Fields.ORIGINATOR_NAME);
		loadToDataMap(dataMap, format, Fields.ORIGINATOR_STREET);
		loadToDataMap(dataMap, format, Fields.ORIGINATOR_COUNTRY);
		loadToDataMap(dataMap, format, Fields.ORIGINATOR_IBAN);
		loadToDataMap(dataMap, format, Fields.ORIGINATOR_BIC);
		loadToDataMap(dataMap, format, Fields.ACCOUNT_CURRENCY);
		loadToDataMap(dataMap, format, Fields.RECIPIENT_NAME);
		loadToDataMap(dataMap, format, Fields.RECIPIENT_STREET);
		loadToDataMap(dataMap, format, Fields.RECIPIENT_COUNTRY);
		loadToDataMap(dataMap, format, Fields.RECIPIENT_IBAN);
		loadToDataMap(dataMap, format, Fields.CLEARING_SYSTEM_ID);
		loadToDataMap(dataMap, format, Fields.RECIPIENT_BIC);
		loadToDataMap(dataMap, format, Fields.BANK_NAME);
		loadToDataMap(dataMap, format, Fields.BANK_STREET);
		loadToDataMap(dataMap, format, Fields.BANK_COUNTRY);
		loadToDataMap(dataMap, format, Fields.AMOUNT);
		loadToDataMap(dataMap, format, Fields.CURRENCY);
		loadToDataMap(dataMap, format, Fields.PURPOSE);
		loadToDataMap(dataMap, format, Fields.CATEGORY_PURPOSE);
		loadToDataMap(dataMap, format, Fields.PURPOSE_CODE);
		loadToDataMap(dataMap, format, Fields.DATE);
		loadToDataMap(dataMap, format, Fields.END_TO_END);
		loadToDataMap(dataMap, format, Fields.CHARGE_BEARER);
		loadToDataMap(dataMap, format, Fields.CREDIT_TYPE);
		loadToDataMap(dataMap, format, Fields.INSTRUCTION_PRIORITY);
	}

	/**
	 * Builds the mapping form in three groups, each opened by a separator: originator, recipient
	 * with bank, and payment details. Each key is the lower-cased enum name, the same key that
	 * loadToDataMap writes and appendFieldToFormatString reads.
	 */
	@Override
	public List<Field> getFields(final Messages messages) {
		final Locale locale;
		// Without messages, option labels use the JVM default locale.
		if (messages != null) {
			locale = messages.lang().locale();
		} else {
			locale = Locale.getDefault();
		}

		final List<Field> result = new ArrayList<>();

		result.add(Field.getSeparator());
		result.add(Field.getTextField("GeneralMessages.originator", Fields.ORIGINATOR_NAME.name().toLowerCase(), true));
		result.add(Field.getTextField("GeneralMessages.address", Fields.ORIGINATOR_STREET.name().toLowerCase(), false));
		result.add(Field.getSelectField("GeneralMessages.countryCode", Fields.ORIGINATOR_COUNTRY.name().toLowerCase(), false, PaymentUtils.getCountries(locale, true)));
		result.add(Field.getTextField("GeneralMessages.originatorIban", Fields.ORIGINATOR_IBAN.name().toLowerCase(), true));
		result.add(Field.getTextField("GeneralMessages.originatorBic", Fields.ORIGINATOR_BIC.name().toLowerCase(), false));
		result.add(Field.getSelectField("GeneralMessages.accountCurrency", Fields.ACCOUNT_CURRENCY.name().toLowerCase(), false, PaymentUtils.getCurrencies(true)));

		result.add(Field.getSeparator());
		result.add(Field.getTextField("GeneralMessages.recipient", Fields.RECIPIENT_NAME.name().toLowerCase(), true));
		result.add(Field.getTextField("GeneralMessages.address", Fields.RECIPIENT_STREET.name().toLowerCase(), false));
		result.add(Field.getSelectField("GeneralMessages.countryCode", Fields.RECIPIENT_COUNTRY.name().toLowerCase(), true, PaymentUtils.getCountries(locale, true)));
		result.add(Field.getTextField("GeneralMessages.recipientIban", Fields.RECIPIENT_IBAN.name().toLowerCase(), true));
		result.add(Field.getSelectField("GeneralMessages.clearingSystem", Fields.CLEARING_SYSTEM_ID.name().toLowerCase(), false, PaymentUtils.getClearingSystems()));
		result.add(Field.getTextField("GeneralMessages.recipientBic", Fields.RECIPIENT_BIC.name().toLowerCase(), true));
		result.add(Field.getTextField("GeneralMessages.bank", Fields.BANK_NAME.name().toLowerCase(), false));
		result.add(Field.getTextField("GeneralMessages.bankAddress", Fields.BANK_STREET.name().toLowerCase(), false));
		result.add(Field.getSelectField("GeneralMessages.countryCode", Fields.BANK_COUNTRY.name().toLowerCase(), false, PaymentUtils.getCountries(locale, true)));

		result.add(Field.getSeparator());
		result.add(Field.getTextField("GeneralMessages.amount", Fields.AMOUNT.name().toLowerCase(), true));
		result.add(Field.getSelectField("GeneralMessages.currency", Fields.CURRENCY.name().toLowerCase(), false, PaymentUtils.getCurrencies(true)));
		result.add(Field.getTextField("GeneralMessages.purpose", Fields.PURPOSE.name().toLowerCase(), false));
		result.add(Field.getSelectField("GeneralMessages.paymentCategory", Fields.CATEGORY_PURPOSE.name().toLowerCase(), false, PaymentUtils.getSepaCategories(user, locale, false)));
		result.add(Field.getSelectField("GeneralMessages.paymentMethod", Fields.PURPOSE_CODE.name().toLowerCase(), false, PaymentUtils.getSepaPurposeCodes(user, locale, false)));
		result.add(Field.getTextField("GeneralMessages.executionDate", Fields.DATE.name().toLowerCase(), true));
		result.add(Field.getTextField("GeneralMessages.endToEndReference", Fields.END_TO_END.name().toLowerCase(), false));
		result.add(Field.getSelectField("GeneralMessages.feeType", Fields.CHARGE_BEARER.name().toLowerCase(), false, SepaPaymentForm.loadFeeTypes(locale, true)));
		result.add(Field.getSelectField("GeneralMessages.serviceLevel", Fields.CREDIT_TYPE.name().toLowerCase(), false, SepaPaymentForm.loadInternationalServiceLevel(locale, user)));
		result.add(Field.getSelectField("GeneralMessages.priority", Fields.INSTRUCTION_PRIORITY.name().toLowerCase(), false, PaymentUtils.getSepainstructionPriorities(locale)));

		return result;
	}

	/**
	 * Writes a positional format string in which each field occupies one pipe-terminated slot, and
	 * the bare "|" appends fill slots that this form never sets. For example, originator_name
	 * mapped to Integer 2 gives "2|", a String "X" gives "=X|", and a missing key gives "|". The
	 * order of the calls fixes the column positions, so it must match what the format parser
	 * expects.
	 */
	@Override
	public String buildFormatString(final Map<String, Object> formatFields, final PmtType pmtType) {
		final StringBuilder result = new StringBuilder();

		appendFieldToFormatString(Fields.ORIGINATOR_NAME, formatFields, result);
		appendFieldToFormatString(Fields.ORIGINATOR_IBAN, formatFields, result);
		appendFieldToFormatString(Fields.AMOUNT, formatFields, result);
		appendFieldToFormatString(Fields.RECIPIENT_NAME, formatFields, result);
		appendFieldToFormatString(Fields.RECIPIENT_IBAN, formatFields, result);
		appendFieldToFormatString(Fields.ORIGINATOR_BIC, formatFields, result);
		result.append("|");
		appendFieldToFormatString(Fields.RECIPIENT_BIC, formatFields, result);
		result.append("|");
		appendFieldToFormatString(Fields.DATE, formatFields, result);
		appendFieldToFormatString(Fields.CATEGORY_PURPOSE, formatFields, result);
		appendFieldToFormatString(Fields.END_TO_END, formatFields, result);
		appendFieldToFormatString(Fields.PURPOSE, formatFields, result);
		result.append("|");
		appendFieldToFormatString(Fields.CREDIT_TYPE, formatFields, result);
		result.append("|");
		result.append("|");
		result.append("|");
		result.append("|");
		result.append("|");
		appendFieldToFormatString(Fields.PURPOSE_CODE, formatFields, result);
		appendFieldToFormatString(Fields.RECIPIENT_STREET, formatFields, result);
		appendFieldToFormatString(Fields.RECIPIENT_TOWN, formatFields, result);
		appendFieldToFormatString(Fields.RECIPIENT_COUNTRY, formatFields, result);
		result.append("|");
		appendFieldToFormatString(Fields.CURRENCY, formatFields, result);
		appendFieldToFormatString(Fields.ACCOUNT_CURRENCY, formatFields, result);
		appendFieldToFormatString(Fields.ORIGINATOR_STREET, formatFields, result);
		appendFieldToFormatString(Fields.ORIGINATOR_TOWN, formatFields, result);
		appendFieldToFormatString(Fields.ORIGINATOR_COUNTRY, formatFields, result);
		appendFieldToFormatString(Fields.INSTRUCTION_PRIORITY, formatFields, result);
		appendFieldToFormatString(Fields.CHARGE_BEARER, formatFields, result);
		appendFieldToFormatString(Fields.BANK_NAME, formatFields, result);
		appendFieldToFormatString(Fields.BANK_STREET, formatFields, result);
		appendFieldToFormatString(Fields.BANK_TOWN, formatFields, result);
		appendFieldToFormatString(Fields.BANK_COUNTRY, formatFields, result);
		appendFieldToFormatString(Fields.CLEARING_SYSTEM_ID, formatFields, result);
		result.append("|");

		// Removes only the final separator. Because the CLEARING_SYSTEM_ID slot already ended in
		// "|", the string still ends with one separator after that value.
		return result.substring(0, result.length() - 1);
	}

	/**
	 * Parses rows with a format forced to international and non-instant payments. Each row gets an
	 * initiating party, optional strict checks, a salary check, an originator account lookup and
	 * an account currency rule before it is added. A PaymentException, PaymentCsvImportException
	 * or CSVConverterException drops only that row and records it; other exceptions propagate. The
	 * row index i is zero-based, both in the log text and when passed to the parser.
	 */
	@Override
	public List<PaymentHandler<?>> loadPayments(final BankSettings bank, final String formatString,
			final PaymentTransferType.PmtType pmtType, final String language, final String[][] data,
			final boolean stringentCheck, final String encoding) {
		final Format2 format = PaymentUtils.getCsvFormat2(bank, pmtType, formatString, language);
		format.setCreateInstantPayments(false);
		format.setCreateInternationalPayments(true);
		final SepaCSVFormatParser csvParser = new SepaCSVFormatParser(format, true);
		final boolean displaySalaries = Util.displayOpenSalaries(user);

		final List<PaymentHandler<?>> result = new ArrayList<>(data.length);
		for (int i = 0; i < data.length; i++) {
			try {
				// A row whose every cell is blank after trimming is skipped without recording an
				// error. Cells must be non-null, since each one is trimmed.
				if (!Arrays.stream(data[i]).allMatch(s -> s.trim().isEmpty())) {
					final SEPAPaymentData paymentData = csvParser.getPaymentData(data[i], i);
					
					// A row without an initiating party takes the originator as the initiating
					// party.
					if (paymentData.getInitiatingParty() == null) {
						paymentData.setInitiatingParty(paymentData.getOriginator());
					}
					
					if (stringentCheck) {
						checkPaymentData(paymentData);
					}
					
					final PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(paymentData, pmtType);
					// For users who may not see open salaries, a salary payment throws here; the
					// catch below records it and skips only that row.
					if (displaySalaries == false && paymentHandler.isSalaryPayment()) {
						throw new PaymentCsvImportException("sepapayment.csv.error.salarynotallowed");
					} else {
						Account account;
						Tenant tenant;
						// With no bank given, the user's banks are tried in order and the first
						// one that yields an originator account wins. The tenant is taken from
						// that account's bank, or stays null when no bank matches.
						if (bank == null) {
							account = null;
							for (final BankSettings b : BankSettings.findBanksForUser(user)) {
								account = paymentHandler.getOriginatorAccount(b);
								if (account != null) {
									break;
								}
							}
							tenant = account != null ? account.getBank().getTenant() : null;
						} else {
							account = paymentHandler.getOriginatorAccount(bank);
							tenant = bank.getTenant();
						}
						
						// The preference is read per row for the user and the row's tenant. A
						// currency from the CSV wins. Otherwise the account's currency is used
						// and, when the row has no originator BIC, the account's BIC. The BIC
						// fallback sits inside the else branch, so it only runs when the row gives
						// no account currency.
						if (new DatabasePreferenceStore(ApplicationId.SEPA, user, tenant)
								.getBoolean(PreferenceConstants.SAVE_ACCOUNT_CURRENCY) == true) {
							final Currency accountCurrency = paymentData.getAccountCurrency();
							if (accountCurrency != null) {
								((SEPAPaymentData) paymentHandler.getPayment()).setAccountCurrency(accountCurrency);
							} else {
								if (account != null && account.getCurrency() != null) {
									((SEPAPaymentData) paymentHandler.getPayment()).setAccountCurrency(Currency.getInstance(account.getCurrency()));
								}
								if (account != null && paymentData.getOriginatorBic() == null) {
									((SEPAPaymentData) paymentHandler.getPayment()).setOriginatorBic(account.getBic());
								}
							}
						}
						
						result.add(paymentHandler);
					}
				}
			} catch (PaymentException | PaymentCsvImportException | CSVConverterException e) {
				errors.add(e);
				BLLoggerPlay.error("Failed to read payment from CSV data in line " + i + "!", e);
			}
		}

		// A new format takes its tenant from the bank, the parsed handlers and the user. Every
		// branch then overwrites type, separator, country code and format text, but nothing is
		// saved here.
		if (converterFormat == null) {
			converterFormat = new ConverterFormat();
			converterFormat.setTenant(TenantUtils.findTenantForConverterFormat(bank, result, user));
		}
		converterFormat.setType(ConverterFormat.Type.PAIN_001_INTERNATIONAL);
		// A null or empty encoding leaves any stored encoding unchanged.
		if (encoding != null && !encoding.isEmpty()) {
			converterFormat.setEncoding(encoding);
		}
		converterFormat.setFieldSeparator("|");
		converterFormat.setCountryCode(language);
		converterFormat.setFormat(formatString);

		return result;
	}

	/**
	 * The user argument is not used; recipients are always typed as SEPA_FOREIGN, while
	 * originators are typed as SEPA.
	 */
	@Override
	public PaymentType getRecipientPaymentType(final User user) {
		return PaymentType.SEPA_FOREIGN;
	}

	@Override
	public PaymentType getOriginatorPaymentType() {
		return PaymentType.SEPA;
	}

	/**
	 * Does nothing until a format exists, which is either the one passed to the constructor or one
	 * created by loadPayments; otherwise it sets the header flag and saves.
	 */
	@Override
	public void updateConverterFormat(final boolean hasHeader) {
		if (converterFormat == null) {
			return;
		}
		converterFormat.setHasHeader(hasHeader);
		converterFormat.save();
	}

	/**
	 * A column with a non-empty fixed value goes under "<field>_fix"; otherwise its column index
	 * is stored as text under "<field>". For example, AMOUNT read from column 4 gives "amount" ->
	 * "4". A field with no column in the format adds nothing.
	 */
	private void loadToDataMap(final Map<String, String> dataMap, final Format2 format, final Fields field) {
		final Column column = format.getColumn(field);
		if (column != null) {
			if (column.getValue() != null && !column.getValue().isEmpty()) {
				dataMap.put(field.name().toLowerCase() + "_fix", column.getValue());
			} else {
				dataMap.put(field.name().toLowerCase(), String.valueOf(column.getColumnIndex()));
			}
		}
	}

	/**
	 * A String value is a fixed value and gets an "=" prefix; any other value, such as an Integer
	 * column index, is appended through its toString. A separator follows in every case.
	 */
	private void appendFieldToFormatString(final Fields field, final Map<String, Object> fields, final StringBuilder builder) {
		final Object o = fields.get(field.name().toLowerCase());
		if (o != null) {
			if (o instanceof String) {
				builder.append('=');
			}
			builder.append(o);
		}
		builder.append("|");
	}

	/**
	 * Runs the checks in order, and the first one that fails throws. The IBAN checksum and the BIC
	 * lookup are skipped when the payments preference allows invalid bank connections. Without a
	 * BIC, the IBAN's two-letter prefix must permit IBAN-only transfers.
	 */
	private void checkPaymentData(final SEPAPaymentData paymentData) throws PaymentCsvImportException {
		final boolean allowInvalidBankConnection = new DatabasePreferenceStore(ApplicationId.PAYMENTS, user)
				.getBoolean(de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION);

		if (allowInvalidBankConnection == false && !IbanUtil.checkIban(paymentData.getRecipientIban())) {
			throw new PaymentCsvImportException("sepapayment.csv.error.invalidiban", IbanUtil.formatIfIBAN(paymentData.getRecipientIban()));
		} else if ((paymentData.getRecipientBic() == null || paymentData.getRecipientBic().isEmpty()) && paymentData.getRecipientIban().length() < 2) {
			throw new PaymentCsvImportException("sepapayment.csv.error.invalidiban", paymentData.getRecipientIban());
		} else if ((paymentData.getRecipientBic() == null || paymentData.getRecipientBic().isEmpty()) && !
				SepaCountry.isIbanOnlyAllowed(paymentData.getRecipientIban().substring(0, 2))) {
			throw new PaymentCsvImportException("sepapayment.csv.error.ibanonlynotallowed", paymentData.getRecipientIban().substring(0, 2));
		} else if (allowInvalidBankConnection == false && paymentData.getRecipientBic() != null && !paymentData.getRecipientBic().isEmpty() && 
				BicLoader.getInstance().getBankName(paymentData.getRecipientBic()) == null) {
			throw new PaymentCsvImportException("sepapayment.csv.error.invalidbic", paymentData.getRecipientBic());
		} else if (SEPAUtil.SEPA_PAYMENT_MAX_AMOUNT.compareTo(paymentData.getAmount()) < 0) {
			throw new PaymentCsvImportException("sepapayment.csv.error.maxamountexceeded", de.garvovio.util.PaymentUtils.formatAmount(paymentData.getAmount(), paymentData.getCurrency()));
		}
	}

	/**
	 * Import exceptions are localized through messages, while other errors use their raw message.
	 * The HashSet merges identical messages from several rows and keeps no order.
	 */
	@Override
	public Set<String> getErrorMessages(final Messages messages) {
		final Set<String> result = new HashSet<>(errors.size());
		for (final Throwable t : errors) {
			if (t instanceof PaymentCsvImportException) {
				result.add(((PaymentCsvImportException) t).getMessage(messages));
			} else {
				result.add(t.getMessage());
			}
		}
		return result;
	}

}

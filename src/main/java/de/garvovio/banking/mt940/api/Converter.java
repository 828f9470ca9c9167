/*
 * Turns stored statements and bookings into CSV rows that follow a conversion's field list,
 * separators and date and number patterns. Each public convert method loads the bookings to write
 * from the database, sorted by position, and hands each one to row. row writes the pending header
 * once and then one value per field, joined by the separator. value resolves a field from the
 * account and statement first, then from the booking, and text, number and date format the pieces.
 * The writer is opened in the constructor, so close must be called after the last convert call.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Conversion;
import de.garvovio.banking.mt940.Messages;
import de.garvovio.banking.mt940.StatementsPeriodProvider;
import de.garvovio.banking.preferences.CmPreferenceConstants;

import io.ebean.ExpressionList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes statements and bookings as CSV in the layout of a conversion: one row per booking with
 * the conversion's fields as columns (statement fields are those of the booking's statement). A
 * statement without bookings gives one row with its statement fields. Every call is flushed to
 * the file at once.
 */
public class Converter implements AutoCloseable {

	private final Conversion conversion;
	/**
	 * Column order of the header and of every row, taken from the conversion when the converter is
	 * built.
	 */
	private final List<Conversion.Field> fields;
	private final PrintWriter writer;
	private final Locale locale;
	/**
	 * Read once from the preferences; when true, booking amounts and the statement debit sum are
	 * written as absolute values (see debit).
	 */
	private final boolean positiveDebits;
	/**
	 * SimpleDateFormat keeps state while formatting, so one converter must not be used by several
	 * threads at once.
	 */
	private final SimpleDateFormat dateFormat;
	private final DecimalFormat numberFormat;
	/**
	 * True until the first row is written; row clears it so the header appears once, before the
	 * first data line.
	 */
	private boolean headerPending;

	/**
	 * @param append add to the file instead of replacing it; a header is written only into an
	 *               empty file
	 */
	public Converter(Conversion conversion, File file, boolean append, DatabasePreferenceStore store, Locale locale) throws FileNotFoundException {
		this.conversion = conversion;
		this.fields = conversion.getFieldsAsList();
		this.locale = locale;
		// A replaced file always counts as empty; an appended file counts as empty only when it
		// does not exist or has length 0.
		boolean empty = !append || !file.exists() || file.length() == 0;
		// The file is always written as UTF-8, whatever the locale; a FileNotFoundException from
		// opening it goes to the caller.
		this.writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8));
		this.positiveDebits = store.getBoolean(CmPreferenceConstants.CONVERSION_USE_POSITIVE_DEBITS);
		String datePattern = conversion.getDateFormat();
		// An empty or missing pattern falls back to the locale's default date pattern from
		// ConversionHelper.
		this.dateFormat = new SimpleDateFormat(datePattern == null || datePattern.isEmpty() ? ConversionHelper.getDefaultDateFormat(locale) : datePattern, locale);
		String numberPattern = conversion.getNumberFormat();
		// Without a pattern, numbers get two decimals with the locale's symbols: 1234.5 becomes
		// 1234.50, or 1234,50 with a German locale.
		this.numberFormat = new DecimalFormat(numberPattern == null || numberPattern.isEmpty() ? "0.00" : numberPattern, DecimalFormatSymbols.getInstance(locale));
		// A header is pending only when the conversion asks for one and the file had no content.
		this.headerPending = conversion.isIncludeHeader() && empty;
	}

	/**
	 * Looks up the localized column title by the enum constant's name under the Converter.field
	 * prefix; row uses it for the header.
	 */
	public static String getFieldName(Conversion.Field field, Locale locale) {
		return Messages.getString(locale, "Converter.field." + field.name());
	}

	/** All bookings of the statement, in their order. */
	public void convert(CmStatement statement) {
		// Sorting by pos keeps the rows in the bookings' order within the statement.
		List<CmBooking> bookings = DB.find(CmBooking.class).where().eq("statement", statement).orderBy("pos").findList();
		// A statement without bookings still gives one row, and its booking columns stay empty
		// because value returns "" for them when the booking is null.
		if (bookings.isEmpty()) {
			row(null, statement);
		}
		for (CmBooking b : bookings) {
			row(b, statement);
		}
		// Flushing after each call means the call's rows are in the file when it returns.
		writer.flush();
	}

	/** The bookings of the page, in their order. */
	public void convert(CmPage page) {
		// Unlike the statement variant, a page without bookings writes no row at all.
		for (CmBooking b : DB.find(CmBooking.class).where().eq("page", page).orderBy("pos").findList()) {
			row(b, page.getStatement());
		}
		writer.flush();
	}

	public void convert(CmBooking booking) {
		row(booking, booking.getStatement());
		writer.flush();
	}

	/**
	 * The statements (not advices or batched transaction files) of the account that close within
	 * the period; an open end of the period is not bounded.
	 */
	public void convert(CMAccount account, StatementsPeriodProvider period) {
		// Statements are matched by the account's database account, then bounded by closing date
		// on each side the period supplies.
		ExpressionList<CmStatement> where = DB.find(CmStatement.class).where().eq("account", account.getAccount());
		// A null period, or a null start or end date, leaves that side open, so a null period
		// selects every statement of the account.
		Date from = period == null ? null : period.getStatementsPeriodStartDate();
		Date to = period == null ? null : period.getStatementsPeriodEndDate();
		// Both bounds are inclusive (ge and le), and the dates are passed as java.sql.Date for the
		// comparison with closingDate.
		if (from != null) {
			where.ge("closingDate", new java.sql.Date(from.getTime()));
		}
		if (to != null) {
			where.le("closingDate", new java.sql.Date(to.getTime()));
		}
		// Sorting by closing date and then id gives statements with the same closing date a fixed
		// order.
		for (CmStatement s : where.orderBy("closingDate, id").findList()) {
			// Only entries whose isStatement is true are written; each one goes through
			// convert(CmStatement) and its flush.
			if (s.isStatement()) {
				convert(s);
			}
		}
	}

	@Override
	public void close() {
		// Closing the PrintWriter also closes the wrapped file stream.
		writer.close();
	}

	private void row(CmBooking b, CmStatement s) {
		if (headerPending) {
			headerPending = false;
			StringBuilder header = new StringBuilder();
			for (int i = 0; i < fields.size(); i++) {
				if (i > 0) {
					header.append(separator());
				}
				// EMPTY columns get a blank title; the other titles go through text, so they are
				// quoted like other text values.
				header.append(Conversion.Field.EMPTY.equals(fields.get(i)) ? "" : text(getFieldName(fields.get(i), locale)));
			}
			writer.print(header);
			// Lines always end with CR LF, whatever the platform's line separator.
			writer.print("\r\n");
		}
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				line.append(separator());
			}
			line.append(value(fields.get(i), b, s));
		}
		writer.print(line);
		writer.print("\r\n");
	}

	private String separator() {
		// Without a configured separator fields are joined by a semicolon; an empty separator is
		// used as it stands.
		return conversion.getFieldSeparator() == null ? ";" : conversion.getFieldSeparator();
	}

	/** Text in the conversion's text separator, with the separator doubled inside. */
	private String text(String value) {
		if (value == null) {
			return "";
		}
		String quote = conversion.getTextSeparator();
		// Line breaks become spaces so that every record stays on one line.
		String v = value.replace("\r", " ").replace("\n", " ");
		if (quote == null || quote.isEmpty()) {
			return v;
		}
		// With the quote ", the value Bank "Nord" becomes "Bank ""Nord""".
		return quote + v.replace(quote, quote + quote) + quote;
	}

	/** A debit amount as the positive-debits setting writes it: positive when set, else as stored. */
	private BigDecimal debit(BigDecimal amount) {
		// Null stays null, which number writes as an empty column; with the setting on, -12.50
		// becomes 12.50.
		return positiveDebits && amount != null ? amount.abs() : amount;
	}

	private String number(BigDecimal value) {
		return value == null ? "" : numberFormat.format(value);
	}

	private String date(Date value) {
		return value == null ? "" : dateFormat.format(value);
	}

	private String value(Conversion.Field field, CmBooking b, CmStatement s) {
		// The account comes from the statement when there is one, else from the booking.
		Account a = s != null ? s.getAccount() : b != null ? b.getAccount() : null;
		// Account and statement fields are handled first, so they are filled even in the row of a
		// statement without bookings.
		switch (field) {
			case ACCOUNT_NAME:
				return a == null ? "" : text(Account.getDefaultDisplayName(a));
			case ACCOUNT_NUMBER:
				return a == null ? "" : text(a.getNationalAccountNumber() != null ? a.getNationalAccountNumber() : a.getGermanAccountNumber());
			case BANK_CODE:
				return a == null ? "" : text(a.getNationalBankCode() != null ? a.getNationalBankCode() : a.getGermanBankCode());
			case IBAN:
				return a == null ? "" : text(a.getIban());
			case BIC:
				return a == null ? "" : text(a.getBic());
			case CURRENCY:
				// The booking's own currency wins, and the statement currency is the fallback.
				if (b != null && b.getCurrency() != null) {
					return text(b.getCurrency().getCurrencyCode());
				}
				return s == null || s.getCurrency() == null ? "" : text(s.getCurrency().getCurrencyCode());
			case STATEMENT_NUMBER:
				return s == null || s.getStatementNumberToDisplay() == null ? "" : String.valueOf(s.getStatementNumberToDisplay());
			case STATEMENT_DATE:
				return s == null ? "" : date(s.getClosingDate());
			case OPENING_BALANCE:
				return s == null ? "" : number(s.getOpeningBalance());
			case CLOSING_BALANCE:
				return s == null ? "" : number(s.getClosingBalance());
			case SUM_CREDIT:
				return s == null ? "" : number(s.getSumCredit());
			case SUM_DEBIT:
				return s == null ? "" : number(debit(s.getSumDebit()));
			case COUNT_CREDIT:
				return s == null ? "" : String.valueOf(s.getCountCredit());
			case COUNT_DEBIT:
				return s == null ? "" : String.valueOf(s.getCountDebit());
			default:
				break;
		}
		// All remaining fields need a booking, so they stay empty in a statement-only row.
		if (b == null) {
			return "";
		}
		switch (field) {
			case BOOKING_DATE:
				// The booking date falls back to the statement's closing date, and the value date
				// falls back to the booking date (see EclipseFreeHelper).
				return date(EclipseFreeHelper.getBookingDate(b));
			case VALUE_DATE:
				return date(EclipseFreeHelper.getValueDate(b));
			case AMOUNT:
				return number(debit(b.getAmount()));
			case DEBIT_CREDIT:
				// The mark comes from the stored sign, not from the amount after the
				// positive-debits setting: negative gives D, and zero or positive gives C.
				return b.getAmount() == null ? "" : text(b.getAmount().signum() < 0 ? "D" : "C");
			case COUNTER_PARTY:
				return text(b.getCounterParty());
			case COUNTER_PARTY_ACCOUNT:
				return text(b.getCounterPartyAccountNumber());
			case COUNTER_PARTY_BANK_CODE:
				return text(b.getCounterPartyBankCode());
			case PURPOSE:
				return text(b.getPurpose());
			case BOOKING_TEXT:
				return text(b.getBookingText());
			case BOOKING_KEY:
				return text(b.getBookingKey());
			case GVC:
				return text(b.getGvc());
			case PRIMANOTA:
				return text(b.getPrimanota());
			case END_TO_END_ID:
				return text(b.getEndToEndId());
			case MANDATE_REFERENCE:
				return text(b.getCounterPartyMandateReference());
			case CREDITOR_ID:
				return text(b.getCounterPartyCreditorId());
			case CUSTOMER_REFERENCE:
				return text(b.getCustomerReference());
			case BANK_REFERENCE:
				return text(b.getBankReference());
			case BALANCE:
				return number(b.getBalance());
			// Fields not named in either switch, such as EMPTY, give an empty column.
			default:
				return "";
		}
	}
}

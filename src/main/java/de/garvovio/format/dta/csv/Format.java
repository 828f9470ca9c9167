/*
 * Maps the columns of CSV lines or spreadsheet rows onto DTAZV foreign-payment fields and turns
 * each row into a DTAZVPayment holding one DTAZVTransaction. A Format holds a mapping from each
 * Fields constant to a Column, which is either a column index or a fixed value written with a
 * leading '='. Mappings come from a one-line definition string, from a sectioned key=value file
 * via parseFile, or from DEFAULT_FORMAT. The overridden minimumColumns, validateRow and
 * getValidString supply BaseFormat with row checks and text cleanup. The inherited getString,
 * getDate and getAmount helpers read the mapped cells for getPaymentData.
 */
package de.garvovio.format.dta.csv;

import de.garvovio.format.csv.BaseFormat;
import de.garvovio.format.csv.CSVConverterException;
import de.garvovio.format.csv.Column;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.dta.DTAZVTransaction;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.DateUtils;
import de.garvovio.util.StringUtils;
import de.garvovio.validation.RegularExpressions;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;

/**
 * Column mapping for importing DTAZV payments from CSV or spreadsheet rows.
 *
 */
public class Format extends BaseFormat {

	/**
	 * Matches the character that separates column entries in a definition string, as split by the
	 * string constructor and written by toString.
	 */
	public static final String SEPARATOR = "|";

	/**
	 * Marks a German bank code stored in the transaction's BIC field.
	 */
	private static final String BLZ_PREFIX = "///";

	/**
	 * Each constant's position is its slot in a definition string and in toString, so inserting or
	 * reordering constants changes how stored definitions are read. A constant carries either a
	 * maximum length or a validation pattern, never both; AMOUNT and DATE use -1, which is also
	 * the length left on pattern-checked fields.
	 */
	public enum Fields {
		ORIGINATOR_NAME(35), ORIGINATOR_NAME2(35), ORIGINATOR_STREET(35), ORIGINATOR_TOWN(35), ORIGINATOR_ACCOUNT_NUMBER(RegularExpressions.GERMAN_ACCOUNT_NUMBER), ORIGINATOR_BLZ(RegularExpressions.GERMAN_BANK_CODE), ORIGINATOR_ACCOUNT_CURRENCY(3), RECIPIENT_NAME(35), RECIPIENT_NAME2(35), RECIPIENT_STREET(35), RECIPIENT_TOWN(35), RECIPIENT_COUNTRY(2), RECIPIENT_ACCOUNT_NUMBER(35), RECIPIENT_BANK_CODE(11), RECIPIENT_BANK_NAME(35), RECIPIENT_BANK_NAME2(35), RECIPIENT_BANK_STREET(35), RECIPIENT_BANK_TOWN(35), RECIPIENT_BANK_COUNTRY(2), AMOUNT(-1), CURRENCY(3), DATE(-1), PURPOSE1(35), PURPOSE2(35), PURPOSE3(35), PURPOSE4(35), FEE_TYPE(2), INSTRUCTION_CODE1(2), INSTRUCTION_CODE2(2), INSTRUCTION_CODE3(2), INSTRUCTION_CODE4(2), INSTRUCTIONS(25), PAYMENT_TYPE(2), REFERENCE(27);

		private int maxLength=-1;
		private RegularExpressions pattern;

		Fields(int maxLength) {
			this.maxLength=maxLength;
		}

		Fields(RegularExpressions pattern) {
			this.pattern=pattern;
		}

	}

	/**
	 * Returns null when the field has no column in this format.
	 */
	public Column getColumn(Fields field) {
		return mapping.get(field);
	}

	/**
	 * Maps the first 33 constants, ORIGINATOR_NAME through PAYMENT_TYPE, to columns 0 to 32 in
	 * declaration order, so AMOUNT reads column 19 and CURRENCY column 20; REFERENCE gets no
	 * column.
	 */
	public static Format DEFAULT_FORMAT=new Format(Fields.ORIGINATOR_NAME, Fields.ORIGINATOR_NAME2, Fields.ORIGINATOR_STREET, Fields.ORIGINATOR_TOWN, Fields.ORIGINATOR_ACCOUNT_NUMBER, Fields.ORIGINATOR_BLZ, Fields.ORIGINATOR_ACCOUNT_CURRENCY, Fields.RECIPIENT_NAME, Fields.RECIPIENT_NAME2, Fields.RECIPIENT_STREET, Fields.RECIPIENT_TOWN, Fields.RECIPIENT_COUNTRY, Fields.RECIPIENT_ACCOUNT_NUMBER, Fields.RECIPIENT_BANK_CODE, Fields.RECIPIENT_BANK_NAME, Fields.RECIPIENT_BANK_NAME2, Fields.RECIPIENT_BANK_STREET, Fields.RECIPIENT_BANK_TOWN, Fields.RECIPIENT_BANK_COUNTRY, Fields.AMOUNT, Fields.CURRENCY, Fields.DATE, Fields.PURPOSE1, Fields.PURPOSE2, Fields.PURPOSE3, Fields.PURPOSE4, Fields.FEE_TYPE, Fields.INSTRUCTION_CODE1, Fields.INSTRUCTION_CODE2, Fields.INSTRUCTION_CODE3, Fields.INSTRUCTION_CODE4, Fields.INSTRUCTIONS, Fields.PAYMENT_TYPE );

	/**
	 * Fields without an entry have no column, and lookups for them return null.
	 */
	private final Map<Fields, Column> mapping=new HashMap<Fields, Column>();

	/**
	 * Cached result of minimumColumns; -1 means not yet computed.
	 */
	private int minimum=-1;

	/**
	 * The n-th entry of the definition belongs to the n-th Fields constant, so "0|1||=Bank" maps
	 * ORIGINATOR_NAME to column 0 and ORIGINATOR_NAME2 to column 1, leaves ORIGINATOR_STREET
	 * unmapped and gives ORIGINATOR_TOWN the fixed value Bank. The definition must not hold more
	 * entries than Fields has constants.
	 */
	public Format(String definition, String language) {
		// With a language code the number format is taken from that locale; with null, whatever
		// BaseFormat set stays in place.
		if (language!=null) {
			this.numberFormat=NumberFormat.getInstance(new Locale(language));
		}
		// String.split drops trailing empty entries, so unmapped fields at the end may be left
		// out; a definition without any '|' comes back as one piece and is split on commas
		// instead.
		String[] columns=definition.split("\\|");
		if (columns==null || columns.length<=1) {
			columns=definition.split(",");
		}
		for (int i=0; i<columns.length; i++) {
			if (columns[i].length()>0) {
				Fields f=Fields.values()[i];
				if (columns[i].startsWith("=")) {
					mapping.put(f, new Column(columns[i].substring(1), f.name(), f.maxLength, f.pattern));
				} else {
					// A plain number is a zero-based column index; anything else is read as
					// spreadsheet column letters, so A gives 0 and AB gives 27.
					try {
						mapping.put(f, new Column(Integer.parseInt(columns[i]), f.name(), f.maxLength, f.pattern));
					} catch (NumberFormatException nf) {
						mapping.put(f, new Column(CellReference.convertColStringToIndex(columns[i]) , f.name(), f.maxLength, f.pattern));
					}
				}
			}
		}
	}

	/**
	 * Assigns each given field the column equal to its position in the argument list; with no
	 * arguments, as parseFile calls it, the mapping starts empty.
	 */
	private Format(Fields... fields) {
		for (int i=0; i<fields.length; i++) {
			Fields field=fields[i];
			this.mapping.put(field, new Column(i, field.name(), field.maxLength, field.pattern));
		}
	}

	/**
	 * Writes the mapping back in definition-string form: one entry per constant in declaration
	 * order, '|' before every entry but the first, '=' plus the value for fixed values and the
	 * index otherwise. Unmapped fields leave an empty entry, so DEFAULT_FORMAT yields 0|1|...|32|
	 * with an empty last slot for REFERENCE.
	 */
	@Override
	public String toString() {
		StringBuilder b=new StringBuilder();
		for (Fields f : Fields.values()) {
			Column c=mapping.get(f);
			if (c != null) {
				if (f.ordinal() > 0) {
					b.append("|");
				}
				if (c.getValue() != null) {
					b.append("=");
					b.append(c.getValue());
				} else {
					b.append(c.getColumnIndex());
				}
			} else if (f.ordinal() > 0) {
				b.append("|");
			}
		}
		return b.toString();
	}

	/**
	 * Returns the highest column index among ten mandatory fields, computed on the first call and
	 * cached, so later changes to the mapping are not reflected. All ten fields must be mapped in
	 * any format this is called on, since each is looked up and dereferenced.
	 */
	@Override
	protected int minimumColumns() {
		if (minimum < 0) {
			minimum=Math.max(minimum, mapping.get(Fields.ORIGINATOR_NAME).getColumnIndex());
			minimum=Math.max(minimum, mapping.get(Fields.ORIGINATOR_ACCOUNT_NUMBER).getColumnIndex());
			minimum=Math.max(minimum, mapping.get(Fields.ORIGINATOR_BLZ).getColumnIndex());
			minimum=Math.max(minimum, mapping.get(Fields.ORIGINATOR_ACCOUNT_CURRENCY).getColumnIndex());
			minimum=Math.max(minimum, mapping.get(Fields.RECIPIENT_NAME).getColumnIndex());
			minimum=Math.max(minimum, mapping.get(Fields.RECIPIENT_COUNTRY).getColumnIndex());
			minimum=Math.max(minimum, mapping.get(Fields.RECIPIENT_ACCOUNT_NUMBER).getColumnIndex());
			minimum=Math.max(minimum, mapping.get(Fields.RECIPIENT_BANK_CODE).getColumnIndex());
			minimum=Math.max(minimum, mapping.get(Fields.AMOUNT).getColumnIndex());
			minimum=Math.max(minimum, mapping.get(Fields.CURRENCY).getColumnIndex());
		}
		return minimum;
	}

	/**
	 * Checks originator account number, originator bank code and amount in that order and returns
	 * the first error message, or null when all pass.
	 */
	@Override
	protected String validateRow(Row row, String[] csvRow) {
		String error=checkString(row, csvRow, mapping.get(Fields.ORIGINATOR_ACCOUNT_NUMBER), RegularExpressions.GERMAN_ACCOUNT_NUMBER);
		if (error!=null) {
			return error;
		}
		error=checkString( row, csvRow, mapping.get(Fields.ORIGINATOR_BLZ), RegularExpressions.GERMAN_BANK_CODE);
		if (error!=null) {
			return error;
		}
		error=checkAmount(row, csvRow, mapping.get(Fields.AMOUNT));
		if (error!=null) {
			return error;
		}
		return null;
	}

	/**
	 * Passes text through SEPAUtil's conversion, limited to the field's maximum length, and
	 * upper-cases the result.
	 */
	@Override
	protected String getValidString(String s, int maxFieldLength) {
		return SEPAUtil.getSEPAString(s, maxFieldLength, null).toUpperCase();
	}

	/**
	 * The row's zero-based POI row number serves as the line number passed to the readers and to
	 * errors.
	 */
	public DTAZVPayment getPaymentData(Row row) throws IOException {
		return getPaymentData(row, null, row.getRowNum());
	}

	public DTAZVPayment getPaymentData(String[] csvRow, int lineNumber) throws IOException {
		return getPaymentData(null, csvRow, lineNumber);
	}

	/**
	 * Builds one payment with exactly one transaction from a spreadsheet row or a CSV array; the
	 * public overloads pass the other source as null. Originator bank code, account and execution
	 * date are copied onto both payment and transaction.
	 */
	private DTAZVPayment getPaymentData(Row row, String[] csvRow, int line) throws IOException {
		String accNumber=getString(row, csvRow, line, mapping.get(Fields.ORIGINATOR_ACCOUNT_NUMBER), true);
		// A missing account number or bank code becomes 0; a value that is not a number throws
		// NumberFormatException out of this method.
		long accountNumber=accNumber!=null ? Long.parseLong(accNumber) : 0;
		String origBankCode=getString(row, csvRow, line, mapping.get(Fields.ORIGINATOR_BLZ), true);
		int blz= origBankCode!=null?Integer.parseInt(origBankCode):0;
		String accountCurrency=getString(row, csvRow, line, mapping.get(Fields.ORIGINATOR_ACCOUNT_CURRENCY), true);
		Date executionDate= getDate(row, csvRow, line, mapping.get(Fields.DATE), false);
		// Without a date cell the payment runs on the next working day as DateUtils derives it
		// from the current time.
		if (executionDate==null) {
			executionDate= DateUtils.getNextWorkingDay(Calendar.getInstance()).getTime();
		}
		DTAZVPayment p=new DTAZVPayment();
		p.setBlz(blz);
		p.setCustomerNumber(accountNumber);
		p.setOriginator(getString(row, csvRow, line, mapping.get(Fields.ORIGINATOR_NAME), true));
		p.setOriginator2(getString(row, csvRow, line, mapping.get(Fields.ORIGINATOR_NAME2), false));
		p.setOriginator3(getString(row, csvRow, line, mapping.get(Fields.ORIGINATOR_STREET), false));
		p.setOriginator4(getString(row, csvRow, line, mapping.get(Fields.ORIGINATOR_TOWN), false));
		p.setExecutionDate(executionDate);
		DTAZVTransaction t=new DTAZVTransaction();
		t.setBlz(blz);
		t.setAccountCurrency(accountCurrency);
		t.setAccount(accountNumber);
		t.setExecutionDate(executionDate);
		String bankCode=getString(row, csvRow, line, mapping.get(Fields.RECIPIENT_BANK_CODE), false);
		// A recipient bank code matching the German bank-code pattern is stored in the BIC field
		// behind the /// prefix, so code C becomes ///C; anything else, such as a BIC, is stored
		// unchanged.
		if (bankCode!=null && RegularExpressions.GERMAN_BANK_CODE.matches(bankCode)) {
			bankCode=BLZ_PREFIX + bankCode;
		}
		t.setBic(bankCode);
		t.setBankCountry(getString(row, csvRow, line, mapping.get(Fields.RECIPIENT_BANK_COUNTRY), false));
		t.setBank(getString(row, csvRow, line, mapping.get(Fields.RECIPIENT_BANK_NAME), false));
		t.setBank2(getString(row, csvRow, line, mapping.get(Fields.RECIPIENT_BANK_NAME2), false));
		t.setBank3(getString(row, csvRow, line, mapping.get(Fields.RECIPIENT_BANK_STREET), false));
		t.setBank4(getString(row, csvRow, line, mapping.get(Fields.RECIPIENT_BANK_TOWN), false));
		// Runs only after all bank fields are set, because it reads them back from the
		// transaction.
		checkRecipientBank(t, line);
		t.setRecipientCountry(getString(row, csvRow, line, mapping.get(Fields.RECIPIENT_COUNTRY), true));
		t.setRecipient(getString(row, csvRow, line, mapping.get(Fields.RECIPIENT_NAME), true));
		t.setRecipient2(getString(row, csvRow, line, mapping.get(Fields.RECIPIENT_NAME2), false));
		t.setRecipient3(getString(row, csvRow, line, mapping.get(Fields.RECIPIENT_STREET), false));
		t.setRecipient4(getString(row, csvRow, line, mapping.get(Fields.RECIPIENT_TOWN), false));
		String recipientAccountNumber=getString(row, csvRow, line, mapping.get(Fields.RECIPIENT_ACCOUNT_NUMBER), true);
		// Whitespace is removed only when the result passes the IBAN check; otherwise the text is
		// kept as entered. Either way a leading '/' is added, so an IBAN typed in groups of four
		// ends up as one unbroken string after the slash.
		String recipientIban= StringUtils.removeAllWhitespace(recipientAccountNumber);
		if (IbanUtil.checkIban(recipientIban)) {
			recipientAccountNumber=recipientIban;
		}
		t.setIban("/"+recipientAccountNumber);
		t.setCurrency(getString(row, csvRow, line, mapping.get(Fields.CURRENCY), true));
		t.setAmount(getAmount(row, csvRow, line, mapping.get(Fields.AMOUNT)));
		t.setPurpose(getString(row, csvRow, line, mapping.get(Fields.PURPOSE1), false));
		t.setPurpose2(getString(row, csvRow, line, mapping.get(Fields.PURPOSE2), false));
		t.setPurpose3(getString(row, csvRow, line, mapping.get(Fields.PURPOSE3), false));
		t.setPurpose4(getString(row, csvRow, line, mapping.get(Fields.PURPOSE4), false));
		String feeType=getString(row, csvRow, line, mapping.get(Fields.FEE_TYPE), false);
		// Like the instruction codes and payment type, a missing fee type is left at 0, as the
		// payment form stores a missing one.
		if (feeType!=null) {
			// A non-numeric value, or one outside the byte range such as 200, throws
			// NumberFormatException.
			t.setFeeType(Byte.parseByte(feeType));
		}
		String inst1=getString(row, csvRow, line, mapping.get(Fields.INSTRUCTION_CODE1), false);
		String inst2=getString(row, csvRow, line, mapping.get(Fields.INSTRUCTION_CODE2), false);
		String inst3=getString(row, csvRow, line, mapping.get(Fields.INSTRUCTION_CODE3), false);
		String inst4=getString(row, csvRow, line, mapping.get(Fields.INSTRUCTION_CODE4), false);
		// Each instruction code is set independently, so a row may fill code 3 without code 1.
		if (inst1!=null) {
			t.setInstructionCode(Byte.parseByte(inst1));
		}
		if (inst2!=null) {
			t.setInstructionCode2(Byte.parseByte(inst2));
		}
		if (inst3!=null) {
			t.setInstructionCode3(Byte.parseByte(inst3));
		}
		if (inst4!=null) {
			t.setInstructionCode4(Byte.parseByte(inst4));
		}
		t.setInstructions(getString(row, csvRow, line, mapping.get(Fields.INSTRUCTIONS), false));
		String paymentType=getString(row, csvRow, line, mapping.get(Fields.PAYMENT_TYPE), false);
		if (paymentType!=null) {
			t.setPaymentType(Byte.parseByte(paymentType));
		}
		// Only a present reference is set; DEFAULT_FORMAT has no REFERENCE column.
		String reference=getString(row, csvRow, line, mapping.get(Fields.REFERENCE), false);
		if (reference!=null) {
			t.setReference(reference);
		}
		p.getTransactions().add(t);
		return p;
	}


	/*
	 * Without a valid BIC or prefixed German bank code, the full bank address is required.
	 */
	private void checkRecipientBank(DTAZVTransaction t, int line) throws IOException {
		String bankCode=t.getBic();
		// A code is accepted when it matches the BIC pattern, or when it is /// followed by a
		// German bank code as getPaymentData builds it. Otherwise bank name, street, town and
		// country (bank, bank3, bank4, bankCountry) must each be non-blank; the second name line
		// is not required, and whichever is blank first raises the same message for this line.
		if (bankCode==null || (! RegularExpressions.BIC.matches(bankCode) && ! (bankCode.startsWith(BLZ_PREFIX) && RegularExpressions.GERMAN_BANK_CODE.matches(bankCode.substring(BLZ_PREFIX.length()))))) {
			if (t.getBank()==null || t.getBank().trim().length()==0) {
				throw new CSVConverterException(getMissingBicOrBankAddressMessage(line), line);
			} else if (t.getBank3()==null || t.getBank3().trim().length()==0) {
				throw new CSVConverterException(getMissingBicOrBankAddressMessage(line), line);
			} else if (t.getBank4()==null || t.getBank4().trim().length()==0) {
				throw new CSVConverterException(getMissingBicOrBankAddressMessage(line), line);
			} else if (t.getBankCountry()==null || t.getBankCountry().trim().length()==0) {
				throw new CSVConverterException(getMissingBicOrBankAddressMessage(line), line);
			}
		}
	}

	/**
	 * Builds a fixed sample payment with one transaction of 123.45 EUR filled with placeholder
	 * texts and numbers.
	 */
	private DTAZVPayment getDemoPayment() {
		DTAZVPayment paymentFile=new DTAZVPayment();
		paymentFile.setBlz(12345678);
		paymentFile.setCustomerNumber(987654321);
		paymentFile.setOriginator("Auftraggeber Name 1");
		paymentFile.setOriginator2("Auftraggeber Name 2");
		paymentFile.setOriginator3("Auftraggeber Strasse");
		paymentFile.setOriginator4("Auftraggeber Ort");
		DTAZVTransaction t=new DTAZVTransaction();
		t.setAccount(1234567890);
		t.setBlz(12345678);
		t.setAccountCurrency("EUR");
		t.setRecipient("Empfaenger Name 1");
		t.setRecipient2("Empfaenger Name 2");
		t.setRecipient3("Empfaenger Strasse");
		t.setRecipient4("Empfaenger Ort");
		t.setRecipientCountry("Frankreich");
		t.setIban("FR12345678901234567890");
		t.setBic("BICODE00");
		t.setCurrency("EUR");
		t.setAmount(new BigDecimal("123.45"));
		t.setPurpose("Verwendungszweck Zeile 1");
		t.setPurpose2("Verwendungszweck Zeile 2");
		t.setPurpose3("Verwendungszweck Zeile 3");
		t.setPurpose4("Verwendungszweck Zeile 4");
		t.setReference("Dies ist meine Referenz");
		paymentFile.getTransactions().add(t);
		return paymentFile;
	}

	/**
	 * Blank lines and lines starting with '#' are skipped. Each line starting with '[' opens a new
	 * Format whose header text is otherwise ignored, and key=value lines set one field of the
	 * current Format. Lines before any header go into an implicitly created Format. Formats built
	 * here get no language-specific number format.
	 */
	public static List<Format> parseFile(File in) throws IOException {
		ArrayList<Format> toReturn=new ArrayList<Format>();
		Format current=null;
		Scanner s=new Scanner(in);
		try {
			while (s.hasNextLine()) {
				String line = s.nextLine();
				if (line != null && ! line.trim().isEmpty() && ! line.startsWith("#")) {
					if (line.startsWith("[")) {
						current = new Format();
						toReturn.add(current);
					} else {
						if (current == null) {
							current = new Format();
							toReturn.add(current);
						}
						// Splits at the first '=', so CURRENCY==EUR gives the fixed value EUR and
						// AMOUNT=T maps AMOUNT to column 19.
						int div = line.indexOf('=');
						String key = div > 0 ? line.substring(0, div).trim() : line;
						String value = div > 0 ? line.substring(div + 1).trim() : null;
						// The key must be the exact constant name; valueOf throws
						// IllegalArgumentException for anything else.
						Fields f = Fields.valueOf(key);
						if (value.startsWith("=")) {
							current.mapping.put(f, new Column(value.substring(1), f.name(), f.maxLength, f.pattern));
						} else {
							try {
								current.mapping.put(f, new Column(Integer.parseInt(value), f.name(), f.maxLength, f.pattern));
							} catch (NumberFormatException nf) {
								current.mapping.put(f, new Column(CellReference.convertColStringToIndex(value), f.name(), f.maxLength, f.pattern));
							}
						}
					}
				}
			}
		} finally {
			// Closes the Scanner, and with it the file, even when a line fails to parse.
			s.close();
		}
		return toReturn;
	}
}

/*
 * Reads an MT940 file, splits it into messages, parses each with pw-swift-core and stores one
 * statement per message together with its bookings. process calls splitMessages, then parse and
 * processMessage for each message in file order. processMessage checks the mandatory fields,
 * resolves the account, returns early for an ignored account or an unchanged statement, saves the
 * statement and then calls processBookings. processBookings turns each field 61 and the 86
 * directly after it into a booking through setBookingData and setDetails. latestAccount is set in
 * processMessage and read by the booking code, so the account lookup must come before the
 * bookings.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.mt940.BookingStatistics;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.BLLogger;
import de.garvovio.util.Currency;
import de.garvovio.util.StringUtils;

import com.prowidesoftware.swift.model.Tag;
import com.prowidesoftware.swift.model.field.Field61;
import com.prowidesoftware.swift.model.mt.AbstractMT;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imports SWIFT MT940 account statements. A file holds one or more messages; each becomes a
 * statement of the account named in field 25, with one booking per field 61 and the text of the
 * following field 86. The fields are read by pw-swift-core.
 * <p>
 * A message without reference (20), account (25), statement number (28C), opening (60F/M) or
 * closing balance (62F/M) makes the whole file fail.
 */
public class MT940Processing extends CMProcessingDb {

	/**
	 * Directory name the public constructor passes to the base class.
	 */
	protected static final String DIR_NAME = "mt940";

	/**
	 * Matches blocks 1, 2, 3 and 5 (allowing one level of nested braces), the opening of block 4
	 * and the trailer -}, so that only the field lines of block 4 are left.
	 */
	private static final Pattern SWIFT_HEADER = Pattern.compile("\\{[1235]:(?:[^{}]|\\{[^{}]*\\})*\\}|\\{4:|-\\}");
	/**
	 * SEPA subfield keys of the purpose; a key counts only when a + follows it, and its value runs
	 * to the next key or to the end.
	 */
	private static final Pattern SEPA_KEY = Pattern.compile("(EREF|KREF|MREF|CRED|DEBT|SVWZ|ABWA|ABWE|COAM|OAMT|BREF|RREF)\\+");

	public MT940Processing(BankSettings bank, CmReporter reporter, BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences) {
		super(bank, reporter, DIR_NAME, logger, encrypt, preferences);
	}

	protected MT940Processing(BankSettings bank, CmReporter reporter, String dirName, BLLogger logger, EncryptData encrypt,
			DatabasePreferenceStore preferences) {
		super(bank, reporter, dirName, logger, encrypt, preferences);
	}

	/**
	 * Only for processors that get their bank from a fetched item.
	 */
	protected MT940Processing(BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences) {
		super(logger, encrypt, preferences);
	}

	/**
	 * Replaces path separators, so that the text can be part of a file name; null gives "".
	 */
	public static String transform(String in) {
		if (in == null) {
			return "";
		}
		// Example: 12345678/0001 becomes 12345678_0001.
		return in.replace('/', '_').replace('\\', '_');
	}

	@Override
	public void process(InputStream in) throws Exception {
		// The loop stops at the first message that throws; messages before it have already been
		// handled by processMessage.
		List<String> messages = splitMessages(in);
		if (messages.isEmpty()) {
			throw new IOException(getMessageType() + ": the file contains no message");
		}
		for (String message : messages) {
			processMessage(message, parse(message));
		}
	}

	/**
	 * Used in the header built by parse and in error texts; overriding it lets a subclass parse
	 * another message type with the same code.
	 */
	protected String getMessageType() {
		return "940";
	}

	/** The type of the statements stored. */
	protected CmStatement.Type getStatementType() {
		return CmStatement.Type.MT940;
	}

	/**
	 * Splits the file into its messages. SWIFT header and trailer blocks are dropped; a line "-"
	 * or a new field 20 ends a message.
	 */
	static List<String> splitMessages(InputStream in) throws IOException {
		// ISO-8859-1 maps every byte to one char, so reading never fails on unexpected bytes, and
		// processMessage writes the text back with the same charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
		List<String> messages = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// Header blocks are removed inside a line: a line {1:...}{2:...}{4: becomes empty, and
			// {4::20:REF becomes :20:REF.
			line = SWIFT_HEADER.matcher(line).replaceAll("");
			String trimmed = line.trim();
			// A lone -, @@ or $ closes the current message and is not kept itself.
			if (trimmed.equals("-") || trimmed.equals("@@") || trimmed.equals("$")) {
				flush(messages, current);
				continue;
			}
			// A new field 20 starts a new message, so files without separator lines are split as
			// well; the check uses the untrimmed line, so an indented :20: does not split.
			if (line.startsWith(":20:")) {
				flush(messages, current);
			}
			// Blank lines before a message's first line are skipped; blank lines inside a message
			// are kept.
			if (trimmed.isEmpty() && current.length() == 0) {
				continue;
			}
			current.append(line).append("\r\n");
		}
		flush(messages, current);
		return messages;
	}

	private static void flush(List<String> messages, StringBuilder current) {
		// Collected text that is only whitespace is dropped rather than becoming a message.
		if (current.toString().trim().length() > 0) {
			messages.add(current.toString());
		}
		current.setLength(0);
	}

	private AbstractMT parse(String message) throws IOException {
		// The message is wrapped in fixed basic and application header blocks naming this message
		// type, so the library parses it as that MT; the trailing - closes block 4.
		String wrapped = "{1:F01XXXXXXXXXXXX0000000000}{2:I" + getMessageType() + "XXXXXXXXXXXXN}{4:\r\n" + message + "-}";
		try {
			AbstractMT mt = AbstractMT.parse(wrapped);
			// A null result, or a block 4 without tags, counts as invalid too.
			if (mt == null || mt.getSwiftMessage().getBlock4() == null || mt.getSwiftMessage().getBlock4().getTags().isEmpty()) {
				throw new IOException("no fields");
			}
			return mt;
		} catch (IOException | RuntimeException e) {
			throw new IOException("Invalid MT" + getMessageType() + " message: " + e.getMessage(), e);
		}
	}

	/**
	 * Value of the first tag with one of the names, or null.
	 */
	static String tag(List<Tag> tags, String... names) {
		// Tags are scanned in message order and the first tag matching any of the names wins:
		// tag(tags, "60F", "60M") returns whichever comes first, not 60F by preference.
		for (Tag t : tags) {
			for (String n : names) {
				if (n.equals(t.getName())) {
					return t.getValue() == null ? null : t.getValue().trim();
				}
			}
		}
		return null;
	}

	static String required(List<Tag> tags, String messageType, String... names) throws IOException {
		String v = tag(tags, names);
		// A present but empty field counts as missing.
		if (v == null || v.isEmpty()) {
			throw new IOException("Invalid MT" + messageType + " message: field " + String.join("/", names) + " is missing");
		}
		return v;
	}

	protected void processMessage(String message, AbstractMT mt) throws Exception {
		List<Tag> tags = mt.getSwiftMessage().getBlock4().getTags();
		// These checks run before anything is written or stored, so a message missing one of them
		// fails without side effects from this method.
		String reference = required(tags, "940", "20");
		String accountId = required(tags, "940", "25");
		String statementNumber = required(tags, "940", "28C", "28");
		Balance opening = Balance.parse(required(tags, "940", "60F", "60M"));
		// isFinal is true only when a 60F tag exists; with 60M alone it stays false.
		opening.isFinal = tag(tags, "60F") != null;
		Balance closing = Balance.parse(required(tags, "940", "62F", "62M"));
		closing.isFinal = tag(tags, "62F") != null;

		// The raw message goes to the base class's temporary stream in the charset it was read
		// with.
		OutputStream out = getTempOutputStream();
		out.write(message.getBytes(StandardCharsets.ISO_8859_1));

		// The opening balance's currency is passed for a new account; latestAccount is then used
		// by setBookingData and findOrCreateAccount.
		latestAccount = findAccount(accountId, opening.currency);
		// Accounts marked to ignore are skipped unless the reporter is in import mode.
		if (latestAccount.getIgnoreAccountInformation() && !reporter.isImportMode()) {
			return;
		}
		// The id is built from closing date and statement number, with a suffix from the statement
		// type name, so a subclass with another type gets separate statements.
		String uniqueId = getUniqueStatementId(closing.date, statementNumber, "_" + getStatementType().name());
		createAccountDir(transform(accountId));
		CmStatement s = CmStatement.findByAccountAndUniqueId(latestAccount, uniqueId);
		// An existing statement for which hasDifferentContent reports no change is left untouched,
		// bookings included.
		if (s != null && !hasDifferentContent(getMD5Hash(), s.getMd5Hash())) {
			return;
		}
		// targetFile is reset for each message; a new .sta file is created only when no existing
		// file is set, and any / in the id becomes -, so 12/3 gives 12-3.
		targetFile = null;
		if (existingFile == null) {
			createTargetFile(accountDir, uniqueId.replace('/', '-') + ".sta");
		}
		boolean isNew = s == null;
		if (isNew) {
			s = createStatement(uniqueId, getStatementType(), latestAccount);
		}
		setFile(s);
		s.setReference1(reference);
		s.setReference2(tag(tags, "21"));
		s.setCurrency(opening.currency);
		s.setOpeningBalance(opening.amount);
		s.setOpeningDate(opening.date);
		s.setOpeningFinal(opening.isFinal);
		s.setClosingBalance(closing.amount);
		s.setClosingDate(closing.date);
		s.setClosingFinal(closing.isFinal);
		s.setCreationDate(new Timestamp(closing.date.getTime()));
		// Splits field 28C into statement number and page.
		setStatementNumber(s, statementNumber);
		if (isNew) {
			DB.save(s);
		} else {
			DB.update(s);
		}
		// Bookings are written after the statement is saved, because each booking references it;
		// the opening balance seeds the running balance.
		processBookings(s, tags, opening.amount);
		reporter.newStatement(s, null);
	}

	/**
	 * "12/3" gives statement number 12 and page 3; the year-prefixed form "2025012" gives 2025012.
	 */
	static void setStatementNumber(CmStatement s, String value) {
		// Only the part before the first slash is the number: "12/3" gives 12 and page "3", while
		// "ABC" gives a null number and no page instead of failing the import.
		String[] parts = value.split("/");
		try {
			s.setStatementNumber(Integer.valueOf(parts[0].trim()));
		} catch (NumberFormatException e) {
			s.setStatementNumber(null);
		}
		s.setPageNumber(parts.length > 1 ? parts[1].trim() : null);
	}

	/**
	 * Field 25 holds an IBAN, or a bank code and account number separated by "/", optionally
	 * followed by the currency.
	 */
	protected Account findAccount(String accountId, Currency currency) {
		String id = accountId.replace(" ", "");
		// Spaces are removed first, so an IBAN written in groups is still recognized.
		if (IbanUtil.checkIban(id, false)) {
			return findOrCreateAccountByIban(bank, id, currency);
		}
		// Example: 12345678/1234567890EUR gives bank code 12345678 and number 1234567890; without
		// a slash the whole id is the number and the bank code is empty.
		int slash = id.indexOf('/');
		String bankCode = slash > 0 ? id.substring(0, slash) : "";
		String number = slash > 0 ? id.substring(slash + 1) : id;
		// Only a trailing three-letter code after digits is stripped; other forms are passed on as
		// they stand.
		Matcher m = Pattern.compile("^(\\d+)([A-Z]{3})$").matcher(number);
		if (m.matches()) {
			number = m.group(1);
		}
		return findOrCreateGermanAccount(bank, bankCode, number, currency.getCurrencyCode());
	}

	@Override
	protected Account findOrCreateAccount() {
		// Returns the account resolved by the last processMessage call.
		return latestAccount;
	}

	/**
	 * One booking per field 61, numbered from 0 in file order, each with the running balance from
	 * the opening balance; without an opening balance (advices) the bookings have none.
	 */
	protected void processBookings(CmStatement s, List<Tag> tags, BigDecimal openingBalance) throws IOException {
		int pos = 0;
		// When openingBalance is null, balance stays null and every booking gets a null balance.
		BigDecimal balance = openingBalance;
		BookingStatistics statistics = new BookingStatistics();
		for (int i = 0; i < tags.size(); i++) {
			// Only field 61 creates a booking; every other tag is skipped here.
			if (!"61".equals(tags.get(i).getName())) {
				continue;
			}
			// Only an 86 directly after the 61 belongs to it; otherwise details is null.
			String details = i + 1 < tags.size() && "86".equals(tags.get(i + 1).getName()) ? tags.get(i + 1).getValue() : null;
			// Existing bookings are reused by position, so a re-import updates them in place, and
			// bookings past the new count are removed afterwards by
			// deleteHigherPositionedBookings.
			CmBooking b = findBooking(s, null, pos);
			if (b == null) {
				b = new CmBooking();
				b.setPos(pos);
			}
			setBookingData(b, s, new Field61(tags.get(i).getValue()), details);
			if (balance != null) {
				// With opening 100.00 and amounts -30.00 and +5.00, the bookings get balances
				// 70.00 and 75.00.
				balance = balance.add(b.getAmount());
			}
			b.setBalance(balance);
			if (b.getId() == null) {
				DB.save(b);
			} else {
				DB.update(b);
			}
			statistics.addBooking(b.getAmount());
			pos++;
		}
		deleteHigherPositionedBookings(s, null, pos);
		storeStatistics(s, null, statistics);
	}

	/**
	 * Field 61: value date, entry date, mark (C, D, RC, RD), amount, type and references. A debit
	 * or a reversed credit (RC) is stored negative.
	 */
	void setBookingData(CmBooking b, CmStatement s, Field61 f, String details) throws IOException {
		String mark = f.getDebitCreditMark();
		BigDecimal amount = f.getAmountAsBigDecimal();
		if (mark == null || amount == null) {
			throw new IOException("Invalid MT" + getMessageType() + " message: field 61 '" + f.getValue() + "'");
		}
		// D, RC and ED are debits, while C, RD and any other mark are credits: RC with 10,00 is
		// stored as -10.00 and flagged as a reversal.
		boolean debit = "D".equals(mark) || "RC".equals(mark) || "ED".equals(mark);
		b.setStatement(s);
		b.setAccount(latestAccount);
		b.setAmount(debit ? amount.negate() : amount);
		b.setDebit(debit);
		// Any mark starting with R is a reversal, whichever direction it has.
		b.setReversal(mark.startsWith("R"));
		b.setCurrency(s.getCurrency());
		b.setCollective(false);
		java.sql.Date valueDate = parseDate(f.getValueDate());
		b.setValueDate(valueDate);
		// The entry date has no year, so it gets the value date's year (see entryDate).
		b.setBookingDate(entryDate(valueDate, f.getEntryDate()));
		// Transaction type and identification code are joined, so N and TRF give NTRF.
		b.setBookingKey(StringUtils.checkNullAndTrim(f.getTransactionType()) + StringUtils.checkNullAndTrim(f.getIdentificationCode()));
		String customerRef = f.getReferenceForTheAccountOwner();
		// The literal NONREF means no customer reference and is stored as null.
		b.setCustomerReference("NONREF".equals(customerRef) ? null : StringUtils.shorten(customerRef, 35));
		b.setBankReference(StringUtils.shorten(f.getReferenceOfTheAccountServicingInstitution(), 35));
		b.setAdditionalInformation(StringUtils.shorten(f.getSupplementaryDetails(), 400));
		setDetails(b, details);
	}

	/**
	 * Field 86 in the German structured form "GVC?00text?10primanota?20purpose...?30bank?31account
	 * ?32name?33name?34key" fills the single fields; SEPA keys in the purpose (EREF+, MREF+, CRED+,
	 * SVWZ+ ...) are taken apart. Any other text is the purpose as it stands.
	 */
	static void setDetails(CmBooking b, String details) {
		if (details == null || details.trim().isEmpty()) {
			return;
		}
		String text = details.replace("\r", "").replace("\n", "");
		// The text counts as structured when it has three digits and then a character that is
		// neither letter nor digit, as in 166?00GUTSCHRIFT; that character is taken as the
		// separator, not a fixed ?.
		if (text.length() > 4 && text.substring(0, 3).chars().allMatch(Character::isDigit) && !Character.isLetterOrDigit(text.charAt(3))) {
			char sep = text.charAt(3);
			b.setGvc(text.substring(0, 3));
			Map<Integer, StringBuilder> fields = new LinkedHashMap<>();
			// Each part starts with a two-digit subfield number, as 20 in 20MIETE.
			for (String part : text.substring(4).split(Pattern.quote(String.valueOf(sep)))) {
				// Parts without two leading digits, such as stray separators, are ignored.
				if (part.length() < 2 || !Character.isDigit(part.charAt(0)) || !Character.isDigit(part.charAt(1))) {
					continue;
				}
				// Parts with the same subfield number are joined in order.
				fields.computeIfAbsent(Integer.parseInt(part.substring(0, 2)), k -> new StringBuilder()).append(part.substring(2));
			}
			b.setBookingText(value(fields, 0));
			b.setPrimanota(value(fields, 10));
			StringBuilder purpose = new StringBuilder();
			// The purpose is built from subfields 20 to 29 and then 60 to 63, in that order.
			for (int i : new int[] { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 60, 61, 62, 63 }) {
				if (fields.containsKey(i)) {
					purpose.append(fields.get(i));
				}
			}
			b.setCounterPartyBankCode(StringUtils.shorten(value(fields, 30), 30));
			b.setCounterPartyAccountNumber(StringUtils.shorten(value(fields, 31), 40));
			// The counterparty name joins subfields 32 and 33; an empty result is stored as null.
			String name = (StringUtils.checkNullAndTrim(value(fields, 32)) + StringUtils.checkNullAndTrim(value(fields, 33))).trim();
			b.setCounterParty(name.isEmpty() ? null : StringUtils.shorten(name, 140));
			b.setTextKeyAppendix(value(fields, 34));
			// SEPA keys are taken out of the joined purpose, not out of each subfield.
			setPurpose(b, purpose.toString());
		} else {
			// Unstructured text is used whole, cut to 400 characters for the purpose and 140 for
			// the overview.
			b.setPurpose(StringUtils.shorten(text, 400));
			b.setPurposeOverview(StringUtils.shorten(text, 140));
		}
	}

	private static String value(Map<Integer, StringBuilder> fields, int key) {
		StringBuilder sb = fields.get(key);
		// Blank subfields read as null, so they do not overwrite with empty text.
		return sb == null || sb.toString().trim().isEmpty() ? null : sb.toString().trim();
	}

	private static void setPurpose(CmBooking b, String purpose) {
		Matcher m = SEPA_KEY.matcher(purpose);
		List<int[]> keys = new ArrayList<>();
		// Only the positions are collected first, because each value ends where the next key
		// starts.
		while (m.find()) {
			keys.add(new int[] { m.start(), m.end() });
		}
		String text = purpose;
		if (!keys.isEmpty()) {
			// Text before the first key stays in the purpose.
			StringBuilder rest = new StringBuilder(purpose.substring(0, keys.get(0)[0]));
			for (int k = 0; k < keys.size(); k++) {
				// The key is the match without its trailing +.
				String key = purpose.substring(keys.get(k)[0], keys.get(k)[1] - 1);
				// "EREF+123 SVWZ+Rent" gives an EREF of "123" and a SVWZ of "Rent".
				String val = purpose.substring(keys.get(k)[1], k + 1 < keys.size() ? keys.get(k + 1)[0] : purpose.length()).trim();
				switch (key) {
					case "EREF":
						b.setEndToEndId(StringUtils.shorten(val, 35));
						break;
					case "MREF":
						b.setCounterPartyMandateReference(StringUtils.shorten(val, 35));
						break;
					case "CRED":
						b.setCounterPartyCreditorId(StringUtils.shorten(val, 35));
						break;
					case "SVWZ":
						// SVWZ values become the purpose text, and the other keys (KREF, DEBT,
						// ABWA and so on) are dropped from it.
						rest.append(val);
						break;
					default:
						break;
				}
			}
			// When nothing is left, as with only EREF+ and MREF+, the full purpose including the
			// keys is kept.
			text = rest.toString().trim().isEmpty() ? purpose : rest.toString().trim();
		}
		b.setPurpose(StringUtils.shorten(text, 400));
		b.setPurposeOverview(StringUtils.shorten(text, 140));
	}

	static java.sql.Date parseDate(String yymmdd) throws IOException {
		if (yymmdd == null) {
			return null;
		}
		try {
			// Non-lenient parsing rejects a day 32 or a month 13 instead of rolling it over;
			// SimpleDateFormat puts a two-digit year within 80 years before and 20 years after
			// now.
			SimpleDateFormat f = new SimpleDateFormat("yyMMdd");
			f.setLenient(false);
			return new java.sql.Date(f.parse(yymmdd).getTime());
		} catch (ParseException e) {
			throw new IOException("Invalid date '" + yymmdd + "'", e);
		}
	}

	/**
	 * The entry date (MMDD) lies in the year of the value date, or in the neighbouring year when
	 * the two are more than half a year apart (bookings around the turn of the year).
	 */
	static java.sql.Date entryDate(java.sql.Date valueDate, String mmdd) {
		// An entry date that is missing or not four characters long falls back to the value date.
		if (mmdd == null || mmdd.length() != 4 || valueDate == null) {
			return valueDate;
		}
		Calendar value = Calendar.getInstance();
		value.setTime(valueDate);
		Calendar entry = Calendar.getInstance();
		entry.clear();
		// clear drops the time of day; Calendar months count from 0, so 01 becomes 0.
		entry.set(value.get(Calendar.YEAR), Integer.parseInt(mmdd.substring(0, 2)) - 1, Integer.parseInt(mmdd.substring(2)));
		long diff = entry.getTimeInMillis() - value.getTimeInMillis();
		long halfYear = 183L * 24 * 60 * 60 * 1000;
		// A value date at the end of December with entry 0102 first gives 2 January of the same
		// year, almost a year earlier, so one year is added.
		if (diff > halfYear) {
			entry.add(Calendar.YEAR, -1);
		} else if (diff < -halfYear) {
			entry.add(Calendar.YEAR, 1);
		}
		return new java.sql.Date(entry.getTimeInMillis());
	}

	/**
	 * A balance field (60F, 60M, 62F, 62M, 64, 65): mark C or D, date YYMMDD, currency, amount with
	 * decimal comma.
	 */
	static final class Balance {
		boolean isFinal;
		java.sql.Date date;
		Currency currency;
		BigDecimal amount;

		static Balance parse(String value) throws IOException {
			// The pattern is matched only at the start, so text after the amount is ignored.
			Matcher m = Pattern.compile("^([CD])(\\d{6})([A-Z]{3})([0-9]+,?[0-9]*)").matcher(value.trim());
			if (!m.find()) {
				throw new IOException("Invalid balance '" + value + "'");
			}
			Balance b = new Balance();
			b.date = parseDate(m.group(2));
			try {
				// An unknown currency code fails as IOException, like the other balance errors.
				b.currency = Currency.getInstance(m.group(3));
			} catch (RuntimeException e) {
				throw new IOException("Invalid currency in balance '" + value + "'", e);
			}
			String amount = m.group(4).replace(',', '.');
			// A trailing comma gets a zero, so 100, reads as 100.0; a D mark makes the amount
			// negative.
			b.amount = new BigDecimal(amount.endsWith(".") ? amount + "0" : amount);
			if ("D".equals(m.group(1))) {
				b.amount = b.amount.negate();
			}
			return b;
		}
	}
}

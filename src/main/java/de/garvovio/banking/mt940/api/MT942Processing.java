/*
 * Turns one parsed MT942 message into a stored advice. processMessage reads the reference,
 * account, statement number, currency and creation time from block 4 and copies the raw text to a
 * temporary stream. It then looks up the account and stops early for ignored accounts outside
 * import mode, or when an advice with the same id has unchanged content. Otherwise it creates or
 * updates the advice, writes its bookings and reports it. Fields shared with the superclass, such
 * as latestAccount and targetFile, are set along the way.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.util.BLLogger;
import de.garvovio.util.Currency;

import com.prowidesoftware.swift.model.Tag;
import com.prowidesoftware.swift.model.mt.AbstractMT;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imports SWIFT MT942 interim transaction reports (advices). Each message becomes an advice of
 * the account in field 25, dated by field 13D, with one booking per field 61. Advices carry no
 * balances.
 */
public class MT942Processing extends MT940Processing {

	protected static final String DIR_NAME = "mt942";

	public MT942Processing(BankSettings bank, CmReporter reporter, BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences) {
		super(bank, reporter, DIR_NAME, logger, encrypt, preferences);
	}

	@Override
	protected String getMessageType() {
		return "942";
	}

	@Override
	protected void processMessage(String message, AbstractMT mt) throws Exception {
		List<Tag> tags = mt.getSwiftMessage().getBlock4().getTags();
		String reference = required(tags, "942", "20");
		String accountId = required(tags, "942", "25");
		String statementNumber = required(tags, "942", "28C", "28");
		String floorLimit = required(tags, "942", "34F");
		// Only the first three capital letters of field 34F are used, so "EUR0,00" gives EUR; the
		// floor-limit amount itself is ignored.
		Matcher currencyMatcher = Pattern.compile("^([A-Z]{3})").matcher(floorLimit);
		if (!currencyMatcher.find()) {
			throw new IOException("Invalid MT942 message: field 34F '" + floorLimit + "'");
		}
		Currency currency = Currency.getInstance(currencyMatcher.group(1));
		Timestamp created = parseDateTime(tag(tags, "13D", "13"));

		OutputStream out = getTempOutputStream();
		out.write(message.getBytes(StandardCharsets.ISO_8859_1));

		latestAccount = findAccount(accountId, currency);
		if (latestAccount.getIgnoreAccountInformation() && !reporter.isImportMode()) {
			return;
		}
		// The id joins the statement number with the HHmm time, so two advices numbered "1/1" at
		// 09:30 and 14:00 stay separate; slashes become '-' in the file name.
		String time = new SimpleDateFormat("HHmm").format(created);
		String uniqueId = getUniqueStatementId(created, statementNumber + "_" + time, "_MT942");
		createAccountDir(transform(accountId));
		CmStatement s = CmStatement.findByAccountAndUniqueId(latestAccount, uniqueId);
		// An existing advice whose content differs is updated in place instead of creating a
		// second one.
		if (s != null && !hasDifferentContent(getMD5Hash(), s.getMd5Hash())) {
			return;
		}
		targetFile = null;
		if (existingFile == null) {
			createTargetFile(accountDir, uniqueId.replace('/', '-') + ".sta");
		}
		boolean isNew = s == null;
		if (isNew) {
			s = createStatement(uniqueId, CmStatement.Type.MT942, latestAccount);
		}
		setFile(s);
		s.setReference1(reference);
		s.setReference2(tag(tags, "21"));
		s.setCurrency(currency);
		s.setCreationDate(created);
		// Advices cover no period, so both the opening and closing dates are the creation day.
		s.setOpeningDate(new java.sql.Date(created.getTime()));
		s.setClosingDate(new java.sql.Date(created.getTime()));
		setStatementNumber(s, statementNumber);
		if (isNew) {
			DB.save(s);
		} else {
			DB.update(s);
		}
		processBookings(s, tags, null);
		reporter.newStatement(s, null);
	}

	/**
	 * Field 13D: "yyMMddHHmm" followed by the UTC offset; without it the advice is dated now.
	 */
	private static Timestamp parseDateTime(String value) throws IOException {
		// Without at least ten characters, such as "yyMMddHHmm", the advice is dated now.
		if (value == null || value.length() < 10) {
			return new Timestamp(System.currentTimeMillis());
		}
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmm");
			// Non-lenient parsing rejects values like month 13 instead of rolling them over. The
			// UTC offset after the tenth character is dropped, so the time is read in the JVM's
			// default time zone.
			f.setLenient(false);
			return new Timestamp(f.parse(value.substring(0, 10)).getTime());
		} catch (ParseException e) {
			throw new IOException("Invalid MT942 message: field 13D '" + value + "'", e);
		}
	}
}

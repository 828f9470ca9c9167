/*
 * Turns camt.054 notification files into bookings, storing each TxDtls of each Ntry as one booking
 * of the statement, with one booking for an entry that has no TxDtls. doPostProcessing sets the
 * bank, a post-processing reporter and the account directory, then hands the decrypted file to the
 * inherited process inside one database transaction. The inherited processing calls
 * processBookings with a notification node. processBookings numbers bookings by a running
 * position, so a re-import rewrites the same rows, and links them to a statement booking found by
 * findParent, which it marks collective.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.mt940.BookingStatistics;
import de.garvovio.banking.mt940.report.api.StatementBookingReportHandler;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.banking.transfer.api.Processing;
import de.garvovio.util.BLLogger;
import de.garvovio.util.Currency;

import com.prowidesoftware.swift.model.MxNode;

import io.ebean.Transaction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

/**
 * Imports camt.054 batched transaction details (DTI): every single transaction (TxDtls) of every
 * entry becomes a booking of its own. A single transaction is linked to the statement booking of
 * the account with the entry's bank reference (AcctSvcrRef), when there is one.
 */
public class Camt054ProcessingApi extends Camt053Processing implements Processing {

	/**
	 * Container element names handed to the superclass, outermost first; the same pair the advice
	 * import uses.
	 */
	private static final String[] CONTAINER = { "BkToCstmrDbtCdtNtfctn", "Ntfctn" };

	/**
	 * Kept to build the PostProcessingReporter in doPostProcessing.
	 */
	private final List<StatementBookingReportHandler> reportHandlers;

	/**
	 * For post-processing a fetched file: the bank comes from the fetched item.
	 */
	public Camt054ProcessingApi(BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences, List<StatementBookingReportHandler> reportHandlers) {
		super("camt054", "camt.054", CONTAINER, CmStatement.Type.CAMT054, logger, encrypt, preferences);
		this.reportHandlers = reportHandlers;
		setNamePrefix(WorkspaceFileSystem.DTI_DIRECTORY.toString());
	}

	public Camt054ProcessingApi(BankSettings bank, CmReporter reporter, BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences,
			List<StatementBookingReportHandler> reportHandlers) {
		this(logger, encrypt, preferences, reportHandlers);
		this.bank = bank;
		this.reporter = reporter;
		// Account files go below the DTI directory in a folder per bank unique key, the same path
		// doPostProcessing builds.
		this.accountParentDir = new File(WorkspaceFileSystem.DTI_DIRECTORY, bank.getUniqueKey());
	}

	/**
	 * Reads the fetched file in one transaction, then lets the reporter finish.
	 */
	@Override
	public void doPostProcessing(Fetch item) throws Exception {
		// The bank and reporter set by a constructor are replaced, so one instance can serve fetch
		// items of different banks in turn.
		this.bank = item.getBank();
		this.reporter = new PostProcessingReporter(CmReporter.Mode.FETCH_DTI, "camt.054", logger, encrypt, reportHandlers);
		this.accountParentDir = new File(WorkspaceFileSystem.DTI_DIRECTORY, bank.getUniqueKey());
		// Resources close in reverse order, stream before transaction; if process throws, the
		// commit is skipped, the exception leaves the method and the reporter below is not
		// finished.
		try (Transaction t = DB.beginTransaction(); InputStream in = encrypt.openInputStream(WorkspaceFileSystem.getFile(item.getFile()))) {
			process(in);
			t.commit();
		}
		reporter.finishProcessing(preferences.getBoolean(CmPreferenceConstants.DELETE_OLD_ADVICES));
		// Errors are evaluated with the default locale, and only when a result exists and holds
		// errors.
		if (getProcessingResult() != null && getProcessingResult().hasErrors()) {
			getProcessingResult().evaluateResult(logger, java.util.Locale.getDefault());
		}
	}

	/**
	 * A file name not used yet in its directory: "a.pdf", then "a_1.pdf", "a_2.pdf" ...
	 */
	public static File uniqueFilename(File file) {
		// Example: with a.pdf and a_1.pdf taken, a_2.pdf is returned; the name splits at the last
		// dot, so x.tar.gz gives x.tar_1.gz, while a name without a dot or with only a leading
		// one, as .cfg, gives .cfg_1. The loop ends only at a free name.
		if (!file.exists()) {
			return file;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		for (int i = 1;; i++) {
			File candidate = new File(file.getParentFile(), base + "_" + i + extension);
			if (!candidate.exists()) {
				return candidate;
			}
		}
	}

	@Override
	protected void processBookings(CmStatement s, MxNode notification, BigDecimal openingBalance) throws IOException {
		// pos runs across all entries and transactions of the notification: an entry with three
		// TxDtls takes positions 0 to 2 and the next entry starts at 3.
		int pos = 0;
		BookingStatistics statistics = new BookingStatistics();
		for (MxNode entry : notification.find("./Ntry")) {
			boolean debit = isDebit(entry);
			List<MxNode> transactions = entry.find("./NtryDtls/TxDtls");
			// Looked up once per entry, so every booking of the entry shares one parent; a found
			// parent is flagged collective and saved right away, only if it was not yet.
			CmBooking parent = findParent(entry);
			if (parent != null && !parent.isCollective()) {
				parent.setCollective(true);
				save(parent);
			}
			if (transactions.isEmpty()) {
				// An entry without TxDtls still yields one booking; the null element also skips
				// the amount override below.
				transactions = java.util.Collections.singletonList(null);
			}
			for (MxNode tx : transactions) {
				// Reuses the booking already stored at this position of the statement, so a
				// re-import updates rows instead of adding them.
				CmBooking b = findBooking(s, null, pos);
				if (b == null) {
					b = new CmBooking();
					b.setPos(pos);
				}
				setEntryData(b, s, entry);
				setTransactionData(b, tx, debit);
				// Only when the entry splits into several transactions does each booking take its
				// own amount, TxAmt before Amt, negated for debit: 40.00 on a debit entry becomes
				// -40.00. The currency changes only if TxAmt/Amt carries Ccy; with one transaction
				// the amount from the calls above stays.
				if (tx != null && transactions.size() > 1) {
					String amount = firstOf(tx, "./AmtDtls/TxAmt/Amt", "./Amt");
					if (amount != null) {
						BigDecimal a = amount(amount);
						b.setAmount(debit ? a.negate() : a);
						MxNode amt = tx.findFirst("./AmtDtls/TxAmt/Amt");
						if (amt != null && amt.getAttribute("Ccy") != null) {
							b.setCurrency(Currency.getInstance(amt.getAttribute("Ccy")));
						}
					}
				}
				b.setCollective(false);
				// A null parent also clears a link left on a reused booking.
				b.setParentBooking(parent);
				save(b);
				statistics.addBooking(b.getAmount());
				pos++;
			}
		}
		// pos now equals the number of bookings written and is the bound for removing this
		// statement's bookings left at higher positions.
		deleteHigherPositionedBookings(s, null, pos);
		storeStatistics(s, null, statistics);
	}

	/**
	 * The booking of a statement of the account with the bank reference of the entry.
	 */
	private CmBooking findParent(MxNode entry) {
		String reference = entry.singlePathValue("./AcctSvcrRef");
		if (reference == null) {
			return null;
		}
		// Only bookings of MT940 or camt.053 statements of latestAccount match; with several
		// matches one row is taken, in no set order.
		return DB.find(CmBooking.class).where().eq("account", latestAccount).eq("bankReference", reference)
				.in("statement.type", CmStatement.Type.MT940, CmStatement.Type.CAMT053).setMaxRows(1).findOne();
	}
}

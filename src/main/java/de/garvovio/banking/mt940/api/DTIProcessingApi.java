package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.mt940.BookingStatistics;
import de.garvovio.banking.mt940.report.api.StatementBookingReportHandler;
import de.garvovio.format.dta.DTAUSLogicalFile;
import de.garvovio.format.dta.DTAUSTransaction;
import de.garvovio.util.BLLogger;
import de.garvovio.util.Currency;
import de.garvovio.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.text.ParseException;
import java.util.List;

/**
 * Imports batched transaction files in DTAUS format (DTI): every logical file becomes a batched
 * transaction file of the ordering account, with one booking per transaction (C record).
 */
public class DTIProcessingApi extends BaseDtaProcessing {

	private final List<StatementBookingReportHandler> reportHandlers;

	/**
	 * For post-processing a fetched file: bank and reporter come from the fetched item.
	 */
	public DTIProcessingApi(BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences, List<StatementBookingReportHandler> reportHandlers) {
		super(logger, encrypt, preferences);
		this.reportHandlers = reportHandlers;
	}

	public DTIProcessingApi(BankSettings bank, CmReporter reporter, BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences,
			List<StatementBookingReportHandler> reportHandlers) {
		super(bank, reporter, CmStatement.Type.DTI.name(), logger, encrypt, preferences);
		this.reportHandlers = reportHandlers;
	}

	@Override
	protected CmReporter getReporter(String orderType) {
		return new PostProcessingReporter(CmReporter.Mode.FETCH_DTI, orderType, logger, encrypt, reportHandlers);
	}

	/**
	 * Collects the written bytes; when closed, every logical file read from them is processed. A
	 * file that is no DTAUS file fails with an IOException.
	 */
	@Override
	protected OutputStream getExtractor() {
		return new ByteArrayOutputStream() {
			private boolean closed;

			@Override
			public void close() throws IOException {
				if (closed) {
					return;
				}
				closed = true;
				for (DTAUSLogicalFile lf : DTAUSLogicalFile.read(new ByteArrayInputStream(toByteArray()))) {
					OutputStream raw = getTempOutputStream();
					raw.write(lf.getRawData());
					processLogicalFile(lf);
				}
			}
		};
	}

	@Override
	protected String getReferenceNumber(DTAUSLogicalFile logicalFile) {
		String reference = logicalFile.getReference();
		return reference == null || reference.trim().isEmpty() ? "0" : reference.trim();
	}

	/**
	 * One booking per transaction; credits of a credit transfer file are positive, debits of a
	 * direct debit file negative, as the logical file says.
	 */
	@Override
	protected void processBookings(CmStatement c, DTAUSLogicalFile logicalFile) {
		int pos = 0;
		BookingStatistics statistics = new BookingStatistics();
		Date date = null;
		try {
			date = logicalFile.getCreation() == null ? null : new Date(logicalFile.getCreation().getTime());
		} catch (ParseException e) {
			// booking dates stay empty
		}
		for (DTAUSTransaction t : logicalFile.getTransactions()) {
			CmBooking b = findBooking(c, null, pos);
			if (b == null) {
				b = new CmBooking();
				b.setPos(pos);
			}
			b.setStatement(c);
			b.setAccount(latestAccount);
			b.setAmount(logicalFile.isDebit() ? t.getAmount().negate() : t.getAmount());
			b.setDebit(logicalFile.isDebit());
			b.setCurrency(Currency.getInstance("EUR"));
			b.setBookingDate(date);
			b.setValueDate(date);
			b.setCounterParty(StringUtils.shorten(t.getName(), 140));
			b.setCounterPartyBankCode(t.getBankCode());
			b.setCounterPartyAccountNumber(t.getAccountNumber());
			b.setBookingKey(t.getTextKey());
			b.setPurpose(StringUtils.shorten(t.getPurpose(), 400));
			b.setPurposeOverview(StringUtils.shorten(t.getPurpose(), 140));
			b.setCollective(false);
			if (b.getId() == null) {
				DB.save(b);
			} else {
				DB.update(b);
			}
			statistics.addBooking(b.getAmount());
			pos++;
		}
		deleteHigherPositionedBookings(c, null, pos);
		storeStatistics(c, null, statistics);
	}
}

package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.mt940.report.api.StatementBookingReportHandler;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.banking.transfer.api.Processing;
import de.garvovio.util.BLLogger;

import io.ebean.Transaction;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Imports the SWIFT statements of Bundesbank accounts (YWA, YG2 and their BTF equivalents): each
 * MT940 message becomes a statement of that type, stored with the batched transaction files.
 */
public class BundesbankSwiftProcessingApi extends MT940Processing implements Processing {

	private final List<StatementBookingReportHandler> reportHandlers;
	private CmStatement.Type statementType = CmStatement.Type.YWA;

	public BundesbankSwiftProcessingApi(BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences, List<StatementBookingReportHandler> reportHandlers) {
		super(logger, encrypt, preferences);
		this.reportHandlers = reportHandlers;
		setNamePrefix(WorkspaceFileSystem.DTI_DIRECTORY.toString());
	}

	@Override
	protected CmStatement.Type getStatementType() {
		return statementType;
	}

	/**
	 * YG2 for the order or file type of gross settlement statements (YG2, DCT:BIL:URG_gtbbksw),
	 * YWA otherwise.
	 */
	@Override
	public void doPostProcessing(Fetch item) throws Exception {
		statementType = "DCT:BIL:URG_gtbbksw".equals(item.getFileType()) || CmStatement.Type.YG2.name().equals(item.getOrderType())
				? CmStatement.Type.YG2 : CmStatement.Type.YWA;
		this.bank = item.getBank();
		this.reporter = new PostProcessingReporter(CmReporter.Mode.FETCH_STATEMENT, statementType.name(), logger, encrypt, reportHandlers);
		this.accountParentDir = new File(WorkspaceFileSystem.DTI_DIRECTORY, bank.getUniqueKey());
		try (Transaction t = DB.beginTransaction(); InputStream in = encrypt.openInputStream(WorkspaceFileSystem.getFile(item.getFile()))) {
			process(in);
			t.commit();
		}
		reporter.finishProcessing(preferences.getBoolean(CmPreferenceConstants.DELETE_OLD_ADVICES));
	}
}

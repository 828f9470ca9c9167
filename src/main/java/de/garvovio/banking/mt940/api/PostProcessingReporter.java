package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.mt940.report.api.StatementBookingReportHandler;
import de.garvovio.util.BLLogger;

import java.util.List;

/**
 * Reporter of processors that run after a fetch without a reporter handed in: it runs the
 * automatic exports and value balances of the mode, with the global preferences, and marks
 * nothing.
 */
final class PostProcessingReporter extends CmReporterApi {

	PostProcessingReporter(CmReporter.Mode mode, String format, BLLogger logger, EncryptData encrypt, List<StatementBookingReportHandler> handlers) {
		super(mode, format, logger, encrypt, null, handlers);
	}

	@Override
	protected void newStatementsFetched() {
	}

	@Override
	protected void newStatementsImported() {
	}

	@Override
	protected void newAdvicesFetched() {
	}

	@Override
	protected void newAdvicesImported() {
	}

	@Override
	protected void newDtiFilesFetched() {
	}

	@Override
	protected void newDtiFilesImported() {
	}
}

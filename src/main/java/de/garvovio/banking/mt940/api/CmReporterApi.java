package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.vo.AutomaticExport;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.report.api.StatementBookingReportHandler;
import de.garvovio.util.BLLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reporter of the server: failing report handlers are logged, automatic exports run for the
 * user, and the view refreshes of a desktop client are not needed.
 */
public abstract class CmReporterApi extends CmReporter {

	protected final BLLogger logger;
	protected final EncryptData encrypt;
	protected final User user;

	public CmReporterApi(CmReporter.Mode mode, BLLogger logger, EncryptData encrypt, User user, List<StatementBookingReportHandler> reportHandlers) {
		this(mode, null, logger, encrypt, user, reportHandlers);
	}

	public CmReporterApi(CmReporter.Mode mode, String format, BLLogger logger, EncryptData encrypt, User user,
			List<StatementBookingReportHandler> reportHandlers) {
		this.mode = mode;
		this.format = format;
		this.logger = logger;
		this.encrypt = encrypt;
		this.user = user;
		this.reportHandlers = reportHandlers != null ? reportHandlers : new ArrayList<>();
	}

	/**
	 * @return how many statements and pages the run stored
	 */
	public int getNewStatementsCount() {
		return size();
	}

	@Override
	protected void handleStatus(Throwable t) {
		logger.logError("Report handler failed", t);
	}

	/**
	 * Runs the exports; the exporter logs their failures.
	 */
	@Override
	protected void doExport(Collection<AutomaticExport> exports, List<CmStatement> statements, List<CmPage> pages) {
		new AutomaticExporterApi(exports, statements, pages, "", logger, encrypt, user).doExport(true);
	}

	@Override
	public CmReporter getAdviceSubReporter() {
		return adviceSubReporter != null ? adviceSubReporter : this;
	}

	@Override
	protected void refreshStatementView() {
	}

	@Override
	protected void refreshDTIView() {
	}

	@Override
	protected void refreshValueBalanceView() {
	}

	@Override
	protected void refreshValueBalancesView() {
	}
}

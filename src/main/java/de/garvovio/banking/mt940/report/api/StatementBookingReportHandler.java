package de.garvovio.banking.mt940.report.api;

import de.garvovio.banking.database.vo.CmBooking;

/**
 * Receives every booking of newly stored statements, for follow-up reports (e.g. the AWV
 * foreign-trade collection).
 */
public interface StatementBookingReportHandler {

	void handle(CmBooking booking) throws Exception;

	/** Called once after a run that stored new statements. */
	void showInfoMessage();

}

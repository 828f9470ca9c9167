package de.garvovio.banking.transfer.api;

import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.bcs.core.YYMMDD;

import java.util.Set;

/**
 * Supplies what a scheduler fetches. A scheduler whose order-or-file type is the name of an
 * implementing class asks that class for the order types and the date range, and reports the
 * date of a successful fetch back to it.
 */
public interface PreScheduler {

	Set<String> getOrderOrFileTypes(Scheduler s);

	/** @return the first day to fetch, or null to fetch only new data */
	YYMMDD getFromDate(Scheduler s);

	/** @return the last day to fetch, or null for no upper bound */
	YYMMDD getToDate(Scheduler s);

	void setLastFetchDate(Scheduler s, YYMMDD date);

}

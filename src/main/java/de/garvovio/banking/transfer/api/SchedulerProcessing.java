package de.garvovio.banking.transfer.api;

import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Scheduler;

/**
 * Post-processing that also needs the scheduler that started the fetch (null for a manual fetch).
 */
public interface SchedulerProcessing extends Processing {

	void doPostProcessing(Fetch item, Scheduler scheduler) throws Exception;

}

package de.garvovio.banking.transfer.api;

import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.vo.Scheduler;

/**
 * A pre-scheduler that does the whole transfer itself instead of a plain download.
 */
public interface RunnableFetchScheduler extends PreScheduler {

	void run(EbicsWorker ebicsWorker, Scheduler scheduler);

}

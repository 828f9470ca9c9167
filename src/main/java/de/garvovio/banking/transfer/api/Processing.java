package de.garvovio.banking.transfer.api;

import de.garvovio.banking.database.vo.Fetch;

/**
 * Post-processing of a fetched file. Implementations are registered with
 * {@link FetchScheduler#addPostProcessing(Class)} and run after every download.
 */
public interface Processing {

	void doPostProcessing(Fetch item) throws Exception;

}

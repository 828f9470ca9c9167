package de.garvovio.banking.transfer.api;

import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.User;

/**
 * Post-processing that also needs the user the fetch was done for.
 */
public interface UserProcessing extends Processing {

	void doPostProcessing(Fetch item, User user) throws Exception;

}

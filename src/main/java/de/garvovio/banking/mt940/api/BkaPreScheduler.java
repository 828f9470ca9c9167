package de.garvovio.banking.mt940.api;

/**
 * Supplies the fetch type of PDF statements (BKA) of the scheduler's bank while it is active.
 */
public final class BkaPreScheduler extends CmPreScheduler {

	public BkaPreScheduler() {
		super((b, types) -> {
			if (b.isBkaFetchActivated()) {
				types.add(b.getBkaFetchType());
			}
		}, CMBank::getBkaFetchMode, CMBank::getLastBkaFetchDate, CMBank::setLastBkaFetchDate);
	}
}

package de.garvovio.banking.mt940.api;

/**
 * Supplies the fetch type of batched transaction files (camt.054) of the scheduler's bank while it is active.
 */
public final class DtiPreScheduler extends CmPreScheduler {

	public DtiPreScheduler() {
		super((b, types) -> {
			if (b.isC54FetchActivated()) {
				types.add(b.getC54FetchType());
			}
		}, CMBank::getC54FetchMode, CMBank::getLastC54FetchDate, CMBank::setLastC54FetchDate);
	}
}

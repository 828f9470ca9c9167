package de.garvovio.banking.mt940.api;

/**
 * Supplies the fetch type of other PDF documents (BKI) of the scheduler's bank while it is active.
 */
public final class BkiPreScheduler extends CmPreScheduler {

	public BkiPreScheduler() {
		super((b, types) -> {
			if (b.isBkiFetchActivated()) {
				types.add(b.getBkiFetchType());
			}
		}, CMBank::getBkiFetchMode, CMBank::getLastBkiFetchDate, CMBank::setLastBkiFetchDate);
	}
}

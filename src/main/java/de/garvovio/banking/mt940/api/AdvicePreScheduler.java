package de.garvovio.banking.mt940.api;

/**
 * Supplies the advice and credit advice fetch types of the scheduler's bank that are active.
 */
public final class AdvicePreScheduler extends CmPreScheduler {

	public AdvicePreScheduler() {
		super((b, types) -> {
			if (b.isAdviceFetchActivated()) {
				types.add(b.getAdviceFetchType());
			}
			if (b.isCreditAdviceFetchActivated()) {
				types.add(b.getCreditAdviceFetchType());
			}
		}, CMBank::getVmkFetchMode, CMBank::getLastVmkFetchDate, CMBank::setLastVmkFetchDate);
	}
}

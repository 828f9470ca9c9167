package de.garvovio.banking.mt940.api;

/**
 * Supplies the statement fetch type of the scheduler's bank while statement fetching is active.
 */
public final class StatementsPreScheduler extends CmPreScheduler {

	public StatementsPreScheduler() {
		super((b, types) -> {
			if (b.isStatementFetchActivated()) {
				types.add(b.getStatementFetchType());
			}
		}, CMBank::getStaFetchMode, CMBank::getLastStaFetchDate, CMBank::setLastStaFetchDate);
	}
}

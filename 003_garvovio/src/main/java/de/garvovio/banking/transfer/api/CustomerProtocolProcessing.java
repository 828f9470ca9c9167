package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.ProtocolListener;

/**
 * Applies customer protocol (PTK, PSR, HAC) entries to the stored send orders.
 */
public class CustomerProtocolProcessing extends ProtocolListener {

	public CustomerProtocolProcessing() {
		// IMPL-PENDING: overrides of ProtocolListener's callbacks (part2 defines them)
	}
}

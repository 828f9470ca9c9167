/*
 * Supplies the customer protocol post scheduler with its protocol listeners: one
 * CustomerProtocolProcessing and one ProtocolListenerDS.
 */
package controllers.util;

import de.garvovio.banking.api.ProtocolListener;
import de.garvovio.banking.api.ProtocolListenerDS;
import de.garvovio.banking.transfer.api.CustomerProtocolPostScheduler;
import de.garvovio.banking.transfer.api.CustomerProtocolProcessing;

/**
 * An implementation of the BL-Banking-API class CustomerProtocolPostScheduler.
 */
public final class MyCustomerProtocolPostScheduler extends CustomerProtocolPostScheduler {
	
	@Override
	protected ProtocolListener[] getProtocolListeners() {
		// A new array and new listener objects are built on each call.
		return new ProtocolListener[] {
			new CustomerProtocolProcessing(),
			new ProtocolListenerDS()
		};
	}

}

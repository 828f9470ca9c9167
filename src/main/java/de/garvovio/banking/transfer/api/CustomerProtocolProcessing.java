package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.ProtocolListener;
import de.garvovio.banking.api.ProtocolUtil;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.HacEntry;
import de.garvovio.banking.database.vo.Send;

/**
 * Applies the entries of customer protocols (HAC, and the payment status reports read as HAC)
 * to the sent orders they belong to: each entry moves the order's state on, and an order that
 * fails gets an error notification.
 */
public class CustomerProtocolProcessing extends ProtocolListener {

	public CustomerProtocolProcessing() {
	}

	@Override
	public void hacEntry(BankSettings bank, HacEntry entry) {
		if (entry.getOrderNumber() == null) {
			return;
		}
		for (Send send : Send.findByOrderDetails(bank, entry.getGeneralizedOrderType(), entry.getOrderNumber(), entry.getHacTime())) {
			Send.State before = send.getState();
			ProtocolUtil.updateOrderState(send, ProtocolUtil.toHAC(entry));
			if (Send.State.FINISHED_ERROR.equals(send.getState()) && !Send.State.FINISHED_ERROR.equals(before)) {
				NotificationUtil.storeErrorNotification(send, ProtocolFormat.HAC);
			}
		}
	}
}

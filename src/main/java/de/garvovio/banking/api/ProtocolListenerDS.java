package de.garvovio.banking.api;

import java.util.List;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.HacEntry;
import de.garvovio.format.iso20022.pain00200103.HAC30Entry;

/**
 * Keeps the orders of the distributed signature (VEU) up to date with the HAC entries of the
 * customer protocol.
 */
public class ProtocolListenerDS extends ProtocolListener {

	@Override
	public void hacEntry(BankSettings bank, HacEntry entry) {
		List<DsOrderDetails> orders = DsOrderDetails.findByBankAndOrder(bank, entry.getCustomerId(), entry.getGeneralizedOrderType(),
				entry.getOrderNumber());
		for (DsOrderDetails order : orders) {
			determineStateFromHacEntry(order, entry);
			order.save();
		}
	}

	/**
	 * Sets the state the HAC entry tells: a cancelled order becomes CANCELLED, an order handed to
	 * the distributed signature WAITING (unless it already has a state), one whose signatures are
	 * complete EXECUTED (unless it was cancelled). As for sent orders (ProtocolUtil.updateOrderState), a
	 * known reason code is kept as the order's error code, which the history shows with the state.
	 */
	public static void determineStateFromHacEntry(DsOrderDetails order, HacEntry entry) {
		if (entry.getReason() != null && HAC30Entry.ReasonCode.getByIsoCode(entry.getReason()) != null) {
			order.setErrorCode(entry.getReason());
		}
		if (entry.getAction() == null) {
			return;
		}
		int action = entry.getAction().intValue();
		if (action == HAC30Entry.Action.VEU_CANCEL_ORDER.ordinal()) {
			order.setState(DsOrderDetails.State.CANCELLED);
		} else if (action == HAC30Entry.Action.VEU_FORWARDING.ordinal() && order.getState() == null) {
			order.setState(DsOrderDetails.State.WAITING);
		} else if (action == HAC30Entry.Action.VEU_VERIFICATION_END.ordinal() && HAC30Entry.isSuccess(action, entry.getReason())
				&& order.getState() != DsOrderDetails.State.CANCELLED) {
			order.setState(DsOrderDetails.State.EXECUTED);
		}
	}
}

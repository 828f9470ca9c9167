package de.garvovio.banking.transfer.api;

import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.format.camt029.Camt029Notification;
import de.garvovio.util.BLLogger;

import java.util.List;

/**
 * Stores what a camt.029 (resolution of investigation) says on its notification, and links the
 * notification to the recalled send order.
 */
public final class Camt029ProcessingApi {

	private Camt029ProcessingApi() {
	}

	/**
	 * Takes over the original message id and the group status of the answer and saves the
	 * notification.
	 */
	public static void processNotification(Notification notification, Camt029Notification camt029, BLLogger logger) {
		if (camt029 != null) {
			notification.setOrgnlMsgId(camt029.getOriginalMessageId());
			notification.setGrpSts(camt029.getStatus() == null ? null : String.valueOf(camt029.getStatus()));
		}
		notification.save();
	}

	/**
	 * Links the notification to the send order with the original message id, if there is one.
	 */
	public static void assignNotification(Notification notification, BLLogger logger) {
		String msgId = notification.getOrgnlMsgId();
		if (msgId == null || msgId.isEmpty()) {
			return;
		}
		List<Send> sends = Send.findByMessageId(notification.getBank(), msgId);
		if (sends != null && !sends.isEmpty()) {
			notification.setSend(sends.get(0));
			notification.save();
		} else {
			logger.logInfo("No sent order found for camt.029 with original message id " + msgId);
		}
	}
}

package controllers.util;

import java.util.Map;

import play.i18n.Messages;

import views.Utils;

/**
 * This class allows to react on events in the process of creating bank orders.
 */
public final class BankOrderResultHandler {

	private final Messages messages;
	private final Map<String, String> flashMap;

	public BankOrderResultHandler(Messages messages, Map<String, String> flashMap) {
		this.messages = messages;
		this.flashMap = flashMap;
	}

	/**
	 * Add a status notification about the awv reports that were created.
	 *
	 * @param awvReportsCount The number of awv reports that were created.
	 */
	public void createdAwvReports(int awvReportsCount) {

		if (messages != null && flashMap != null && awvReportsCount >= 0) {
			Utils.addToFlash(flashMap, "info", messages.at("awv.notifications.created", awvReportsCount));
		}
	}
}

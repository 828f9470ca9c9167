package controllers.util;

import com.fasterxml.jackson.databind.JsonNode;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import models.BankOrderWithPayments;

import play.libs.Json;

/**
 * Stores the information about the bank orders and their open payments.
 * This information can be used to sign the bank orders.
 */
public final class BankOrderSignInfo {

	private User user;
	private List<BankOrderWithPayments> bankOrders;

	/**
	 * Parse the JSON string and extract the information of the bank orders and their open payments.
	 *
	 * @param infoString The JSON string.
	 * @param locale Current locale used for loading the bank orders.
	 *
	 * @return TRUE, if the string could be parsed, otherwise FALSE.
	 */
	@SuppressWarnings("Duplicates")
	public boolean parseFromRequest(String infoString, Locale locale) {
		try {
			JsonNode json = Json.parse(infoString);
			if (json.get("user") != null) {
				user = User.getUser(json.get("user").asText());
			} else {
				user = null;
			}
			if (user == null) {
				throw new Exception("Missing user in request!");
			}
			final JsonNode ordersArray = json.get("ords");
			if (ordersArray != null && ordersArray.isArray()) {
				final Iterator<JsonNode> bankOrderIterator = ordersArray.elements();
				while (bankOrderIterator.hasNext()) {
					final JsonNode bankOrderNode = bankOrderIterator.next();
					final BankOrder bankOrder = BankOrder.fromString(user, bankOrderNode.get("info").asText(), locale);
					if (bankOrder == null) {
						BLLoggerPlay.warning("Failed to load bank order from info: " + bankOrderNode.get("info").asText());
						continue;
					}
					if (bankOrders == null) {
						bankOrders = new ArrayList<>();
					}
					if (bankOrderNode.has("pmts")) {
						final String paymentIdsString = bankOrderNode.get("pmts").asText();
						if (paymentIdsString == null || paymentIdsString.isEmpty()) {
							bankOrders.add(new BankOrderWithPayments(bankOrder, null));
							continue;
						}
						final List<Integer> paymentIds = new ArrayList<>();
						for (final String id : paymentIdsString.split(",")) {
							paymentIds.add(Integer.parseInt(id));
						}
						bankOrders.add(new BankOrderWithPayments(bankOrder, DB.find(OpenPayment.class).where().in("id", paymentIds).findList()));
					} else {
						bankOrders.add(new BankOrderWithPayments(bankOrder, null));
					}
				}
			}
			// Sort the bank orders by the payment type.
			bankOrders = BankOrderWithPayments.sortByPmtType(bankOrders);
			return true;
		} catch (final Throwable t) {
			BLLoggerPlay.error("Failed to read message from web socket: " + infoString, t);
		}
		return false;
	}

	/**
	 * Deletes all information.
	 */
	public void committed() {
		user = null;
		bankOrders = null;
	}

	/**
	 * Unlocks open payments that are associated to the bank order and deletes the files.
	 */
	public void finished() {
		if (user == null || bankOrders == null || bankOrders.isEmpty()) {
			return;
		}

		for (final BankOrderWithPayments bankOrderWithPayments : bankOrders) {
			final BankOrder bankOrder = bankOrderWithPayments.getBankOrder();
			if (bankOrder.isExternalFile()) {
				continue;
			}

			final List<OpenPayment> openPayments = bankOrderWithPayments.getOpenPayments();
			if (openPayments != null && !openPayments.isEmpty()) {
				OpenPayment.unlockPayments(openPayments);
			}
			bankOrder.deleteFile();
		}
	}
}

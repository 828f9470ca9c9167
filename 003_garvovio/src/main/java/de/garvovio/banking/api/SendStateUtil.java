package de.garvovio.banking.api;

import java.util.Locale;

import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.SendFilter;

/**
 * Texts of the states of sent orders and of orders in the distributed signature.
 */
public final class SendStateUtil {

	private SendStateUtil() {
	}

	public static String getStateFilterText(DsOrderDetails.State state, Locale locale) {
		return BankingApiMessages.getString(locale, "SendStateUtil.DsOrderDetails." + state.name());
	}

	public static String getStateFilterText(SendFilter.State state, Locale locale) {
		return BankingApiMessages.getString(locale, "SendStateUtil.SendFilter." + state.name());
	}

	/**
	 * @param errorMsg the reason the bank gave, appended to the state text; may be null
	 */
	public static String getStateFilterText(DsOrderDetails.State state, String errorMsg, Locale locale) {
		String text = getStateFilterText(state, locale);
		return errorMsg == null || errorMsg.isEmpty() ? text : text + ": " + errorMsg;
	}
}

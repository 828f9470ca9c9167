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
		return text(locale, "SendStateUtil.DsOrderDetails.", state);
	}

	public static String getStateFilterText(SendFilter.State state, Locale locale) {
		return text(locale, "SendStateUtil.SendFilter.", state);
	}

	/**
	 * The text of the state's key, or the state's name in words where the bundle has no text.
	 */
	private static String text(Locale locale, String prefix, Enum<?> state) {
		String key = prefix + state.name();
		String text = BankingApiMessages.getString(locale, key);
		if (text.equals("!" + key + "!")) {
			String name = state.name().replace('_', ' ').toLowerCase(Locale.ROOT);
			return Character.toUpperCase(name.charAt(0)) + name.substring(1);
		}
		return text;
	}

	/**
	 * @param errorMsg the reason the bank gave, appended to the state text; may be null
	 */
	public static String getStateFilterText(DsOrderDetails.State state, String errorMsg, Locale locale) {
		String text = getStateFilterText(state, locale);
		return errorMsg == null || errorMsg.isEmpty() ? text : text + ": " + errorMsg;
	}
}

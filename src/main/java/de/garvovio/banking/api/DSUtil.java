package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.orders.OrderDetails;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class DSUtil {
	/**
	 * Matches a name that already carries ids, in the form "name (customer/user)", e.g. "Sales
	 * (100/U1)".
	 */
	public static final Pattern SENDER_PATTERN = Pattern.compile(".+\\(.+/.+\\)"); //$NON-NLS-1$

	private static final String UNKNOWN_USER = "unknown"; //$NON-NLS-1$

	/**
	 * Get user info text with user name for given user ID and customer ID 
	 * @param locale Current locale
	 * @param customerId Customer ID of customer ID / user ID pair
	 * @param userId User ID of customer ID / user ID pair
	 * @param userNameAtBank User name at the bank if no user with given customer ID / user ID pair exists in this application
	 * @param time Time
	 * @return User info text
	 */
	public static String getUserInfoText(Locale locale, String customerId, String userId, String userNameAtBank, Date time) {
		String userName = null;
		// The local login name for the customer/user pair takes precedence over the bank's name. A
		// null user ID is shown as "unknown".
		if (userId != null) {
			userName = BankUser.findUniqueLoginUserNameByUserIdAndCustomerId(userId, customerId);
		} else {
			userId = UNKNOWN_USER;
		}
		if (userName == null) {
			userName = userNameAtBank;
		}
		// With no name at all, only the time and IDs are shown.
		if (userName == null  ||  userName.length() <= 0) {
			return MessageFormat.format(BankingApiMessages.getString(locale, "DSUtil.userInfoId"), time, customerId, userId); //$NON-NLS-1$
		} else { // create text with user name
			// <user name> (<bank customer id>/<bank user id>)
			// Admin (98765/CCCC) might be wrong because "Admin" could be only on account level
			// -> can't be interpreted as user name
			if (customerId == null  ||  SENDER_PATTERN.matcher(userName).matches()) {
				return MessageFormat.format(BankingApiMessages.getString(locale, "DSUtil.userName"), time, userName); //$NON-NLS-1$
			} else {
				return MessageFormat.format(BankingApiMessages.getString(locale, "DSUtil.userInfoNameAndId"), time, customerId, userId, userName); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Get user info text for given sender info (user name (customer ID / user ID))
	 * @param locale Current locale
	 * @param senderInfo Sender info text in format "<user name> (<customer ID>/<user ID>)"
	 * @param time Time
	 * @return User info text
	 */
	public static String getUserInfoText(Locale locale, String senderInfo, Date time) {
		return MessageFormat.format(BankingApiMessages.getString(locale, "DSUtil.userName"), time, senderInfo); //$NON-NLS-1$
	}
	
	/**
	 * @param details Order details
	 * @return Generalized order type (e.g. BTF Stan, H003, ...)
	 */
	public static String getGeneralizedOrderType(OrderDetails details) {
		// H004 and earlier derive the type from the file format when one exists; later versions
		// render the BTF service instead.
		if (details.isH004AndBelow()) {
			FileFormat ff = details.getFileFormat();
			if (ff != null) {
				return ff.getFullOrderType(details.getOrderType().getValue());
			} else {
				return details.getOrderType().getValue();
			}
		} else {
			return BTFTranslator.convertToString(details.getService());
		}
	}
	
}

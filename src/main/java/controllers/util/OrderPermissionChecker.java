package controllers.util;

import de.garvovio.banking.api.AbstractPermissionChecker;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.Preference;

import java.util.Locale;

import models.payments.PaymentUtils;

import play.i18n.Messages;

/**
 * This class acts as a base class for the bank specific permission checkers
 * to be used within the Payment module of Play
 *
 */
public class OrderPermissionChecker extends AbstractPermissionChecker {

	/**
	 * Variable for holding the error message.
	 */
	protected String errorMessage = "";

	/**
	 * Locale passed to every message lookup in the no-permission callbacks below.
	 */
	protected Locale locale = null;
	/**
	 * Creates a permission checker whose error messages use the given locale.
	 *
	 * @param locale The locale for the error messages
	 */
	public OrderPermissionChecker(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Returns the error message. If value is empty or null, the permission check was successful.
	 *
	 * @return The error message.
	 */
	public String getErrorMessage() {
		// Holds only the message of the most recent failed check, because each callback below
		// overwrites it. It is empty until a check fails.
		return errorMessage;
	}

	/**
	 * Used to get the order description prefixed to the permission failure error message.
	 * The description contains more information about the failed permission check also containing
	 * a description of the order type. 
	 * @param openOrder The order that failed the permission check
	 * @param messages The messages used for the order description
	 * @return The prefixed error message, or an empty string if there is no error
	 */
	public String getErrorMessageWithOrderDescription(DsOpenOrder openOrder, Messages messages) {
		String orderDescription = "";
		// Null and empty both mean the check passed, so no order description is looked up and an
		// empty string is returned. For example, description "X" with error "Y" gives "X: Y".
		if (errorMessage != null && !errorMessage.isEmpty()) {
			orderDescription = PaymentUtils.getOrderDescription(openOrder.getBankUser().getBank(), openOrder.getPmtType(),
					openOrder.getOrderId(), openOrder.getFileType(), messages);
			return orderDescription + ": " + errorMessage;			
		}
		return "";
	}

	/**
	 * Used to get the order description prefixed to the permission failure error message.
	 * The description contains more information about the failed permission check also containing
	 * a description of the order type. 
	 * @param openOrder The order that failed the permission check
	 * @param messages The messages used for the order description
	 * @return The prefixed error message, or an empty string if there is no error
	 */
	public String getErrorMessageWithOrderDescription(DsOrderDetails openOrder, Messages messages) {
		String orderDescription = "";
		// Same rule as the DsOpenOrder overload, but the bank is read directly from the order
		// details rather than through the bank user.
		if (errorMessage != null && !errorMessage.isEmpty()) {
			orderDescription = PaymentUtils.getOrderDescription(openOrder.getBank(), openOrder.getPmtType(),
					openOrder.getOrderId(), openOrder.getFileType(), messages);
			return orderDescription + ": " + errorMessage;			
		}
		return "";
	}

	/**
	 * If preference displayOnlyPaymentsWithPermission is set to false, an order without
	 * account permission is allowed.
	 *
	 * @return boolean - Indicating if account permission is checked or not.
	 */
	protected boolean checkAccountPermissions() {
		// Without the preference, account permissions are checked. Any value other than "true"
		// (case ignored) disables the check, since parseBoolean returns false for it.
		Preference pref = Preference.getPreference(Preference.ApplicationId.PAYMENTS, "displayOnlyPaymentsWithPermission");

		if (pref != null) {
			// If preference is set, return the necessary value.
			return Boolean.parseBoolean(pref.getValue());
		}

		// Default check will be true.
		return true;
	}

	@Override
	protected void noAccountPermission(int numberOfAccounts) {
		// Only a count above 1 selects the plural text; 0 and 1 both give the singular message.
		errorMessage = (numberOfAccounts > 1) ?
				de.garvovio.banking.Messages.getString(locale, "PermissionChecker.message.noPermissionForAccounts", new Object[0]) :
					de.garvovio.banking.Messages.getString(locale, "PermissionChecker.message.noPermissionForAccount", new Object[0]);
	}

	@Override
	protected void noBankPermission() {
		this.errorMessage = de.garvovio.banking.Messages.getString(locale, "PermissionChecker.message.noPermissionForBank", new Object[0]);
	}

	@Override
	protected void noAccountPermissionInOrder() {
		errorMessage = de.garvovio.banking.Messages.getString(locale, "PermissionChecker.message.noPermissionForAccountsInOrders", new Object[0]);
	}

	@Override
	protected void noBankPermissionInOrder(int numberOfBankAccounts) {
		// Same plural rule as for accounts: only counts above 1 pick the plural text.
		errorMessage = (numberOfBankAccounts > 1) ?
				de.garvovio.banking.Messages.getString(locale, "PermissionChecker.message.noPermissionForBanksInOrders", new Object[0]) :
					de.garvovio.banking.Messages.getString(locale, "PermissionChecker.message.noPermissionForBankInOrders", new Object[0]);
	}
}

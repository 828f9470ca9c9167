package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentFilter;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.transfer.gui.PreferenceConstants;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Locale;

/**
 * State texts and state rules of sent orders.
 */
public final class SendUtil {

	/** From this day on, SEPA credit transfers are checked by the Verification of Payee. */
	private static final LocalDate VOP_DATE = LocalDate.of(2025, 10, 9);

	private SendUtil() {
	}

	public static boolean isBeforeVopDate() {
		return LocalDate.now().isBefore(VOP_DATE);
	}

	/**
	 * @param onlyMandatory with true, only banks where the check is mandatory count
	 * @return whether one of the user's banks has the Verification of Payee activated
	 */
	public static boolean userHasAnyVopBanks(User user, boolean onlyMandatory) {
		if (user == null) {
			return false;
		}
		Collection<BankSettings> banks = BankSettings.findBanksForUser(user);
		for (BankSettings bank : banks) {
			if (bank.isVopActivated() && (!onlyMandatory || bank.isVopMandatory())) {
				return true;
			}
		}
		return false;
	}

	public static boolean useVopByDefault(User user) {
		return new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user).getBoolean(PreferenceConstants.DO_VOP_CHECK);
	}

	/**
	 * Orders still waiting in the distributed signature can be cancelled.
	 */
	public static boolean isCancellableState(Send.State state) {
		return Send.State.WAITING_IN_DS.equals(state) || Send.State.SIGNATURE_STILL_MISSING.equals(state);
	}

	public static boolean isInstantPaymentOrder(Send send) {
		return send != null && PaymentTransferType.PmtType.SEPA_INSTANT_TRANSFER.equals(send.getPmtType());
	}

	/**
	 * The order state, followed by the bank's status in parentheses when one is known.
	 */
	public static String getExtendedState(Send send, Locale locale) {
		if (send == null) {
			return "";
		}
		String state = getStateText(send.getState(), locale);
		String status = SEPANotificationUtil.getStatusCodeText(send, locale);
		return status == null ? state : state + " (" + status + ")";
	}

	/**
	 * A rejected payment shows as rejected; otherwise it shows the state of its order.
	 */
	public static String getExtendedState(SignedPayment payment, Locale locale) {
		if (payment == null) {
			return "";
		}
		if (payment.isRejected()) {
			return TransferApiMessages.getString(locale, "SendUtil.state.REJECTED");
		}
		return getExtendedState(payment.getSend(), locale);
	}

	public static String getStateText(Send.State state, Locale locale) {
		return state == null ? "" : TransferApiMessages.getString(locale, "SendUtil.state." + state.name());
	}

	public static String getStateFilterText(PaymentFilter.State state, Locale locale) {
		return state == null ? "" : TransferApiMessages.getString(locale, "SendUtil.filter." + state.name());
	}
}

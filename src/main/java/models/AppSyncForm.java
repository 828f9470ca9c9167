package models;

import java.util.ArrayList;
import java.util.List;

import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;
import play.data.Form;
import play.i18n.Messages;

/**
 * The form of the synchronisation with the mobile app: the bank accesses to transfer, each a
 * checkbox "bank_&lt;bank id&gt;", whether the result is shown as QR code, and the EBICS password
 * (with the second factor) that protects the transferred keys.
 */
public class AppSyncForm extends PasswordForm {

	/** Prefix of the checkbox of a bank access; the bank id follows. */
	public static final String BANK_PREFIX = "bank_";

	public boolean useQrCode;

	/**
	 * The ready bank accesses of the user whose checkbox was checked in the posted form.
	 */
	public static List<BankUser> getSelectedBankUsers(Form<AppSyncForm> form, User user) {
		List<BankUser> result = new ArrayList<>();
		for (BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
			if (bankUser.getState() == BankUser.UserState.READY
					&& "true".equals(form.rawData().get(BANK_PREFIX + bankUser.getBank().getBankId()))) {
				result.add(bankUser);
			}
		}
		return result;
	}

	/**
	 * At least one bank access must be chosen, and the EBICS password must be the user's.
	 */
	public Form<AppSyncForm> validate(Form<AppSyncForm> form, User user, List<BankUser> selectedBankUsers, Messages messages) {
		Form<AppSyncForm> result = checkPassword(form, user, PasswordType.EBICS_PASSWORD, messages.lang().locale());
		if (selectedBankUsers == null || selectedBankUsers.isEmpty()) {
			result = result.withGlobalError("syncwithapp.error.nobank");
		}
		return result;
	}
}

package models;

import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.PasswordRequirement;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;
import de.garvovio.ebics.schema.response.EbicsException;

import io.ebean.Transaction;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Locale;

import play.data.Form;
import play.data.validation.Constraints;

public final class UserResetPasswordForm {

	/**
	 * ID of the user, whose password shall be reset.
	 */
	@Constraints.Required
	public Integer userId;

	@Constraints.Required
	public String newPassword;

	@Constraints.Required
	public String confirmNewPassword;

	/**
	 * Whether the Yubikeys of the user shall be reset.
	 */
	public boolean resetYubikeys = false;

	/**
	 * Whether the bank access of the user shall be locked.
	 */
	public boolean lockBankAccess = false;

	/**
	 * An empty password or a mismatch returns at once with a single error. The requirement check
	 * adds its message to the form. If every check passes, the form is returned unchanged.
	 */
	public Form<UserResetPasswordForm> validate(Form<UserResetPasswordForm> configForm, User resetUser, Locale locale) {
		if( this.newPassword == null || this.newPassword.length() == 0 ) {
			return configForm.withError("newPassword", "error.required");
		}
		if(!this.newPassword.equals(this.confirmNewPassword)) {
			return configForm.withError("confirmNewPassword", BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching"));
		}
		
		// The check returns null when the password meets the requirements, otherwise the message
		// to show.
		String pwCheck = PasswordRequirement.getRequirement().check(this.newPassword.toCharArray(), resetUser, locale);
		if (pwCheck != null) {
			configForm = configForm.withError("newPassword", pwCheck);
		}
		return configForm;
	}

	/**
	 * Removes all bank accesses of a user and moves the key directory of the user to a backup directory.
	 * 
	 * @param resetUser
	 *            the user who shall lose all bank accesses.
	 * @param lockBanks
	 *            if this parameter is true, the user is locked at all active banks first.
	 */
	public void resetBanksForUser(User resetUser, boolean lockBanks) throws GeneralSecurityException, IOException, EbicsException {
		// Locking and resetting share one transaction. The key directory is moved only after the
		// reset is committed, and a failed move only logs a warning.
		try (Transaction t = DB.beginTransaction()) {
			if (lockBanks) {
				// Lock failures are logged per bank and do not stop the reset. Passing null means
				// failed banks are not collected.
				lockUserInBanks(resetUser, null);
			}
			// now we can reset all banks for the given user
			BankUser.resetAllBanks(resetUser);
			t.commit();
			String kdir = resetUser.getKeyDirectory();
			if (kdir != null) {
				// Keep a backup of the key directory
				File keyDir = new File(Util.WORKSPACEDIR, kdir);
				// The backup sits next to the key directory and is named "BACKUP_" plus the user
				// name.
				File backupKeyDir = new File(keyDir.getParent(), "BACKUP_" + resetUser.getName());
				if (!keyDir.renameTo(backupKeyDir)) {
					BLLoggerPlay.warning("Failed to create a backup for the key directory of the user " + resetUser.getName());
				}
			}
		}
	}

	/**
	 * Only banks that are ready get a lock request. A failure is logged, and the failed bank is
	 * added to failedBanks when given. The loop then continues with the next bank.
	 */
	public static void lockUserInBanks(User resetUser, List<BankSettings> failedBanks) {
		List<BankUser> bankUsers = BankUser.findActiveBanksForUser(resetUser);
		for (BankUser currentBu: bankUsers) {
			if (BankUtils.isReady(currentBu)) {
				try {
					EbicsWorker ew = EbicsUtil.getEbicsWorker(currentBu);
					ew.lockUserWithExistingSignature();
				} catch (GeneralSecurityException | IOException | EbicsException e) {
					BLLoggerPlay.error("Failed to send SPR for bank user " + currentBu.getId(), e);
					if (failedBanks != null) {
						failedBanks.add(currentBu.getBank());
					}
				}
			}
		}
	}
}

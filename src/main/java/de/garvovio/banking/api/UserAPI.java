package de.garvovio.banking.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.Yubikey;
import de.garvovio.util.BLLogger;

/**
 * Administrative operations on users.
 */
public final class UserAPI {

	private UserAPI() {
	}

	/**
	 * Removes a second factor token of a user.
	 */
	public static void deleteTwoFactorTokenForUser(Yubikey token, User keyUser, User operator, BLLogger adminLog) {
		String display = token.getDisplayString();
		token.delete();
		String text = Logger.write(Logger.Message.YUBIKEY_DELETED, operator, Logger.tenantOf(keyUser), null, keyUser.getName(), display);
		adminLog.logInfo(operator.getName() + ": " + text);
	}

	/**
	 * Resets a user who lost his password: he gets the new password (as his copy of the data key
	 * encrypted with it), loses all bank accesses and, if asked, his second factor tokens.
	 *
	 * @param newEncryptionData the data key encrypted with the new password
	 * @param lockAtBanks locks the user at his banks and returns those where this failed; null to
	 *            leave the banks alone
	 * @return the banks where locking the user failed
	 */
	public static List<BankSettings> resetUser(User operator, User user, byte[] newEncryptionData, BLLogger log, BLLogger adminLog,
			Function<User, List<BankSettings>> lockAtBanks, boolean resetTokens) {
		List<BankSettings> failedBanks = lockAtBanks == null ? new ArrayList<>() : lockAtBanks.apply(user);
		BankUser.resetAllBanks(user);
		user.setEncryptionKey(newEncryptionData);
		user.setResetPassword(true);
		user.save();
		log.logInfo("User " + user.getName() + " was reset by " + operator.getName());
		if (resetTokens) {
			for (Yubikey key : Yubikey.findByUser(user)) {
				key.delete();
			}
			new AdminLogger(adminLog).logDeletedAllYubikeysForUser(operator, user);
		}
		return failedBanks;
	}
}

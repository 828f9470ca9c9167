/*
 * Holds the form input for adding a hardware OTP token or an OATH token, along with a code from a
 * token already registered. checkExistingOTP asks for that code only when the user already has a
 * YUBIKEY or OATH key. addNewToken and addNewOathToken verify the new code, save a Yubikey row and
 * write an admin log entry. They report problems by adding to the passed error list and returning
 * null, and on success they return an identifying string.
 */
package models;

import controllers.AppSync;
import controllers.Yubikeys;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.Yubikey;
import de.garvovio.banking.yubikey.api.Oath;
import de.garvovio.banking.yubikey.api.YubikeyWrapper;

import java.sql.Date;
import java.util.List;
import java.util.Locale;

import play.data.Form;
import play.data.validation.ValidationError;
import play.i18n.Messages;

/**
 * Represents the data needed to add a new Yubikey or to verify changes to existing ones.
 */
public class YubikeyForm {

	public String newTokenOTP;
	public String existingTokenOTP;
	public String description;

	/**
	 * To allow the insertion or removal of yubikeys, the user must enter an existing OTP
	 * to validate his identity.
	 */
	public Form<YubikeyForm> checkExistingOTP(Form<YubikeyForm> form, User user, Messages messages) {
		// Users without a YUBIKEY or OATH key, such as users with only WebAuthn keys, are not
		// asked for an existing code.
		if (Yubikey.hasKeyOfType(user, Yubikey.SecurityType.YUBIKEY, Yubikey.SecurityType.OATH)) {
			if (existingTokenOTP == null) {
				return form.withError("existingTokenOTP", "error.required");
			} else if (!Yubikeys.validateOTP(existingTokenOTP, user)) {
				BLLoggerPlay.info("Invalid OTP for user " + user.getName() + ".");
				return form.withError("existingTokenOTP",
						BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.invalidOTP"));
			}
		}
		return form;
	}

	public String addNewToken(User user, User operator, List<ValidationError> errors, Messages messages) {
		try {
			if (newTokenOTP == null) {
				errors.add(new ValidationError("newTokenOTP", "error.required"));
				return null;
			}
			// verify gives the public id of the token that produced the code, or null when the
			// code is rejected; that id is then used for the duplicate check.
			String publicId = YubikeyWrapper.verify(newTokenOTP);
			if (publicId == null) {
				errors.add(new ValidationError("newTokenOTP",
						BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.invalidOTP")));
				return null;
			}
			if (YubikeyWrapper.hasKey(publicId, user)) {
				errors.add(new ValidationError("newTokenOTP", BankingApiMessages.getString(
						messages.lang().locale(), "GeneralMessages.tokenAlreadyExists", publicId)));
				return null;
			}
			Yubikey key = new Yubikey();
			key.setPublicId(publicId);
			key.setUser(user);
			key.setDescription(description);
			key.setUsedSince(new Date(System.currentTimeMillis()));
			key.save();
			new AdminLogger(BLLoggerAdmin.getLogger()).logYubikeyAdded(operator, user, key);
			return publicId;
		} catch (Exception e) {
			BLLoggerPlay.warning("Invalid OTP for user " + user.getName() + ".", e);
			errors.add(new ValidationError("newTokenOTP",
					BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.invalidOTP2", e.getMessage())));
			return null;
		}
	}

	public String addNewOathToken(String encryptedUri, Form<YubikeyForm> form, User user,
			User operator, List<ValidationError> errors, Locale locale) {
		try {
			if (newTokenOTP == null) {
				errors.add(new ValidationError("newTokenOTP", "error.required"));
				return null;
			}
			// The OATH URI comes back encrypted from the page; a null key means the URI held no
			// usable secret.
			String uri = AppSync.decryptFromPage(encryptedUri);
			String token = Oath.getKeyFromURI(uri);
			if (token == null) {
				errors.add(new ValidationError("newTokenOTP",
						BankingApiMessages.getString(locale, "GeneralMessages.invalidOTP")));
				return null;
			}
			// A demo code is accepted without a check, and its stored data is encrypted from the
			// code itself; otherwise the whole URI is stored encrypted.
			if (Oath.isDemoCode(newTokenOTP)
					|| Oath.checkCode(token, form.get().newTokenOTP)) {
				Yubikey key = new Yubikey();
				if (Oath.isDemoCode(newTokenOTP)) {
					key.setOathData(Oath.encrypt(newTokenOTP, newTokenOTP));
				} else {
					key.setOathData(Oath.encryptURI(uri));
				}
				key.setUser(user);
				key.setDescription(description);
				key.setUsedSince(new Date(System.currentTimeMillis()));
				key.save();
				new AdminLogger(BLLoggerAdmin.getLogger()).logYubikeyAdded(operator, user, key);
				return key.getDisplayString();
			} else {
				errors.add(new ValidationError("newTokenOTP",
						BankingApiMessages.getString(locale, "GeneralMessages.invalidOTP")));
				return null;
			}
		} catch (Exception e) {
			BLLoggerPlay.warning("Invalid OTP for user " + user.getName() + ".", e);
			errors.add(new ValidationError("newTokenOTP",
					BankingApiMessages.getString(locale, "GeneralMessages.invalidOTP")));
			return null;
		}
	}

}

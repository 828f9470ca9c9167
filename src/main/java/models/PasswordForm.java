/*
 * Checks a submitted password and, when the user has a key registered, a second factor, then
 * records the outcome on the user. A wrong password counts as a login or signature error depending
 * on the password type, and the resulting lock state is stored in the form's bound object. The
 * second factor may be a Yubikey OTP or a WebAuthn assertion. For signing passwords it may be
 * omitted unless the 2FA-for-signing preference is on. Only a fully passed check clears the user's
 * error counter, and failures are returned as form errors rather than thrown.
 */
package models;

import controllers.Yubikeys;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.bank.DatabaseToken;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.Yubikey;
import de.garvovio.banking.preferences.PreferenceConstants;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

import play.data.Form;
import play.data.validation.Constraints;

/**
 * Helper class for password entry form
 */
public class PasswordForm {
	public enum PasswordOperation {
		SIGN,
		CANCEL,
		SYNC,
		INI, 
		CANCEL_FROM_SENT,
		RENEW_KEYS,
		LOCK,
		SHARE_BANK,
		VOP_SUBMIT
	}
	
	public enum PasswordType {
		LOGIN_PASSWORD,
		EBICS_PASSWORD
	}
	
	/**
	 * Reports whether the last failed password left the user locked, as returned by the user's
	 * error counter.
	 */
	private boolean userLocked = false;
	
	public boolean isUserLocked() {
		return userLocked;
	}
	
	protected void setUserLocked(boolean userLocked) {
		this.userLocked = userLocked;
	}
	
	@Constraints.Required
	public String password;
	
	public String otp;
	
	public String credentialId;
	public String authenticatorData;
	public String clientDataJSON;
	public String signature;
	
	/**
	 * Passes wantOTP as true, so a user with a registered key must supply a second factor.
	 */
	public <T extends PasswordForm> Form<T> checkPassword(Form<T> filledForm, User user, PasswordType type, Locale forLocale) {
		return checkPassword(filledForm, user, type, true, forLocale);
	}
		
	public <T extends PasswordForm> Form<T> checkPassword(Form<T> filledForm, User user, PasswordType type, boolean wantOTP, Locale forLocale) {
		try {
			// Lock state is written to the form's bound object, while password and factor fields
			// are read from this. The reset comes first so that a flag from an earlier attempt
			// does not carry over.
			filledForm.get().setUserLocked(false);
			if (password == null) {
				return filledForm.withError("password", "error.required");
			}
			else {
				if (!DatabaseToken.checkPassword(user, password.toCharArray(), BLLoggerPlay.getLogger())) {
					BLLoggerPlay.info("Incorrect password for user " + user.getName() + ".");
					// The password type chooses which failure counter grows; its return value
					// becomes the lock flag.
					switch (type) {
					case LOGIN_PASSWORD:
						filledForm.get().setUserLocked(user.setLoginError());
						break;
					case EBICS_PASSWORD:
						filledForm.get().setUserLocked(user.setSignatureError());
						break;
					}			
					
					return filledForm.withError("password", "general.passwordwrong");
				}
			}	
		}
		catch (GeneralSecurityException | IOException ex) {
			// A verification failure is reported like a wrong password, but no failure is counted.
			BLLoggerPlay.warning("Error verifying password for user " + user.getName() + ".", ex);
			return filledForm.withError("password", "general.passwordwrong");
		}
		
		
		// When wantOTP is false or the user has no key, the second-factor checks are skipped
		// entirely.
		if (wantOTP && Yubikey.hasKeyOfType(user)) {
			// An OTP takes precedence; the WebAuthn fields are examined only when no OTP is given.
			if (otp != null && !otp.isEmpty()) {
				if (!Yubikeys.validateOTP(otp, user)) {
					BLLoggerPlay.info("Invalid OTP for user " + user.getName() + ".");
					return filledForm.withError("otp", BankingApiMessages.getString(forLocale, "GeneralMessages.invalidOTP"));	
				}
			} else if (credentialId != null && !credentialId.isEmpty()) {
				// The three assertion strings are converted and checked against the user's current
				// challenge; null disables the origin check.
				boolean fidoCheck = WebAuthnData.checkWebAuthn(user, 
						Yubikeys.convertString(authenticatorData),
						Yubikeys.convertString(clientDataJSON),
						Yubikeys.convertString(signature),
						credentialId,
						User.getChallenge(user),
						null // no origin check
				);
				if(!fidoCheck) {
					return filledForm.withError("password", "general.passwordwrong");
				}
			} else {
				DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
				boolean useOtp = pref.getBoolean(PreferenceConstants.USE_2FA_FOR_SIGING);
				// A missing second factor passes only for an EBICS password with the signing-2FA
				// preference off. For example, a login password with no OTP or credential fails
				// here.
				if(!PasswordType.EBICS_PASSWORD.equals(type) || useOtp) {
					BLLoggerPlay.info("No 2nd factor for user " + user.getName());
					return filledForm.withError("password", "general.passwordwrong");
				}
			}
		}
		// Reached only after every check has passed, so only successful attempts reset the
		// counter.
		switch (type) {
		case LOGIN_PASSWORD:
			user.cleanLoginError(false);
			break;
		case EBICS_PASSWORD:
			user.cleanSignatureError();
			break;
		}					
		return filledForm;
	}
}

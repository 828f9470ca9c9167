/*
 * Holds the password policy read from the banking preference store and applies it to new
 * passwords, password changes and the check for when a change is due. getRequirement lazily builds
 * one shared instance from the stored preferences, and reloadRequirements clears it so the next
 * call reads the store again. The static methods work on the preferences' default values instead:
 * they compare a proposed policy against them or overwrite them. check and saveUsage share the
 * password history, where each password is stored as a SHA1 hex hash. check compares a new
 * password against the first historyCheck entries, and saveUsage trims the list before adding the
 * new hash.
 */
package de.garvovio.banking.api;

import static de.garvovio.banking.preferences.PreferenceConstants.PASSWORD_CHANGE_IN_DAYS;
import static de.garvovio.banking.preferences.PreferenceConstants.PASSWORD_CHECK_HISTORY;
import static de.garvovio.banking.preferences.PreferenceConstants.PASSWORD_MIN_LENGTH;
import static de.garvovio.banking.preferences.PreferenceConstants.PASSWORD_NEED_LETTER;
import static de.garvovio.banking.preferences.PreferenceConstants.PASSWORD_NEED_LOWER;
import static de.garvovio.banking.preferences.PreferenceConstants.PASSWORD_NEED_NUMBER;
import static de.garvovio.banking.preferences.PreferenceConstants.PASSWORD_NEED_SPECIAL;
import static de.garvovio.banking.preferences.PreferenceConstants.PASSWORD_NEED_UPPER;
import static de.garvovio.banking.preferences.PreferenceConstants.PASSWORD_USER_LOCKED;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.PasswordHistory;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.User.SecurityMedium;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.util.BLLogger;
import de.garvovio.util.HexTool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class PasswordRequirement {
	/** Singleton */
	private static PasswordRequirement INSTANCE;
	
	private final int minLength;
	private final boolean lowerCase;
	private final boolean upperCase;
	private final boolean number;
	private final boolean special;
	private final boolean letter;
	
	/**
	 * changeInDays and historyCheck disable their checks when they are zero or less.
	 */
	private final int changeInDays;
	private final int historyCheck;
	private final int userLockedCount;
	
	public static void reloadRequirements() {
		INSTANCE = null;
	}
	
	/**
	 * A single weaker setting is enough to make the result true: a smaller minimum length, day
	 * count, lock count or history size, or a character class the default requires but the
	 * proposal drops. A class the default does not require never counts. Because && binds tighter
	 * than ||, each default flag is paired only with its own proposed flag.
	 */
	public static boolean isLessSecureThanDefault(int minLength, boolean letter,
			boolean lowerCase, boolean upperCase, boolean number, boolean special, 
			int changeInDays, int historyCheck, int userLockedCount) {
		return (minLength < Integer.valueOf(PASSWORD_MIN_LENGTH.getDefaultValue()))
				|| Boolean.valueOf(PASSWORD_NEED_LETTER.getDefaultValue()) && !letter 
				|| Boolean.valueOf(PASSWORD_NEED_LOWER.getDefaultValue()) && !lowerCase
				|| Boolean.valueOf(PASSWORD_NEED_UPPER.getDefaultValue()) && !upperCase 
				|| Boolean.valueOf(PASSWORD_NEED_NUMBER.getDefaultValue()) && !number
				|| Boolean.valueOf(PASSWORD_NEED_SPECIAL.getDefaultValue()) && !special 
				|| (changeInDays < Integer.valueOf(PASSWORD_CHANGE_IN_DAYS.getDefaultValue())) 
				|| (userLockedCount < Integer.valueOf(PASSWORD_USER_LOCKED.getDefaultValue()))
				|| (historyCheck < Integer.valueOf(PASSWORD_CHECK_HISTORY.getDefaultValue()));
	}
	
	/**
	 * Changes only the defaults. An instance already built by getRequirement keeps its values
	 * until reloadRequirements is called.
	 */
	public static void setDefaultValues(int minLength, boolean letter,
			boolean lowerCase, boolean upperCase, boolean number, boolean special,
			int changeInDays, int historyCheck, int userLockedCount) {
		PASSWORD_CHANGE_IN_DAYS.setDefaultValue(String.valueOf(changeInDays));
		PASSWORD_CHECK_HISTORY.setDefaultValue(String.valueOf(historyCheck));
		PASSWORD_MIN_LENGTH.setDefaultValue(String.valueOf(minLength));
		PASSWORD_NEED_LETTER.setDefaultValue(String.valueOf(letter));
		PASSWORD_NEED_LOWER.setDefaultValue(String.valueOf(lowerCase));
		PASSWORD_NEED_NUMBER.setDefaultValue(String.valueOf(number));
		PASSWORD_NEED_SPECIAL.setDefaultValue(String.valueOf(special));
		PASSWORD_NEED_UPPER.setDefaultValue(String.valueOf(upperCase));
		PASSWORD_USER_LOCKED.setDefaultValue(String.valueOf(userLockedCount));
	}
	
	public static PasswordRequirement getRequirement() {
		if (INSTANCE == null) {
			DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, null);
			
			// Arguments follow the constructor's order, in which letter comes before lowerCase,
			// unlike the order of the field declarations.
			INSTANCE = new PasswordRequirement(
					store.getInt(PASSWORD_MIN_LENGTH),
					store.getBoolean(PASSWORD_NEED_LETTER),
					store.getBoolean(PASSWORD_NEED_LOWER),
					store.getBoolean(PASSWORD_NEED_UPPER),
					store.getBoolean(PASSWORD_NEED_NUMBER),
					store.getBoolean(PASSWORD_NEED_SPECIAL),
					store.getInt(PASSWORD_CHANGE_IN_DAYS),
					store.getInt(PASSWORD_CHECK_HISTORY),
					store.getInt(PASSWORD_USER_LOCKED));
		}
		
		return INSTANCE;
	}
	
	private PasswordRequirement(int minLength, boolean letter,
			boolean lowerCase, boolean upperCase, boolean number, boolean special, 
			int changeInDays, int historyCheck, int userLockedCount) {
		this.minLength = minLength;
		this.letter = letter;
		this.lowerCase = lowerCase;
		this.upperCase = upperCase;
		this.number = number;
		this.special = special;
		
		this.changeInDays = changeInDays;
		this.historyCheck = historyCheck;
		this.userLockedCount = userLockedCount;
	}
	
	/**
	 * Check a password against the defined requirements
	 * 
	 * @param pwd the password to check
	 * @param user the user requesting the new password, may be null
	 * @param locale the locale to use for error messages
	 * @return an error message or null if the password is ok
	 */
	public String check(char[] pwd, User user, Locale locale) {
		// A minLength of zero or less skips the length test. Rules are checked in order and the
		// first failure returns its message, so a password that is too short reports only the
		// length error.
		if (minLength > 0 && pwd.length < minLength) {
			return BankingApiMessages.getString(locale, "PasswordRequirement.minLength", minLength);
		}
		if (letter) {
			boolean error = true;
			for (char c : pwd) {
				if (Character.isLetter(c)) {
					error = false;
					break;
				}
			}
			if (error) {
				return BankingApiMessages.getString(locale, "PasswordRequirement.letter");
			}
		}
		if (lowerCase) {
			boolean error = true;
			for (char c : pwd) {
				if (Character.isLowerCase(c)) {
					error = false;
					break;
				}
			}
			if (error) {
				return BankingApiMessages.getString(locale, "PasswordRequirement.lowerCase");
			}
		}
		if (upperCase) {
			boolean error = true;
			for (char c : pwd) {
				if (Character.isUpperCase(c)) {
					error = false;
					break;
				}
			}
			if (error) {
				return BankingApiMessages.getString(locale, "PasswordRequirement.upperCase");
			}
		}
		if (number) {
			boolean error = true;
			for (char c : pwd) {
				if (Character.isDigit(c)) {
					error = false;
					break;
				}
			}
			if (error) {
				return BankingApiMessages.getString(locale, "PasswordRequirement.number");
			}
		}
		// Any character that is neither a letter nor a digit counts as special, spaces included,
		// so "abc 1" passes.
		if (special) {
			boolean error = true;
			for (char c : pwd) {
				if (!Character.isLetterOrDigit(c)) {
					error = false;
					break;
				}
			}
			if (error) {
				return BankingApiMessages.getString(locale, "PasswordRequirement.special");
			}
		}

		// History is consulted only for a known user. The password is hashed with SHA1 over its
		// bytes in the platform default charset and compared as hex text with the stored hashes.
		if (user != null && historyCheck > 0) {
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("SHA1");
				String hash = HexTool.toHex(md.digest(new String(pwd).getBytes()));
				
				if (historyCheck > 0) {
					// Compares against at most historyCheck entries, in the order the history
					// returns them; with historyCheck 3 and five stored hashes, only the first
					// three are tested.
					int toCheck = historyCheck;
					for (PasswordHistory h : PasswordHistory.getHistory(user)) {
						if (h.getHashValue().equals(hash)) {
							return BankingApiMessages.getString(locale, "PasswordRequirement.historyCheck");
						}
						toCheck--;
						if (toCheck == 0) break;
					}
				}
			} catch (NoSuchAlgorithmException e) {
				// can't happen
				throw new RuntimeException(e);
			}
		}
		return null;
	}
	
	/**
	 * Save the usage of a password
	 * 
	 * @param user the user who used the password
	 * @param pwd the new password
	 * @param logger if not null the password change will be logged in this logger
	 */
	public void saveUsage(User user, char[] pwd, BLLogger logger) {
		// One timestamp is used for both the history entry and the user's last change date.
		long savePoint = System.currentTimeMillis();
		// update the password history
		if (historyCheck > 0) {
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("SHA1");
				String hash = HexTool.toHex(md.digest(new String(pwd).getBytes()));
				// remove entries larger than the configured entries
				List<PasswordHistory> history = PasswordHistory.getHistory(user);
				// Deletes entries from 1-based position historyCheck onward before the new one is
				// added. With historyCheck 3 and four stored entries, i runs over 3 and 4 and
				// deletes the third and fourth, leaving two plus the new entry, so at most
				// historyCheck entries remain.
				for (int i = historyCheck; i <= history.size(); i++) {
					DB.delete(history.get(i-1));
				}
				PasswordHistory h = new PasswordHistory();
				h.setChangeDate(new Timestamp(savePoint));
				h.setHashValue(hash);
				h.setUser(user);
				h.save();
			} catch (NoSuchAlgorithmException e) {
				// can't happen
				throw new RuntimeException(e);
			}
		}
		
		// The user's last change date is updated and saved only when a logger is given. Without
		// one only the history changes, so hasToChange keeps using the older date.
		if (logger != null) {
			// write entry in user table
			user.setLastPasswordChange(new java.sql.Date(savePoint));
			user.save();
			// write entry in logger
			logger.logInfo("The password of the user " + user.getName() + " was changed.");
		}
	}
	
	/**
	 * Check, if the user shall change his password due to the date change checks
	 * 
	 * @param user
	 * @return true, if the password should be changed. 
	 */
	public boolean hasToChange(User user) {
		// Smartcard users never have to change their password.
		if (user == null || SecurityMedium.SMARTCARD.equals(user.getSecurityMedium())) {
			return false;
		}
		
		if (changeInDays > 0) {
			if (user.getLastPasswordChange() == null) {
				return true;
			}
			
			Calendar changeDate = Calendar.getInstance();
			changeDate.setTime(user.getLastPasswordChange());
			changeDate.add(Calendar.DAY_OF_MONTH, changeInDays);
			
			// The change becomes due once the current time passes the last change plus
			// changeInDays; for a last change on March 1 with 30 days, any moment after that
			// instant on March 31 returns true.
			return (System.currentTimeMillis() - changeDate.getTimeInMillis() > 0);
		}
		return false;
	}
	
	/**
	 * Get the login information, if the user shall change his password due to the date changes
	 * checks. Further, the login information is only generated for login users.
	 * 
	 * @param user the user to check
	 * @param locale locale of the user
	 * @return the message to display or null if the user shall not change his password.
	 */
	public String getLoginInfo(User user, Locale locale) {
		if (user == null || SecurityMedium.SMARTCARD.equals(user.getSecurityMedium())) {
			return null;
		}
		// Users who have never logged in get no message.
		if (user.getLastLogin() == null) {
			return null;
		}
		
		if (changeInDays > 0) {
			Calendar changeDate = Calendar.getInstance();
			if (user.getLastPasswordChange() == null) {
				// Without a recorded change, the message uses the current time and 0 days.
				return BankingApiMessages.getString(locale, "PasswordRequirement.loginMessage", changeDate.getTime(), 0);
			}
			changeDate.setTime(user.getLastPasswordChange());
			changeDate.add(Calendar.DAY_OF_MONTH, changeInDays);
			
			Calendar nowPlus5 = Calendar.getInstance();
			nowPlus5.add(Calendar.DAY_OF_MONTH, 5);
			
			// A message is produced only when the due date falls before five days from now, which
			// includes dates already past.
			if (changeDate.before(nowPlus5)) {
				Calendar day = Calendar.getInstance();
				
				long diff = 0;
				// Counts whole days from now up to the due date, rounding any remainder up: a date
				// due in 2.5 days gives 3, and a date already passed gives 0.
				while (day.getTimeInMillis() < changeDate.getTimeInMillis()) {
					day.add(Calendar.DAY_OF_MONTH, 1);
					diff++;
				}
				
				return BankingApiMessages.getString(locale, "PasswordRequirement.loginMessage", changeDate.getTime(), diff);
			}
		}
		return null;
	}
	
	/**
	 * Returns the description of the password.
	 * 
	 * @param locale the locale of the user
	 * @return description of the password
	 */
	public List<String> getDescription(Locale locale) {
		// Lists only active rules, as localized labels. A minimum length of 1 or less is left out,
		// and the letter rule appears only when neither case rule is active. The history and
		// change-interval settings are never listed.
		List<String> description = new ArrayList<String>();
		
		if (minLength > 1) {
			description.add(PreferenceConstants.PASSWORD_MIN_LENGTH.getLabel(locale) + " " + minLength);
		}
		if (letter && !lowerCase && !upperCase) {
			description.add(PreferenceConstants.PASSWORD_NEED_LETTER.getLabel(locale));
		}
		if (lowerCase) {
			description.add(PreferenceConstants.PASSWORD_NEED_LOWER.getLabel(locale));
		}
		if (upperCase) {
			description.add(PreferenceConstants.PASSWORD_NEED_UPPER.getLabel(locale));
		}
		if (number) {
			description.add(PreferenceConstants.PASSWORD_NEED_NUMBER.getLabel(locale));
		}
		if (special) {
			description.add(PreferenceConstants.PASSWORD_NEED_SPECIAL.getLabel(locale));
		}
		
		return description;
	}
	
	public int getMinLength() {
		return minLength;
	}
	
	public boolean isLowerCase() {
		return lowerCase;
	}
	
	public boolean isUpperCase() {
		return upperCase;
	}
	
	public boolean isNumber() {
		return number;
	}
	
	public boolean isSpecial() {
		return special;
	}
	
	public boolean isLetter() {
		return letter;
	}
}

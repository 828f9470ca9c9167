package de.garvovio.zkasecurity;

/**
 * Supplies the password that opens a user's keys when it is needed.
 */
public interface PasswordCallback {

	char[] getPassword();
}

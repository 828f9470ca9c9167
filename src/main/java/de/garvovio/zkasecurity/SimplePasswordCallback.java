package de.garvovio.zkasecurity;

/**
 * A password callback that answers with a password known beforehand.
 */
public class SimplePasswordCallback implements PasswordCallback {

	private final char[] password;

	public SimplePasswordCallback(char[] password) {
		this.password = password;
	}

	@Override
	public char[] getPassword() {
		return password;
	}
}

package de.garvovio.banking.database.api;

/**
 * Reorganizes the application's database.
 */
public final class DatabaseReorganize {

	private DatabaseReorganize() {
	}

	public static String doIt() {
		// IMPL-PENDING
		return null;
	}
}

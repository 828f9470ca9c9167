package de.garvovio.account;

/**
 * Outcome of an account number check.
 */
public enum Result {
	/** The check digit fits. */
	VALID,
	/** The check digit doesn't fit or the number has the wrong form. */
	INVALID,
	/** The method can't decide for this number. */
	UNKNOWN;
}

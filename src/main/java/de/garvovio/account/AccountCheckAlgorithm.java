package de.garvovio.account;

/**
 * A check digit method for German account numbers, as numbered in the bank code table of the
 * Deutsche Bundesbank. The method of a bank is found by its two character code; the class of
 * method XX is Check_XX in this package.
 */
public abstract class AccountCheckAlgorithm {

	/**
	 * @param method the two character code of the method, e.g. "76"
	 * @return the algorithm, or null if there is none for this method
	 */
	public static AccountCheckAlgorithm get(String method) {
		if (method == null || !method.matches("[0-9A-Z]{2}")) {
			return null;
		}
		try {
			Class<?> c = Class.forName(AccountCheckAlgorithm.class.getPackageName() + ".Check_" + method);
			if (!AccountCheckAlgorithm.class.isAssignableFrom(c)) {
				return null;
			}
			return (AccountCheckAlgorithm) c.getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create check method " + method, e);
		}
	}

	/**
	 * Checks an account number of the bank with the given code.
	 */
	public Result check(String accountNumber, String bankCode) {
		if (accountNumber == null) {
			return Result.INVALID;
		}
		return check(accountNumber.trim());
	}

	/**
	 * @param accountNumber the account number without leading or trailing blanks
	 */
	protected abstract Result check(String accountNumber);

	/**
	 * @return the account number filled with leading zeroes to ten digits
	 */
	protected String addLeadingZeroes(String accountNumber) {
		StringBuilder sb = new StringBuilder();
		for (int i = accountNumber.length(); i < 10; i++) {
			sb.append('0');
		}
		return sb.append(accountNumber).toString();
	}
}

package de.garvovio.bcs.core;

/**
 * EBICS order numbers: four characters, a letter A-Z followed by three letters or digits.
 */
public final class OrderNumber {

	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private OrderNumber() {
	}

	/**
	 * @return the order number after the given one, e.g. A009 → A00A, A0ZZ → A100; after ZZZZ
	 *         (and for anything that isn't an order number) A000
	 */
	public static String next(String orderNumber) {
		if (orderNumber == null || !orderNumber.matches("[A-Z][A-Z0-9]{3}")) {
			return "A000";
		}
		char[] c = orderNumber.toCharArray();
		for (int i = 3; i >= 0; i--) {
			int v = DIGITS.indexOf(c[i]) + 1;
			if (v < DIGITS.length()) {
				c[i] = DIGITS.charAt(v);
				return new String(c);
			}
			c[i] = i == 0 ? 'A' : '0';
		}
		return "A000";
	}
}

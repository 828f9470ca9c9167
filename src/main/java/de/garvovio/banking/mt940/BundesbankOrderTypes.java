package de.garvovio.banking.mt940;

import de.garvovio.util.StringUtils;

/**
 * 
 * Checks for Bundesbank order types
 */
public class BundesbankOrderTypes {

	/**
	 * Holds only static lookups and is never instantiated.
	 */
	private BundesbankOrderTypes() {
	}

	/**
	 * Each array is a separate set, and the checks below never consult another array. For example,
	 * "YCG" passes only isValidDtaCompressedOrderType.
	 */
	private static final String[] ORDER_TYPES = { "YG1", "YGB", "YLB", "YGD", "QG3", "QE2", "QE4", "QE6" };

	private static final String[] COMPRESSED_ORDER_TYPES = { "YCG", "YCL", "YCD", "QE1", "QE3", "QE5" };

	private static final String[] DOMESTIC_ORDER_TYPES = { "YG2", "QG4" };

	private static final String[] FOREIGN_ORDER_TYPES = { "YWA", "QWA" };

	private static final String[] STEP2_ORDER_TYPES = { "YGS", "QEB", "YCS", "QE7" };

	/**
	 * Holds exactly the domestic, foreign and step2 entries. The plain and compressed types are
	 * not in it, so isValidSwiftOrderType("YG1") is false. Add a new domestic, foreign or step2
	 * type here as well as to its own array.
	 */
	private static final String[] ALL_ORDER_TYPES = { "YG2", "QG4", "YWA", "QWA", "YGS", "QEB", "YCS", "QE7" };

	/**
	 * Check whether given orderType is a Bundesbank-orderType
	 * 
	 * @param orderType
	 *            - the dta order type to check (should be 3 letters)
	 * @return true, if string is a valid dta order type, false
	 *         otherwise
	 */
	public static final boolean isValidDtaOrderType(String orderType) {
		return StringUtils.isContainedInArray(orderType, ORDER_TYPES);
	}

	/**
	 * Check whether given orderType is a compressed Bundesbank order type
	 * 
	 * @param orderType
	 *            - the dta order type to check (should be 3 letters)
	 * @return true, if string is a valid compressed dta order type, false
	 *         otherwise
	 */
	public static boolean isValidDtaCompressedOrderType(String orderType) {
		return StringUtils.isContainedInArray(orderType, COMPRESSED_ORDER_TYPES);
	}

	/**
	 * Check whether given order type is a valid order type for a domestic
	 * transfer
	 * 
	 * @param orderType
	 *            - the dta order type to check (should be 3 letters)
	 * @return true, if string is a valid dta order type, false
	 *         otherwise
	 */
	public static final boolean isValidDomesticOrderType(String orderType) {
		return StringUtils.isContainedInArray(orderType, DOMESTIC_ORDER_TYPES);
	}

	/**
	 * Check whether given order type is a valid order type for a foreign
	 * transfer
	 * 
	 * @param orderType
	 *            - the dta order type to check (should be 3 letters)
	 * @return true, if string is a valid dta order type, false
	 *         otherwise
	 */
	public static final boolean isValidForeignOrderType(String orderType) {
		return StringUtils.isContainedInArray(orderType, FOREIGN_ORDER_TYPES);
	}

	/**
	 * Check whether given order type is a valid order type for a step2 transfer
	 * 
	 * @param orderType
	 *            - the dta order type to check (should be 3 letters)
	 * @return true, if string is a valid dta order type, false
	 *         otherwise
	 */
	public static final boolean isValidStep2OrderType(String orderType) {
		return StringUtils.isContainedInArray(orderType, STEP2_ORDER_TYPES);
	}

	/**
	 * Check whether given order type is a valid order type. Attention: This is
	 * not a check for standard 940 ordertypes
	 * 
	 * @param orderType
	 *            - the dta order type to check (should be 3 letters)
	 * @return true, if string is a valid dta order type, false
	 *         otherwise
	 */
	public static final boolean isValidSwiftOrderType(String orderType) {
		// Tests only the combined array, not ORDER_TYPES or COMPRESSED_ORDER_TYPES.
		return StringUtils.isContainedInArray(orderType, ALL_ORDER_TYPES);
	}

}

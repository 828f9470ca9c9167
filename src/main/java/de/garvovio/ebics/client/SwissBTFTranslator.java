package de.garvovio.ebics.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The BTF services of the Swiss upload order types (scope CH).
 */
public final class SwissBTFTranslator {

	static final Map<String, String> SEND = new LinkedHashMap<>();

	static {
		SEND.put("XET", "MCT:CH_pain.001");
		SEND.put("XE2", "MCT:CH_pain.001");
		SEND.put("XG1", "XCT:CH_pain.001");
		SEND.put("CDD", "SDD:CH_pain.008");
		SEND.put("SDD", "SDD:CH:XB2B_pain.008");
		SEND.put("XE3", "SDD:CH_pain.008");
		SEND.put("XE4", "SDD:CH:XB2B_pain.008");
		SEND.put("RFT", "RFT:CH_mt101");
	}

	private SwissBTFTranslator() {
	}

	/**
	 * The BTF of a Swiss upload order type; null if it has none.
	 */
	public static String getBTFFromSendOrderType(String orderType) {
		return SEND.get(orderType);
	}
}

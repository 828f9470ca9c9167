package de.garvovio.ebics.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The BTF services of the Austrian upload order types (scope AT).
 */
public final class AustrianBTFTranslator {

	static final Map<String, String> SEND = new LinkedHashMap<>();

	static {
		SEND.put("CCT", "SCT:AT_pain.001");
		SEND.put("CTV", "SCT:AT:VOO_pain.001");
		SEND.put("CCU", "SCT:AT:URG_pain.001");
		SEND.put("CIP", "SCI:AT_pain.001");
		SEND.put("CIV", "SCI:AT:VOO_pain.001");
		SEND.put("CDD", "SDD:AT_pain.008");
		SEND.put("CDB", "SDD:AT:B2B_pain.008");
		SEND.put("ATX", "XCT:AT_pain.001");
	}

	private AustrianBTFTranslator() {
	}

	/**
	 * The BTF of an Austrian upload order type; null if it has none.
	 */
	public static String getBTFFromSendOrderType(String orderType) {
		return SEND.get(orderType);
	}
}

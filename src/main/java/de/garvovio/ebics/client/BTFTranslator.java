package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.BTF;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Translates between the order types of EBICS 2.x and the BTF services of EBICS 3.0, and between
 * a service and its string form, the BTF string:
 * <code>SERVICE[:SCOPE[:OPTION]]_message[:variant[:version[:format]]][/CONTAINER]</code>, e.g.
 * <code>SCT:GLB_pain.001</code>, <code>SDD:GLB:B2B_pain.008</code>,
 * <code>EOP:DE_camt.053:001:02/ZIP</code>. An option without a scope is written with an empty
 * scope (<code>SCT::VOO_pain.001</code>). The order types are those of the German mapping.
 */
public final class BTFTranslator {

	private static final Pattern BTF_PATTERN = Pattern.compile(
			"[A-Z0-9]{3}(:[A-Z0-9]{0,3}(:[A-Z0-9]{3,10})?)?_[a-z0-9.]{1,10}(:\\d{0,3}(:\\d{0,2}(:[A-Z0-9]{0,4})?)?)?(/[A-Z0-9]{3})?");

	static final Map<String, String> SEND = new LinkedHashMap<>();
	static final Map<String, String> FETCH = new LinkedHashMap<>();

	static {
		SEND.put("CCT", "SCT_pain.001");
		SEND.put("CTV", "SCT::VOO_pain.001");
		SEND.put("CCU", "SCT::URG_pain.001");
		SEND.put("CIP", "SCI_pain.001");
		SEND.put("CIV", "SCI::VOO_pain.001");
		SEND.put("CDD", "SDD::COR_pain.008");
		SEND.put("CDB", "SDD::B2B_pain.008");
		SEND.put("CCC", "SCT_pain.001/SVC");
		SEND.put("CDC", "SDD::COR_pain.008/SVC");
		SEND.put("CCX", "SCT_pain.001/ZIP");
		SEND.put("CDX", "SDD::COR_pain.008/ZIP");
		SEND.put("C2X", "SDD::B2B_pain.008/ZIP");
		SEND.put("AZV", "XCT:DE_dtazv");
		SEND.put("XCT", "XCT_pain.001");
		SEND.put("XCQ", "XCQ_pain.001");
		SEND.put("RFT", "RFT_mt101");
		SEND.put("C55", "SCT::RCL_camt.055");
		SEND.put("C5N", "SDD::RCL_camt.055");

		FETCH.put("STA", "EOP:DE_mt940");
		FETCH.put("VMK", "STM:DE_mt942");
		FETCH.put("C52", "STM:DE_camt.052/ZIP");
		FETCH.put("C53", "EOP:DE_camt.053/ZIP");
		FETCH.put("C54", "REP:DE_camt.054/ZIP");
		FETCH.put("CRZ", "PSR::SCT_pain.002/ZIP");
		FETCH.put("CIZ", "PSR::SCI_pain.002/ZIP");
		FETCH.put("CDZ", "PSR::SDD_pain.002/ZIP");
		FETCH.put("C29", "PSR::RCL_camt.029/ZIP");
		FETCH.put("BKA", "EOP:DE_pdf/ZIP");
		FETCH.put("BKI", "STM:DE_pdf/ZIP");
		FETCH.put("DTI", "REP:DE_dtazv");
		FETCH.put("YM3", "REP:BIL:YM3_bbkrep");
		FETCH.put("YM6", "REP:BIL:YM6_bbkrep");
		FETCH.put("YM7", "REP:BIL:YM7_bbkrep");
		FETCH.put("YM8", "REP:BIL:YM8_bbkrep");
		FETCH.put("YM9", "REP:BIL:YM9_bbkrep");
		FETCH.put("Z52", "STM:CH_camt.052/ZIP");
		FETCH.put("Z53", "EOP:CH_camt.053/ZIP");
		FETCH.put("Z54", "REP:CH_camt.054/ZIP");
	}

	private BTFTranslator() {
	}

	/**
	 * True if the string is a BTF string.
	 */
	public static boolean isBTFString(String s) {
		return s != null && BTF_PATTERN.matcher(s).matches();
	}

	/**
	 * The service of a BTF string; null if the string is none.
	 */
	public static RestrictedServiceType convertFrom(String btfString) {
		BTF btf = BTF.fromString(btfString);
		return btf == null ? null : btf.getService();
	}

	/**
	 * The parts of a BTF string; null if the string is none.
	 */
	public static BTF convertFromStringToBTF(String btfString) {
		return BTF.fromString(btfString);
	}

	/**
	 * The BTF string of a service; null for null.
	 */
	public static String convertToString(RestrictedServiceType service) {
		return service == null ? null : BTF.fromService(service).toString();
	}

	/**
	 * The BTF string of the given parts; empty parts are left out.
	 */
	public static String convert(String serviceName, String scope, String serviceOption, String message, String variant,
			String version, String format, String container) {
		return BTF.of(serviceName, scope, serviceOption, message, variant, version, format, container).toString();
	}

	/**
	 * The BTF of a download order type; null if it has none.
	 */
	public static String getBTFFromFetchOrderType(String orderType) {
		return FETCH.get(orderType);
	}

	/**
	 * The download order type of a BTF string; null if there is none.
	 */
	public static String getFetchOrderTypeFromBTF(String btf) {
		return reverse(FETCH, btf);
	}

	/**
	 * The BTF of an upload order type; null if it has none.
	 */
	public static String getBTFFromSendOrderType(String orderType) {
		return SEND.get(orderType);
	}

	/**
	 * The upload order type of a BTF string, looked up in the German, Austrian and Swiss mappings;
	 * null if there is none.
	 */
	public static String getSendOrderTypeFromBTF(String btf) {
		String orderType = reverse(SEND, btf);
		if (orderType == null) {
			orderType = reverse(AustrianBTFTranslator.SEND, btf);
		}
		if (orderType == null) {
			orderType = reverse(SwissBTFTranslator.SEND, btf);
		}
		return orderType;
	}

	static String reverse(Map<String, String> map, String btf) {
		if (btf == null) {
			return null;
		}
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (e.getValue().equals(btf)) {
				return e.getKey();
			}
		}
		return null;
	}
}

package de.garvovio.banking.api;

import java.util.Locale;

/**
 * The default fetch parameter of each kind of statement or report: the order type for EBICS 2.x
 * and the BTF string for EBICS 3.0, after the German mapping unless the bank's country has its own.
 */
public final class FetchParameterUtil {

	/**
	 * The kinds of data fetched from a bank, with their German order type and BTF.
	 */
	public enum StatementType {
		mt940("STA", "EOP:DE_mt940"),
		mt942("VMK", "STM:DE_mt942"),
		camt052("C52", "STM:DE_camt.052/ZIP"),
		camt053("C53", "EOP:DE_camt.053/ZIP"),
		camt054("C54", "REP:DE_camt.054/ZIP"),
		camt054CreditAdvice(null, "REP:DE:SCI_camt.054/ZIP"),
		cfonb120("FDL", "EOP:FR_cfonb120"),
		pdfStatement("BKA", "EOP:DE_pdf/ZIP"),
		otherPdfDocument("BKI", "STM:DE_pdf/ZIP"),
		pain002ReportSCT("CRZ", "PSR::SCT_pain.002/ZIP"),
		pain002ReportSCI("CIZ", "PSR::SCI_pain.002/ZIP"),
		pain002ReportSDD("CDZ", "PSR::SDD_pain.002/ZIP"),
		pain002ReportAXS("AXZ", "PSR::XCT_pain.002/ZIP"),
		pain002ReportVOP(null, "PSR::VOP_pain.002/ZIP"),
		camt029Report("C29", "PSR::RCL_camt.029/ZIP");

		private final String orderType;
		private final String btf;

		StatementType(String orderType, String btf) {
			this.orderType = orderType;
			this.btf = btf;
		}
	}

	private FetchParameterUtil() {
	}

	/**
	 * @param countryCode the bank's country (ISO 3166), may be null
	 * @return the order type (EBICS 2.x) or BTF string (EBICS 3.0), or null if there is none
	 */
	public static String getDefaultFetchParameter(StatementType type, boolean isEbics30OrNewer, String countryCode) {
		if ("CH".equals(normalize(countryCode))) {
			switch (type) {
			case camt052:
				return isEbics30OrNewer ? "STM:CH_camt.052/ZIP" : "Z52";
			case camt053:
				return isEbics30OrNewer ? "EOP:CH_camt.053/ZIP" : "Z53";
			case camt054:
				return isEbics30OrNewer ? "REP:CH_camt.054/ZIP" : "Z54";
			default:
				break;
			}
		}
		return isEbics30OrNewer ? type.btf : type.orderType;
	}

	/**
	 * @return the kind whose default fetch parameter (EBICS 2.x or 3.0) for the country is the
	 *         given one, or null
	 */
	public static StatementType getTypeForFetchParameter(String fetchParameter, String countryCode) {
		if (fetchParameter == null) {
			return null;
		}
		for (StatementType type : StatementType.values()) {
			if (fetchParameter.equals(getDefaultFetchParameter(type, false, countryCode))
					|| fetchParameter.equals(getDefaultFetchParameter(type, true, countryCode))) {
				return type;
			}
		}
		return null;
	}

	private static String normalize(String countryCode) {
		return countryCode == null ? null : countryCode.trim().toUpperCase(Locale.ROOT);
	}
}

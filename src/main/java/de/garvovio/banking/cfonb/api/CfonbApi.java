package de.garvovio.banking.cfonb.api;

import de.garvovio.banking.database.vo.PaymentTransferType;

/**
 * Rules of the French CFONB payment formats.
 */
public final class CfonbApi {

	private CfonbApi() {
	}

	/**
	 * @return whether the payment type is one of the CFONB formats (CFONB160, CFONB320)
	 */
	public static boolean isCfonbPmtType(PaymentTransferType.PmtType pmtType) {
		return pmtType != null && pmtType.name().startsWith("CFONB");
	}
}

package de.garvovio.banking.api;

import java.util.Locale;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentTransferType;

/**
 * A payment file uses another transfer type (order type or BTF) than the one the bank is set up
 * with for its payment type.
 */
public class WrongTransferTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public WrongTransferTypeException(String transferType, String configuredTransferType, BankSettings bank,
			PaymentTransferType.PmtType pmtType, Locale locale) {
		super(BankingApiMessages.getString(locale, "GeneralMessages.wrongTransferType", transferType,
				configuredTransferType, bank == null ? "" : bank.getDisplayName(), pmtType == null ? "" : pmtType.name()));
	}
}

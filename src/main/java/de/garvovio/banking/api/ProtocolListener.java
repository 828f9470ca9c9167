package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.HacEntry;
import de.garvovio.banking.database.vo.PtkEntry;

/**
 * Is told of the entries of a customer protocol (PTK, HAC or payment status report) that
 * {@link ProtocolProcessing} reads and stores. The methods do nothing by default.
 */
public class ProtocolListener {

	/**
	 * Called once before the entries of a protocol.
	 */
	public void startProtocol(BankSettings bank) {
	}

	/**
	 * Called for each new HAC entry (also those of payment status reports) after it is stored.
	 */
	public void hacEntry(BankSettings bank, HacEntry entry) {
	}

	/**
	 * Called for each new PTK entry after it is stored.
	 */
	public void ptkEntry(BankSettings bank, PtkEntry entry) {
	}

	/**
	 * Called once after the last entry of a protocol.
	 */
	public void endProtocol(BankSettings bank) {
	}
}

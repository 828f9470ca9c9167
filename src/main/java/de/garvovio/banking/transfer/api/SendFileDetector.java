package de.garvovio.banking.transfer.api;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.User;

import java.io.File;
import java.util.Map;

/**
 * Detects which of a user's banks can send a file, and the transfer type each bank would use.
 */
public interface SendFileDetector {

	Result detect(File file, User user) throws SendFileAutoDetectException;

	/** Whether detection also checks that the banks support the Verification of Payee. */
	void doVopCheck(boolean doVopCheck);

	class Result {

		private final Map<BankSettings, String> bankTransferTypeMap;

		public Result(Map<BankSettings, String> bankTransferTypeMap) {
			this.bankTransferTypeMap = bankTransferTypeMap;
		}

		/** @return the detected banks, each with its transfer type */
		public Map<BankSettings, String> getBankTransferTypeMap() {
			return bankTransferTypeMap;
		}
	}
}

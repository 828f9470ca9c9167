package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.util.BLLogger;

/**
 * Imports camt.054 credit advices (credit notifications, e.g. of instant credit transfers). Each
 * notification (Ntfctn) becomes a credit advice with one booking per entry.
 */
public class Camt054AdviceProcessing extends Camt053Processing {

	public Camt054AdviceProcessing(BankSettings bank, CmReporter reporter, BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences) {
		super(bank, reporter, "camt054advice", "camt.054", new String[] { "BkToCstmrDbtCdtNtfctn", "Ntfctn" }, CmStatement.Type.CAMT054Advice,
				logger, encrypt, preferences);
	}
}

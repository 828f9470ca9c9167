package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.util.BLLogger;

/**
 * Imports ISO 20022 camt.052 account reports (intraday advices). Each report (Rpt) becomes an
 * advice with one booking per entry.
 */
public class Camt052Processing extends Camt053Processing {

	public Camt052Processing(BankSettings bank, CmReporter reporter, BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences) {
		super(bank, reporter, "camt052", "camt.052", new String[] { "BkToCstmrAcctRpt", "Rpt" }, CmStatement.Type.CAMT052, logger, encrypt,
				preferences);
	}
}

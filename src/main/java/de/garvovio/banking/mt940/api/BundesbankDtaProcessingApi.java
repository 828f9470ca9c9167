package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.mt940.report.api.StatementBookingReportHandler;
import de.garvovio.util.BLLogger;

import java.util.List;

/**
 * Imports the DTAUS files of Bundesbank accounts (orders YG1, YGB, YLB, YGD and their BTF
 * equivalents) like batched transaction files.
 */
public class BundesbankDtaProcessingApi extends DTIProcessingApi {

	public BundesbankDtaProcessingApi(BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences, List<StatementBookingReportHandler> reportHandlers) {
		super(logger, encrypt, preferences, reportHandlers);
	}
}

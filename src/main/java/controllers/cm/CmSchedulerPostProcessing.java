/*
 * Routes a fetched item to processors in a fixed order: CM statement post-processing, BKA, BKI,
 * and finally a processor chosen by order type. It stops at the first of the first three that
 * reports its work as done. The fields are filled in by doPostProcessing(Fetch, User) and then
 * read by findProcessing, so they hold the state of the most recent call.
 */
package controllers.cm;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.BundesbankDtaProcessingApi;
import de.garvovio.banking.mt940.api.BundesbankSwiftProcessingApi;
import de.garvovio.banking.mt940.api.Camt054ProcessingApi;
import de.garvovio.banking.mt940.api.DTIProcessingApi;
import de.garvovio.banking.mt940.bka.api.BKAProcessing;
import de.garvovio.banking.mt940.bka.api.BKIProcessing;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.banking.transfer.api.Processing;
import de.garvovio.banking.transfer.api.UserProcessing;
import de.garvovio.util.BLLogger;

import models.cm.CmUtils;

public class CmSchedulerPostProcessing implements UserProcessing {

	BLLogger logger;
	EncryptData encrypt;
	DatabasePreferenceStore preferences;
	Tenant tenant;
	
	/**
	 * The one-argument variant does nothing; only the user-aware variant processes items.
	 */
	public void doPostProcessing(Fetch item) {
		// Leer; die Verarbeitung erfolgt in doPostProcessing(Fetch, User).
	}

	@Override
	public void doPostProcessing(Fetch item, User user) throws Exception {
		// A null item, or an item without an order type, is ignored with no processing.
		if (item == null) {
			return;
		}
		final String orderType = item.getOrderType();
		if (orderType == null) {
			return;
		}
		// Must run before findProcessing, which builds its processors from these fields.
		tenant = item.getBank().getTenant();
		logger = BLLoggerPlay.getLogger();
		encrypt = EncryptData.getInstance();
		preferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, user, tenant);
		
		// The reporter argument is null here.
		CmPostProcessing staVmkProcessing = new CmPostProcessing(null, logger, encrypt, user, tenant, CmUtils.getReportHandlers());
		staVmkProcessing.doPostProcessing(item);
		if (staVmkProcessing.isWorkDone()) {
			return;
		}

		// BKA and BKI processing both read their export directory from the same
		// BKA_EXPORT_DIRECTORY preference.
		BKAProcessing bkaProcessing = new BKAProcessing(encrypt, preferences.getString(CmPreferenceConstants.BKA_EXPORT_DIRECTORY), logger);
		bkaProcessing.doPostProcessing(item);
		if (bkaProcessing.isWorkDone()) {
			return;
		}
		
		BKIProcessing bkiProcessing = new BKIProcessing(encrypt, preferences.getString(CmPreferenceConstants.BKA_EXPORT_DIRECTORY), logger);
		bkiProcessing.doPostProcessing(item);
		if (bkiProcessing.isWorkDone()) {
			return;
		}

		// An unmapped order type yields null and the item is left unprocessed.
		final Processing processing = findProcessing(orderType);
		if (processing != null) {
			// A processor that is also a UserProcessing receives the user-aware call first and
			// then the plain call as well.
			if (processing instanceof UserProcessing) {
				((UserProcessing)processing).doPostProcessing(item, user);
			}
			processing.doPostProcessing(item);
		}
	}
	
	/**
	 * Maps an order type code to a new processor instance, or null if the code is not listed. For
	 * example, "QE1" goes to DTI processing, "QE2" to Bundesbank DTA processing and "QE7" to
	 * Bundesbank SWIFT processing. orderType must be non-null for the switch, which the caller
	 * ensures.
	 */
	private Processing findProcessing(String orderType) {
		switch  (orderType) {
		case "C54" :
		case "X54" :
			return new Camt054ProcessingApi(logger, encrypt, preferences, CmUtils.getReportHandlers());
		case "DTI" :
		case "YCG" :
		case "YCL" :
		case "YCD" :
		case "QE1" :
		case "QE3" :
		case "QE5" :
			return new DTIProcessingApi(logger, encrypt, preferences, CmUtils.getReportHandlers());
		case "YG1":
		case "YGB":
		case "YLB":
		case "YGD":
		case "QG3" :
		case "QE2" :
		case "QE4" :
		case "QE6" :
			return new BundesbankDtaProcessingApi(logger, encrypt, preferences, CmUtils.getReportHandlers());
		case "YWA" :
		case "QWA" :
		case "YG2" :
		case "QG4" :
		case "YGS" :
		case "YCS" :
		case "QEB" :
		case "QE7" :
			return new BundesbankSwiftProcessingApi(logger, encrypt, preferences, CmUtils.getReportHandlers());
		default:
			return null;
		}
	}

}

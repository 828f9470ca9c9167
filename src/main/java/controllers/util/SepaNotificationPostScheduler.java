/*
 * Chooses and runs the post-processing for a fetch of notifications by comparing the fetch's type
 * with the fetch types configured for its bank. A static helper starts such a fetch at once by
 * building a Scheduler for the bank user, naming SepaNotificationPreScheduler as its order or file
 * type, and handing it to FetchScheduler. A fetch whose type matches none of the configured types
 * gets no post-processing.
 */
package controllers.util;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.sepa.api.SepaNotificationPreScheduler;
import de.garvovio.banking.transfer.api.BaseNotificationProcessing;
import de.garvovio.banking.transfer.api.Camt029Processing;
import de.garvovio.banking.transfer.api.FetchScheduler;
import de.garvovio.banking.transfer.api.NotificationSettings;
import de.garvovio.banking.transfer.api.Processing;
import de.garvovio.banking.transfer.api.SEPACreditNotificationProcessing;
import de.garvovio.banking.transfer.api.SEPADebitNotificationProcessing;
import de.garvovio.banking.transfer.api.SEPAForeignNotificationProcessing;
import de.garvovio.banking.transfer.api.SEPAInstantNotificationProcessing;
import de.garvovio.banking.transfer.api.VOPNotificationProcessing;
import de.garvovio.util.BLLogger;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * Post-processes fetched notifications, using the processing that matches the fetch type.
 */
public class SepaNotificationPostScheduler implements Processing {
	
	/**
	 * Schedules an immediate fetch of the SEPA notifications for the given bank user.
	 * @param worker The worker used for the fetch
	 * @param bankUser The bank user to fetch the notifications for
	 * @return The future of the scheduled fetch
	 */
	public static ScheduledFuture<List<Fetch>> fetchNotificationsNow(EbicsWorker worker, BankUser bankUser) {
		// A new Scheduler is built on each call.
		Scheduler scheduler = new Scheduler();
		scheduler.setBankUser(bankUser);
		scheduler.setOrderOrFileType(SepaNotificationPreScheduler.class.getName());
		return FetchScheduler.fetchNow(scheduler, worker);
	}

	@Override
	public void doPostProcessing(Fetch currentFetch) throws Exception {
		// The logger and the EncryptData instance are obtained on every call and passed to
		// whichever processing is chosen.
		BLLogger logger = BLLoggerPlay.getLogger();
		EncryptData encData = EncryptData.getInstance();
		
		// get the correct processing object based on the fetchType
		BaseNotificationProcessing post = getNotificationProcessing(currentFetch, logger, encData);

		// Null means the fetch type matched no configured type, so nothing further happens for
		// this fetch.
		if(post != null)
			post.doPostProcessing(currentFetch);
	}
	
	private BaseNotificationProcessing getNotificationProcessing(Fetch currentFetch, BLLogger logger, EncryptData encData) {
		// The checks run in a fixed order and the first match wins: credit, debit, instant,
		// callback, foreign, then VOP. If two settings give the same type, say credit and instant,
		// the credit processing is chosen. The fetch type must not be null, since equals is called
		// on it.
		String fetchType = currentFetch.getFetchType();
		NotificationSettings notificationSettings = NotificationSettings.getForBank(currentFetch.getBank());
		if(fetchType.equals(notificationSettings.getFetchTypeForCreditNotifications())) {
			return new SEPACreditNotificationProcessing(logger, encData);
		}
		if(fetchType.equals(notificationSettings.getFetchTypeForDebitNotifications())) {
			return new SEPADebitNotificationProcessing(logger, encData);
		}
		if(fetchType.equals(notificationSettings.getFetchTypeForInstantNotifications())) {
			return new SEPAInstantNotificationProcessing(logger, encData);
		}
		if(fetchType.equals(notificationSettings.getFetchTypeForCallbackNotifications())) {
			return new Camt029Processing(logger, encData);
		}
		if(fetchType.equals(notificationSettings.getFetchTypeForForeignNotifications())) {
			return new SEPAForeignNotificationProcessing(logger, encData);
		}
		if(fetchType.equals(notificationSettings.getFetchTypeForVopNotifications())) {
			return new VOPNotificationProcessing(logger, encData);
		}
		
		return null;
	}

}

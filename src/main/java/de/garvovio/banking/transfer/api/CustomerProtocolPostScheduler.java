package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.ProtocolListener;
import de.garvovio.banking.api.ProtocolProcessing;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.transfer.gui.PreferenceConstants;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** 
 * fetch the protocol after an upload, delayed by the configured protocol delay
 */
public class CustomerProtocolPostScheduler implements Processing {

	/**
	 * Returns null when the delay is 0 or a post-protocol fetch is already due at least half the
	 * delay ahead. Otherwise it returns the future of the delayed fetch.
	 */
	public static ScheduledFuture<List<Fetch>> fetchProtocolAfterSend(EbicsWorker worker, final BankUser bankUser) {
		
		User u = bankUser.getUser();
		int delay = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, u).getInt(PreferenceConstants.PTK_DELAY);
		if (delay == 0)
			return null;
		else { 		
			Scheduler s = new Scheduler();
			s.setId(0 - bankUser.getId()); // negative bank user id identifies the post-protocol fetch
			Date next = FetchScheduler.nextFetch(s.getId());  // could be null
			
			// The preference is in seconds. For example, 60 gives 60000 ms, and halfTime is 30000
			// ms.
			int delayInMs = delay * 1000; // the expected fetch delay 
			int halfTime = delay * 1000/2;
			// a post-protocol fetch is still planned at least half of the delay time ahead, so no further one is needed
			if (next != null && (next.getTime() - System.currentTimeMillis() >= halfTime) )
				return null;
			else {
				s.setBankUser(bankUser);
				// The PreScheduler class name stands in as the order-or-file type; that class
				// supplies the actual order type and date range.
				s.setOrderOrFileType(CustomerProtocolPreScheduler.class.getName());
				// The supplier ignores its argument and always returns the given worker.
				return FetchScheduler.fetchWithDelay(s, (bankUser1) -> {
					return worker;
				}, delayInMs, TimeUnit.MILLISECONDS, true);
			}
		}
	}

	/**
	 * Unlike fetchProtocolNow's delayed counterpart, this does no delay check and no duplicate
	 * check, and sets no scheduler id.
	 */
	public static ScheduledFuture<List<Fetch>> fetchProtocolNow(EbicsWorker worker, final BankUser bankUser) {
		Scheduler s = new Scheduler();
		s.setBankUser(bankUser);
		s.setOrderOrFileType(CustomerProtocolPreScheduler.class.getName());
		return FetchScheduler.fetchNow(s, worker);
	}

	@Override
	public void doPostProcessing(final Fetch item) throws Exception {
		
		CustomerProtocolSettings settings = CustomerProtocolSettings.byBank(item.getBank());
		// Only fetched items whose order type equals the configured format name are parsed; other
		// items are ignored.
		if (item.getOrderType().equals(settings.getProtocolFormat().name())) {
			ProtocolProcessing processing = new ProtocolProcessing(item.getBank(), getProtocolListeners());
			try(InputStream in = EncryptData.getInstance().openInputStream(WorkspaceFileSystem.getFile(item.getFile()))){
				if (settings.getProtocolFormat() == ProtocolFormat.HAC) {
					processing.parseHAC30(in);
				} else if (settings.getProtocolFormat() == ProtocolFormat.PTK) {
					processing.parsePTK(in);
				} else if (settings.getProtocolFormat() == ProtocolFormat.PSR) {
					processing.parsePSR(in);
				}
			}
		}
	}
	
	protected ProtocolListener[] getProtocolListeners() {
		// subclasses may supply further listeners, e.g. one reacting only to protocol entries
		// with a given status such as "über Protokoll angezeigt"
		return new ProtocolListener[] { new CustomerProtocolProcessing() };
	}

}

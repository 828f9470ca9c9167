/*
 * Supplies the fetch parameters for the customer protocol from the bank's
 * CustomerProtocolSettings, which the other methods look up again through the scheduler's bank
 * user. The order type is the configured protocol format's name and there is never an end date.
 * The start date depends on the fetch mode.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.database.vo.CmBank;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.bcs.core.YYMMDD;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

/** 
 * supplies order type and date range of the customer protocol fetch
 */
public final class CustomerProtocolPreScheduler implements PreScheduler {

	@Override
	public Set<String> getOrderOrFileTypes(Scheduler s) {
		CustomerProtocolSettings settings = CustomerProtocolSettings.byBank(s.getBankUser().getBank());
		return switch (settings.getProtocolFormat()) {
			case ProtocolFormat.PTK -> Collections.singleton("PTK");
			case ProtocolFormat.PSR -> Collections.singleton("PSR");
			case ProtocolFormat.HAC -> Collections.singleton("HAC");
		};
	}

	@Override
	public YYMMDD getFromDate(Scheduler s) {
		CustomerProtocolSettings settings = CustomerProtocolSettings.byBank(s.getBankUser().getBank());
		// NEW mode asks for no start date. Any other mode starts at the stored last fetch date,
		// or, if none is stored, at the current time minus one day; for example, day 15 gives day
		// 14.
		if (CmBank.FetchMode.NEW.equals(settings.getProtocolFetchMode())) {
			return null;
		} else {
			Date fromDate = settings.getLastProtocolFetchDate();
		 	if (fromDate == null) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, -1);
		 		return new YYMMDD(cal.getTimeInMillis());
		 	}
			return new YYMMDD(fromDate.getTime());
		}
	}
	
	@Override
	public YYMMDD getToDate(Scheduler s) {
		return null;
	}

	/** sets the last protocol fetch date of NEW and INTERVAL modes. In NEW mode the previous value is not used */
	@Override
	public void setLastFetchDate(Scheduler s, YYMMDD date) {
		CustomerProtocolSettings settings = CustomerProtocolSettings.byBank(s.getBankUser().getBank());
		settings.setLastProtocolFetchDate(date);
	}

}

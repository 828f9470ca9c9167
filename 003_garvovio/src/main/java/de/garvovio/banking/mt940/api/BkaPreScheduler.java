package de.garvovio.banking.mt940.api;

import de.garvovio.banking.database.vo.CmBank;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.transfer.api.PreScheduler;
import de.garvovio.bcs.core.YYMMDD;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Supplies the fetch type of PDF statements (BKA) of the scheduler's bank while it is active. In fetch mode NEW only new data is fetched; in mode DATE the fetch starts at the
 * day of the last fetch, or yesterday if there was none.
 */
public final class BkaPreScheduler implements PreScheduler {

	@Override
	public Set<String> getOrderOrFileTypes(Scheduler s) {
		CMBank cmBank = CMBank.get(s.getBank());
		Set<String> types = new LinkedHashSet<>();
		if (cmBank.isBkaFetchActivated()) {
			types.add(cmBank.getBkaFetchType());
		}
		return types;
	}

	@Override
	public YYMMDD getFromDate(Scheduler s) {
		CMBank cmBank = CMBank.get(s.getBank());
		if (CmBank.FetchMode.NEW.equals(cmBank.getBkaFetchMode())) {
			return null;
		}
		Date last = cmBank.getLastBkaFetchDate();
		if (last == null) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -1);
			return new YYMMDD(cal.getTimeInMillis());
		}
		return new YYMMDD(last.getTime());
	}

	@Override
	public YYMMDD getToDate(Scheduler s) {
		return null;
	}

	@Override
	public void setLastFetchDate(Scheduler s, YYMMDD date) {
		CMBank cmBank = CMBank.get(s.getBank());
		cmBank.setLastBkaFetchDate(date);
		cmBank.save();
	}
}

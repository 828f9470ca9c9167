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
 * Supplies the statement fetch type of the scheduler's bank while statement fetching is active. In fetch mode NEW only new data is fetched; in mode DATE the fetch starts at the
 * day of the last fetch, or yesterday if there was none.
 */
public final class StatementsPreScheduler implements PreScheduler {

	@Override
	public Set<String> getOrderOrFileTypes(Scheduler s) {
		CMBank cmBank = CMBank.get(s.getBank());
		Set<String> types = new LinkedHashSet<>();
		if (cmBank.isStatementFetchActivated()) {
			types.add(cmBank.getStatementFetchType());
		}
		return types;
	}

	@Override
	public YYMMDD getFromDate(Scheduler s) {
		CMBank cmBank = CMBank.get(s.getBank());
		if (CmBank.FetchMode.NEW.equals(cmBank.getStaFetchMode())) {
			return null;
		}
		Date last = cmBank.getLastStaFetchDate();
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
		cmBank.setLastStaFetchDate(date);
		cmBank.save();
	}
}

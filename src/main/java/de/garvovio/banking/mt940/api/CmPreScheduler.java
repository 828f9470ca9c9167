package de.garvovio.banking.mt940.api;

import de.garvovio.banking.database.vo.CmBank;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.transfer.api.PreScheduler;
import de.garvovio.bcs.core.YYMMDD;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Supplies the active fetch types of the scheduler's bank, read through the getters and setters
 * that the subclass hands in. In fetch mode NEW only new data is fetched; in mode DATE the fetch
 * starts at the day of the last fetch, or yesterday if there was none.
 */
public abstract class CmPreScheduler implements PreScheduler {

	private final BiConsumer<CMBank, Set<String>> activeTypes;
	private final Function<CMBank, CmBank.FetchMode> fetchMode;
	private final Function<CMBank, Date> lastFetchDate;
	private final BiConsumer<CMBank, YYMMDD> setLastFetchDate;

	protected CmPreScheduler(BiConsumer<CMBank, Set<String>> activeTypes, Function<CMBank, CmBank.FetchMode> fetchMode,
			Function<CMBank, Date> lastFetchDate, BiConsumer<CMBank, YYMMDD> setLastFetchDate) {
		this.activeTypes = activeTypes;
		this.fetchMode = fetchMode;
		this.lastFetchDate = lastFetchDate;
		this.setLastFetchDate = setLastFetchDate;
	}

	@Override
	public Set<String> getOrderOrFileTypes(Scheduler s) {
		Set<String> types = new LinkedHashSet<>();
		activeTypes.accept(CMBank.get(s.getBank()), types);
		return types;
	}

	@Override
	public YYMMDD getFromDate(Scheduler s) {
		CMBank cmBank = CMBank.get(s.getBank());
		if (CmBank.FetchMode.NEW.equals(fetchMode.apply(cmBank))) {
			return null;
		}
		Date last = lastFetchDate.apply(cmBank);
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
		setLastFetchDate.accept(cmBank, date);
		cmBank.save();
	}
}

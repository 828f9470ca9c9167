package de.garvovio.banking.transfer.api;

import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.bcs.core.YYMMDD;

import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

/**
 * Pre-scheduler of a free order type fetched for a date range. The scheduler parameter holds
 * "fromToFetch;fromDays;toDays;orderType;exportDir": the range runs from fromDays days ago to
 * toDays days ago, and the export directory may be empty.
 */
public final class FreePreScheduler implements PreScheduler {

	private static final String SEPARATOR = ";";

	public static String buildParameterString(String fromToFetch, int fromDate, int toDate, String orderType, String exportDir) {
		return fromToFetch + SEPARATOR + fromDate + SEPARATOR + toDate + SEPARATOR + (orderType == null ? "" : orderType)
				+ SEPARATOR + (exportDir == null ? "" : exportDir);
	}

	private static String part(String parameter, int index) {
		if (parameter == null) {
			return null;
		}
		String[] parts = parameter.split(SEPARATOR, 5);
		return index < parts.length ? parts[index] : null;
	}

	public static String getFromToFetchFromParameter(String parameter) {
		String s = part(parameter, 0);
		return s == null ? String.valueOf(false) : s;
	}

	public static int getFromDateFromParameter(String parameter) {
		return toInt(part(parameter, 1));
	}

	public static int getToDateFromParameter(String parameter) {
		return toInt(part(parameter, 2));
	}

	public static String getOrderTypesFromParameter(String parameter) {
		return part(parameter, 3);
	}

	/**
	 * @return the export directory pattern, or null when none is set
	 */
	public static String getExportDirFromParameter(String parameter) {
		String s = part(parameter, 4);
		return s == null || s.isEmpty() ? null : s;
	}

	private static int toInt(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static YYMMDD daysAgo(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -days);
		return new YYMMDD(cal.getTimeInMillis());
	}

	@Override
	public Set<String> getOrderOrFileTypes(Scheduler s) {
		String orderType = getOrderTypesFromParameter(s.getParameter());
		return orderType == null || orderType.isEmpty() ? Collections.emptySet() : Collections.singleton(orderType);
	}

	@Override
	public YYMMDD getFromDate(Scheduler s) {
		if (!Boolean.parseBoolean(getFromToFetchFromParameter(s.getParameter()))) {
			return null;
		}
		return daysAgo(getFromDateFromParameter(s.getParameter()));
	}

	@Override
	public YYMMDD getToDate(Scheduler s) {
		if (!Boolean.parseBoolean(getFromToFetchFromParameter(s.getParameter()))) {
			return null;
		}
		return daysAgo(getToDateFromParameter(s.getParameter()));
	}

	@Override
	public void setLastFetchDate(Scheduler s, YYMMDD date) {
		// the range is relative to the day of the fetch, so nothing is stored
	}
}

package de.garvovio.bcs.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A calendar day (without time), as used for the date ranges of downloads.
 */
public class YYMMDD {

	private final int year;
	private final int month;
	private final int day;

	/**
	 * @param millis a point in time; its day in the default time zone is taken
	 */
	public YYMMDD(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		this.year = cal.get(Calendar.YEAR);
		this.month = cal.get(Calendar.MONTH);
		this.day = cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @return the start of the day in the default time zone, in milliseconds
	 */
	public long getTime() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, day);
		return cal.getTimeInMillis();
	}

	/**
	 * @return the day as yyyy-MM-dd
	 */
	@Override
	public String toString() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(getTime()));
	}
}

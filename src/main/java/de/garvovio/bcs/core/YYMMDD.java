package de.garvovio.bcs.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A calendar day (without time), as used for the date ranges of downloads: the start of the day in the
 * default time zone.
 */
public class YYMMDD extends Date {

	private static final long serialVersionUID = 1L;

	/**
	 * @param millis a point in time; its day in the default time zone is taken
	 */
	public YYMMDD(long millis) {
		super(startOfDay(millis));
	}

	private static long startOfDay(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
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

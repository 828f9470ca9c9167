package de.garvovio.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date helpers for payments. A working day is a TARGET2 business day: Monday to Friday except
 * New Year's Day, Good Friday, Easter Monday, 1 May, 25 and 26 December.
 */
public final class DateUtils {

	private DateUtils() {
	}

	public static Calendar getCurrentCalendarWithoutTimeStamp() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public static Date getCurrentDateWithoutTimeStamp() {
		return getCurrentCalendarWithoutTimeStamp().getTime();
	}

	/**
	 * @return a new calendar on the first working day after the given day
	 */
	public static Calendar getNextWorkingDay(Calendar day) {
		Calendar cal = (Calendar) day.clone();
		do {
			cal.add(Calendar.DATE, 1);
		} while (!isWorkingDay(cal));
		return cal;
	}

	/**
	 * @return a new calendar on the given day if it is a working day, else on the last working day
	 *         before it
	 */
	public static Calendar getPreviousWorkingDay(Calendar day) {
		Calendar cal = (Calendar) day.clone();
		while (!isWorkingDay(cal)) {
			cal.add(Calendar.DATE, -1);
		}
		return cal;
	}

	static boolean isWorkingDay(Calendar cal) {
		int dow = cal.get(Calendar.DAY_OF_WEEK);
		if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
			return false;
		}
		int month = cal.get(Calendar.MONTH);
		int dom = cal.get(Calendar.DAY_OF_MONTH);
		if ((month == Calendar.JANUARY && dom == 1) || (month == Calendar.MAY && dom == 1)
				|| (month == Calendar.DECEMBER && (dom == 25 || dom == 26))) {
			return false;
		}
		Calendar easter = easterSunday(cal.get(Calendar.YEAR));
		int doy = cal.get(Calendar.DAY_OF_YEAR);
		int easterDoy = easter.get(Calendar.DAY_OF_YEAR);
		return doy != easterDoy - 2 && doy != easterDoy + 1;
	}

	/** Gauss/Meeus algorithm for the Gregorian calendar. */
	private static Calendar easterSunday(int year) {
		int a = year % 19, b = year / 100, c = year % 100, d = b / 4, e = b % 4;
		int f = (b + 8) / 25, g = (b - f + 1) / 3, h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		int month = (h + l - 7 * m + 114) / 31;
		int day = ((h + l - 7 * m + 114) % 31) + 1;
		return new GregorianCalendar(year, month - 1, day);
	}
}

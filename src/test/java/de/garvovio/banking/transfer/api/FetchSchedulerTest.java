/*
 * Checks FetchScheduler.nextTime, which takes a schedule of month, day, hour and minute strings
 * plus an interval, together with a start time, against expected times.
 */
package de.garvovio.banking.transfer.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.garvovio.banking.database.vo.Scheduler;

import org.junit.jupiter.api.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * When a fetch schedule is due next.
 */
class FetchSchedulerTest {

	/**
	 * Parsed in the default time zone, which the daylight saving test swaps for the length of its
	 * check.
	 */
	private static Date at(String s) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s);
	}

	private static Scheduler schedule(String month, String days, String hour, String minute, Scheduler.Interval interval) {
		Scheduler s = new Scheduler();
		s.setMonth(month);
		s.setDays(days);
		s.setHour(hour);
		s.setMinute(minute);
		s.setInterval(interval);
		return s;
	}

	@Test
	void onceADayOnWeekdaysSkipsTheWeekend() throws Exception {
		// Monday to Friday (2-6) at 06:00; from Friday 2025-02-07 07:00 the next run is Monday
		Scheduler s = schedule(null, "2-6", "6", "00", Scheduler.Interval.NONE);
		assertEquals(at("2025-02-10 06:00"), FetchScheduler.nextTime(s, at("2025-02-07 07:00")));
		// At 05:59 the 06:00 run of the same Friday is still ahead.
		assertEquals(at("2025-02-07 06:00"), FetchScheduler.nextTime(s, at("2025-02-07 05:59")));
	}

	@Test
	void intervalRunsWithinTheHoursAndThenTheNextDay() throws Exception {
		Scheduler s = schedule(null, "1-7", "6-17", "", Scheduler.Interval.HOURLY);
		assertEquals(at("2025-02-07 12:00"), FetchScheduler.nextTime(s, at("2025-02-07 11:00")));
		// 17:00 is the last hour of 6-17, so the next run is 06:00 the following day, a Saturday,
		// which 1-7 includes.
		assertEquals(at("2025-02-08 06:00"), FetchScheduler.nextTime(s, at("2025-02-07 17:00")));
		Scheduler quarter = schedule(null, "1-7", "6-7", "", Scheduler.Interval.FIFTEEN_MINUTES);
		assertEquals(at("2025-02-07 06:30"), FetchScheduler.nextTime(quarter, at("2025-02-07 06:20")));
	}

	@Test
	void monthsMakeTheDaysCalendarDays() throws Exception {
		// on the 1st and 15th of January and March (months 0 and 2) at 08:30
		Scheduler s = schedule("0,2", "1,15", "8", "30", Scheduler.Interval.NONE);
		// Months count from 0 here; from 20 January both January days are past and February is not
		// listed, so the next run is 1 March.
		assertEquals(at("2025-03-01 08:30"), FetchScheduler.nextTime(s, at("2025-01-20 00:00")));
	}

	@Test
	void aDailyTimeKeepsItsClockTimeOnTheDaylightSavingDay() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			Scheduler s = schedule(null, "1-7", "6", "00", Scheduler.Interval.NONE);
			// Berlin clocks jump from 02:00 to 03:00 that night, yet the run stays at 06:00 local
			// time.
			assertEquals(at("2025-03-30 06:00"), FetchScheduler.nextTime(s, at("2025-03-30 01:00")));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}

package models;

import controllers.FetchSchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Model for the form we use for creating schedules for all banks / users / tenants for which there is no schedule of a given
 * type yet.
 */
public class CreateMissingSchedulesForm {
	/**
	 * Event frequencies offered to the user in the form.
	 * <p>
	 * <em>IMPORTANT:</em> The values of this enumeration define the values used in the HTML drop-down box of the form and need
	 * to be mapped to implementations if the enumeration is extended or if names are changed!
	 */
	public enum Frequency {
		FREQUENCY_HOURLY, FREQUENCY_DAILY, FREQUENCY_MONTHLY
	}

	/**
	 * Determines the default frequency used for the given scheduler type if the scheduler has no event in the schedule.
	 * @param schedulerType The scheduler type for which the default fetch frequency should be used (must not be <code>null</code>)
	 * @return The default fetch frequency used
	 * @throws RuntimeException if a type is passed that does not have a default frequency
	 */
	public static Frequency getDefaultFrequencyForSchedulerType(final FetchSchedule.SchedulerType schedulerType) {
		// A null type throws NullPointerException at the switch. Unlisted types reach the default
		// and throw.
		switch (schedulerType) {
		case ADVICES:
		case PROTOCOL:
			return Frequency.FREQUENCY_HOURLY;

		case STATEMENTS:
		case DTI:
		case SEPANOTIFICATIONS:
		case FREE:
			return Frequency.FREQUENCY_DAILY;

		case BKA:
		case BKI:
			return Frequency.FREQUENCY_MONTHLY;

		default:
			throw new RuntimeException(
					"Failed to determine default fetch frequency for unknown scheduler type " + schedulerType);
		}
	}

	/**
	 * @param messages Messages used for the option labels
	 * @return The list of all selectable frequency types for the form
	 */
	public static Seq<Tuple2<String, String>> getSelectableFrequencyTypes(Messages messages) {
		List<Tuple2<String, String>> resultList = new ArrayList<>();
		resultList.add(Scala.Tuple(Frequency.FREQUENCY_HOURLY.name(), messages.at("fetchschedule.createMissing.frequency.hourly")));
		// FREQUENCY_DAILY is labelled with the workdays message key. The options appear in the
		// order hourly, daily, monthly.
		resultList.add(Scala.Tuple(Frequency.FREQUENCY_DAILY.name(), messages.at("fetchschedule.createMissing.frequency.workdays")));
		resultList.add(
				Scala.Tuple(Frequency.FREQUENCY_MONTHLY.name(), messages.at("fetchschedule.createMissing.frequency.monthly")));
		return Scala.toSeq(resultList);
	}

	public static class ScheduleParameters {
		/**
		 * Separates the selected flag from the frequency in the string form.
		 */
		private static final char LIMITER = ';';

		public boolean selected;
		public String frequency;

		public ScheduleParameters() {
		}

		public ScheduleParameters(final boolean selected, final String frequency) {
			this.selected = selected;
			this.frequency = frequency;
		}

		@Override
		public String toString() {
			final String selectedString = String.valueOf(this.selected);
			final String frequencyNonNull = this.frequency == null ? "" : this.frequency;
			// For example, selected with FREQUENCY_DAILY gives "true;FREQUENCY_DAILY", and
			// unselected with a null frequency gives "false;".
			return selectedString.trim() + LIMITER + frequencyNonNull.trim();
		}

		public static ScheduleParameters fromString(final String str) {
			if ((str == null) || str.isEmpty()) {
				return null;
			} else {
				// A string without ';' makes indexOf return -1 and substring throw. parseBoolean
				// treats anything other than "true" (ignoring case) as false. Everything after the
				// first ';' becomes the frequency, so "false;" round-trips to an empty frequency,
				// not null.
				final int posLimiter = str.indexOf(LIMITER);
				final boolean selected = Boolean.parseBoolean(str.substring(0, posLimiter));
				final String frequency = str.substring(posLimiter + 1);

				return new ScheduleParameters(selected, frequency);
			}
		}
	}

	/** Map from identifiers for users (as string) to the selection states (a flat map is much easier to handle in the form) */
	public Map<String, ScheduleParameters> selectedSchedules = new HashMap<>();
}

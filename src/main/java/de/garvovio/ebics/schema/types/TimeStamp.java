package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsElement;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * A point in time as an XML schema dateTime (e.g. 2024-05-02T10:15:30.123Z).
 */
public class TimeStamp extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Content
	private Date date;

	protected TimeStamp() {
	}

	public TimeStamp(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String getText() {
		return toString(date);
	}

	@Override
	public void setText(String text) {
		try {
			date = fromString(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Formats the date as a dateTime in UTC; null gives null.
	 */
	public static String toString(Date date) {
		if (date == null) {
			return null;
		}
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(date.toInstant().atOffset(ZoneOffset.UTC));
	}

	/**
	 * Reads a dateTime; without an offset the time is local time. A date alone is its start.
	 */
	public static Date fromString(String text) throws ParseException {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		try {
			return Date.from(OffsetDateTime.parse(t).toInstant());
		} catch (DateTimeParseException e1) {
			try {
				return Date.from(LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant());
			} catch (DateTimeParseException e2) {
				try {
					return Date.from(LocalDate.parse(t.length() > 10 ? t.substring(0, 10) : t).atStartOfDay(ZoneId.systemDefault()).toInstant());
				} catch (DateTimeParseException e3) {
					throw new ParseException("Invalid time stamp: " + t, 0);
				}
			}
		}
	}

	@Override
	public String toString() {
		return toString(date);
	}
}

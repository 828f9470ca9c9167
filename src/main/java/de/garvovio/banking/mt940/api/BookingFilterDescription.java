/*
 * Builds localized text describing a booking filter, made of a "filtered/total" count followed by
 * each active criterion. Each `add*` helper appends only when its criterion is set and returns the
 * updated `addPrefix` flag. Because of this, a comma is written before every criterion except the
 * first, whichever criteria happen to be present. Dates, amounts and message texts all use the
 * given locale, and non-breaking spaces join labels to their values.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.GeneralMessages;
import de.garvovio.banking.database.vo.CmBookingFilter;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.mt940.Messages;
import de.garvovio.util.PaymentUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Locale;

public class BookingFilterDescription {

	public static String getDescription(CmBookingFilter filter, int filteredCount, int totalCount, Locale locale) {
		// The flag is fixed to false, so the long form is always returned.
		boolean displayShortDescription = false;
		if (displayShortDescription)
			return getShortDescription(filteredCount, totalCount, locale);
		else
			return getLongDescription(filter, filteredCount, totalCount, locale);
	}

	private static String getShortDescription(int filteredCount, int totalCount, Locale locale) {
		// Produces the result label, then for example " 3/10 ", then the "bookings found" label.
		StringBuffer sb = new StringBuffer();
		sb.append(Messages.getString(locale, "BookingFilter.filterResult"));
		sb.append(" ");
		sb.append(filteredCount);
		sb.append("/");
		sb.append(totalCount);
		sb.append(" ");
		sb.append(Messages.getString(locale, "BookingFilter.bookingsFound"));
		return sb.toString();
	}

	private static String getLongDescription(CmBookingFilter filter, int filteredCount, int totalCount, Locale locale) {
		StringBuffer sb = new StringBuffer();

		// For example "3/10 " is followed by the label and then the criteria. Each criterion
		// starts with its own space.
		sb.append(filteredCount);
		sb.append("/");
		sb.append(totalCount);
		sb.append(" ");
		sb.append(Messages.getString(locale, "BookingFilter.bookingsFoundWith"));
		sb.append(getFilterDescription(filter, locale));

		return sb.toString();
	}

	public static String getFilterDescription(CmBookingFilter filter, Locale locale) {
		return getFilterDescription(null, filter, locale);
	}

	/**
	 * When a year is given it becomes the first criterion, so the next criterion gets a comma. A
	 * null filter yields only the year text, or an empty string.
	 */
	public static String getFilterDescription(Integer year, CmBookingFilter filter, Locale locale) {
		StringBuffer sb = new StringBuffer();

		boolean addPrefix = false;
		if (year != null) {
			sb.append(BankingApiMessages.getString(locale, "Filter.statementYear", year.toString()));
			addPrefix = true;
		}
		if (filter != null) {
			addPrefix = addDateDescription(sb, addPrefix, BankingApiMessages.getString(locale, "GeneralMessages.bookingDate2"),
					filter.getBookingDateComparator(), filter.getBookingDateFrom(), filter.getBookingDateTo(), locale);
			addPrefix = addDateDescription(sb, addPrefix, BankingApiMessages.getString(locale, "GeneralMessages.valueDate"),
					filter.getValueDateComparator(), filter.getValueDateFrom(), filter.getValueDateTo(), locale);

			addPrefix = addTextDescription(sb, addPrefix, filter.getTextComparator(), filter.getText(), locale);

			addPrefix = addAmountDescription(sb, addPrefix, filter.getAmountComparator(), filter.getAmountFrom(), filter.getAmountTo(), locale);

			// direction
			if (filter.getBookingDirection() != null) {
				// Only INCOMING and OUTGOING produce text. Any other direction adds nothing and
				// leaves the prefix flag as it was.
				switch (filter.getBookingDirection()) {
				case INCOMING:
					addPrefix = addPrefix(sb, addPrefix);
					sb.append(' ');
					sb.append(Messages.getString(locale, "BookingFilter.bookingDirection.incoming"));
					break;
				case OUTGOING:
					addPrefix = addPrefix(sb, addPrefix);
					sb.append(' ');
					sb.append(Messages.getString(locale, "BookingFilter.bookingDirection.outgoing"));
					break;
				default:
					break;
				}
			}

			// bookingType
			if (filter.getBookingType() != null && filter.getBookingType() != CmBookingFilter.BookingType.ALL
					&& (!CmBookingFilter.isBookingTypeWithTextField(filter.getBookingType())
							|| (filter.getBookingTypeText() != null && filter.getBookingTypeText().length() > 0))) {
				// Only a type other than ALL is described, and a type that uses a text field is
				// described only with non-empty text. This matches the check in
				// `addBookingTypeDescription`, so a comma is never written before empty text.
				addPrefix = addPrefix(sb, addPrefix);
				addBookingTypeDescription(sb, filter.getBookingType(), filter.getBookingTypeText(), locale);
			}
		}
		return sb.toString();
	}

	private static void addBookingTypeDescription(StringBuffer sb, CmBookingFilter.BookingType bookingType, String bookingTypeText, Locale locale) {
		sb.append(" ");
		if (!CmBookingFilter.isBookingTypeWithTextField(bookingType)) {
			sb.append(GeneralMessages.getInstance(locale).TYPE);
			// The non-breaking space keeps the label and the type name on one line.
			sb.append(":\u00a0");
			sb.append(EclipseFreeHelper.getBookingTypeText(bookingType, locale));
		} else {
			// Types with a text field are described only when the text is non-empty. The space is
			// written before this check.
			if (bookingTypeText != null && bookingTypeText.length() > 0) {
				sb.append(EclipseFreeHelper.getBookingTypeText(bookingType, locale));
				sb.append(":\u00a0");
				sb.append(bookingTypeText);
			}
		}

	}

	private static boolean addAmountDescription(StringBuffer sb, boolean addPrefix, FilterComparator.Amount amountComparator, BigDecimal amount1, BigDecimal amount2, Locale locale) {
		// BETWEEN needs both amounts. A BETWEEN with only one amount fails both branches and adds
		// nothing. Any other comparator needs only the first amount and shows its `getVisual`
		// text.
		if (amountComparator == FilterComparator.Amount.BETWEEN && amount1 != null && amount2 != null) {
			addPrefix = addPrefix(sb, addPrefix);
			addAmountDescription(sb, amount1, amount2, locale);
		} else if (amountComparator != null && amountComparator != FilterComparator.Amount.BETWEEN && amount1 != null) {
			addPrefix = addPrefix(sb, addPrefix);
			addAmountDescription(sb, amountComparator.getVisual(), amount1, locale);
		}
		return addPrefix;
	}

	private static boolean addTextDescription(StringBuffer sb, boolean addPrefix, FilterComparator.Text textComparator, String text, Locale locale) {
		// Null or empty text adds nothing. A null or unlisted comparator falls through to the
		// "contains" wording.
		if (text != null && text.length() > 0) {
			addPrefix = addPrefix(sb, addPrefix);
			sb.append(' ');
			if (textComparator == FilterComparator.Text.STARTS_WITH)
				sb.append(BankingApiMessages.getString(locale, "Filter.text.startswith", text));
			else if (textComparator == FilterComparator.Text.ENDS_WITH)
				sb.append(BankingApiMessages.getString(locale, "Filter.text.endswith", text));
			else if (textComparator == FilterComparator.Text.CONTAINS_NOT)
				sb.append(BankingApiMessages.getString(locale, "Filter.text.containsnot", text));
			else
				sb.append(BankingApiMessages.getString(locale, "Filter.text.contains", text));
		}
		return addPrefix;
	}

	private static boolean addDateDescription(StringBuffer sb, boolean addPrefix, String dateName, FilterComparator.Date dateComparator, Date date1, Date date2, Locale locale) {
		// A BETWEEN with only the first date falls into the second branch. The switch default then
		// gives an empty comparator, producing the plain "date value" form.
		if (dateComparator == FilterComparator.Date.BETWEEN && date1 != null && date2 != null) {
			addPrefix = addPrefix(sb, addPrefix);
			// Dates are formatted with the locale parameter.
			addBetweenDateDescription(sb, dateName, DateFormat.getDateInstance(DateFormat.DEFAULT, locale).format(date1), DateFormat.getDateInstance(DateFormat.DEFAULT, locale).format(date2), locale);
		} else if (dateComparator != null && date1 != null) {
			addPrefix = addPrefix(sb, addPrefix);
			String comparator;
			switch (dateComparator) {
			case LESS: // to
				comparator = "\u00a0" + BankingApiMessages.getString(locale, "GeneralMessages.to");
				break;
			case GREATER: // "jünger/neuer als"
				comparator = "\u00a0" + BankingApiMessages.getString(locale, "Filter.dateComparator.newerThan");
				break;
			default:
				comparator = ""; // from
			}
			addDateDescription(sb, dateName, comparator, DateFormat.getDateInstance(DateFormat.DEFAULT, locale).format(date1));
		}
		return addPrefix;
	}

	/**
	 * Always returns true, so after the first criterion each later one is preceded by a comma. For
	 * example, a booking date and a text give " Booking date …" followed by ", contains …".
	 */
	private static boolean addPrefix(StringBuffer sb, boolean addPrefix) {
		if (addPrefix)
			sb.append(",");
		return true;
	}

	private static void addDateDescription(StringBuffer sb, String dateName, String comparator, String date) {
		sb.append(" ");
		sb.append(dateName);
		sb.append(comparator);
		sb.append("\u00a0");
		sb.append(date);
	}

	private static void addBetweenDateDescription(StringBuffer sb, String dateName, String date1, String date2, Locale locale) {
		sb.append(" ");
		sb.append(dateName);
		sb.append("\u00a0");
		sb.append(BankingApiMessages.getString(locale, "GeneralMessages.from"));
		sb.append("\u00a0");
		sb.append(date1);
		sb.append("\u00a0");
		sb.append(BankingApiMessages.getString(locale, "GeneralMessages.to"));
		sb.append("\u00a0");
		sb.append(date2);
	}

	private static void addAmountDescription(StringBuffer sb, String comparator, BigDecimal amount, Locale locale) {
		sb.append(" ");
		sb.append(BankingApiMessages.getString(locale, "GeneralMessages.amount"));
		sb.append("\u00a0");
		sb.append(comparator);
		sb.append("\u00a0");
		// Amounts are formatted with two decimal places in the given locale.
		sb.append(PaymentUtils.formatBigDecimal(amount, locale, 2));
	}

	private static void addAmountDescription(StringBuffer sb, BigDecimal amount1, BigDecimal amount2, Locale locale) {
		sb.append(" ");
		sb.append(BankingApiMessages.getString(locale, "GeneralMessages.amount"));
		sb.append("\u00a0");
		sb.append(BankingApiMessages.getString(locale, "GeneralMessages.from"));
		sb.append("\u00a0");
		sb.append(PaymentUtils.formatBigDecimal(amount1, locale, 2));
		sb.append("\u00a0");
		sb.append(BankingApiMessages.getString(locale, "GeneralMessages.to"));
		sb.append("\u00a0");
		sb.append(PaymentUtils.formatBigDecimal(amount2, locale, 2));
	}

}

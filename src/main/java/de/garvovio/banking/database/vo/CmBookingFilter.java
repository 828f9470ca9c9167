/*
 * Holds one user's saved criteria for listing cash-management bookings and turns them into an
 * Ebean condition. getFilter loads the user's row or makes an unsaved one. Forms then set each
 * criterion, with comparators and enums given by ordinal index, and save or reset store it.
 * getExpression joins the date, text, amount, direction and booking-type parts with a
 * null-skipping and(), so an unset criterion adds nothing and a filter without any criterion
 * yields null. Defaults differ per part: dates fall back to BETWEEN, amounts to EQUAL and text to
 * a case-insensitive contains.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;

import java.math.BigDecimal;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A user's filter of the bookings of cash management: booking and value date, a text in the
 * booking, amount, direction and kind of booking. Comparators are kept as their enum constants;
 * forms pass their ordinals (an index out of range clears the comparator).
 */
@Entity
@Table(name = "cm_booking_filter")
public class CmBookingFilter {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * Each filter belongs to exactly one user, and getFilter looks it up by this reference.
	 */
	@ManyToOne(optional = false)
	private User user;
	/**
	 * getExpression does not read this flag; it only records whether the user switched the filter
	 * on.
	 */
	private boolean filterActive;
	private java.sql.Date bookingDateFrom;
	private java.sql.Date bookingDateTo;
	@Column(name = "booking_date_comp")
	private FilterComparator.Date bookingDateComparator;
	private java.sql.Date valueDateFrom;
	private java.sql.Date valueDateTo;
	@Column(name = "value_date_comp")
	private FilterComparator.Date valueDateComparator;
	private String text;
	@Column(name = "text_comp")
	private FilterComparator.Text textComparator;
	private BigDecimal amountFrom;
	private BigDecimal amountTo;
	@Column(name = "amount_comp")
	private FilterComparator.Amount amountComparator;
	/**
	 * Null and ALL both leave the direction unrestricted in getExpression.
	 */
	private CmBookingFilter.BookingDirection bookingDirection;
	private CmBookingFilter.BookingType bookingType;
	/**
	 * Only read for BOOKING_KEY, BOOKING_TEXT or PRIMANOTA, and a null or empty text adds no
	 * condition for those types.
	 */
	private String bookingTypeText;

	public CmBookingFilter() {
	}

	/**
	 * A new, empty and inactive filter of the user.
	 */
	public CmBookingFilter(User user) {
		this.user = user;
	}

	/**
	 * The user's stored filter, or a new, unsaved one.
	 */
	public static CmBookingFilter getFilter(User user) {
		// setMaxRows(1) keeps findOne to a single row, so at most one stored filter per user is
		// read.
		CmBookingFilter filter = DB.find(CmBookingFilter.class).where().eq("user", user).setMaxRows(1).findOne();
		// The new filter is not stored here; it is written only once save is called.
		return filter != null ? filter : new CmBookingFilter(user);
	}

	/**
	 * The kinds of booking that are narrowed by a text (the booking key, text or primanota).
	 */
	public static boolean isBookingTypeWithTextField(CmBookingFilter.BookingType bookingType) {
		return bookingType == BookingType.BOOKING_KEY || bookingType == BookingType.BOOKING_TEXT || bookingType == BookingType.PRIMANOTA;
	}

	public static boolean isBookingTypeWithTextField(int bookingType) {
		// The range check comes first so an out-of-range ordinal returns false instead of
		// throwing; e.g. 3 maps to PRIMANOTA and yields true, while 4 (REVERSAL) yields false.
		return bookingType >= 0 && bookingType < BookingType.values().length && isBookingTypeWithTextField(BookingType.values()[bookingType]);
	}

	/**
	 * Clears every criterion and switches the filter off; stored filters are saved.
	 */
	public void reset() {
		filterActive = false;
		bookingDateFrom = null;
		bookingDateTo = null;
		bookingDateComparator = null;
		valueDateFrom = null;
		valueDateTo = null;
		valueDateComparator = null;
		text = null;
		textComparator = null;
		amountFrom = null;
		amountTo = null;
		amountComparator = null;
		bookingDirection = null;
		bookingType = null;
		bookingTypeText = null;
		// Only a filter that already has an id is written, so a fresh one from getFilter stays
		// unsaved after reset.
		if (id != null) {
			DB.save(this);
		}
	}

	public void save() {
		DB.save(this);
	}

	/**
	 * The condition on CmBooking properties, or null if the filter has no criterion.
	 */
	public Expression getExpression() {
		// Starts as null so that and() simply takes the first non-null part; a null result means
		// no condition at all.
		Expression result = null;
		result = and(result, dateExpression("bookingDate", bookingDateComparator, bookingDateFrom, bookingDateTo));
		result = and(result, dateExpression("valueDate", valueDateComparator, valueDateFrom, valueDateTo));
		// Null and empty text both add no condition, however the field was filled.
		if (text != null && !text.isEmpty()) {
			// By default a booking matches when any of the four text properties matches under
			// textExpression's comparator.
			Expression any = Expr.or(Expr.or(textExpression("purpose", text), textExpression("counterParty", text)),
					Expr.or(textExpression("bookingText", text), textExpression("customerReference", text)));
			// For CONTAINS_NOT the four negated parts are joined with and instead, so a booking
			// matches only if none of the properties contains the text; e.g. text 'fee' excludes a
			// booking whose purpose holds 'Fee', since icontains ignores case.
			if (textComparator == FilterComparator.Text.CONTAINS_NOT) {
				any = Expr.and(Expr.and(textExpression("purpose", text), textExpression("counterParty", text)),
						Expr.and(textExpression("bookingText", text), textExpression("customerReference", text)));
			}
			result = and(result, any);
		}
		result = and(result, amountExpression());
		// INCOMING means debit is false and OUTGOING means debit is true; ALL or null add nothing.
		if (bookingDirection == BookingDirection.INCOMING) {
			result = and(result, Expr.eq("debit", false));
		}
		else if (bookingDirection == BookingDirection.OUTGOING) {
			result = and(result, Expr.eq("debit", true));
		}
		// ALL and null mean no booking-type condition, and the text-based types also add nothing
		// without bookingTypeText.
		if (bookingType != null && bookingType != BookingType.ALL) {
			switch (bookingType) {
				case REVERSAL:
					result = and(result, Expr.eq("reversal", true));
					break;
				case BOOKING_KEY:
					if (bookingTypeText != null && !bookingTypeText.isEmpty()) result = and(result, Expr.eq("gvc", bookingTypeText));
					break;
				case BOOKING_TEXT:
					// Booking text is matched case-insensitively as a substring, while booking key
					// (gvc) and primanota are compared with eq.
					if (bookingTypeText != null && !bookingTypeText.isEmpty()) result = and(result, Expr.icontains("bookingText", bookingTypeText));
					break;
				case PRIMANOTA:
					if (bookingTypeText != null && !bookingTypeText.isEmpty()) result = and(result, Expr.eq("primanota", bookingTypeText));
					break;
				default:
					break;
			}
		}
		return result;
	}

	/**
	 * Applies textComparator to one property: STARTS_WITH and ENDS_WITH give case-insensitive
	 * prefix and suffix matches, and null or any other comparator gives a case-insensitive
	 * contains.
	 */
	private Expression textExpression(String property, String value) {
		if (textComparator == FilterComparator.Text.STARTS_WITH) return Expr.istartsWith(property, value);
		if (textComparator == FilterComparator.Text.ENDS_WITH) return Expr.iendsWith(property, value);
		Expression contains = Expr.icontains(property, value);
		// A null column counts as not containing the text; without the isNull branch SQL would
		// drop rows where the property is null, because NOT applied to a null comparison is not
		// true.
		if (textComparator == FilterComparator.Text.CONTAINS_NOT) {
			return Expr.or(Expr.isNull(property), Expr.not(contains));
		}
		return contains;
	}

	/**
	 * GREATER, LESS and the EQUAL default read only amountFrom, so when only amountTo is set they
	 * yield no condition.
	 */
	private Expression amountExpression() {
		if (amountFrom == null && amountTo == null) return null;
		FilterComparator.Amount comparator = amountComparator == null ? FilterComparator.Amount.EQUAL : amountComparator;
		switch (comparator) {
			case GREATER:
				return amountFrom == null ? null : Expr.gt("amount", amountFrom);
			case LESS:
				return amountFrom == null ? null : Expr.lt("amount", amountFrom);
			// BETWEEN may be open-ended: from 10 with to null gives amount >= 10, from null with
			// to 20 gives amount <= 20, and both together give 10 to 20 with both ends included.
			case BETWEEN:
				if (amountFrom == null) return Expr.le("amount", amountTo);
				if (amountTo == null) return Expr.ge("amount", amountFrom);
				return Expr.between("amount", amountFrom, amountTo);
			default:
				return amountFrom == null ? null : Expr.eq("amount", amountFrom);
		}
	}

	/**
	 * Compares against whole days through half-open ranges ending at nextDay, so a stored value
	 * with a time part inside the last day still matches.
	 */
	private static Expression dateExpression(String property, FilterComparator.Date comparator, java.sql.Date from, java.sql.Date to) {
		if (from == null && to == null) return null;
		FilterComparator.Date c = comparator == null ? FilterComparator.Date.BETWEEN : comparator;
		// The single-date comparators use from, or to when from is missing.
		java.sql.Date start = from != null ? from : to;
		switch (c) {
			case EQUAL:
				// EQUAL on day D becomes D <= value < D+1.
				return Expr.and(Expr.ge(property, start), Expr.lt(property, nextDay(start)));
			case GREATER:
				// GREATER means strictly after day D, so the range starts at D+1.
				return Expr.ge(property, nextDay(start));
			case LESS:
				return Expr.lt(property, start);
			default:
				// BETWEEN includes the whole end day: from null gives value < to+1, and to null
				// gives value >= from.
				if (from == null) return Expr.lt(property, nextDay(to));
				if (to == null) return Expr.ge(property, from);
				return Expr.and(Expr.ge(property, from), Expr.lt(property, nextDay(to)));
		}
	}

	/**
	 * Adds one calendar day in the JVM's default time zone through Calendar, which also rolls over
	 * month and year ends.
	 */
	private static java.sql.Date nextDay(java.util.Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return new java.sql.Date(c.getTimeInMillis());
	}

	/**
	 * Treats null as no condition: and(null, x) and and(x, null) are both x, so Expr.and is only
	 * built from two real parts.
	 */
	private static Expression and(Expression a, Expression b) {
		if (a == null) return b;
		if (b == null) return a;
		return Expr.and(a, b);
	}

	/**
	 * Maps a form index to its enum constant; a null, negative or too large index gives null,
	 * which clears the selection. E.g. index 2 on BookingDirection gives OUTGOING, and 3 gives
	 * null.
	 */
	private static <E extends Enum<E>> E byIndex(E[] values, Integer index) {
		return index == null || index < 0 || index >= values.length ? null : values[index];
	}

	/**
	 * Inverse of byIndex for forms: a null value is reported as -1, otherwise its ordinal.
	 */
	private static int index(Enum<?> e) {
		return e == null ? -1 : e.ordinal();
	}

	public Integer getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public boolean isFilterActive() {
		return filterActive;
	}

	public void setFilterActive(boolean filterActive) {
		this.filterActive = filterActive;
	}

	public java.sql.Date getBookingDateFrom() {
		return bookingDateFrom;
	}

	public void setBookingDateFrom(java.sql.Date bookingDateFrom) {
		this.bookingDateFrom = bookingDateFrom;
	}

	public java.sql.Date getBookingDateTo() {
		return bookingDateTo;
	}

	public void setBookingDateTo(java.sql.Date bookingDateTo) {
		this.bookingDateTo = bookingDateTo;
	}

	public FilterComparator.Date getBookingDateComparator() {
		return bookingDateComparator;
	}

	public int getBookingDateComparatorId() {
		return index(bookingDateComparator);
	}

	public void setBookingDateComparator(FilterComparator.Date comparator) {
		this.bookingDateComparator = comparator;
	}

	public void setBookingDateComparator(Integer index) {
		this.bookingDateComparator = byIndex(FilterComparator.Date.values(), index);
	}

	public java.sql.Date getValueDateFrom() {
		return valueDateFrom;
	}

	public void setValueDateFrom(java.sql.Date valueDateFrom) {
		this.valueDateFrom = valueDateFrom;
	}

	public java.sql.Date getValueDateTo() {
		return valueDateTo;
	}

	public void setValueDateTo(java.sql.Date valueDateTo) {
		this.valueDateTo = valueDateTo;
	}

	public FilterComparator.Date getValueDateComparator() {
		return valueDateComparator;
	}

	public int getValueDateComparatorId() {
		return index(valueDateComparator);
	}

	public void setValueDateComparator(Integer index) {
		this.valueDateComparator = byIndex(FilterComparator.Date.values(), index);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// Empty strings are stored as null, so getText returns null rather than an empty string.
		this.text = text == null || text.isEmpty() ? null : text;
	}

	public FilterComparator.Text getTextComparator() {
		return textComparator;
	}

	public int getTextComparatorId() {
		return index(textComparator);
	}

	public void setTextComparator(Integer index) {
		this.textComparator = byIndex(FilterComparator.Text.values(), index);
	}

	public BigDecimal getAmountFrom() {
		return amountFrom;
	}

	public void setAmountFrom(BigDecimal amountFrom) {
		this.amountFrom = amountFrom;
	}

	public BigDecimal getAmountTo() {
		return amountTo;
	}

	public void setAmountTo(BigDecimal amountTo) {
		this.amountTo = amountTo;
	}

	public FilterComparator.Amount getAmountComparator() {
		return amountComparator;
	}

	public int getAmountComparatorId() {
		return index(amountComparator);
	}

	public void setAmountComparator(Integer index) {
		this.amountComparator = byIndex(FilterComparator.Amount.values(), index);
	}

	public CmBookingFilter.BookingDirection getBookingDirection() {
		return bookingDirection;
	}

	public void setBookingDirection(Integer index) {
		this.bookingDirection = byIndex(BookingDirection.values(), index);
	}

	public CmBookingFilter.BookingType getBookingType() {
		return bookingType;
	}

	public int getBookingTypeId() {
		return index(bookingType);
	}

	public void setBookingType(Integer index) {
		this.bookingType = byIndex(BookingType.values(), index);
	}

	public String getBookingTypeText() {
		return bookingTypeText;
	}

	public void setBookingTypeText(String bookingTypeText) {
		this.bookingTypeText = bookingTypeText;
	}

	/** Stored by ordinal; forms pass the ordinal. */
	public static enum BookingDirection {
		/**
		 * Adding or reordering constants shifts every ordinal and so changes what stored rows and
		 * form indices mean.
		 */
		ALL, INCOMING, OUTGOING;
	}

	/** Stored by ordinal; forms pass the ordinal. */
	public static enum BookingType {
		/**
		 * Ordinals 1 to 3 are the types isBookingTypeWithTextField accepts, so reordering changes
		 * that check as well as stored rows.
		 */
		ALL, BOOKING_KEY, BOOKING_TEXT, PRIMANOTA, REVERSAL;
	}
}

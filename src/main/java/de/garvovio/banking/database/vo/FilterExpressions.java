package de.garvovio.banking.database.vo;

import io.ebean.Expr;
import io.ebean.Expression;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * The conditions the stored list filters build from their comparators. Dates count whole days; a
 * null comparator means BETWEEN for dates, CONTAINS for texts and EQUAL for amounts.
 */
final class FilterExpressions {

	private FilterExpressions() {
	}

	/** The comparator at that index of its values, or null for an index out of range. */
	static <E> E byIndex(E[] values, int index) {
		return index < 0 || index >= values.length ? null : values[index];
	}

	static Expression and(Expression a, Expression b) {
		if (a == null) return b;
		if (b == null) return a;
		return Expr.and(a, b);
	}

	/** The date condition, or null without dates. With LESS or GREATER the one date given counts. */
	static Expression date(String property, FilterComparator.Date comparator, java.util.Date from, java.util.Date to) {
		if (from == null && to == null) return null;
		java.util.Date start = from != null ? from : to;
		switch (comparator == null ? FilterComparator.Date.BETWEEN : comparator) {
			case EQUAL:
				return Expr.and(Expr.ge(property, day(start, 0)), Expr.lt(property, day(start, 1)));
			case GREATER:
				return Expr.ge(property, day(start, 1));
			case LESS:
				return Expr.lt(property, day(start, 0));
			default:
				if (from == null) return Expr.lt(property, day(to, 1));
				if (to == null) return Expr.ge(property, day(from, 0));
				return Expr.and(Expr.ge(property, day(from, 0)), Expr.lt(property, day(to, 1)));
		}
	}

	/** The text condition on one property, or null without text. */
	static Expression text(String property, FilterComparator.Text comparator, String value) {
		if (value == null || value.isEmpty()) return null;
		if (comparator == FilterComparator.Text.STARTS_WITH) return Expr.istartsWith(property, value);
		if (comparator == FilterComparator.Text.ENDS_WITH) return Expr.iendsWith(property, value);
		Expression contains = Expr.icontains(property, value);
		if (comparator == FilterComparator.Text.CONTAINS_NOT) return Expr.or(Expr.isNull(property), Expr.not(contains));
		return contains;
	}

	/** The text condition on any (with CONTAINS_NOT: on none) of two properties. */
	static Expression text(String property, String other, FilterComparator.Text comparator, String value) {
		Expression a = text(property, comparator, value);
		if (a == null) return null;
		Expression b = text(other, comparator, value);
		return comparator == FilterComparator.Text.CONTAINS_NOT ? Expr.and(a, b) : Expr.or(a, b);
	}

	/** The amount condition, or null without amounts. */
	static Expression amount(String property, FilterComparator.Amount comparator, BigDecimal from, BigDecimal to) {
		if (from == null && to == null) return null;
		switch (comparator == null ? FilterComparator.Amount.EQUAL : comparator) {
			case GREATER:
				return from == null ? null : Expr.gt(property, from);
			case LESS:
				return from == null ? null : Expr.lt(property, from);
			case BETWEEN:
				if (from == null) return Expr.le(property, to);
				if (to == null) return Expr.ge(property, from);
				return Expr.between(property, from, to);
			default:
				return from == null ? null : Expr.eq(property, from);
		}
	}

	/** The payment type condition, or null without a type. */
	static Expression pmtType(String property, FilterComparator.PaymentType comparator, PaymentTransferType.PmtType type) {
		if (type == null) return null;
		return comparator == FilterComparator.PaymentType.UNEQUAL ? Expr.ne(property, type) : Expr.eq(property, type);
	}

	private static java.sql.Timestamp day(java.util.Date date, int add) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, add);
		return new java.sql.Timestamp(c.getTimeInMillis());
	}
}

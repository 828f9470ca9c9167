package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.PagedList;
import io.ebean.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "cm_booking_filter")
public class CmBookingFilter {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private int amountComparator;
	private int amountComparatorId;
	private BigDecimal amountFrom;
	private BigDecimal amountTo;
	private FilterComparator.Date bookingDateComparator;
	private int bookingDateComparatorId;
	private java.sql.Date bookingDateFrom;
	private java.sql.Date bookingDateTo;
	private CmBookingFilter.BookingDirection bookingDirection;
	private int bookingType;
	private int bookingTypeId;
	private String bookingTypeText;
	@Transient
	private Expression expression;
	private boolean filterActive;
	private String text;
	private int textComparator;
	private int textComparatorId;
	private int valueDateComparator;
	private int valueDateComparatorId;
	private java.sql.Date valueDateFrom;
	private java.sql.Date valueDateTo;

	public CmBookingFilter() {
	}

	public CmBookingFilter(User user) {
		// IMPL-PENDING
	}

	public static CmBookingFilter getFilter(User user) {
		// IMPL-PENDING
		return null;
	}

	public static boolean isBookingTypeWithTextField(CmBookingFilter.BookingType bookingType) {
		// IMPL-PENDING
		return false;
	}

	public static boolean isBookingTypeWithTextField(int n) {
		// IMPL-PENDING
		return false;
	}

	public int getAmountComparator() {
		return amountComparator;
	}

	public int getAmountComparatorId() {
		return amountComparatorId;
	}

	public BigDecimal getAmountFrom() {
		return amountFrom;
	}

	public BigDecimal getAmountTo() {
		return amountTo;
	}

	public FilterComparator.Date getBookingDateComparator() {
		return bookingDateComparator;
	}

	public int getBookingDateComparatorId() {
		return bookingDateComparatorId;
	}

	public java.sql.Date getBookingDateFrom() {
		return bookingDateFrom;
	}

	public java.sql.Date getBookingDateTo() {
		return bookingDateTo;
	}

	public CmBookingFilter.BookingDirection getBookingDirection() {
		return bookingDirection;
	}

	public int getBookingType() {
		return bookingType;
	}

	public int getBookingTypeId() {
		return bookingTypeId;
	}

	public String getBookingTypeText() {
		return bookingTypeText;
	}

	public Expression getExpression() {
		return expression;
	}

	public String getText() {
		return text;
	}

	public int getTextComparator() {
		return textComparator;
	}

	public int getTextComparatorId() {
		return textComparatorId;
	}

	public int getValueDateComparator() {
		return valueDateComparator;
	}

	public int getValueDateComparatorId() {
		return valueDateComparatorId;
	}

	public java.sql.Date getValueDateFrom() {
		return valueDateFrom;
	}

	public java.sql.Date getValueDateTo() {
		return valueDateTo;
	}

	public boolean isFilterActive() {
		return filterActive;
	}

	public void reset() {
		// IMPL-PENDING
	}

	public void save() {
		DB.save(this);
	}

	public void setAmountComparator(int n) {
		this.amountComparator = n;
	}

	public void setAmountFrom(BigDecimal bigDecimal) {
		this.amountFrom = bigDecimal;
	}

	public void setAmountTo(BigDecimal bigDecimal) {
		this.amountTo = bigDecimal;
	}

	public void setBookingDateComparator(FilterComparator.Date date) {
		this.bookingDateComparator = date;
	}

	public void setBookingDateComparator(int n) {
		this.bookingDateComparator = n < 0 || n >= FilterComparator.Date.values().length ? null : FilterComparator.Date.values()[n];
	}

	public void setBookingDateFrom(java.sql.Date date) {
		this.bookingDateFrom = date;
	}

	public void setBookingDateTo(java.sql.Date date) {
		this.bookingDateTo = date;
	}

	public void setBookingDirection(int n) {
		this.bookingDirection = n < 0 || n >= CmBookingFilter.BookingDirection.values().length ? null : CmBookingFilter.BookingDirection.values()[n];
	}

	public void setBookingType(int n) {
		this.bookingType = n;
	}

	public void setBookingTypeText(String value) {
		this.bookingTypeText = value;
	}

	public void setFilterActive(boolean flag) {
		this.filterActive = flag;
	}

	public void setText(String value) {
		this.text = value;
	}

	public void setTextComparator(int n) {
		this.textComparator = n;
	}

	public void setValueDateComparator(int n) {
		this.valueDateComparator = n;
	}

	public void setValueDateFrom(java.sql.Date date) {
		this.valueDateFrom = date;
	}

	public void setValueDateTo(java.sql.Date date) {
		this.valueDateTo = date;
	}

	public Integer getId() {
		return id;
	}

	public static enum BookingDirection {
		;
	}

	public static enum BookingType {
		ALL;
	}
}

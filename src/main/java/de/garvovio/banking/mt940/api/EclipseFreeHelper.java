package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.CmBalance;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmBookingFilter;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.mt940.Messages;
import de.garvovio.banking.preferences.CmPreferenceConstants;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Null-safe readers and display texts of statements, bookings and balances. Missing amounts read
 * as zero; a missing balance or charges amount reads as null (the views show nothing for it, the
 * sums skip it).
 */
public final class EclipseFreeHelper {

	private EclipseFreeHelper() {
	}

	private static BigDecimal orZero(BigDecimal b) {
		return b == null ? BigDecimal.ZERO : b;
	}

	/**
	 * @return the value balance, with or without advices
	 */
	public static BigDecimal getBalance(CmBalance balance, boolean withAdvices) {
		if (balance == null) {
			return null;
		}
		return orZero(withAdvices ? balance.getValueBalanceWithAdvice() : balance.getValueBalance());
	}

	/**
	 * @return the value balance (with or without advices) when valueBalances is set, else the
	 *         booking balance
	 */
	public static BigDecimal getBalance(CmBalance balance, Boolean valueBalances, Boolean withAdvices) {
		if (balance == null) {
			return null;
		}
		return Boolean.TRUE.equals(valueBalances) ? getBalance(balance, Boolean.TRUE.equals(withAdvices)) : orZero(balance.getBookingBalance());
	}

	public static BigDecimal getOpeningBalance(CmStatement s) {
		return s == null ? BigDecimal.ZERO : orZero(s.getOpeningBalance());
	}

	public static BigDecimal getClosingBalance(CmStatement s) {
		return s == null ? BigDecimal.ZERO : orZero(s.getClosingBalance());
	}

	public static BigDecimal getSumCredit(CmStatement s) {
		return s == null ? BigDecimal.ZERO : orZero(s.getSumCredit());
	}

	public static BigDecimal getSumDebit(CmStatement s) {
		return s == null ? BigDecimal.ZERO : orZero(s.getSumDebit());
	}

	/**
	 * @return the booking date, or the statement's closing date for a booking without one
	 */
	public static Date getBookingDate(CmBooking b) {
		if (b.getBookingDate() != null) {
			return b.getBookingDate();
		}
		return b.getStatement() != null ? b.getStatement().getClosingDate() : null;
	}

	/**
	 * @return the value date, or the booking date for a booking without one
	 */
	public static Date getValueDate(CmBooking b) {
		return b.getValueDate() != null ? b.getValueDate() : getBookingDate(b);
	}

	public static BigDecimal getChargesAmount(CmBooking b) {
		return b.getChargesAmount();
	}

	public static String getChargesCurrencyCode(CmBooking b) {
		if (b.getChargesCurrency() != null) {
			return b.getChargesCurrency().getCurrencyCode();
		}
		return b.getCurrency() != null ? b.getCurrency().getCurrencyCode() : null;
	}

	/**
	 * "Statement 12/3", "Advice of 01.02.2025" or "camt.054 of 01.02.2025", depending on the kind
	 * and on what the statement carries.
	 */
	public static String getDisplayText(CmStatement s, Locale locale) {
		if (s == null) {
			return "";
		}
		Date date = s.getClosingDate() != null ? s.getClosingDate() : s.getCreationDate();
		String dateText = date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
		if (s.isDtiFile()) {
			return Messages.getString(locale, "EclipseFreeHelper.dtiFile", s.getFormatName(), dateText);
		}
		if (s.isAdvice()) {
			return Messages.getString(locale, "EclipseFreeHelper.advice", dateText);
		}
		Object number = s.getStatementNumberToDisplay();
		if (number == null) {
			return Messages.getString(locale, "EclipseFreeHelper.statementOfDate", dateText);
		}
		if (s.getPageNumber() != null) {
			return Messages.getString(locale, "EclipseFreeHelper.statementWithPage", String.valueOf(number), String.valueOf(s.getPageNumber()));
		}
		return Messages.getString(locale, "EclipseFreeHelper.statement", String.valueOf(number));
	}

	public static String getBookingTypeText(CmBookingFilter.BookingType type, Locale locale) {
		return Messages.getString(locale, "CmBookingFilter.BookingType." + type.name());
	}

	public static String getBookingDirectionText(CmBookingFilter.BookingDirection direction, Locale locale) {
		return Messages.getString(locale, "CmBookingFilter.BookingDirection." + direction.name());
	}

	/**
	 * @return the language set for automatic exports, or the default locale
	 */
	public static Locale getAutomaticExportLanguage(DatabasePreferenceStore store) {
		String language = store.getString(CmPreferenceConstants.AUTOMATIC_EXPORT_LANGUAGE);
		if (language == null || language.trim().isEmpty()) {
			return Locale.getDefault();
		}
		return Locale.forLanguageTag(language.trim());
	}
}

/*
 * Play form formatter that turns locale-formatted amount text into BigDecimal and prints
 * BigDecimal values back the same way.
 */
package controllers.util;

import de.garvovio.util.PaymentUtils;

import java.math.BigDecimal;
import java.util.Locale;

import play.data.format.Formatters;

/**
 * Formats BigDecimal fields as locale dependent amounts.
 */
public final class BigDecimalFormatter extends Formatters.SimpleFormatter<BigDecimal> {

	@Override
	public BigDecimal parse(String text, Locale locale) {
		// Characters that PaymentUtils treats as invalid are stripped first, so parseAmount sees
		// only the cleaned text.
		final String amountText = PaymentUtils.removeInvalidBigDecimalValues(text, locale);
		return PaymentUtils.parseAmount(amountText, locale);
	}

	@Override
	public String print(BigDecimal value, Locale locale) {
		return PaymentUtils.formatBigDecimal(value, locale, 2);
	}
}

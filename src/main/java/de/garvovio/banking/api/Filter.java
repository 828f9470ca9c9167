/*
 * Looks up the localized text of each comparator offered by the list filters, building the message
 * key from a fixed prefix for the comparator's kind followed by the enum constant's name.
 */
package de.garvovio.banking.api;

import java.util.Locale;

import de.garvovio.banking.database.vo.FilterComparator;

/**
 * Texts of the comparators the list filters offer.
 */
public final class Filter {

	private Filter() {
	}

	public static String getDateComparatorText(FilterComparator.Date comparator, Locale locale) {
		// A null comparator throws NullPointerException here, since name() is called before any
		// lookup.
		return BankingApiMessages.getString(locale, "Filter.dateComparator." + comparator.name());
	}

	public static String getAmountComparatorText(FilterComparator.Amount comparator, Locale locale) {
		return BankingApiMessages.getString(locale, "Filter.amountComparator." + comparator.name());
	}

	public static String getTextComparatorText(FilterComparator.Text comparator, Locale locale) {
		return BankingApiMessages.getString(locale, "Filter.textComparator." + comparator.name());
	}
}

package de.garvovio.banking.api;

import java.util.Locale;

/**
 * The column separators of CSV files the user can choose.
 */
public enum CsvColumnSeparator {
	SEMICOLON(';'),
	COMMA(','),
	TAB('\t');

	private final char separator;

	CsvColumnSeparator(char separator) {
		this.separator = separator;
	}

	public char getSeparator() {
		return separator;
	}

	public String getDescription(Locale locale) {
		return BankingApiMessages.getString(locale, "CsvColumnSeparator." + name());
	}
}

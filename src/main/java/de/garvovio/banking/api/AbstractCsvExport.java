/*
 * Writes items as semicolon-separated CSV through two subclass hooks, and rewrites cell values
 * flagged as formula-like text or malformed numbers. Every write overload ends in the Writer one,
 * which asks for an optional header line and then one line per item. Subclasses emit cells with
 * addCell, which uses the shared column counter to decide whether a separator goes before each
 * cell.
 */
package de.garvovio.banking.api;

import de.garvovio.util.Currency;
import de.garvovio.validation.RegularExpressions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AbstractCsvExport<DataType> {
	
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String COLUMN_SEPARATOR = ";";
	private int column;
	
	
	/**
	 * Input must not be null, since it is trimmed. A number is flagged when it fails the numeric
	 * pattern, and text is flagged when it matches the injection pattern.
	 */
	public static boolean isInputCsvInjection(String input, boolean isNumber)
	{
		if (isNumber)
		{
			return !RegularExpressions.NUMBER_OR_DECIMALS.getPattern().matcher(input.trim()).matches();
		} else return RegularExpressions.INJECTION_CSV.getPattern().matcher(input.trim()).matches();
	}
	
	public static String prepareInputForCSV(String input, boolean isNumber)
	{
		String goodInput = input;
		
		if (isNumber)
		{
			// Strips letters, whitespace and most ASCII punctuation, keeping digits, '+', '-', ','
			// and '.'.
			goodInput = input.replaceAll("[A-Za-z]", "").replaceAll("\\p{Space}", "");
			goodInput = goodInput.replaceAll("[!\"#$%&\'()*\\/:;<=>?@\\^_`{|}~]", "");
			
			goodInput = goodInput.replace("[", "");
			goodInput = goodInput.replace("]", "");
			goodInput = goodInput.replace("\\", "");
			
			// A sign survives only in first position: "-12-3" becomes "-123" and "1+2" becomes
			// "12".
			if (goodInput.length() > 1) 
			{
				String newGoodInput = goodInput.substring(1).replaceAll("[+-]", "");
				goodInput = goodInput.substring(0, 1) + newGoodInput;
			}
		} else {
			// Text gets its inner quotes doubled and an apostrophe after the opening quote, so
			// =SUM(A1) is written as "'=SUM(A1)" and no longer starts with '='.
			goodInput = input.replace( "\"", "\"\"");
			goodInput = "\"'" + goodInput + "\"";
		}
		return goodInput;
	}
	
	public static String correctInputForCSV(String input, boolean isNumber)
	{
		if (isInputCsvInjection(input, isNumber))
		{
			return prepareInputForCSV(input, isNumber);
		} else return input;
	}

	public final void write(final File file, final Iterable<DataType> items) throws IOException {
		try (final PrintWriter writer = new PrintWriter(file)) {
			write(writer, items);
		}
	}
	
	public final void write(final OutputStream outputStream, final Iterable<DataType> items) throws IOException {
		// The wrapper uses the default charset and is left open, as is the caller's stream; the
		// closing flush pushes buffered text through.
		write(new OutputStreamWriter(outputStream), items);
	}
	
	public final void write(final Writer writer, final Iterable<DataType> items) throws IOException {
		// Items are separated by line breaks, not terminated by them, so the output has no line
		// break after the last item.
		if(writeHeader(writer)) {
			startNewLine(writer);
		}
		boolean firstLine = true;
		for(DataType item : items) {
			if(!firstLine) {
				writer.append(LINE_SEPARATOR);
			}
			// The counter restarts only when writeItem returns true, so the next line's first cell
			// gets no leading separator.
			if(writeItem(writer, item)) {
				column = 0;
			}
			firstLine = false;
		}
		writer.flush();
	}
		
	protected final void startNewLine(final Writer writer) throws IOException {
		writer.append(LINE_SEPARATOR);
		column = 0;
	}

	protected final String formatDate(final Date date, final Locale locale) throws IOException {
		if(date != null) {
			return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
		}
		return null;
	}

	protected final String formatAmount(final BigDecimal amount, final Currency currency, final Locale locale) throws IOException {
		if(amount != null) {
			// 1234.5 with no currency in Locale.GERMANY gives "1.234,50", because two fraction
			// digits are the minimum.
			final NumberFormat nf = NumberFormat.getInstance(locale);
			if(currency != null) {
				nf.setMinimumFractionDigits(currency.getDefaultFractionDigits());
			} else {
				nf.setMinimumFractionDigits(2);
			}
			return nf.format(amount);
		}
		return null;
	}

	protected final void addCell(final Writer writer, final String info) throws IOException {
		addCell(writer, info, false);
	}

	/**
	 * A null info still adds the separator and counts as a column, so later cells keep their
	 * place. Text is put in quotes only when it contains the column separator, a quote or a line break.
	 */
	protected final void addCell(final Writer writer, final String info, boolean isNumber) throws IOException {
		if(column>0) {
			writer.append(COLUMN_SEPARATOR);
		}
		if(info != null) {
			if (isInputCsvInjection(info, isNumber))
			{
				writer.append(prepareInputForCSV(info, isNumber));
			} else {
				// Quotes are doubled before the test, so any quote in the value also forces the
				// whole cell into quotes.
				String repInfo = info.replace( "\"", "\"\"");
				if(repInfo.contains(COLUMN_SEPARATOR) || repInfo.contains("\"") || repInfo.contains("\n") || repInfo.contains("\r")) {
					writer.append('"').append(repInfo).append('"');
				} else {
					writer.append(repInfo);
				}
			}
		}
		column++;
	}

	protected abstract boolean writeHeader(Writer writer) throws IOException;
	
	protected abstract boolean writeItem(Writer writer, DataType item) throws IOException;

}

/*
 * Builds a PDF table of customer protocol entries. The constructor creates the table with five
 * columns, or six with the host, sets their widths and writes one bold header row. Each addEntry
 * call then appends one row of small cells in the same column order, and getHacTable hands out the
 * table to be placed in a document.
 */
package de.garvovio.format.iso20022.pain00200103;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.ResourceBundle;

import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFElement;
import de.garvovio.pdf.PDFException;

/**
 * Prints protocol entries as a table: time, action, order, customer and user, result with the
 * additional information, and optionally the host.
 */
public class Hac2Pdf {

	private final boolean withHost;
	private final Locale locale;
	private final BLTable<?> table;

	/**
	 * @param withHost whether a column shows the host ID of the bank
	 */
	public Hac2Pdf(boolean withHost, Locale locale) {
		this.withHost = withHost;
		this.locale = locale;
		// Every row must add exactly this many cells, in the header order, or the later cells
		// shift into the wrong columns.
		this.table = PDFCreator.getInstance().createTable(withHost ? 6 : 5);
		ResourceBundle bundle = ResourceBundle.getBundle("de.garvovio.format.ptk2.Protocol", locale);
		try {
			if (withHost) {
				// Both width sets add up to 100, so the widths act as shares of the table width.
				table.setWidths(12, 14, 14, 14, 36, 10);
			} else {
				table.setWidths(14, 16, 16, 14, 40);
			}
			table.setHeaderRows(1);
			for (String key : new String[] { "TABLE_TIME", "TABLE_ACTION", "TABLE_ORDER", "TABLE_CUSTOMER", "TABLE_RESULT" }) {
				table.addCell(bundle.getString(key), BLFont.FONT_BOLD);
			}
			if (withHost) {
				table.addCell(bundle.getString("TABLE_HOST"), BLFont.FONT_BOLD);
			}
		} catch (PDFException e) {
			// PDF errors are rethrown unchecked, so neither the constructor nor addEntry declares
			// a checked exception.
			throw new IllegalStateException(e);
		}
	}

	public void addEntry(HAC30Entry entry) {
		String time;
		try {
			time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale).format(TimeStamp.fromString(entry.timeStamp));
		} catch (ParseException | NullPointerException e) {
			// A null or unparsable timestamp is shown as its raw text, or as an empty cell if it
			// is null.
			time = entry.timeStamp != null ? entry.timeStamp : "";
		}
		StringBuilder order = new StringBuilder();
		append(order, entry.getOrderType());
		// The file format of an EBICS 2 order wins over the business transaction format, as in the
		// entry's own text form.
		append(order, entry.fileFormat != null ? entry.fileFormat : entry.btf != null ? entry.btf.toString() : null);
		append(order, entry.orderId);
		StringBuilder customer = new StringBuilder();
		append(customer, entry.partnerId);
		append(customer, entry.userId);
		StringBuilder result = new StringBuilder();
		// getReasonMessage gives null for a missing or unknown code, so the raw code is shown
		// instead; a null code adds nothing.
		String reason = HAC30Entry.getReasonMessage(locale, entry.getRsn(), entry.getAction());
		append(result, reason != null ? reason : entry.getRsn());
		if (entry.addtlInfs != null) {
			// The line break is added only after a reason, so additional information alone does
			// not start with an empty line.
			if (result.length() > 0) {
				result.append('\n');
			}
			result.append(entry.addtlInfs.trim());
		}
		try {
			table.addCell(time, BLFont.FONT_SMALL);
			table.addCell(HAC30Entry.getActionRepresentation(locale, entry.getAction()), BLFont.FONT_SMALL);
			table.addCell(order.toString(), BLFont.FONT_SMALL);
			table.addCell(customer.toString(), BLFont.FONT_SMALL);
			table.addCell(result.toString(), BLFont.FONT_SMALL);
			if (withHost) {
				table.addCell(entry.hostId, BLFont.FONT_SMALL);
			}
		} catch (PDFException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Skips null and empty values and joins the rest with single spaces, e.g. "CCT", null, "A001"
	 * gives "CCT A001".
	 */
	private static void append(StringBuilder sb, String value) {
		if (value != null && !value.isEmpty()) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(value);
		}
	}

	public PDFElement<?> getHacTable() {
		return table;
	}
}

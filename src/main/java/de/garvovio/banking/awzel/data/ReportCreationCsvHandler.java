/*
 * Turns AWV entries into semicolon-separated CSV rows: startReport writes the header,
 * addReportEntry writes one row per position, and endReport flushes the buffered text. Calls go in
 * that order, and rows may stay in the buffer until endReport runs.
 */
package de.garvovio.banking.awzel.data;

import de.garvovio.banking.database.vo.AwzelDirInvEntry;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.AwzelParticipantContactPerson;
import de.garvovio.banking.database.vo.AwzelTransitEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes AWV entries as CSV, separated by semicolons: reporter, month, category, service code,
 * then per position description (purpose, ware or security), ISIN and pieces, amount in thousand
 * euros (negative for cancellations), country, amount reference and settlement key.
 */
public final class ReportCreationCsvHandler implements ReportCreationHandler {

	private final EncodingBufferedWriter writer;

	public ReportCreationCsvHandler(OutputStream out) {
		// Text goes out as ISO-8859-1, one byte per character, so the file is not UTF-8.
		this.writer = new EncodingBufferedWriter(out, StandardCharsets.ISO_8859_1);
	}

	@Override
	public void startReport(AwzelParticipantContactPerson sender, AwzelParticipantContactPerson originator, AwzelParticipantContactPerson addressee,
			String comment) throws IOException {
		// The participants and the comment are not part of the CSV form; only this header is
		// written, and its column order must match the order in which line() joins the cells.
		writer.appendData("FIRMENNR;MELDETERMIN;BELEGART;KENNZAHL;BEZEICHNUNG;ISIN;STUECK;BETRAG;LAND;BETRAGSREF;VERRKZ\r\n");
	}

	@Override
	public void addReportEntry(AwzelEntry entry, int month, int year) throws IOException {
		// Without a reporter or a company, the cell is left empty, since cell() turns null into
		// "".
		String reporter = entry.getEntryReporter() != null && entry.getEntryReporter().getCompany() != null
				? entry.getEntryReporter().getCompany().getInstituteId() : null;
		// Year and month are zero-padded to four and two digits and joined by a hyphen; this
		// prefix is shared by every row of the entry.
		String prefix = cell(reporter) + ";" + String.format("%1$04d-%2$02d", year, month) + ";" + cell(entry.getCategory()) + ";"
				+ cell(entry.getServiceCode()) + ";";
		boolean cancellation = entry.isCancellation();
		// Only the branch that matches the type runs. An entry of another type, or one whose
		// position data is null, writes no row.
		if (entry.getType() == AwzelEntry.EntryType.DIKA && entry.getDikaEntry() != null) {
			line(prefix, entry.getDikaEntry().getPurpose(), null, null, entry.getDikaEntry().getAmountInEurDouble(), entry.getDikaEntry().getCountryCode(),
					entry.getDikaEntry().getReferenceAmount(), entry.getDikaEntry().getSettlementKey(), cancellation);
		} else if (entry.getType() == AwzelEntry.EntryType.TRANSIT && entry.getTransitEntries() != null) {
			for (AwzelTransitEntry t : entry.getTransitEntries()) {
				// Code and name are joined with a space, and a null part comes out as the text
				// "null".
				line(prefix, t.getWareCode() + " " + t.getWareName(), null, null, t.getAmountInEurDouble(), t.getCountryCode(), t.getReferenceAmount(),
						t.getSettlementKey(), cancellation);
			}
		} else if (entry.getType() == AwzelEntry.EntryType.DIRINV && entry.getDirInvEntries() != null) {
			for (AwzelDirInvEntry d : entry.getDirInvEntries()) {
				// The piece count gets the same minus sign as the amount on a cancellation.
				line(prefix, d.getLabel(), d.getIsin(), (cancellation ? "-" : "") + d.getStockNumber(), d.getAmountInEurDouble(), d.getCountryCode(),
						d.getReferenceAmount(), d.getSettlementKey(), cancellation);
			}
		}
	}

	private void line(String prefix, String description, String isin, String pieces, Double amountInEur, String country, String reference,
			Character settlementKey, boolean cancellation) throws IOException {
		// The amount is rounded to whole thousands, so 12499.0 gives 12 and 12500.0 gives 13. A
		// cancellation that rounds to zero comes out as "-0".
		String amount = amountInEur == null ? "" : (cancellation ? "-" : "") + Math.round(amountInEur / 1000.0);
		writer.appendData(prefix + cell(description) + ";" + cell(isin) + ";" + cell(pieces) + ";" + amount + ";" + cell(country) + ";" + cell(reference)
				+ ";" + cell(settlementKey) + "\r\n");
	}

	private static String cell(Object value) {
		if (value == null) {
			return "";
		}
		// Line breaks become spaces so that a value cannot split its row.
		String s = String.valueOf(value).replace("\r", " ").replace("\n", " ");
		// A value with a semicolon or quote is quoted, with inner quotes doubled: a"b;c becomes
		// "a""b;c".
		return s.contains(";") || s.contains("\"") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
	}

	@Override
	public void endReport() throws IOException {
		// Only flushes; the caller still owns the stream and must close it.
		writer.flush();
	}
}

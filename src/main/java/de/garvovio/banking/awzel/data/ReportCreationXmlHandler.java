/*
 * Writes a report as indented XML text into an output stream: startReport writes the declaration,
 * opens the root element with fixed namespace and header attributes and writes the sender,
 * originator and addressee blocks; addReportEntry appends one report element per entry; endReport
 * closes the root and flushes. Calls must come in that order, because the root opened in
 * startReport is closed only in endReport. Each tag is built in a StringBuilder and handed to the
 * writer, and the shared indent counter sets how many tabs start each new line. Text content and
 * some attribute values pass through an escaper that replaces markup characters and collapses
 * whitespace.
 */
package de.garvovio.banking.awzel.data;

import de.garvovio.banking.database.vo.AwzelDikaEntry;
import de.garvovio.banking.database.vo.AwzelDirInvEntry;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.AwzelParticipantContactPerson;
import de.garvovio.banking.database.vo.AwzelTransitEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serializes all input without validation or consistency checking. Writes a
 * byte stream using a buffer, so do not forget to call {@link #endReport()},
 * which flushes it.
 */
public final class ReportCreationXmlHandler implements ReportCreationHandler {

	/**
	 * The same charset encodes the bytes and is named in the XML declaration, so both stay in
	 * step.
	 */
	private static final Charset ENCODING = Charset.forName("ISO-8859-1");

	/**
	 * The pattern has no zone part, so timestamps are written in the JVM's default time zone.
	 */
	private static final DateFormat XML_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private final EncodingBufferedWriter writer;

	/**
	 * Number of elements currently open; openElement raises it and closeElement lowers it, so it
	 * is also the tab depth of the next line.
	 */
	private int indent;

	public ReportCreationXmlHandler(OutputStream out) {
		this.writer = new EncodingBufferedWriter(out, ENCODING);
	}

	@Override
	public void startReport(AwzelParticipantContactPerson sender, AwzelParticipantContactPerson originator, AwzelParticipantContactPerson addressee, String comment) throws IOException {
		// The declaration ends with a newline and the next tag starts with its own newline, so a
		// blank line follows it.
		writer.appendData("<?xml version=\"1.0\" encoding=\"");
		writer.appendData(ENCODING.displayName());
		writer.appendData("\"?>\n");
		
		openElement("LIEFERUNG-AWZEL", 
				new Attribute("xmlns", "http://www.bundesbank.de/xmw/2003-01-01"),
				new Attribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance"),
				new Attribute("xsi:schemaLocation", "http://www.bundesbank.de/xmw/2003-01-01 BbkXmwAwzel.xsd"),
				new Attribute("version", "1.0"),
				new Attribute("erstellzeit", XML_DATE_FORMAT.format(new Date())),
				new Attribute("stufe", "Produktion"),
				new Attribute("bereich", "Statistik")
				);
		
		// A null participant is skipped by writeAddress, so any of the three address blocks may be
		// absent.
		writeAddress("ABSENDER", sender);
		writeAddress("ERSTELLER", originator);
		writeAddress("ADRESSAT", addressee);
		if (comment != null) {
			writeElement("KOMMENTAR", comment);
		}
	}

	@Override
	public void addReportEntry(AwzelEntry entry, int month, int year) throws IOException {
		// Each report element gets its own creation time, taken when this method runs.
		openElement("MELDUNG", new Attribute("erstellzeit", XML_DATE_FORMAT.format(new Date())));
		writeAddress("MELDEPFLICHTIGER", entry.getEntryReporter());
		if (entry.getComment() != null) {
			writeElement("KOMMENTAR", entry.getComment());
		}
		// The year is zero-padded to four digits and the month to two; neither is range-checked,
		// so year 987 and month 11 give "0987-11".
		writeElement("MELDETERMIN", String.format("%1$04d-%2$02d", year, month));  // "2010-03"
		if (entry.getReportReference() != null) {
			writeElement("MELDUNGSREF", entry.getReportReference());
		}
		// VDR_04 is written even when the type matches no branch or the chosen writer finds no
		// data, leaving an empty element.
		openElement("VDR_04");
		if (entry.getType() == AwzelEntry.EntryType.DIKA) {
			writeDikaEntry(entry);
		}
		else if (entry.getType() == AwzelEntry.EntryType.TRANSIT) {
			writeTransitEntry(entry);
		}
		else if (entry.getType() == AwzelEntry.EntryType.DIRINV) {
			writeDirinvEntry(entry);
		}
		closeElement("VDR_04");
		closeElement("MELDUNG");
	}

	@Override
	public void endReport() throws IOException {
		// Closes the root opened in startReport; after it indent is back to zero.
		closeElement("LIEFERUNG-AWZEL");
		writer.appendData("\n");
		writer.flush();
	}

	private void writeAddress(String tagname, AwzelParticipantContactPerson participant) throws IOException {
		if (participant == null) {
			return;
		}
		
		// Street wins over post office box: when both are set, only STRASSE is written.
		openElement(tagname);
		if (participant.getCompany() != null && participant.getCompany().getInstituteId() != null) {
			writeElement("FIRMENNR", participant.getCompany().getInstituteId());
		}
		if (participant.getCompany() != null && participant.getCompany().getName() != null) {
			writeElement("NAME", participant.getCompany().getName());
		}
		if (participant.getCompany() != null && participant.getCompany().getStreet() != null) {
			writeElement("STRASSE", participant.getCompany().getStreet());
		}
		else if (participant.getCompany() != null && participant.getCompany().getPostOfficeBox() != null) {
			writeElement("POSTFACH", participant.getCompany().getPostOfficeBox());
		}
		if (participant.getCompany() != null && participant.getCompany().getZipCode() != null) {
			writeElement("PLZ", participant.getCompany().getZipCode());
		}
		if (participant.getCompany() != null && participant.getCompany().getTown() != null) {
			writeElement("ORT", participant.getCompany().getTown());
		}
		if (participant.getCompany() != null && participant.getCompany().getCountry() != null) {
			writeElement("LAND", participant.getCompany().getCountry());
		}
		// KONTAKT is always written, even if every contact field is null, in which case it has no
		// children.
		openElement("KONTAKT");
		if (participant.getTitle() != null) {
			writeElement("ANREDE", participant.getTitle());
		}
		if (participant.getFirstName() != null) {
			writeElement("VORNAME", participant.getFirstName());
		}
		if (participant.getSurname() != null) {
			writeElement("ZUNAME", participant.getSurname());
		}
		if (participant.getDepartment() != null) {
			writeElement("ABTEILUNG", participant.getDepartment());
		}
		if (participant.getPhone() != null) {
			writeElement("TELEFON", participant.getPhone());
		}
		if (participant.getFax() != null) {
			writeElement("FAX", participant.getFax());
		}
		if (participant.getEmail() != null) {
			writeElement("EMAIL", participant.getEmail());
		}
		if (participant.getExtranetId() != null) {
			writeElement("EXTRANET-ID", participant.getExtranetId());
		}
		closeElement("KONTAKT");
		closeElement(tagname);
	}

	private void writeDikaEntry(AwzelEntry entry) throws IOException {
		AwzelDikaEntry dikaEntry = entry.getDikaEntry();
		if (dikaEntry == null) {
			return;
		}
		
		// The purpose text is escaped before becoming an attribute, while category and service
		// code are passed unescaped.
		openElement("DIKAPPOSTEN", 
				new Attribute("belegart", entry.getCategory()), 
				new Attribute("kennzahl", entry.getServiceCode()), 
				new Attribute("zahlungszweck", appendRawDataToStringBuilder(new StringBuilder(), dikaEntry.getPurpose())));
		writeAmount(dikaEntry.getAmountInEurDouble(), dikaEntry.getCountryCode(), dikaEntry.getReferenceAmount(), dikaEntry.getSettlementKey(), entry.isCancellation());
		closeElement("DIKAPPOSTEN");
	}

	private void writeTransitEntry(AwzelEntry awzelEntry) throws IOException {
		// An empty or null list writes nothing at all, not even the TRANSITPOSTEN wrapper.
		if (awzelEntry.getTransitEntries() == null || awzelEntry.getTransitEntries().size() == 0) {
			return;
		}
		
		openElement("TRANSITPOSTEN", 
				new Attribute("belegart", awzelEntry.getCategory()), 
				new Attribute("kennzahl", awzelEntry.getServiceCode()));
		for (AwzelTransitEntry entry : awzelEntry.getTransitEntries()) {
			openElement("TRANSIT", 
					new Attribute("warencode", entry.getWareCode()), 
					new Attribute("warenbez", appendRawDataToStringBuilder(new StringBuilder(), entry.getWareName())));
			writeAmount(entry.getAmountInEurDouble(), entry.getCountryCode(), entry.getReferenceAmount(), entry.getSettlementKey(), awzelEntry.isCancellation());
			closeElement("TRANSIT");
		}
		closeElement("TRANSITPOSTEN");
	}

	private void writeDirinvEntry(AwzelEntry awzelEntry) throws IOException {
		if (awzelEntry.getDirInvEntries() == null || awzelEntry.getDirInvEntries().size() == 0) {
			return;
		}
		
		openElement("DIRINVPOSTEN", 
				new Attribute("belegart", awzelEntry.getCategory()), 
				new Attribute("kennzahl", awzelEntry.getServiceCode()));
		for (AwzelDirInvEntry entry : awzelEntry.getDirInvEntries()) {
			openElement("WERTPAPIER", 
					new Attribute("isin", entry.getIsin()), 
					new Attribute("bezeichnung", appendRawDataToStringBuilder(new StringBuilder(), entry.getLabel())));
			StringBuilder stockNumberBuilder = new StringBuilder();
			// A cancellation marks the piece count negative the same way writeAmount marks the
			// amount.
			if (awzelEntry.isCancellation()) {
				stockNumberBuilder.append('-');
			}
			stockNumberBuilder.append(entry.getStockNumber());
			writeElement("STUECK", stockNumberBuilder.toString());
			writeAmount(entry.getAmountInEurDouble(), entry.getCountryCode(), entry.getReferenceAmount(), entry.getSettlementKey(), awzelEntry.isCancellation());
			closeElement("WERTPAPIER");
		}
		closeElement("DIRINVPOSTEN");
	}

	private void writeAmount(Double amountInEur, String countryCode, String amountReference, Character settlementKey, boolean cancellation) throws IOException {
		StringBuilder amountBuilder = new StringBuilder();
		if (cancellation) {
			amountBuilder.append('-');
		}
		// The amount is divided by 1000 and rounded half up, e.g. 12345.0 becomes 12 and 12500.0
		// becomes 13; amountInEur must not be null, since the division unboxes it.
		amountBuilder.append(Math.round(amountInEur / 1000.0));  // with scale = 3
		writeElement("BETRAG", amountBuilder.toString(), 
				new Attribute("land", countryCode), 
				new Attribute("betragsref", appendRawDataToStringBuilder(new StringBuilder(), amountReference)), 
				new Attribute("verrkz", settlementKey));
	}

	private void openElement(String tagname, Attribute... attributes) throws IOException {
		StringBuilder builder = new StringBuilder();
		appendNewLineToStringBuilder(builder);
		builder.append('<');
		builder.append(tagname);
		if (attributes != null) {
			for (Attribute attribute : attributes) {
				attribute.appendToStringBuilder(builder);
			}
		}
		builder.append('>');
		
		writer.appendData(builder);
		
		// Incremented after the tag is written, so the open tag sits at the parent's depth and its
		// children one tab deeper.
		indent++;
	}

	private void closeElement(String tagname) throws IOException {
		StringBuilder builder = new StringBuilder();
		// Decremented before the newline so the closing tag lines up with its opening tag; calls
		// must pair with openElement in nested order, as nothing here checks the tag names.
		indent--;
		appendNewLineToStringBuilder(builder);
		
		builder.append('<');
		builder.append('/');
		builder.append(tagname);
		builder.append('>');
		
		writer.appendData(builder);
	}

	private void writeElement(String tagname, String content, Attribute... attributes) throws IOException {
		StringBuilder builder = new StringBuilder();
		appendNewLineToStringBuilder(builder);
		builder.append('<');
		builder.append(tagname);
		if (attributes != null) {
			for (Attribute attribute : attributes) {
				attribute.appendToStringBuilder(builder);
			}
		}
		// Null content gives a self-closing tag such as "<TAG />"; an empty string instead gives
		// "<TAG></TAG>".
		if (content == null) {
			builder.append(' ');
			builder.append('/');
			builder.append('>');
		}
		else {
			builder.append('>');
			// Content is trimmed first, so leading and trailing whitespace vanish and only inner
			// runs are collapsed.
			appendRawDataToStringBuilder(builder, content.trim());
			builder.append('<');
			builder.append('/');
			builder.append(tagname);
			builder.append('>');
		}
		
		writer.appendData(builder);
	}

	private StringBuilder appendNewLineToStringBuilder(StringBuilder builder) {
		builder.append('\n');
		for (int i = 0; i < indent; i++) {
			builder.append('\t');
		}
		return builder;
	}

	private StringBuilder appendRawDataToStringBuilder(StringBuilder builder, CharSequence rawData) {
		if (rawData == null) {
			return builder;
		}
		for (int i = 0; i < rawData.length(); i++) {
			if (rawData.charAt(i) == '<') {
				builder.append("&lt;");
			}
			else if (rawData.charAt(i) == '>') {
				builder.append("&gt;");
			}
			else if (rawData.charAt(i) == '&') {
				builder.append("&amp;");
			}
			else if (rawData.charAt(i) == '"') {
				builder.append("&quot;");
			}
			else if (rawData.charAt(i) == '\'') {
				builder.append("&apos;");
			}
			else if (rawData.charAt(i) == ' ' || rawData.charAt(i) == '\t' || rawData.charAt(i) == '\r' || rawData.charAt(i) == '\n') {
				// collapse runs of whitespace into a single space
				if (builder.length() == 0 || builder.charAt(builder.length() - 1) != ' ') {
					builder.append(' ');
				}
			}
			else {
				builder.append(rawData.charAt(i));
			}
		}
		return builder;
	}

	
	private static final class Attribute {
		
		private final String name;
		
		private final String value;

		public Attribute(String name, String value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * Used for non-String values such as Character; a null value stays null so the attribute
		 * is later omitted.
		 */
		public Attribute(String name, Object value) {
			this.name = name;
			if (value != null) {
				this.value = String.valueOf(value);
			}
			else {
				this.value = null;
			}
		}
		
		public StringBuilder appendToStringBuilder(StringBuilder builder) {
			// Null or empty values write no attribute at all, so optional attributes need no check
			// at the call site.
			if (value == null || value.length() == 0) {
				return builder;
			}
			builder.append(' ');
			builder.append(name);
			builder.append('=');
			builder.append('"');
			// attribute values are truncated to 80 characters
			if (value.length() > 80) {
				int end = 80;
				// Truncation works on the already escaped text; if the last '&' at or before index
				// 79 has its ';' at index 80 or later, the cut moves to before the '&' so no
				// entity is split. E.g. "&amp;" starting at 78 ends at 82, so only 78 characters
				// are kept; an '&' with no later ';' leaves the cut at 80.
				int amp = value.lastIndexOf('&', 79);
				if (amp >= 0 && value.indexOf(';', amp) >= 80) {
					end = amp;
				}
				builder.append(value, 0, end);
			}
			else {
				builder.append(value);
			}
			builder.append('"');
			return builder;
		}
		
	}
	
}

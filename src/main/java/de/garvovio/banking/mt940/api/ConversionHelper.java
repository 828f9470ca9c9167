/*
 * Provides the field catalogues, separator labels, default date pattern and default conversions
 * used for export formats, and moves a conversion to and from a small XML document. Separators
 * chosen in a form are mapped through locale-specific labels, so getSeparator needs the form's
 * locale. createDefaultConversions uses defaultConversionsExist and defaultNames to add the two
 * default conversions only where a tenant lacks them, matching names in every available locale.
 * exportConversion and importConversion form a round trip in which fields travel by enum name and
 * empty attributes stand for missing settings.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.database.vo.Conversion;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.mt940.Messages;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Field lists, separators, default definitions and the XML exchange format of conversions
 * (export formats).
 */
public final class ConversionHelper {

	/** Fields of a statement conversion: statement and account fields, then the booking fields. */
	public static final Conversion.Field[] statementFields = {
			Conversion.Field.ACCOUNT_NAME, Conversion.Field.ACCOUNT_NUMBER, Conversion.Field.BANK_CODE, Conversion.Field.IBAN,
			Conversion.Field.BIC, Conversion.Field.CURRENCY, Conversion.Field.STATEMENT_NUMBER, Conversion.Field.STATEMENT_DATE,
			Conversion.Field.OPENING_BALANCE, Conversion.Field.CLOSING_BALANCE, Conversion.Field.SUM_CREDIT, Conversion.Field.SUM_DEBIT,
			Conversion.Field.COUNT_CREDIT, Conversion.Field.COUNT_DEBIT, Conversion.Field.BOOKING_DATE, Conversion.Field.VALUE_DATE,
			Conversion.Field.AMOUNT, Conversion.Field.DEBIT_CREDIT, Conversion.Field.COUNTER_PARTY, Conversion.Field.COUNTER_PARTY_ACCOUNT,
			Conversion.Field.COUNTER_PARTY_BANK_CODE, Conversion.Field.PURPOSE, Conversion.Field.BOOKING_TEXT, Conversion.Field.BOOKING_KEY,
			Conversion.Field.GVC, Conversion.Field.PRIMANOTA, Conversion.Field.END_TO_END_ID, Conversion.Field.MANDATE_REFERENCE,
			Conversion.Field.CREDITOR_ID, Conversion.Field.CUSTOMER_REFERENCE, Conversion.Field.BANK_REFERENCE, Conversion.Field.BALANCE };

	/** Fields of a booking conversion. */
	public static final Conversion.Field[] bookingFields = {
			Conversion.Field.ACCOUNT_NAME, Conversion.Field.ACCOUNT_NUMBER, Conversion.Field.BANK_CODE, Conversion.Field.IBAN,
			Conversion.Field.CURRENCY, Conversion.Field.STATEMENT_NUMBER, Conversion.Field.BOOKING_DATE, Conversion.Field.VALUE_DATE,
			Conversion.Field.AMOUNT, Conversion.Field.DEBIT_CREDIT, Conversion.Field.COUNTER_PARTY, Conversion.Field.COUNTER_PARTY_ACCOUNT,
			Conversion.Field.COUNTER_PARTY_BANK_CODE, Conversion.Field.PURPOSE, Conversion.Field.BOOKING_TEXT, Conversion.Field.BOOKING_KEY,
			Conversion.Field.GVC, Conversion.Field.PRIMANOTA, Conversion.Field.END_TO_END_ID, Conversion.Field.MANDATE_REFERENCE,
			Conversion.Field.CREDITOR_ID, Conversion.Field.CUSTOMER_REFERENCE, Conversion.Field.BANK_REFERENCE, Conversion.Field.BALANCE };

	/**
	 * Columns, in order, of the default statement conversion built by createDefaultConversions;
	 * all of them are also in statementFields.
	 */
	private static final Conversion.Field[] DEFAULT_STATEMENT_FIELDS = {
			Conversion.Field.ACCOUNT_NAME, Conversion.Field.IBAN, Conversion.Field.STATEMENT_NUMBER, Conversion.Field.STATEMENT_DATE,
			Conversion.Field.BOOKING_DATE, Conversion.Field.VALUE_DATE, Conversion.Field.AMOUNT, Conversion.Field.CURRENCY,
			Conversion.Field.COUNTER_PARTY, Conversion.Field.COUNTER_PARTY_ACCOUNT, Conversion.Field.PURPOSE, Conversion.Field.BALANCE };

	/**
	 * Columns, in order, of the default booking conversion; all of them are also in bookingFields.
	 */
	private static final Conversion.Field[] DEFAULT_BOOKING_FIELDS = {
			Conversion.Field.ACCOUNT_NAME, Conversion.Field.IBAN, Conversion.Field.BOOKING_DATE, Conversion.Field.VALUE_DATE,
			Conversion.Field.AMOUNT, Conversion.Field.CURRENCY, Conversion.Field.COUNTER_PARTY, Conversion.Field.COUNTER_PARTY_ACCOUNT,
			Conversion.Field.COUNTER_PARTY_BANK_CODE, Conversion.Field.PURPOSE, Conversion.Field.END_TO_END_ID };

	/**
	 * Only static members, so no instances.
	 */
	private ConversionHelper() {
	}

	/** Label of the blank as separator in the form. */
	public static String blankString(Locale locale) {
		return Messages.getString(locale, "ConversionHelper.blank");
	}

	/** Label of the tabulator as separator in the form. */
	public static String tabString(Locale locale) {
		return Messages.getString(locale, "ConversionHelper.tab");
	}

	/**
	 * Turns the separator chosen in the form into the character stored: the labels of blank and
	 * tabulator become " " and "\t", anything else is kept.
	 */
	public static String getSeparator(String fromForm, Locale locale) {
		// A missing choice passes through as null.
		if (fromForm == null) {
			return null;
		}
		// The labels are compared in the given locale, so a label chosen in a form of another
		// language is stored as the label text itself.
		if (fromForm.equals(blankString(locale))) {
			return " ";
		}
		if (fromForm.equals(tabString(locale))) {
			return "\t";
		}
		// Any other entry, e.g. ";" or "|", is stored unchanged, even if longer than one
		// character.
		return fromForm;
	}

	/** The locale's short date pattern with a four-digit year, e.g. "dd.MM.yyyy". */
	public static String getDefaultDateFormat(Locale locale) {
		// The SHORT style gives a two-digit year in many locales, e.g. dd.MM.yy for German.
		DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		if (f instanceof SimpleDateFormat) {
			String pattern = ((SimpleDateFormat) f).toPattern();
			// Widens the year: dd.MM.yy becomes dd.MM.yyyy and M/d/yy becomes M/d/yyyy; a pattern
			// already holding yyyy is left alone.
			return pattern.contains("yyyy") ? pattern : pattern.replace("yy", "yyyy");
		}
		// Fallback for a formatter that exposes no pattern.
		return "dd.MM.yyyy";
	}

	/**
	 * Index 0 holds the statement name and index 1 the booking name; the callers rely on that
	 * order to pair names with types and fields.
	 */
	private static String[] defaultNames(boolean french, Locale locale) {
		String suffix = french ? ".cfonb" : "";
		return new String[] { Messages.getString(locale, "ConversionHelper.default.statements" + suffix),
				Messages.getString(locale, "ConversionHelper.default.bookings" + suffix) };
	}

	/**
	 * @return whether every tenant has the default conversions already
	 */
	public static boolean defaultConversionsExist(List<Tenant> tenants, boolean french) {
		// Default names differ by language, so the pairs of the default locale and of each
		// available locale are gathered; the set drops locales that give the same pair.
		Set<List<String>> variants = new LinkedHashSet<>();
		variants.add(Arrays.asList(defaultNames(french, Locale.getDefault())));
		for (Locale locale : Locale.getAvailableLocales()) {
			variants.add(Arrays.asList(defaultNames(french, locale)));
		}
		for (Tenant tenant : tenants) {
			// Each tenant needs both kinds, statement (0) and booking (1), each under some
			// locale's name; the first gap ends the check with false, and an empty tenant list
			// gives true.
			for (int i = 0; i < 2; i++) {
				boolean found = false;
				for (List<String> names : variants) {
					if (Conversion.byName(names.get(i), tenant) != null) {
						found = true;
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Creates a statement and a booking conversion with usual fields for every tenant that lacks
	 * them (CFONB120 variants with french).
	 */
	public static void createDefaultConversions(List<Tenant> tenants, boolean french, Locale locale) {
		String[] names = defaultNames(french, locale);
		Conversion.Type[] types = french ? new Conversion.Type[] { Conversion.Type.StatementTypeCFONB120, Conversion.Type.BookingTypeCFONB120 }
				: new Conversion.Type[] { Conversion.Type.StatementType, Conversion.Type.BookingType };
		Conversion.Field[][] fields = { DEFAULT_STATEMENT_FIELDS, DEFAULT_BOOKING_FIELDS };
		for (Tenant tenant : tenants) {
			// Tenants having both defaults under any locale's names are skipped.
			if (defaultConversionsExist(Arrays.asList(tenant), french)) {
				continue;
			}
			// Otherwise each kind is created only if its name in the given locale is missing;
			// names, types and fields share the index.
			for (int i = 0; i < names.length; i++) {
				if (Conversion.byName(names[i], tenant) != null) {
					continue;
				}
				Conversion c = new Conversion();
				c.setName(names[i]);
				c.setType(types[i]);
				c.setTenant(tenant);
				// Defaults: a header row, a semicolon between fields, a double quote around text,
				// the locale's date pattern with a four-digit year, and two decimals.
				c.setIncludeHeader(true);
				c.setFieldSeparator(";");
				c.setTextSeparator("\"");
				c.setDateFormat(getDefaultDateFormat(locale));
				c.setNumberFormat("0.00");
				// Stored as field ids in the order listed.
				c.setFieldsAsList(ids(Arrays.asList(fields[i])));
				c.save();
			}
		}
	}

	/**
	 * Field ids in the given order, duplicates kept.
	 */
	private static List<Integer> ids(List<Conversion.Field> fields) {
		List<Integer> ids = new ArrayList<>();
		for (Conversion.Field f : fields) {
			ids.add(f.getId());
		}
		return ids;
	}

	/**
	 * The conversion as XML document: element "conversion" with the settings as attributes and
	 * one element "field" per column.
	 */
	public static byte[] exportConversion(Conversion conversion) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("conversion");
			doc.appendChild(root);
			root.setAttribute("name", conversion.getName());
			root.setAttribute("type", conversion.getType().name());
			root.setAttribute("includeHeader", String.valueOf(conversion.isIncludeHeader()));
			// Missing separators and formats are written as empty attributes, which
			// importConversion reads back as empty strings, except that an empty number format
			// becomes 0.00.
			root.setAttribute("fieldSeparator", nullToEmpty(conversion.getFieldSeparator()));
			root.setAttribute("textSeparator", nullToEmpty(conversion.getTextSeparator()));
			root.setAttribute("dateFormat", nullToEmpty(conversion.getDateFormat()));
			root.setAttribute("numberFormat", nullToEmpty(conversion.getNumberFormat()));
			// Fields are written by enum name, one element each, in column order.
			for (Conversion.Field f : conversion.getFieldsAsList()) {
				Element field = doc.createElement("field");
				field.setTextContent(f.name());
				root.appendChild(field);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			// Indentation puts whitespace text between the field elements; importConversion skips
			// non-element nodes and trims the names.
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			// Any DOM or transformer failure becomes unchecked and names the conversion.
			throw new IllegalStateException("Could not write conversion " + conversion.getName(), e);
		}
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Reads a conversion written by {@link #exportConversion(Conversion)} for the tenant; it is not
	 * saved. A name taken in the tenant gets a unique variant.
	 *
	 * @throws IOException if the file is no such document
	 */
	public static Conversion importConversion(File file, Tenant tenant) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Documents with a DOCTYPE declaration are rejected by the parser and end here as
			// IOException like any unreadable file; a parser lacking this feature fails the same
			// way.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = f.newDocumentBuilder().parse(file).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("The file is no conversion: " + e.getMessage(), e);
		}
		// getAttribute yields an empty string for an absent attribute, so a missing name and an
		// empty one are both refused.
		if (!"conversion".equals(root.getNodeName()) || root.getAttribute("name").isEmpty()) {
			throw new IOException("The file is no conversion");
		}
		Conversion c = new Conversion();
		try {
			// A missing type reaches valueOf as "", which matches no constant; like an unknown
			// field name, it ends in IOException.
			c.setType(Conversion.Type.valueOf(root.getAttribute("type")));
			List<Integer> ids = new ArrayList<>();
			// Only direct child elements named field count, and their document order becomes the
			// column order.
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "field".equals(n.getNodeName())) {
					ids.add(Conversion.Field.valueOf(n.getTextContent().trim()).getId());
				}
			}
			c.setFieldsAsList(ids);
		} catch (IllegalArgumentException e) {
			throw new IOException("Unknown type or field in conversion: " + e.getMessage(), e);
		}
		c.setName(Conversion.getUniqueName(root.getAttribute("name"), tenant));
		c.setTenant(tenant);
		// parseBoolean gives true only for "true" in any letter case; a missing attribute means no
		// header.
		c.setIncludeHeader(Boolean.parseBoolean(root.getAttribute("includeHeader")));
		c.setFieldSeparator(root.getAttribute("fieldSeparator"));
		c.setTextSeparator(root.getAttribute("textSeparator"));
		c.setDateFormat(root.getAttribute("dateFormat"));
		// Only the number format gets a default, 0.00 as in createDefaultConversions; an empty
		// date format or separator stays empty.
		c.setNumberFormat(root.getAttribute("numberFormat").isEmpty() ? "0.00" : root.getAttribute("numberFormat"));
		return c;
	}
}

/*
 * Prints a fetched protocol file into a BLDocument. canHandle names the order types that
 * addToDocument accepts. addToDocument can start a new page, then writes a localized headline
 * built from the order type and the bank's display name, and opens the file through the
 * EncryptData stream. A HAC file is parsed as namespace-aware XML and walked recursively by
 * printElement, which passes down an indent that grows by two spaces per level. Any other type is
 * copied line by line, decoded as ISO-8859-1, in the small Courier font.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.BLLogger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Prints fetched customer protocols: PTK and PSR as their text lines, HAC (XML) as one line per
 * value, indented by nesting.
 */
public class HacPtkPrinterApi {

	/**
	 * The match is exact and case-sensitive, so "hac" or a null type is not handled.
	 */
	private static final Set<String> ORDER_TYPES = Set.of("PTK", "PSR", "HAC");

	private final BLLogger logger;
	private final EncryptData encrypt;

	public HacPtkPrinterApi(BLLogger logger, EncryptData encrypt) {
		this.logger = logger;
		this.encrypt = encrypt;
	}

	public boolean canHandle(String orderType) {
		return orderType != null && ORDER_TYPES.contains(orderType);
	}

	public void addToDocument(BankSettings bank, File file, String orderType, BLDocument document, boolean pageBreak, Locale locale)
			throws IOException, PDFException, GeneralSecurityException {
		if (pageBreak) {
			document.newPage();
		}
		document.addHeadline(TransferApiMessages.getString(locale, "HacPtkPrinter.title", orderType, bank.getDisplayName()));
		document.addNewLine();
		try (InputStream in = encrypt.openInputStream(file)) {
			if ("HAC".equals(orderType)) {
				org.w3c.dom.Document xml;
				try {
					DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
					f.setNamespaceAware(true);
					// A file containing a DOCTYPE declaration fails to parse here and ends in the
					// IOException below.
					f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					xml = f.newDocumentBuilder().parse(in);
				} catch (Exception e) {
					logger.logError("Could not parse HAC protocol " + file.getName(), e);
					throw new IOException(e.getMessage(), e);
				}
				printElement(xml.getDocumentElement(), "", document);
			} else {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
				String line;
				while ((line = reader.readLine()) != null) {
					document.addTextln(line, BLFont.COURIER_SMALL);
				}
			}
		}
	}

	private void printElement(Element e, String indent, BLDocument document) throws PDFException {
		NodeList children = e.getChildNodes();
		// An element counts as a leaf when none of its children is an element; comments and text
		// nodes alone do not make it a branch.
		boolean hasElements = false;
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				hasElements = true;
				break;
			}
		}
		if (!hasElements) {
			// For example, a leaf <Amount> 12.50 </Amount> at indent "  " prints "  Amount:
			// 12.50". getLocalName depends on the namespace awareness set above.
			document.addTextln(indent + e.getLocalName() + ": " + e.getTextContent().trim(), BLFont.COURIER_SMALL);
			return;
		}
		// A branch prints only its name, so any text placed directly beside its child elements is
		// not printed.
		document.addTextln(indent + e.getLocalName(), BLFont.COURIER_SMALL);
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				printElement((Element) children.item(i), indent + "  ", document);
			}
		}
	}
}

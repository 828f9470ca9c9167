/*
 * Reads camt bank-to-customer XML and stores each statement, report or notification it contains as
 * a statement with its bookings. The ZIP handler calls processUnzipped for each document. Each
 * document is split into one copy per item, and each copy's raw bytes are collected for hashing
 * and storing before it is parsed with MxNode. processStatement resolves the account and builds
 * the unique id, then stores the file and the statement, and hands the entries to processBookings.
 * processBookings reuses stored bookings by position and deletes leftover ones. The constructor
 * arguments choose the container path, the message name and the statement type.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.ZipHandler;
import de.garvovio.banking.api.ZipProcessing;
import de.garvovio.banking.api.ZipProcessingResult;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.mt940.BookingStatistics;
import de.garvovio.util.BLLogger;
import de.garvovio.util.Currency;
import de.garvovio.util.StringUtils;

import com.prowidesoftware.swift.model.MxNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Imports ISO 20022 camt.053 account statements; the input may be a single XML document or a ZIP
 * container of documents. Each statement (Stmt) is stored as a document of its own and becomes a
 * statement of the account named by its IBAN, with one booking per entry (Ntry). The elements are
 * read with pw-iso20022's {@link MxNode}, independent of the camt version.
 * <p>
 * The subclasses read camt.052 reports (advices), camt.054 credit advices and camt.054 batched
 * transaction details the same way.
 */
public class Camt053Processing extends CMProcessingDb implements ZipProcessing {

	/**
	 * Used only in error messages, for example "camt.053".
	 */
	private final String messageName;
	/**
	 * Local names of the container element below Document and of the item repeated inside it.
	 * split reads index 0 and 1, and processUnzipped uses the whole path.
	 */
	private final String[] containerPath;
	/**
	 * Set on new statements; its name also forms the file and unique-id suffix, for example
	 * "_CAMT053".
	 */
	private final CmStatement.Type type;
	/**
	 * Null until process has run.
	 */
	private ZipProcessingResult processingResult;

	public Camt053Processing(BankSettings bank, CmReporter reporter, BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences) {
		this(bank, reporter, "camt053", "camt.053", new String[] { "BkToCstmrStmt", "Stmt" }, CmStatement.Type.CAMT053, logger, encrypt, preferences);
	}

	protected Camt053Processing(BankSettings bank, CmReporter reporter, String dirName, String messageName, String[] containerPath,
			CmStatement.Type type, BLLogger logger, EncryptData encrypt, DatabasePreferenceStore preferences) {
		super(bank, reporter, dirName, logger, encrypt, preferences);
		this.messageName = messageName;
		this.containerPath = containerPath;
		this.type = type;
	}

	/**
	 * Only for processors that get their bank from a fetched item.
	 */
	protected Camt053Processing(String dirName, String messageName, String[] containerPath, CmStatement.Type type, BLLogger logger,
			EncryptData encrypt, DatabasePreferenceStore preferences) {
		// bank and reporter stay null here, yet processStatement reads both, so they have to be
		// set before any statement is processed.
		super(logger, encrypt, preferences);
		this.messageName = messageName;
		this.containerPath = containerPath;
		this.type = type;
	}

	/**
	 * Reads every document of the input. Errors of single documents are collected in the
	 * processing result; if no document could be read at all, the first error is thrown.
	 */
	@Override
	public void process(InputStream in) throws Exception {
		// Passing this as the ZipProcessing callback routes the documents the handler reads to
		// processUnzipped.
		ZipHandler zipHandler = new ZipHandler(this, logger);
		zipHandler.process(in);
		processingResult = zipHandler.getProcessingResult();
		// Errors are evaluated only when nothing at all was processed. If at least one document
		// succeeded, the errors stay in the result for callers of getProcessingResult.
		if (processingResult != null && processingResult.hasErrors() && !processingResult.hasProcessedEntries()) {
			processingResult.evaluateResult(logger, Locale.getDefault());
		}
	}

	public ZipProcessingResult getProcessingResult() {
		return processingResult;
	}

	@Override
	public void processUnzipped(String originalFilename, InputStream in) throws Exception {
		// The whole document is held in memory because it is parsed twice: once as DOM to split
		// it, then each part again as MxNode.
		byte[] data = in.readAllBytes();
		List<byte[]> documents = split(data);
		if (documents.isEmpty()) {
			throw new IOException("The file " + (originalFilename == null ? "" : "'" + originalFilename + "' ") + "contains no " + messageName
					+ " " + containerPath[containerPath.length - 1]);
		}
		for (byte[] document : documents) {
			// A fresh temp stream per part keeps the hashes separate. It must be filled before
			// processStatement, whose hash check and file writing read it.
			getTempOutputStream().write(document);
			MxNode root = MxNode.parse(new String(document, StandardCharsets.UTF_8));
			// split leaves exactly one item in each part, so any other count means the path did
			// not match the document.
			List<MxNode> nodes = root.find("/Document/" + String.join("/", containerPath));
			if (nodes.size() != 1) {
				throw new IOException("Invalid " + messageName + " document");
			}
			processStatement(nodes.get(0));
		}
	}

	/**
	 * Splits the document into one document per statement (report, notification), each with the
	 * group header and only that statement.
	 */
	private List<byte[]> split(byte[] data) throws IOException {
		Document doc;
		try {
			// Namespace awareness is needed because elements are matched by local name; DOCTYPE
			// declarations make the parse fail.
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new IOException("The file is no " + messageName + " document: " + e.getMessage(), e);
		}
		Element root = doc.getDocumentElement();
		if (!"Document".equals(root.getLocalName())) {
			throw new IOException("The file is no " + messageName + " document");
		}
		// Only the first container element is used. A document without one gives an empty list,
		// which processUnzipped reports as holding no items.
		Element container = child(root, containerPath[0]);
		List<byte[]> result = new ArrayList<>();
		if (container == null) {
			return result;
		}
		List<Element> items = new ArrayList<>();
		for (Node n = container.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && containerPath[1].equals(n.getLocalName())) {
				items.add((Element) n);
			}
		}
		// Each copy is the whole document with all items but one removed, so the group header is
		// kept. For three items this gives three copies, keeping the item at position 0, 1 and 2
		// in turn.
		for (Element item : items) {
			Document copy = (Document) doc.cloneNode(true);
			Element copyContainer = child(copy.getDocumentElement(), containerPath[0]);
			int index = 0;
			// keep is the item's position among the items; index counts the items of the clone in
			// the same order, since cloning keeps child order.
			int keep = items.indexOf(item);
			List<Node> remove = new ArrayList<>();
			// Nodes are collected first and removed afterwards, because removing a node while
			// walking would break getNextSibling.
			for (Node n = copyContainer.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && containerPath[1].equals(n.getLocalName())) {
					if (index++ != keep) {
						remove.add(n);
					}
				}
			}
			for (Node n : remove) {
				copyContainer.removeChild(n);
			}
			result.add(serialize(copy));
		}
		return result;
	}

	/**
	 * Returns the first direct child element with the local name, in any namespace, skipping text
	 * nodes; returns null if there is none.
	 */
	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static byte[] serialize(Document doc) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			// UTF-8 output matches the UTF-8 decoding in processUnzipped.
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	protected Account findOrCreateAccount() {
		// processStatement sets latestAccount before any file or booking work, so this returns the
		// account of the statement read last.
		return latestAccount;
	}

	protected String getFileSuffix() {
		return "_" + type.name();
	}

	/**
	 * Stores one statement (report, notification) with its bookings, unless it is stored
	 * unchanged already.
	 */
	protected void processStatement(MxNode stmt) throws Exception {
		// A statement needs an account id: the IBAN, or else the other id, which is then used as a
		// German account number.
		String iban = stmt.singlePathValue("./Acct/Id/IBAN");
		String otherId = stmt.singlePathValue("./Acct/Id/Othr/Id");
		if (iban == null && otherId == null) {
			throw new IOException("Invalid " + messageName + ": account without IBAN");
		}
		Balance opening = null;
		Balance closing = null;
		// PRCD and OPBD both count as the opening balance. If a kind of balance appears several
		// times, the last one wins.
		for (MxNode bal : stmt.find("./Bal")) {
			String code = bal.singlePathValue("./Tp/CdOrPrtry/Cd");
			if ("PRCD".equals(code) || "OPBD".equals(code)) {
				opening = Balance.of(bal);
			} else if ("CLBD".equals(code)) {
				closing = Balance.of(bal);
			}
		}
		// The currency comes from the account, else the closing balance, else the opening balance,
		// else the first entry's amount, else EUR. For example, an account without Ccy and a
		// closing balance in USD gives USD.
		String currencyCode = stmt.singlePathValue("./Acct/Ccy");
		if (currencyCode == null && closing != null) {
			currencyCode = closing.currency;
		}
		if (currencyCode == null && opening != null) {
			currencyCode = opening.currency;
		}
		if (currencyCode == null) {
			MxNode amt = stmt.findFirst("./Ntry/Amt");
			currencyCode = amt != null ? amt.getAttribute("Ccy") : "EUR";
		}
		Currency currency = Currency.getInstance(currencyCode);
		// Spaces are stripped from the IBAN before the lookup. Without an IBAN, the servicer's BIC
		// is passed as the bank code.
		latestAccount = iban != null ? findOrCreateAccountByIban(bank, iban.replace(" ", ""), currency)
				: findOrCreateGermanAccount(bank, StringUtils.checkNullAndTrim(stmt.singlePathValue("./Acct/Svcr/FinInstnId/BIC")), otherId, currencyCode);
		// Nothing is stored for accounts marked to ignore unless the reporter is in import mode.
		if (latestAccount.getIgnoreAccountInformation() && !reporter.isImportMode()) {
			return;
		}
		Timestamp created = dateTime(stmt.singlePathValue("./CreDtTm"));
		String id = StringUtils.checkNullAndTrim(stmt.singlePathValue("./Id"));
		// The closing balance date dates the statement. Without one, the creation time is used,
		// which is the current time when CreDtTm is missing.
		java.sql.Date date = closing != null ? closing.date : new java.sql.Date(created.getTime());
		// For example, a closing date of 2025-01-31, Id "A1" and type CAMT053 give
		// "250131_A1_CAMT053".
		String uniqueId = getUniqueStatementId(date, id, getFileSuffix());
		createAccountDir(iban != null ? iban : otherId);
		CmStatement s = CmStatement.findByAccountAndUniqueId(latestAccount, uniqueId);
		// A stored statement with the same raw hash as this part is left untouched; a null hash
		// always counts as changed.
		if (s != null && !hasDifferentContent(getMD5Hash(), s.getMd5Hash())) {
			return;
		}
		// Resetting targetFile keeps setFile and getDbFileName from reusing the previous part's
		// file.
		targetFile = null;
		if (existingFile == null) {
			// The file name is the transformed unique id plus ".xml"; createTargetFile adds a
			// counter if that name is taken.
			createTargetFile(accountDir, MT940Processing.transform(uniqueId) + ".xml");
		}
		boolean isNew = s == null;
		if (isNew) {
			s = createStatement(uniqueId, type, latestAccount);
		}
		// setFile stores the hash and links the file, releasing a different file linked before.
		setFile(s);
		s.setCurrency(currency);
		s.setCreationDate(created);
		s.setReference1(StringUtils.shorten(id, 35));
		// The message id is read from the document root because the group header lies outside the
		// item.
		s.setReference2(StringUtils.shorten(stmt.getRoot().singlePathValue("/Document/" + containerPath[0] + "/GrpHdr/MsgId"), 35));
		String number = stmt.singlePathValue("./LglSeqNb");
		if (number == null) {
			number = stmt.singlePathValue("./ElctrncSeqNb");
		}
		if (number != null) {
			// The legal sequence number is preferred over the electronic one, and a page number is
			// appended, so number 12 on page 1 gives "12/1".
			MT940Processing.setStatementNumber(s, number + (stmt.singlePathValue("./Pgntn/PgNb") != null ? "/" + stmt.singlePathValue("./Pgntn/PgNb") : ""));
		}
		java.sql.Date from = date(stmt.singlePathValue("./FrToDt/FrDtTm"));
		java.sql.Date to = date(stmt.singlePathValue("./FrToDt/ToDtTm"));
		// Without a balance, the balance stays unset and the date comes from FrToDt, else from the
		// statement date.
		if (opening != null) {
			s.setOpeningBalance(opening.amount);
			s.setOpeningDate(opening.date);
			s.setOpeningFinal(true);
		} else {
			s.setOpeningDate(from != null ? from : date);
		}
		if (closing != null) {
			s.setClosingBalance(closing.amount);
			s.setClosingDate(closing.date);
			s.setClosingFinal(true);
		} else {
			s.setClosingDate(to != null ? to : date);
		}
		if (isNew) {
			DB.save(s);
		} else {
			DB.update(s);
		}
		// Bookings are processed after the statement is saved, since they refer to it. The
		// reporter is told last.
		processBookings(s, stmt, opening != null ? opening.amount : null);
		reporter.newStatement(s, null);
	}

	/**
	 * One booking per entry, numbered from 0, with the running balance from the opening balance
	 * when there is one.
	 */
	protected void processBookings(CmStatement s, MxNode stmt, BigDecimal openingBalance) throws IOException {
		// pos numbers the entries in document order and matches the bookings stored for an earlier
		// version, so a re-import updates them in place.
		int pos = 0;
		BigDecimal balance = openingBalance;
		BookingStatistics statistics = new BookingStatistics();
		for (MxNode entry : stmt.find("./Ntry")) {
			CmBooking b = findBooking(s, null, pos);
			if (b == null) {
				b = new CmBooking();
				b.setPos(pos);
			}
			setEntryData(b, s, entry);
			List<MxNode> details = entry.find("./NtryDtls/TxDtls");
			setTransactionData(b, details.isEmpty() ? null : details.get(0), isDebit(entry));
			// An entry with several transaction details is marked collective, but only the first
			// detail fills the booking.
			b.setCollective(details.size() > 1);
			// A running balance is kept only when there is an opening balance. Opening 100.00, a
			// credit of 20.00 and a debit of 5.00 give 120.00, then 115.00; otherwise every
			// balance is null.
			if (balance != null) {
				balance = balance.add(b.getAmount());
			}
			b.setBalance(balance);
			save(b);
			statistics.addBooking(b.getAmount());
			pos++;
		}
		// Bookings from pos on belong to a longer earlier version. For example, 5 stored and 3
		// read deletes positions 3 and 4.
		deleteHigherPositionedBookings(s, null, pos);
		storeStatistics(s, null, statistics);
	}

	protected static void save(CmBooking b) {
		// A booking without an id is new and is inserted; a booking found by position is updated.
		if (b.getId() == null) {
			DB.save(b);
		} else {
			DB.update(b);
		}
	}

	protected static boolean isDebit(MxNode entry) {
		return "DBIT".equals(entry.singlePathValue("./CdtDbtInd"));
	}

	/**
	 * Amount (negative for debits), dates, status, bank reference and transaction code of an
	 * entry.
	 */
	protected void setEntryData(CmBooking b, CmStatement s, MxNode entry) throws IOException {
		// A missing Amt fails with an IOException, because trimming null throws inside amount's
		// try.
		BigDecimal amount = amount(entry.singlePathValue("./Amt"));
		boolean debit = isDebit(entry);
		b.setStatement(s);
		b.setAccount(latestAccount);
		b.setAmount(debit ? amount.negate() : amount);
		b.setDebit(debit);
		b.setReversal("true".equalsIgnoreCase(entry.singlePathValue("./RvslInd")));
		MxNode amt = entry.findFirst("./Amt");
		// The entry's own Ccy attribute takes precedence over the statement currency.
		b.setCurrency(amt != null && amt.getAttribute("Ccy") != null ? Currency.getInstance(amt.getAttribute("Ccy")) : s.getCurrency());
		b.setSts(StringUtils.shorten(firstOf(entry, "./Sts/Cd", "./Sts"), 4));
		java.sql.Date booking = firstDate(entry, "./BookgDt/Dt", "./BookgDt/DtTm");
		java.sql.Date value = firstDate(entry, "./ValDt/Dt", "./ValDt/DtTm");
		// A missing booking date falls back to the statement's closing date, and a missing value
		// date to the booking date.
		b.setBookingDate(booking != null ? booking : s.getClosingDate());
		b.setValueDate(value != null ? value : b.getBookingDate());
		b.setBankReference(StringUtils.shorten(entry.singlePathValue("./AcctSvcrRef"), 35));
		b.setBookingText(StringUtils.shorten(entry.singlePathValue("./AddtlNtryInf"), 400));
		b.setDomainCode(entry.singlePathValue("./BkTxCd/Domn/Cd"));
		b.setFamilyCode(entry.singlePathValue("./BkTxCd/Domn/Fmly/Cd"));
		b.setSubFamilyCode(entry.singlePathValue("./BkTxCd/Domn/Fmly/SubFmlyCd"));
		// The proprietary code is split at "+" into booking key, GVC and text key appendix;
		// "NMSC+201+0001" gives "NMSC", "201" and "0001". Further parts are ignored.
		String proprietary = entry.singlePathValue("./BkTxCd/Prtry/Cd");
		if (proprietary != null) {
			String[] parts = proprietary.split("\\+");
			b.setBookingKey(parts[0]);
			if (parts.length > 1) {
				b.setGvc(parts[1]);
			}
			if (parts.length > 2) {
				b.setTextKeyAppendix(parts[2]);
			}
		}
	}

	/**
	 * References, parties and remittance information of a transaction. For a credit the debtor is
	 * the counter party, for a debit the creditor.
	 */
	protected void setTransactionData(CmBooking b, MxNode tx, boolean debit) {
		// Without transaction details, the entry's additional information becomes the purpose.
		if (tx == null) {
			if (b.getBookingText() != null) {
				b.setPurpose(b.getBookingText());
				b.setPurposeOverview(StringUtils.shorten(b.getBookingText(), 140));
			}
			return;
		}
		String e2e = tx.singlePathValue("./Refs/EndToEndId");
		// The placeholder "NOTPROVIDED" is stored as no end-to-end id.
		b.setEndToEndId("NOTPROVIDED".equals(e2e) ? null : StringUtils.shorten(e2e, 35));
		b.setMsgId(StringUtils.shorten(tx.singlePathValue("./Refs/MsgId"), 35));
		b.setPmtInfId(StringUtils.shorten(tx.singlePathValue("./Refs/PmtInfId"), 35));
		b.setInstrId(StringUtils.shorten(tx.singlePathValue("./Refs/InstrId"), 35));
		b.setTransactionId(StringUtils.shorten(tx.singlePathValue("./Refs/TxId"), 35));
		b.setCounterPartyMandateReference(StringUtils.shorten(tx.singlePathValue("./Refs/MndtId"), 35));
		// For a debit the creditor is the counter party and the debtor the local party, and the
		// other way round for a credit. Each party name tries Nm first, then Pty/Nm.
		String counter = debit ? "Cdtr" : "Dbtr";
		String local = debit ? "Dbtr" : "Cdtr";
		b.setCounterParty(StringUtils.shorten(firstOf(tx, "./RltdPties/" + counter + "/Nm", "./RltdPties/" + counter + "/Pty/Nm"), 140));
		b.setCounterPartyAccountNumber(StringUtils.shorten(firstOf(tx, "./RltdPties/" + counter + "Acct/Id/IBAN", "./RltdPties/" + counter + "Acct/Id/Othr/Id"), 40));
		b.setCounterPartyBankCode(StringUtils.shorten(firstOf(tx, "./RltdAgts/" + counter + "Agt/FinInstnId/BIC", "./RltdAgts/" + counter + "Agt/FinInstnId/BICFI"), 30));
		b.setUltimateCounterParty(StringUtils.shorten(firstOf(tx, "./RltdPties/Ultmt" + counter + "/Nm", "./RltdPties/Ultmt" + counter + "/Pty/Nm"), 140));
		b.setLocalParty(StringUtils.shorten(firstOf(tx, "./RltdPties/" + local + "/Nm", "./RltdPties/" + local + "/Pty/Nm"), 140));
		b.setUltimateLocalParty(StringUtils.shorten(firstOf(tx, "./RltdPties/Ultmt" + local + "/Nm", "./RltdPties/Ultmt" + local + "/Pty/Nm"), 140));
		b.setCounterPartyCreditorId(StringUtils.shorten(tx.singlePathValue("./RltdPties/Cdtr/Id/PrvtId/Othr/Id"), 35));
		b.setPurposeCode(tx.singlePathValue("./Purp/Cd"));
		List<String> lines = new ArrayList<>();
		for (MxNode u : tx.find("./RmtInf/Ustrd")) {
			if (u.getValue() != null) {
				lines.add(u.getValue().trim());
			}
		}
		// Unstructured remittance lines are joined with single spaces. Without them, the
		// structured creditor reference is used, then the booking text.
		String purpose = String.join(" ", lines);
		if (purpose.isEmpty()) {
			purpose = StringUtils.checkNullAndTrim(tx.singlePathValue("./RmtInf/Strd/CdtrRefInf/Ref"));
		}
		if (purpose.isEmpty() && b.getBookingText() != null) {
			purpose = b.getBookingText();
		}
		b.setPurpose(StringUtils.shorten(purpose, 400));
		b.setPurposeOverview(StringUtils.shorten(purpose, 140));
		// A return reason is set only when present, so a stored code from an earlier import is
		// kept otherwise.
		String rtrReason = tx.singlePathValue("./RtrInf/Rsn/Cd");
		if (rtrReason != null) {
			b.setRejectionCauseCode(rtrReason);
		}
	}

	/**
	 * Returns the trimmed value of the first path that is neither missing nor blank, or null.
	 */
	protected static String firstOf(MxNode node, String... paths) {
		for (String p : paths) {
			String v = node.singlePathValue(p);
			if (v != null && !v.trim().isEmpty()) {
				return v.trim();
			}
		}
		return null;
	}

	protected static java.sql.Date firstDate(MxNode node, String... paths) throws IOException {
		String v = firstOf(node, paths);
		return v == null ? null : date(v);
	}

	protected static BigDecimal amount(String value) throws IOException {
		try {
			return new BigDecimal(value.trim());
		} catch (RuntimeException e) {
			throw new IOException("Invalid amount '" + value + "'", e);
		}
	}

	/**
	 * A date "2025-01-31", or the date of a date-time.
	 */
	protected static java.sql.Date date(String value) throws IOException {
		if (value == null) {
			return null;
		}
		try {
			// Values longer than ten characters are cut to their date part, so
			// "2025-01-31T10:15:00+01:00" gives 2025-01-31. Any parse error becomes an
			// IOException.
			return java.sql.Date.valueOf(LocalDate.parse(value.trim().length() > 10 ? value.trim().substring(0, 10) : value.trim()));
		} catch (RuntimeException e) {
			throw new IOException("Invalid date '" + value + "'", e);
		}
	}

	/**
	 * A date-time with or without offset; missing, it is now.
	 */
	protected static Timestamp dateTime(String value) throws IOException {
		if (value == null) {
			return new Timestamp(System.currentTimeMillis());
		}
		// Tries an offset date-time, then a local date-time, then a plain date at local midnight.
		// For example, "2025-01-31T10:15:00" fails the first try and is read by the second.
		try {
			return Timestamp.from(OffsetDateTime.parse(value.trim()).toInstant());
		} catch (RuntimeException e) {
			try {
				return Timestamp.valueOf(LocalDateTime.parse(value.trim()));
			} catch (RuntimeException e2) {
				return new Timestamp(date(value).getTime());
			}
		}
	}

	/**
	 * A balance: signed amount, currency and date.
	 */
	protected static final class Balance {
		BigDecimal amount;
		String currency;
		java.sql.Date date;

		/**
		 * A DBIT balance is negated so that opening and closing amounts carry their sign. The date
		 * is taken from Dt/Dt, else Dt/DtTm, and may be null.
		 */
		static Balance of(MxNode bal) throws IOException {
			Balance b = new Balance();
			b.amount = amount(bal.singlePathValue("./Amt"));
			if ("DBIT".equals(bal.singlePathValue("./CdtDbtInd"))) {
				b.amount = b.amount.negate();
			}
			MxNode amt = bal.findFirst("./Amt");
			b.currency = amt != null ? amt.getAttribute("Ccy") : null;
			b.date = firstDate(bal, "./Dt/Dt", "./Dt/DtTm");
			return b;
		}
	}
}

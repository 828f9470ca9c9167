/*
 * Builds EBICS XML requests for the user's bank, signs them with the user's authentication key,
 * posts them through the HTTP engine, and checks each answer's technical return code, bank
 * signature and business return code. Key management sends INI or HIA unsecured and fetches the
 * bank keys with HPB into EbicsBank, and later requests embed digests of those keys. A download
 * runs as startDownload and then nextDownload until it returns false; an upload runs as
 * startUpload and then nextUpload the same way. The protocol version is resolved at each call and
 * decides the namespace, the header layout and the crypto handlers.
 */
package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.h000.EbicsHEVResponse;
import de.garvovio.ebics.schema.orders.HPBResponseOrderData;
import de.garvovio.ebics.schema.orders.HPDResponseOrderData;
import de.garvovio.ebics.schema.orders.UserSignatureData;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.Product;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.response.InvalidOrderDataFormatException;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.ReturnCode;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.security.AuthenticationHandler;
import de.garvovio.ebics.security.EncryptionHandler;
import de.garvovio.util.HexTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The connection of a user to the user's bank: builds, signs and sends the EBICS messages, checks
 * the answers and runs the transactions (initialisation, transfer of the segments, receipt).
 */
public class EbicsSession {

	/** The size of a segment of order data (base64 characters). */
	static final int SEGMENT_SIZE = 1024 * 1024;

	/**
	 * Shared by all sessions; it supplies the 16 random bytes of each secured header's nonce.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Static, so trace file names stay distinct even when two sessions log in the same
	 * millisecond.
	 */
	private static final AtomicInteger LOG_COUNTER = new AtomicInteger();

	private final EbicsUser user;
	private final EbicsHttpEngineImpl engine;
	/**
	 * Null means getProtocolVersion asks the bank on every call.
	 */
	private ProtocolVersion protocolVersion;
	/**
	 * Null disables the traces; send and the static HEV call check it.
	 */
	private File logDir;
	/**
	 * Optional; when null the header carries no Product element.
	 */
	private Product product;

	public EbicsSession(EbicsUser user) {
		this(user, new EbicsHttpEngineImpl());
	}

	public EbicsSession(EbicsUser user, EbicsHttpEngineImpl engine) {
		this.user = user;
		this.engine = engine;
	}

	/**
	 * The protocol version used; null takes the bank's.
	 */
	public void setProtocolVersion(ProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public ProtocolVersion getProtocolVersion() {
		// Resolution order is the explicit setting, then the bank's version, then H004. For
		// example, with nothing set and a bank returning null, every request is built as H004.
		if (protocolVersion != null) {
			return protocolVersion;
		}
		ProtocolVersion v = bank().getProtocolVersion();
		return v != null ? v : ProtocolVersion.H004;
	}

	/**
	 * Writes the messages sent and received into the folder (the EBICS traces).
	 */
	public void setLog(File dir, boolean log) {
		// The flag wins: with log false the folder is dropped even when one is given.
		this.logDir = log ? dir : null;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public EbicsUser getUser() {
		return user;
	}

	EbicsBank bank() {
		// Not cached, so keys that fetchBankKeys hands to the bank are seen by the very next
		// lookup.
		return user.getPartner().getBank();
	}

	public EncryptionHandler getEncryptionHandler() {
		// Chosen per call from the resolved version, so the handlers always match the namespace of
		// the request being built.
		return EncryptionHandler.getInstance(getProtocolVersion());
	}

	public AuthenticationHandler getAuthenticationHandler() {
		return AuthenticationHandler.getInstance(getProtocolVersion());
	}

	/**
	 * The bank's encryption key; fetched with HPB if not known yet.
	 */
	public RSAPublicKey getBankEncrKey() throws IOException, EbicsException {
		RSAPublicKey key = bank().getEncrKey(getProtocolVersion());
		// An unknown key triggers HPB. Its setBankKeys may throw DifferingKeyDigestException,
		// which reaches the caller as an IOException.
		if (key == null) {
			fetchBankKeys();
			key = bank().getEncrKey(getProtocolVersion());
		}
		// Still null after HPB means the bank object did not keep the key, so the session cannot
		// go on.
		if (key == null) {
			throw new IOException("The encryption key of the bank " + bank().getHostId() + " is not known");
		}
		return key;
	}

	/**
	 * The bank's authentication key; fetched with HPB if not known yet.
	 */
	public RSAPublicKey getBankAuthKey() throws IOException, EbicsException {
		RSAPublicKey key = bank().getAuthKey(getProtocolVersion());
		if (key == null) {
			fetchBankKeys();
			key = bank().getAuthKey(getProtocolVersion());
		}
		if (key == null) {
			throw new IOException("The authentication key of the bank " + bank().getHostId() + " is not known");
		}
		return key;
	}

	/**
	 * The bank parameters; fetched with HPD if not known yet.
	 */
	public HPDResponseOrderData getBankParameters() throws IOException, EbicsException {
		HPDResponseOrderData hpd = bank().getBankParameters();
		// Cached in the bank object; only the first call downloads HPD and stores it with the
		// current time.
		if (hpd == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// With no service and no dates, the order is plain HPD with empty StandardOrderParams.
			download(EbicsOrder.download(getProtocolVersion(), "HPD", null, null, null), out);
			hpd = EbicsXml.read(out.toByteArray(), new HPDResponseOrderData(null, null));
			bank().setBankParameters(new Date(), hpd);
		}
		return hpd;
	}

	/**
	 * The versions the user's bank supports (HEV).
	 */
	public EbicsHEVResponse getEbicsVersions() throws IOException, EbicsException {
		// Uses the session's log folder; the static variants can run before any user or bank
		// object exists.
		return getEbicsVersions(bank().getURL(), bank().getHostId(), engine, logDir);
	}

	/**
	 * The versions a bank supports (HEV).
	 */
	public static EbicsHEVResponse getEbicsVersions(URL url, String hostId, EbicsHttpEngineImpl engine) throws IOException, EbicsException {
		return getEbicsVersions(url, hostId, engine, null);
	}

	/**
	 * The versions a bank supports (HEV), writing the messages into the log folder if one is given.
	 */
	public static EbicsHEVResponse getEbicsVersions(URL url, String hostId, EbicsHttpEngineImpl engine, File logDir)
			throws IOException, EbicsException {
		if (url == null) {
			// Fails early with an unchecked exception rather than inside the HTTP engine.
			throw new IllegalArgumentException("No URL");
		}
		// HEV uses its own namespace and carries no Version attribute, unlike the requests built
		// by newRequest.
		Document request = EbicsXml.newDocument(EbicsHEVResponse.NAMESPACE, "ebicsHEVRequest");
		EbicsXml.add(request.getDocumentElement(), "HostID", hostId);
		byte[] answer = send(engine, url, EbicsXml.toBytes(request), logDir);
		EbicsHEVResponse hev = EbicsXml.read(answer, new EbicsHEVResponse(null, new ArrayList<>()));
		// The return code is optional and is checked only when present, after trimming.
		if (hev.getSystemReturnCode() != null && hev.getSystemReturnCode().getReturnCode() != null) {
			ReturnCode code = ReturnCode.getInstance(hev.getSystemReturnCode().getReturnCode().trim());
			if (!code.isOk()) {
				throw EbicsException.create(code, hev.getSystemReturnCode().getReportText());
			}
		}
		return hev;
	}

	/**
	 * True if both keys are given and equal.
	 */
	public static boolean verifyNewKey(RSAPublicKey newKey, RSAPublicKey oldKey) {
		// Compares only the modulus and the exponent, so a CertificateAsKey and a plain RSA key
		// with the same values count as equal. Null on either side gives false.
		return newKey != null && oldKey != null && newKey.getModulus().equals(oldKey.getModulus())
				&& newKey.getPublicExponent().equals(oldKey.getPublicExponent());
	}

	// ------------------------------------------------------------------------------------------
	// Messages

	private static byte[] send(EbicsHttpEngineImpl engine, URL url, byte[] message, File logDir) throws IOException {
		String prefix = null;
		if (logDir != null) {
			// The request and the response share this prefix (time to the millisecond, then _ and
			// the counter), so each pair of trace files can be matched.
			prefix = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "_" + LOG_COUNTER.incrementAndGet();
			log(logDir, prefix + "_request.xml", message);
		}
		byte[] answer = engine.send(url, message);
		if (logDir != null) {
			// Written only after engine.send returns, so a failed HTTP call leaves just the
			// request trace.
			log(logDir, prefix + "_response.xml", answer);
		}
		return answer;
	}

	private static void log(File dir, String name, byte[] data) {
		try {
			// The result of mkdirs is ignored; if the folder cannot be created, Files.write throws
			// and the catch below swallows it.
			dir.mkdirs();
			Files.write(new File(dir, name).toPath(), data);
		} catch (IOException ignored) {
			// the traces must not stop a transfer
		}
	}

	private Document newRequest(String rootName) {
		ProtocolVersion v = getProtocolVersion();
		Document doc = EbicsXml.newDocument(v.getNamespace(), rootName);
		// Version comes from the resolved protocol version; Revision is always 1.
		doc.getDocumentElement().setAttribute("Version", v.getValue());
		doc.getDocumentElement().setAttribute("Revision", "1");
		return doc;
	}

	private Element header(Document doc, EbicsOrder order, boolean bankDigests, Integer numSegments)
			throws IOException, EbicsException {
		Element header = EbicsXml.add(doc.getDocumentElement(), "header");
		header.setAttribute("authenticate", "true");
		Element st = EbicsXml.add(header, "static");
		EbicsXml.add(st, "HostID", bank().getHostId());
		// Unsecured requests (INI, HIA) get no Nonce or Timestamp. Every other root gets a fresh
		// 32-character hex nonce and the current time.
		if (!"ebicsUnsecuredRequest".equals(doc.getDocumentElement().getLocalName())) {
			byte[] nonce = new byte[16];
			RANDOM.nextBytes(nonce);
			EbicsXml.add(st, "Nonce", HexTool.toHex(nonce));
			EbicsXml.add(st, "Timestamp", TimeStamp.toString(new Date()));
		}
		EbicsXml.add(st, "PartnerID", user.getPartner().getPartnerID());
		EbicsXml.add(st, "UserID", user.getUserID());
		if (product != null) {
			Element p = EbicsXml.add(st, "Product", product.getValue());
			if (product.getLanguage() != null) {
				p.setAttribute("Language", product.getLanguage());
			}
			if (product.getInstituteID() != null) {
				p.setAttribute("InstituteID", product.getInstituteID());
			}
		}
		// H005 writes AdminOrderType, omits OrderAttribute, and adds no default
		// StandardOrderParams. H004 does all three the other way.
		boolean h005 = getProtocolVersion() == ProtocolVersion.H005;
		Element od = EbicsXml.add(st, "OrderDetails");
		EbicsXml.add(od, h005 ? "AdminOrderType" : "OrderType", order.orderType);
		if (order.orderId != null) {
			EbicsXml.add(od, "OrderID", order.orderId);
		}
		if (!h005) {
			EbicsXml.add(od, "OrderAttribute", order.attribute);
		}
		if (order.params != null) {
			// The parameters are appended after OrderID and OrderAttribute, which keeps the
			// element order of OrderDetails.
			order.params.accept(od);
		} else if (!h005) {
			EbicsXml.add(od, "StandardOrderParams");
		}
		// Fetching the digests may call getBankAuthKey or getBankEncrKey, which can run a nested
		// HPB exchange. fetchBankKeys therefore passes false here, or it would recurse.
		if (bankDigests) {
			Element digests = EbicsXml.add(st, "BankPubKeyDigests");
			Element auth = EbicsXml.add(digests, "Authentication", EbicsXml.base64(getAuthenticationHandler().getHash(getBankAuthKey())));
			auth.setAttribute("Version", getAuthenticationHandler().getVersion().getValue());
			auth.setAttribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#sha256");
			Element enc = EbicsXml.add(digests, "Encryption", EbicsXml.base64(getEncryptionHandler().getHash(getBankEncrKey())));
			enc.setAttribute("Version", getEncryptionHandler().getVersion().getValue());
			enc.setAttribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#sha256");
		}
		// 0000 is used when the user names no security medium.
		EbicsXml.add(st, "SecurityMedium", user.getSecurityMedium() != null ? user.getSecurityMedium() : "0000");
		// Only uploads pass a count (possibly 0); downloads and key orders pass null and get no
		// NumSegments.
		if (numSegments != null) {
			EbicsXml.add(st, "NumSegments", String.valueOf(numSegments));
		}
		Element mutable = EbicsXml.add(header, "mutable");
		// Only ebicsRequest roots carry the Initialisation phase; the other roots keep an empty
		// mutable element.
		if ("ebicsRequest".equals(doc.getDocumentElement().getLocalName())) {
			EbicsXml.add(mutable, "TransactionPhase", "Initialisation");
		}
		return header;
	}

	/**
	 * Follow-up messages name the transaction only by its ID, with no order details. A null
	 * segment, as in the receipt, omits SegmentNumber, and then last is ignored.
	 */
	private Element transferHeader(Document doc, String transactionId, String phase, Integer segment, boolean last) {
		Element header = EbicsXml.add(doc.getDocumentElement(), "header");
		header.setAttribute("authenticate", "true");
		Element st = EbicsXml.add(header, "static");
		EbicsXml.add(st, "HostID", bank().getHostId());
		EbicsXml.add(st, "TransactionID", transactionId);
		Element mutable = EbicsXml.add(header, "mutable");
		EbicsXml.add(mutable, "TransactionPhase", phase);
		if (segment != null) {
			Element s = EbicsXml.add(mutable, "SegmentNumber", String.valueOf(segment));
			s.setAttribute("lastSegment", String.valueOf(last));
		}
		return header;
	}

	/**
	 * Signs the request with the user's authentication key, sends it, checks the bank's signature
	 * (where its key is known) and the return codes, and returns the answer.
	 */
	private Element exchange(Document request, boolean signed, boolean checkBankSignature) throws IOException, EbicsException {
		Element root = request.getDocumentElement();
		// AuthSignature must sit before body. Without a body the DOM reference would be null and
		// insertBefore would append the signature at the end.
		if (EbicsXml.child(root, "body") == null) {
			EbicsXml.add(root, "body");
		}
		if (signed) {
			Element authSignature = request.createElementNS(root.getNamespaceURI(), "AuthSignature");
			root.insertBefore(authSignature, EbicsXml.child(root, "body"));
			try {
				// Signing runs after the whole request is built, so any element added afterwards
				// would not be covered by the signature.
				getAuthenticationHandler().sign(authSignature, user::authenticate);
			} catch (GeneralSecurityException e) {
				throw new LocalIOException("Can not sign the request: " + e.getMessage(), e);
			}
		}
		byte[] answer = send(engine, bank().getURL(), EbicsXml.toBytes(request), logDir);
		Document response = EbicsXml.parse(answer);
		Element r = response.getDocumentElement();
		// The technical code is checked before the signature, so an error answer throws even if it
		// is unsigned. The header's report text is reused for business errors.
		String technical = EbicsXml.text(r, "header", "mutable", "ReturnCode");
		String report = EbicsXml.text(r, "header", "mutable", "ReportText");
		if (technical != null && !ReturnCode.getInstance(technical).isOk()) {
			throw EbicsException.create(ReturnCode.getInstance(technical), report);
		}
		if (checkBankSignature) {
			RSAPublicKey bankKey = bank().getAuthKey(getProtocolVersion());
			Element authSignature = EbicsXml.child(r, "AuthSignature");
			try {
				// Checked only when the bank's authentication key is already known. With a known
				// key, a missing or failing AuthSignature rejects the answer.
				if (bankKey != null && (authSignature == null || !getAuthenticationHandler().verify(authSignature, bankKey))) {
					throw new IOException("The answer of the bank is not signed with the bank's authentication key");
				}
			} catch (GeneralSecurityException e) {
				throw new IOException("The answer of the bank can not be checked: " + e.getMessage(), e);
			}
		}
		// The business code in the body is checked last, once the answer has passed the earlier
		// checks.
		String business = EbicsXml.text(r, "body", "ReturnCode");
		if (business != null && !ReturnCode.getInstance(business).isOk()) {
			throw EbicsException.create(ReturnCode.getInstance(business), report);
		}
		return r;
	}

	private byte[] decryptOrderData(Element dataTransfer, String orderData) throws IOException {
		// The transaction key arrives encrypted for the user; user.decrypt recovers it, and it
		// then decrypts the base64 order data.
		byte[] encryptedKey = EbicsXml.base64(EbicsXml.text(dataTransfer, "DataEncryptionInfo", "TransactionKey"));
		try {
			byte[] transactionKey = user.decrypt(encryptedKey);
			return EncryptionHandler.decrypt(transactionKey, EbicsXml.base64(orderData));
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw new IOException("The order data can not be decrypted with the user's key", e);
		} catch (GeneralSecurityException e) {
			throw new IOException("The order data can not be decrypted: " + e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Key management

	/**
	 * Sends INI or HIA: the order data unencrypted, the message unsigned.
	 */
	void sendUnsecured(String orderType, byte[] orderData) throws IOException, EbicsException {
		Document request = newRequest("ebicsUnsecuredRequest");
		// DZNNN with no bank digests, since the bank's keys may not be known yet at this stage.
		header(request, new EbicsOrder(orderType, "DZNNN"), false, null);
		Element body = EbicsXml.add(request.getDocumentElement(), "body");
		// Compressed and base64-encoded but not encrypted, and the exchange below neither signs
		// nor checks a signature.
		EbicsXml.add(EbicsXml.add(body, "DataTransfer"), "OrderData", EbicsXml.base64(EncryptionHandler.compress(orderData)));
		exchange(request, false, false);
	}

	/**
	 * Fetches the bank's keys (HPB) and hands them to the bank.
	 */
	void fetchBankKeys() throws IOException, EbicsException {
		// This root carries no bank key digests, because HPB is what fetches those keys.
		Document request = newRequest("ebicsNoPubKeyDigestsRequest");
		header(request, new EbicsOrder("HPB", "DZHNN"), false, null);
		// Signed by the user, but the bank's signature cannot be checked before its keys are
		// known.
		Element r = exchange(request, true, false);
		Element dataTransfer = EbicsXml.child(r, "body", "DataTransfer");
		if (dataTransfer == null) {
			throw new InvalidOrderDataFormatException("HPB without order data");
		}
		byte[] xml = decryptOrderData(dataTransfer, EbicsXml.text(dataTransfer, "OrderData"));
		HPBResponseOrderData hpb = EbicsXml.read(xml, new HPBResponseOrderData());
		// Both key infos and both public keys are required before anything is handed to the bank.
		if (hpb.getAuthenticationPubKeyInfo() == null || hpb.getEncryptionPubKeyInfo() == null
				|| hpb.getAuthenticationPubKeyInfo().getPublicKey() == null || hpb.getEncryptionPubKeyInfo().getPublicKey() == null) {
			throw new InvalidOrderDataFormatException("HPB without the bank's keys");
		}
		ProtocolVersion v = getProtocolVersion();
		// The hashes are computed with the session's handlers; the bank object compares them with
		// the values it expects.
		bank().setBankKeys(v, hpb.getEncryptionPubKeyInfo(), getEncryptionHandler().getHash(hpb.getEncryptionPubKeyInfo().getPublicKey()),
				hpb.getAuthenticationPubKeyInfo(), getAuthenticationHandler().getHash(hpb.getAuthenticationPubKeyInfo().getPublicKey()));
	}

	// ------------------------------------------------------------------------------------------
	// Downloads

	/**
	 * Starts a download: the initialisation returns the first segment.
	 */
	TransferState startDownload(EbicsOrder order, OutputStream dest) throws IOException, EbicsException {
		Document request = newRequest("ebicsRequest");
		header(request, order, true, null);
		Element r = exchange(request, true, true);
		String transactionId = EbicsXml.text(r, "header", "static", "TransactionID");
		String numSegments = EbicsXml.text(r, "header", "static", "NumSegments");
		Element dataTransfer = EbicsXml.child(r, "body", "DataTransfer");
		if (transactionId == null || dataTransfer == null) {
			throw new IOException("The bank answered the download without data");
		}
		// A missing NumSegments means a single segment. The encrypted transaction key is kept
		// because decryption waits until every segment is in.
		TransferState ts = new TransferState(transactionId, numSegments == null ? 1 : Integer.parseInt(numSegments),
				EbicsXml.base64(EbicsXml.text(dataTransfer, "DataEncryptionInfo", "TransactionKey")), dest);
		ts.orderData.append(EbicsXml.text(dataTransfer, "OrderData"));
		// The initialisation answer already carries segment 1, so the next request asks for
		// segment 2.
		ts.segmentNumber = 1;
		String orderId = EbicsXml.text(r, "header", "mutable", "OrderID");
		if (orderId != null) {
			ts.orderID = new OrderID(orderId);
		}
		return ts;
	}

	/**
	 * Fetches the next segment; after the last one writes the data and acknowledges it. Returns
	 * false when the download is done.
	 */
	boolean nextDownload(TransferState ts) throws IOException, EbicsException {
		if (ts.segmentNumber < ts.numSegments) {
			Document request = newRequest("ebicsRequest");
			// For example, with 3 segments: the first call fetches 2 (lastSegment false), the
			// second fetches 3 (true), and the third decrypts, writes, sends the receipt and
			// returns false.
			transferHeader(request, ts.transactionId, "Transfer", ts.segmentNumber + 1, ts.segmentNumber + 1 == ts.numSegments);
			Element r = exchange(request, true, true);
			ts.orderData.append(EbicsXml.text(r, "body", "DataTransfer", "OrderData"));
			ts.segmentNumber++;
			return true;
		}
		byte[] data;
		try {
			byte[] transactionKey = user.decrypt(ts.encryptedTransactionKey);
			// The segments are slices of one base64 string, so they are joined before decoding;
			// decoding them one by one could break at slice borders.
			data = EncryptionHandler.decrypt(transactionKey, EbicsXml.base64(ts.orderData.toString()));
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw new IOException("The order data can not be decrypted with the user's key", e);
		} catch (GeneralSecurityException e) {
			throw new IOException("The order data can not be decrypted: " + e.getMessage(), e);
		}
		try {
			// The data is written before the receipt, so a write failure aborts without
			// acknowledging the download.
			ts.dest.write(data);
			ts.dest.flush();
		} catch (IOException e) {
			throw new LocalIOException("Can not write the downloaded data: " + e.getMessage(), e);
		}
		Document receipt = newRequest("ebicsRequest");
		transferHeader(receipt, ts.transactionId, "Receipt", null, false);
		Element body = EbicsXml.add(receipt.getDocumentElement(), "body");
		Element transferReceipt = EbicsXml.add(body, "TransferReceipt");
		transferReceipt.setAttribute("authenticate", "true");
		// 0 acknowledges the transfer as received.
		EbicsXml.add(transferReceipt, "ReceiptCode", "0");
		exchange(receipt, true, true);
		return false;
	}

	/**
	 * Runs a whole download.
	 */
	void download(EbicsOrder order, OutputStream dest) throws IOException, EbicsException {
		TransferState ts = startDownload(order, dest);
		// Each call performs exactly one step, and false ends the loop.
		while (nextDownload(ts)) {
			// next segment
		}
	}

	// ------------------------------------------------------------------------------------------
	// Uploads

	/**
	 * Starts an upload: signs the data's hash with every signer (unless transport only), encrypts
	 * the data and the signatures and sends the initialisation. Without data (null) only the
	 * signatures of the given hash are sent.
	 */
	SendTransferState startUpload(EbicsOrder order, byte[] orderData, byte[] digest, EbicsUser[] signers,
			boolean transportOnly, String filename) throws IOException, EbicsException {
		ProtocolVersion v = getProtocolVersion();
		// Fetched first, because the bank's encryption key is needed both for the transaction key
		// and for its digest, and may trigger HPB.
		RSAPublicKey bankKey = getBankEncrKey();
		try {
			if (digest == null) {
				// Only computed when absent. HVE and HVS pass a digest and null data, so nothing
				// is hashed or segmented for them.
				digest = MessageDigest.getInstance("SHA-256").digest(orderData);
			}
			UserSignatureData signatures = new UserSignatureData(v);
			// Transport-only uploads send an empty signature container.
			if (!transportOnly && signers != null) {
				for (EbicsUser signer : signers) {
					byte[] value = signer.sign(digest, filename, new Date(), order.name);
					signatures.getOrderSignatureDatas().add(new UserSignatureData.OrderSignatureData(signer.getSignatureVersion(),
							value, signer.getPartner().getPartnerID(), signer.getUserID()));
				}
			}
			// A fresh transaction key encrypts both the order data and the signatures of this one
			// upload.
			byte[] transactionKey = EncryptionHandler.newTransactionKey();
			List<String> segments = new ArrayList<>();
			if (orderData != null) {
				String encoded = EbicsXml.base64(EncryptionHandler.encrypt(transactionKey, orderData));
				// Splits the base64 text into SEGMENT_SIZE characters each. For example, 2,500,000
				// characters give three segments: 1,048,576, 1,048,576 and 402,848. Null data
				// gives no segments and NumSegments 0.
				for (int i = 0; i < encoded.length(); i += SEGMENT_SIZE) {
					segments.add(encoded.substring(i, Math.min(encoded.length(), i + SEGMENT_SIZE)));
				}
			}
			if (v != ProtocolVersion.H005 && order.orderId == null) {
				// Before H005 the partner may number the order, keyed by the signer-facing name;
				// null leaves numbering to the bank.
				order.orderId = user.getPartner().nextOrderID(order.name);
			}
			Document request = newRequest("ebicsRequest");
			header(request, order, true, segments.size());
			Element body = EbicsXml.add(request.getDocumentElement(), "body");
			Element dataTransfer = EbicsXml.add(body, "DataTransfer");
			Element info = EbicsXml.add(dataTransfer, "DataEncryptionInfo");
			info.setAttribute("authenticate", "true");
			// Tells the bank which of its keys encrypted the transaction key.
			Element keyDigest = EbicsXml.add(info, "EncryptionPubKeyDigest", EbicsXml.base64(getEncryptionHandler().getHash(bankKey)));
			keyDigest.setAttribute("Version", getEncryptionHandler().getVersion().getValue());
			keyDigest.setAttribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#sha256");
			EbicsXml.add(info, "TransactionKey", EbicsXml.base64(EncryptionHandler.encryptTransactionKey(bankKey, transactionKey)));
			Element signatureData = EbicsXml.add(dataTransfer, "SignatureData",
					EbicsXml.base64(EncryptionHandler.encrypt(transactionKey, EbicsXml.print(signatures))));
			signatureData.setAttribute("authenticate", "true");
			// Only H005 carries the data digest; A006 is used when the user has no signature
			// version.
			if (v == ProtocolVersion.H005) {
				Element dataDigest = EbicsXml.add(dataTransfer, "DataDigest", EbicsXml.base64(digest));
				dataDigest.setAttribute("SignatureVersion", user.getSignatureVersion() == null ? "A006" : user.getSignatureVersion().getValue());
			}
			Element r = exchange(request, true, true);
			String transactionId = EbicsXml.text(r, "header", "static", "TransactionID");
			String orderId = EbicsXml.text(r, "header", "mutable", "OrderID");
			// The order ID from the bank's answer is preferred over the one assigned locally.
			return new SendTransferState(transactionId, new OrderID(orderId != null ? orderId : order.orderId), segments);
		} catch (GeneralSecurityException e) {
			throw new LocalIOException("Can not encrypt the order: " + e.getMessage(), e);
		}
	}

	/**
	 * Sends the next segment. Returns false when all segments are sent.
	 */
	boolean nextUpload(SendTransferState st) throws IOException, EbicsException {
		// segmentNumber counts the segments already sent; with no segments the first call returns
		// false at once.
		if (st.segmentNumber >= st.segments.size()) {
			return false;
		}
		int number = st.segmentNumber + 1;
		boolean last = number == st.segments.size();
		Document request = newRequest("ebicsRequest");
		transferHeader(request, st.transactionId, "Transfer", number, last);
		Element body = EbicsXml.add(request.getDocumentElement(), "body");
		EbicsXml.add(EbicsXml.add(body, "DataTransfer"), "OrderData", st.segments.get(number - 1));
		exchange(request, true, true);
		// Advanced only after the exchange succeeds, so a failed send leaves the state pointing at
		// the same segment.
		st.segmentNumber = number;
		// Returns false right after sending the last segment. For example, with 3 segments the
		// calls return true, true, then false.
		return !last;
	}
}

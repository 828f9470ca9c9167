/*
 * STAND-IN for an EBICS bank server, answering what the program's EBICS client (de.garvovio.ebics.client) sends:
 * HEV, the key management (INI, HIA, HPB, HCS, SPR), bank and customer data (HPD, HTD, HKD, HAA), uploads of order
 * types and BTF services (kept in its folder, signatures checked), downloads (served from its folder: statements,
 * protocols, notifications, PDF statements) and the distributed signature (HVU, HVZ, HVD, HVT, HVE, HVS). Messages
 * are checked and signed (X002), order data is encrypted (E002) and sent in segments. Its answers come from what it
 * received and what lies in its folder (see BankStore for the layout); users are activated when INI and HIA are in,
 * and a user locked with SPR may send INI and HIA anew.
 *
 * Start: java -cp <classes and libraries> standin.ebicsbank.EbicsBankServer <port> <folder> [hostId]
 * A bank access of the program then gets the URL http://localhost:<port>/ebics and the host ID (default STANDIN).
 * With -Dstandin.ebicsbank.cert=<workspace>/data/certs/ebicsbank.cer it speaks HTTPS (the program's bank forms accept
 * https URLs only) with a self-signed certificate for localhost, made with the JDK's keytool at every start in its
 * folder and written to that file, where the program reads the certificates it trusts; the URL is then https://...
 */
package standin.ebicsbank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.client.EbicsXml;
import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.IntegerElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.h000.EbicsHEVResponse;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.orders.AccountInfo;
import de.garvovio.ebics.schema.orders.HCSRequestOrderData;
import de.garvovio.ebics.schema.orders.HIARequestOrderData;
import de.garvovio.ebics.schema.orders.HKDResponseOrderData;
import de.garvovio.ebics.schema.orders.HPBResponseOrderData;
import de.garvovio.ebics.schema.orders.HPDProtocolParams;
import de.garvovio.ebics.schema.orders.HPDResponseOrderData;
import de.garvovio.ebics.schema.orders.HTDResponseOrderData;
import de.garvovio.ebics.schema.orders.HVDResponseOrderData;
import de.garvovio.ebics.schema.orders.HVTResponseOrderData;
import de.garvovio.ebics.schema.orders.HVUOriginatorInfo;
import de.garvovio.ebics.schema.orders.HVUResponseOrderData;
import de.garvovio.ebics.schema.orders.HVUSigningInfo;
import de.garvovio.ebics.schema.orders.HVZOrderDetails;
import de.garvovio.ebics.schema.orders.HVZResponseOrderData;
import de.garvovio.ebics.schema.orders.OrderDetails;
import de.garvovio.ebics.schema.orders.OrderInfo;
import de.garvovio.ebics.schema.orders.PartnerInfo;
import de.garvovio.ebics.schema.orders.SignaturePubKeyOrderData;
import de.garvovio.ebics.schema.orders.SignerInfo;
import de.garvovio.ebics.schema.orders.SignerPermission;
import de.garvovio.ebics.schema.orders.UserInfo;
import de.garvovio.ebics.schema.orders.UserPermission;
import de.garvovio.ebics.schema.orders.UserSignatureData;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.AttributedAccount;
import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.DataDigest;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.Name;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.ReturnCode;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.TransferType;
import de.garvovio.ebics.schema.types.UserID;
import de.garvovio.ebics.security.AuthenticationHandler;
import de.garvovio.ebics.security.EncryptionHandler;
import de.garvovio.ebics.security.SignatureHandler;
import de.garvovio.util.HexTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serves each POST in handle by parsing the EBICS XML and passing it to answer, which picks a path
 * from the root element's name: key management (INI or HIA), HPB, or a transaction that is started
 * in initialise and carried on in transfer. Uploads and downloads that span several requests are
 * kept in the transactions map under their transaction ID; an upload leaves the map with its last
 * segment and a download with its receipt. Users, keys, orders and files live in the BankStore,
 * and key management changes users while holding the store's lock. A Refused becomes the EBICS
 * return code, and any other failure becomes an HTTP 400 with plain text. Each ebicsResponse is
 * signed with the bank's authentication key only after its return codes have been added.
 */
public class EbicsBankServer {

    /** A request the bank refuses with a return code. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final ReturnCode code;

        Refused(ReturnCode code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** A running transaction. */
    static final class Tx {
        String partner;
        String user;
        String orderType;
        String btf;
        String orderId;
        boolean upload;
        int numSegments;
        final List<String> segments = new ArrayList<>();
        byte[] transactionKey;
        byte[] signatureData;
        Element orderDetails;
        List<File> files = new ArrayList<>();
    }

    private static final int SEGMENT_SIZE = 1024 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();

    final BankStore store;
    private final HttpServer server;
    private final Map<String, Tx> transactions = new ConcurrentHashMap<>();

    public EbicsBankServer(int port, File dir, String hostId) throws IOException, GeneralSecurityException {
        store = new BankStore(dir, hostId);
        String cert = System.getProperty("standin.ebicsbank.cert");
        server = cert == null ? HttpServer.create(new InetSocketAddress("localhost", port), 0) : https(port, dir, new File(cert));
        server.createContext("/", this::handle);
    }

    /** An HTTPS server with a new self-signed certificate for localhost, the certificate written to cert. */
    private static HttpsServer https(int port, File dir, File cert) throws IOException, GeneralSecurityException {
        File keystore = new File(dir, "keys/https.p12");
        Files.deleteIfExists(keystore.toPath());
        char[] password = HexTool.toHex(random(16)).toCharArray();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath(), "-genkeypair", "-alias",
                "ebicsbank", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", keystore.getAbsolutePath(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        byte[] output = p.getInputStream().readAllBytes();
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(keystore.toPath())) {
            ks.load(in, password);
        }
        cert.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(cert.toPath(), ks.getCertificate("ebicsbank").getEncoded());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: EbicsBankServer <port> <folder> [hostId]");
            System.exit(1);
        }
        EbicsBankServer s = new EbicsBankServer(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
        s.start();
        System.out.println("EBICS bank stand-in on " + (s.server instanceof HttpsServer ? "https" : "http") + "://localhost:" + s.getPort() + "/ebics, host ID " + s.store.hostId()
                + ", folder " + new File(args[1]).getAbsolutePath());
        System.out.print(Files.readString(new File(args[1], "keys/hashes.txt").toPath()));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                throw new IOException("POST only");
            }
            answer = EbicsXml.toBytes(answer(EbicsXml.parse(ex.getRequestBody().readAllBytes())));
        } catch (Exception e) {
            status = 400;
            answer = ("Invalid request: " + e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=UTF-8" : "text/plain");
        ex.sendResponseHeaders(status, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch

    Document answer(Document request) throws Exception {
        Element root = request.getDocumentElement();
        String name = root.getLocalName();
        if ("ebicsHEVRequest".equals(name)) {
            return hev(EbicsXml.text(root, "HostID"));
        }
        ProtocolVersion v = version(root);
        String txId = EbicsXml.text(root, "header", "static", "TransactionID");
        Document response = EbicsXml.newDocument(v.getNamespace(), "ebicsRequest".equals(name) ? "ebicsResponse" : "ebicsKeyManagementResponse");
        response.getDocumentElement().setAttribute("Version", v.getValue());
        response.getDocumentElement().setAttribute("Revision", "1");
        Element header = EbicsXml.add(response.getDocumentElement(), "header");
        header.setAttribute("authenticate", "true");
        Element st = EbicsXml.add(header, "static");
        Element mutable = EbicsXml.add(header, "mutable");
        Element body = EbicsXml.add(response.getDocumentElement(), "body");
        ReturnCode technical = ReturnCode.EBICS_OK;
        ReturnCode business = ReturnCode.EBICS_OK;
        String report = "[EBICS_OK] OK";
        try {
            if (!store.hostId().equals(EbicsXml.text(root, "header", "static", "HostID"))) {
                throw new Refused(ReturnCode.EBICS_INVALID_HOSTID, "Unknown host ID");
            }
            switch (name) {
                case "ebicsUnsecuredRequest" -> keyManagement(root, mutable);
                case "ebicsNoPubKeyDigestsRequest" -> hpb(root, v, body);
                case "ebicsRequest" -> {
                    if (txId == null) {
                        initialise(root, v, st, mutable, body);
                    } else {
                        transfer(root, v, txId, st, mutable, body);
                    }
                }
                default -> throw new Refused(ReturnCode.EBICS_INVALID_REQUEST, "Unknown request " + name);
            }
        } catch (Refused r) {
            if (r.code instanceof AuthenticatedReturnCode) {
                business = r.code;
            } else {
                technical = r.code;
            }
            report = "[" + r.code.getName() + "] " + r.getMessage();
        }
        EbicsXml.add(mutable, "ReturnCode", technical.getCode());
        EbicsXml.add(mutable, "ReportText", report);
        EbicsXml.add(body, "ReturnCode", business.getCode()).setAttribute("authenticate", "true");
        if ("ebicsResponse".equals(response.getDocumentElement().getLocalName())) {
            Element authSignature = response.createElementNS(v.getNamespace(), "AuthSignature");
            response.getDocumentElement().insertBefore(authSignature, body);
            AuthenticationHandler.getInstance(v).sign(authSignature, digest -> {
                try {
                    return AuthenticationHandler.authenticate(store.authKeys.getPrivate(), digest);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        return response;
    }

    private static ProtocolVersion version(Element root) {
        for (ProtocolVersion v : ProtocolVersion.values()) {
            if (v.getNamespace().equals(root.getNamespaceURI())) {
                return v;
            }
        }
        return ProtocolVersion.getInstance(root.getAttribute("Version"));
    }

    private Document hev(String hostId) throws IOException {
        List<EbicsHEVResponse.VersionNumber> versions = new ArrayList<>();
        String code = "000000";
        String text = "[EBICS_OK] OK";
        if (store.hostId().equals(hostId)) {
            for (String s : store.bank.getProperty("versions").split("\\s+")) {
                ProtocolVersion v = ProtocolVersion.getInstance(s);
                if (v != null) {
                    versions.add(new EbicsHEVResponse.VersionNumber(v));
                }
            }
        } else {
            code = ReturnCode.EBICS_INVALID_HOSTID.getCode();
            text = "[EBICS_INVALID_HOST_ID] Unknown host ID";
        }
        return EbicsXml.parse(EbicsXml.print(new EbicsHEVResponse(new EbicsHEVResponse.SystemReturnCode(code, text), versions)));
    }

    // ---------------------------------------------------------------------------------------
    // Key management

    private void keyManagement(Element root, Element mutable) throws Exception {
        String partner = EbicsXml.text(root, "header", "static", "PartnerID");
        String userId = EbicsXml.text(root, "header", "static", "UserID");
        String orderType = orderType(EbicsXml.child(root, "header", "static", "OrderDetails"));
        byte[] xml;
        try {
            xml = EncryptionHandler.decompress(EbicsXml.base64(EbicsXml.text(root, "body", "DataTransfer", "OrderData")));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Refused(AuthenticatedReturnCode.EBICS_INVALID_ORDER_DATA_FORMAT, "Order data can not be read");
        }
        synchronized (store) {
            Properties user = store.user(partner, userId);
            if (user == null) {
                if (!store.customerExists(partner)) {
                    Properties c = new Properties();
                    c.setProperty("name", partner);
                    store.saveCustomer(partner, c);
                }
                user = new Properties();
                user.setProperty("state", "NEW");
                user.setProperty("name", userId);
                user.setProperty("authLevel", "E");
            }
            String state = user.getProperty("state");
            if ("LOCKED".equals(state)) {
                // a locked user starts anew with new keys, as after the bank has reset the user
                state = "NEW";
            }
            if ("INI".equals(orderType)) {
                if (!"NEW".equals(state) && !"HIA".equals(state)) {
                    throw new Refused(ReturnCode.EBICS_INVALID_USER_OR_USER_STATE, "INI already received");
                }
                SignaturePubKeyOrderData ini = EbicsXml.read(xml, new SignaturePubKeyOrderData());
                if (ini.getSignaturePubKeyInfo() == null || ini.getSignaturePubKeyInfo().getPublicKey() == null) {
                    throw new Refused(AuthenticatedReturnCode.EBICS_INVALID_ORDER_DATA_FORMAT, "No signature key");
                }
                checkLength(ini.getSignaturePubKeyInfo().getPublicKey(), AuthenticatedReturnCode.EBICS_KEYMGMT_KEYLENGTH_ERROR_SIGNATURE);
                BankStore.putKey(user, "sig", ini.getSignaturePubKeyInfo().getPublicKey());
                user.setProperty("sigVersion", ini.getSignaturePubKeyInfo().getSignatureVersion().getValue());
                user.setProperty("state", "HIA".equals(state) ? "READY" : "INI");
            } else if ("HIA".equals(orderType)) {
                if (!"NEW".equals(state) && !"INI".equals(state)) {
                    throw new Refused(ReturnCode.EBICS_INVALID_USER_OR_USER_STATE, "HIA already received");
                }
                HIARequestOrderData hia = EbicsXml.read(xml, new HIARequestOrderData());
                if (hia.getAuthenticationPubKeyInfo() == null || hia.getEncryptionPubKeyInfo() == null) {
                    throw new Refused(AuthenticatedReturnCode.EBICS_INVALID_ORDER_DATA_FORMAT, "No keys");
                }
                checkLength(hia.getAuthenticationPubKeyInfo().getPublicKey(), AuthenticatedReturnCode.EBICS_KEYMGMT_KEYLENGTH_ERROR_AUTHENTICATION);
                checkLength(hia.getEncryptionPubKeyInfo().getPublicKey(), AuthenticatedReturnCode.EBICS_KEYMGMT_KEYLENGTH_ERROR_ENCRYPTION);
                BankStore.putKey(user, "auth", hia.getAuthenticationPubKeyInfo().getPublicKey());
                BankStore.putKey(user, "encr", hia.getEncryptionPubKeyInfo().getPublicKey());
                user.setProperty("state", "INI".equals(state) ? "READY" : "HIA");
            } else {
                throw new Refused(ReturnCode.EBICS_INVALID_ORDER_TYPE, "Not a key management order: " + orderType);
            }
            store.saveUser(partner, userId, user);
        }
        EbicsXml.add(mutable, "OrderID", store.nextOrderId(partner));
    }

    private static void checkLength(RSAPublicKey key, ReturnCode code) throws Refused {
        if (key == null || key.getModulus().bitLength() < 1536) {
            throw new Refused(code, "Key too short");
        }
    }

    /** The user of a signed request, checked: known, ready and the request signed with the user's key. */
    private Properties signedBy(Element root, ProtocolVersion v, String partner, String userId) throws Exception {
        Properties user = store.user(partner, userId);
        if (user == null) {
            throw new Refused(AuthenticatedReturnCode.EBICS_USER_UNKNOWN, "Unknown user " + userId);
        }
        if (!"READY".equals(user.getProperty("state"))) {
            throw new Refused(ReturnCode.EBICS_INVALID_USER_OR_USER_STATE, "User state " + user.getProperty("state"));
        }
        Element authSignature = EbicsXml.child(root, "AuthSignature");
        RSAPublicKey key = BankStore.getKey(user, "auth");
        if (authSignature == null || !AuthenticationHandler.getInstance(v).verify(authSignature, key)) {
            throw new Refused(ReturnCode.EBICS_AUTHENTICATION_FAILED, "Authentication signature wrong");
        }
        return user;
    }

    private void hpb(Element root, ProtocolVersion v, Element body) throws Exception {
        String partner = EbicsXml.text(root, "header", "static", "PartnerID");
        String userId = EbicsXml.text(root, "header", "static", "UserID");
        Properties user = signedBy(root, v, partner, userId);
        HPBResponseOrderData hpb = new HPBResponseOrderData(
                new AuthenticationPubKeyInfo((RSAPublicKey) store.authKeys.getPublic(), null, AuthenticationVersion.X002),
                new EncryptionPubKeyInfo((RSAPublicKey) store.encrKeys.getPublic(), null, EncryptionVersion.E002), store.hostId());
        byte[] key = EncryptionHandler.newTransactionKey();
        Element dataTransfer = EbicsXml.add(body, "DataTransfer");
        encryptionInfo(dataTransfer, user, key);
        EbicsXml.add(dataTransfer, "OrderData", EbicsXml.base64(EncryptionHandler.encrypt(key, EbicsXml.print(hpb))));
    }

    private static void encryptionInfo(Element dataTransfer, Properties user, byte[] key) throws GeneralSecurityException {
        RSAPublicKey encr = BankStore.getKey(user, "encr");
        Element info = EbicsXml.add(dataTransfer, "DataEncryptionInfo");
        info.setAttribute("authenticate", "true");
        EbicsXml.add(info, "EncryptionPubKeyDigest", EbicsXml.base64(EncryptionHandler.getInstance(null).getHash(encr)))
                .setAttribute("Version", "E002");
        EbicsXml.add(info, "TransactionKey", EbicsXml.base64(EncryptionHandler.encryptTransactionKey(encr, key)));
    }

    // ---------------------------------------------------------------------------------------
    // Transactions

    private static String orderType(Element orderDetails) {
        String t = EbicsXml.text(orderDetails, "AdminOrderType");
        return t != null ? t : EbicsXml.text(orderDetails, "OrderType");
    }

    /** The BTF of the order's Service element, wherever it is in the order parameters; null if none. */
    private static String btf(Element orderDetails) {
        for (Element params : EbicsXml.children(orderDetails, "BTDOrderParams")) {
            return EbicsXml.serviceToString(EbicsXml.child(params, "Service"));
        }
        for (Element params : EbicsXml.children(orderDetails, "BTUOrderParams")) {
            return EbicsXml.serviceToString(EbicsXml.child(params, "Service"));
        }
        Element std = EbicsXml.child(orderDetails, "StandardOrderParams");
        return std == null ? null : EbicsXml.serviceToString(EbicsXml.child(std, "Service"));
    }

    private void initialise(Element root, ProtocolVersion v, Element st, Element mutable, Element body) throws Exception {
        String partner = EbicsXml.text(root, "header", "static", "PartnerID");
        String userId = EbicsXml.text(root, "header", "static", "UserID");
        Properties user = signedBy(root, v, partner, userId);
        Element digests = EbicsXml.child(root, "header", "static", "BankPubKeyDigests");
        byte[] authHash = AuthenticationHandler.getInstance(v).getHash((RSAPublicKey) store.authKeys.getPublic());
        byte[] encrHash = EncryptionHandler.getInstance(v).getHash((RSAPublicKey) store.encrKeys.getPublic());
        if (digests == null || !MessageDigest.isEqual(authHash, EbicsXml.base64(EbicsXml.text(digests, "Authentication")))
                || !MessageDigest.isEqual(encrHash, EbicsXml.base64(EbicsXml.text(digests, "Encryption")))) {
            throw new Refused(ReturnCode.EBICS_BANK_PUBKEY_UPDATE_REQUIRED, "The bank keys have changed");
        }
        Element od = EbicsXml.child(root, "header", "static", "OrderDetails");
        Tx tx = new Tx();
        tx.partner = partner;
        tx.user = userId;
        tx.orderType = orderType(od);
        tx.btf = btf(od);
        tx.orderDetails = od;
        String txId = HexTool.toHex(random(16));
        EbicsXml.add(st, "TransactionID", txId);
        Element dataTransfer = EbicsXml.child(root, "body", "DataTransfer");
        if (dataTransfer != null && EbicsXml.child(dataTransfer, "SignatureData") != null) {
            // upload
            tx.upload = true;
            tx.numSegments = Integer.parseInt(EbicsXml.text(root, "header", "static", "NumSegments"));
            try {
                tx.transactionKey = EncryptionHandler.decryptTransactionKey(store.encrKeys.getPrivate(),
                        EbicsXml.base64(EbicsXml.text(dataTransfer, "DataEncryptionInfo", "TransactionKey")));
                tx.signatureData = EncryptionHandler.decrypt(tx.transactionKey, EbicsXml.base64(EbicsXml.text(dataTransfer, "SignatureData")));
            } catch (GeneralSecurityException e) {
                throw new Refused(ReturnCode.EBICS_INVALID_REQUEST_CONTENT, "Can not decrypt: " + e.getMessage());
            }
            if (tx.btf == null && !List.of("SPR", "HCS", "HVE", "HVS").contains(tx.orderType) && !uploadTypes().contains(tx.orderType)) {
                throw new Refused(ReturnCode.EBICS_UNSUPPORTED_ORDER_TYPE, "Order type " + tx.orderType + " not supported");
            }
            String orderId = EbicsXml.text(od, "OrderID");
            tx.orderId = orderId != null ? orderId : store.nextOrderId(partner);
            EbicsXml.add(mutable, "TransactionPhase", "Initialisation");
            EbicsXml.add(mutable, "OrderID", tx.orderId);
            if (tx.numSegments == 0) {
                process(tx, v, null);
            } else {
                transactions.put(txId, tx);
            }
            return;
        }
        // download
        byte[] data = download(tx, v, user, od);
        byte[] key = EncryptionHandler.newTransactionKey();
        String encoded = EbicsXml.base64(EncryptionHandler.encrypt(key, data));
        for (int i = 0; i < encoded.length(); i += SEGMENT_SIZE) {
            tx.segments.add(encoded.substring(i, Math.min(encoded.length(), i + SEGMENT_SIZE)));
        }
        tx.numSegments = tx.segments.size();
        tx.orderId = store.nextOrderId(partner);
        transactions.put(txId, tx);
        EbicsXml.add(st, "NumSegments", String.valueOf(tx.numSegments));
        EbicsXml.add(mutable, "TransactionPhase", "Initialisation");
        EbicsXml.add(mutable, "SegmentNumber", "1").setAttribute("lastSegment", String.valueOf(tx.numSegments == 1));
        EbicsXml.add(mutable, "OrderID", tx.orderId);
        Element out = EbicsXml.add(body, "DataTransfer");
        encryptionInfo(out, user, key);
        EbicsXml.add(out, "OrderData", tx.segments.get(0));
    }

    private void transfer(Element root, ProtocolVersion v, String txId, Element st, Element mutable, Element body) throws Exception {
        Tx tx = transactions.get(txId);
        if (tx == null) {
            throw new Refused(ReturnCode.EBICS_TX_UNKNOWN_TXID, "Unknown transaction");
        }
        signedBy(root, v, tx.partner, tx.user);
        String phase = EbicsXml.text(root, "header", "mutable", "TransactionPhase");
        EbicsXml.add(st, "TransactionID", txId);
        EbicsXml.add(mutable, "TransactionPhase", phase);
        if ("Receipt".equals(phase)) {
            transactions.remove(txId);
            if ("0".equals(EbicsXml.text(root, "body", "TransferReceipt", "ReceiptCode"))) {
                BankStore.delivered(tx.files);
            }
            // Every receipt is answered with EBICS_DOWNLOAD_POSTPROCESS_DONE, whatever its
            // ReceiptCode, and only a code of 0 marks the files as delivered; EBICS instead
            // answers a receipt code other than 0 with EBICS_DOWNLOAD_POSTPROCESS_SKIPPED.
            throw new Refused(ReturnCode.EBICS_DOWNLOAD_POSTPROCESS_DONE, "Receipt received");
        }
        int segment = Integer.parseInt(EbicsXml.text(root, "header", "mutable", "SegmentNumber"));
        if (segment < 1 || segment > tx.numSegments) {
            throw new Refused(ReturnCode.EBICS_TX_SEGMENT_NUMBER_EXCEEDED, "Segment " + segment);
        }
        EbicsXml.add(mutable, "SegmentNumber", String.valueOf(segment)).setAttribute("lastSegment", String.valueOf(segment == tx.numSegments));
        EbicsXml.add(mutable, "OrderID", tx.orderId);
        if (tx.upload) {
            if (segment != tx.segments.size() + 1) {
                throw new Refused(ReturnCode.EBICS_TX_MESSAGE_REPLAY, "Segment " + segment + " out of order");
            }
            tx.segments.add(EbicsXml.text(root, "body", "DataTransfer", "OrderData"));
            if (segment == tx.numSegments) {
                transactions.remove(txId);
                byte[] data;
                try {
                    data = EncryptionHandler.decrypt(tx.transactionKey, EbicsXml.base64(String.join("", tx.segments)));
                } catch (GeneralSecurityException e) {
                    throw new Refused(AuthenticatedReturnCode.EBICS_INVALID_ORDER_DATA_FORMAT, "Can not decrypt the order data");
                }
                process(tx, v, data);
            }
        } else {
            Element out = EbicsXml.add(body, "DataTransfer");
            EbicsXml.add(out, "OrderData", tx.segments.get(segment - 1));
        }
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    // ---------------------------------------------------------------------------------------
    // Uploads

    /** The signatures of an upload, checked against the signers' keys; the checked ones, by user ID. */
    private List<String> checkSignatures(Tx tx, byte[] digest) throws Exception {
        UserSignatureData signatures = EbicsXml.read(tx.signatureData, new UserSignatureData());
        List<String> signers = new ArrayList<>();
        for (UserSignatureData.OrderSignatureData s : signatures.getOrderSignatureDatas()) {
            Properties signer = store.user(s.getPartnerID(), s.getUserID());
            if (signer == null) {
                throw new Refused(AuthenticatedReturnCode.EBICS_SIGNER_UNKNOWN, "Unknown signer " + s.getUserID());
            }
            RSAPublicKey key = BankStore.getKey(signer, "sig");
            if (key == null || s.getSignatureVersion() == null
                    || !SignatureHandler.getInstance(s.getSignatureVersion()).verify(key, digest, s.getSignatureValue())) {
                throw new Refused(AuthenticatedReturnCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Signature of " + s.getUserID() + " wrong");
            }
            signers.add(s.getUserID());
        }
        return signers;
    }

    private void process(Tx tx, ProtocolVersion v, byte[] data) throws Exception {
        Properties user = store.user(tx.partner, tx.user);
        switch (tx.orderType) {
            case "SPR" -> {
                checkSignatures(tx, sha256(data));
                user.setProperty("state", "LOCKED");
                store.saveUser(tx.partner, tx.user, user);
                store.protocol(tx.partner, "SPR", tx.orderId, tx.user, 2, 1, "user locked");
            }
            case "HCS" -> {
                List<String> signers = checkSignatures(tx, sha256(data));
                if (!signers.contains(tx.user)) {
                    throw new Refused(AuthenticatedReturnCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "HCS not signed by the user");
                }
                HCSRequestOrderData hcs = EbicsXml.read(data, new HCSRequestOrderData());
                BankStore.putKey(user, "auth", hcs.getAuthenticationPubKeyInfo().getPublicKey());
                BankStore.putKey(user, "encr", hcs.getEncryptionPubKeyInfo().getPublicKey());
                BankStore.putKey(user, "sig", hcs.getSignaturePubKeyInfo().getPublicKey());
                user.setProperty("sigVersion", hcs.getSignaturePubKeyInfo().getSignatureVersion().getValue());
                store.saveUser(tx.partner, tx.user, user);
                store.protocol(tx.partner, "HCS", tx.orderId, tx.user, 2, 1, "keys changed");
            }
            case "HVE", "HVS" -> veuSignOrCancel(tx, "HVE".equals(tx.orderType));
            default -> upload(tx, user, data);
        }
    }

    private void upload(Tx tx, Properties user, byte[] data) throws Exception {
        String type = tx.btf != null ? tx.btf : tx.orderType;
        if ("T".equals(user.getProperty("authLevel")) && !EbicsXml.children(tx.orderDetails, "OrderAttribute").isEmpty()
                && "OZHNN".equals(EbicsXml.text(tx.orderDetails, "OrderAttribute"))) {
            throw new Refused(AuthenticatedReturnCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED, "Transport signature only");
        }
        byte[] digest = sha256(data);
        List<String> signers = checkSignatures(tx, digest);
        Properties meta = new Properties();
        meta.setProperty("orderId", tx.orderId);
        meta.setProperty("orderType", tx.orderType);
        meta.setProperty("type", type);
        meta.setProperty("partner", tx.partner);
        meta.setProperty("user", tx.user);
        meta.setProperty("submitted", TimeStamp.toString(new Date()));
        meta.setProperty("digest", HexTool.toHex(digest));
        meta.setProperty("signers", String.join(" ", signers));
        String info = EbicsXml.text(tx.orderDetails, "AdditionalOrderInfo");
        if (info != null) {
            meta.setProperty("additionalOrderInfo", info);
        }
        Element btu = EbicsXml.child(tx.orderDetails, "BTUOrderParams");
        if (btu != null && btu.hasAttribute("fileName")) {
            meta.setProperty("fileName", btu.getAttribute("fileName"));
        }
        int required = required(tx.partner, signers);
        meta.setProperty("numSigRequired", String.valueOf(required));
        if (signers.size() >= required) {
            meta.setProperty("state", "EXECUTED");
            store.keepUpload(tx.partner, tx.orderId, type, data, meta);
            store.protocol(tx.partner, type, tx.orderId, tx.user, signers.isEmpty() ? 1 : 2, 1, data.length + " bytes received and executed");
        } else {
            meta.setProperty("state", "WAITING");
            store.saveVeu(tx.partner, tx.orderId, meta, data);
            store.protocol(tx.partner, type, tx.orderId, tx.user, signers.isEmpty() ? 1 : 2, 2, data.length + " bytes received, waiting for signatures");
        }
    }

    /** Signatures needed: one if the first signer has the level E (or the order has none), else two. */
    private int required(String partner, List<String> signers) throws IOException {
        if (signers.isEmpty()) {
            return 1;
        }
        Properties first = store.user(partner, signers.get(0));
        return first == null || "E".equals(first.getProperty("authLevel", "E")) ? 1 : 2;
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data == null ? new byte[0] : data);
    }

    // ---------------------------------------------------------------------------------------
    // Distributed signature

    private Element veuParams(Element orderDetails) {
        for (String name : new String[] { "HVEOrderParams", "HVSOrderParams", "HVDOrderParams", "HVTOrderParams" }) {
            Element p = EbicsXml.child(orderDetails, name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** The waiting order the VEU request names. */
    private Properties veuOrder(Tx tx, Element params) throws Exception {
        if (params == null) {
            throw new Refused(ReturnCode.EBICS_INVALID_REQUEST_CONTENT, "No order named");
        }
        String partner = EbicsXml.text(params, "PartnerID");
        String orderId = EbicsXml.text(params, "OrderID");
        Properties order = partner == null || orderId == null ? null : store.veuOrder(partner, orderId);
        if (order == null || !partner.equals(tx.partner)) {
            throw new Refused(AuthenticatedReturnCode.EBICS_ORDERID_UNKNOWN, "Unknown order " + orderId);
        }
        return order;
    }

    private void veuSignOrCancel(Tx tx, boolean sign) throws Exception {
        Properties order = veuOrder(tx, veuParams(tx.orderDetails));
        String orderId = order.getProperty("orderId");
        List<String> signers = checkSignatures(tx, HexTool.fromHex(order.getProperty("digest")));
        if (!signers.contains(tx.user)) {
            throw new Refused(AuthenticatedReturnCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Not signed by " + tx.user);
        }
        List<String> done = new ArrayList<>(List.of(order.getProperty("signers", "").trim().split("\\s+")));
        done.removeIf(String::isEmpty);
        if (done.contains(tx.user)) {
            throw new Refused(AuthenticatedReturnCode.EBICS_DUPLICATE_SIGNATURE, tx.user + " has signed already");
        }
        byte[] data = store.veuData(tx.partner, orderId);
        if (!sign) {
            order.setProperty("state", "CANCELLED");
            order.setProperty("cancelledBy", tx.user);
            store.keepUpload(tx.partner, orderId, order.getProperty("type"), data, order);
            store.removeVeu(tx.partner, orderId);
            store.protocol(tx.partner, order.getProperty("type"), orderId, tx.user, 6, 5, "cancelled");
            return;
        }
        done.add(tx.user);
        order.setProperty("signers", String.join(" ", done));
        if (done.size() >= Integer.parseInt(order.getProperty("numSigRequired", "1"))) {
            order.setProperty("state", "EXECUTED");
            store.keepUpload(tx.partner, orderId, order.getProperty("type"), data, order);
            store.removeVeu(tx.partner, orderId);
            store.protocol(tx.partner, order.getProperty("type"), orderId, tx.user, 6, 4, "signed and executed");
        } else {
            store.saveVeu(tx.partner, orderId, order, null);
            store.protocol(tx.partner, order.getProperty("type"), orderId, tx.user, 3, 1, "signed");
        }
    }

    private OrderDetails veuDetails(Properties order, ProtocolVersion v, String userId, boolean hvz) throws Exception {
        String type = order.getProperty("type");
        List<String> signers = new ArrayList<>(List.of(order.getProperty("signers", "").trim().split("\\s+")));
        signers.removeIf(String::isEmpty);
        int required = Integer.parseInt(order.getProperty("numSigRequired", "1"));
        HVUSigningInfo signingInfo = new HVUSigningInfo(!signers.contains(userId), required, signers.size());
        String partner = order.getProperty("partner");
        HVUOriginatorInfo originator = new HVUOriginatorInfo(new PartnerID(partner), new UserID(order.getProperty("user")),
                new Name(name(partner, order.getProperty("user"))), new TimeStamp(TimeStamp.fromString(order.getProperty("submitted"))));
        byte[] data = store.veuData(partner, order.getProperty("orderId"));
        boolean btf = BTFTranslator.isBTFString(type);
        OrderDetails details;
        if (hvz) {
            DataDigest digest = new DataDigest(HexTool.fromHex(order.getProperty("digest")), SignatureVersion.A006);
            details = btf
                    ? new HVZOrderDetails(BTFTranslator.convertFrom(type), new OrderID(order.getProperty("orderId")), digest,
                            de.garvovio.ebics.schema.BooleanElement.getInstance(true), new IntegerElement(data.length),
                            de.garvovio.ebics.schema.BooleanElement.getInstance(false), signingInfo, originator)
                    : new HVZOrderDetails(new OrderType(type), new OrderID(order.getProperty("orderId")), digest,
                            de.garvovio.ebics.schema.BooleanElement.getInstance(true), new IntegerElement(data.length),
                            de.garvovio.ebics.schema.BooleanElement.getInstance(false), signingInfo, originator);
        } else {
            details = btf
                    ? new OrderDetails(BTFTranslator.convertFrom(type), new OrderID(order.getProperty("orderId")),
                            new IntegerElement(data.length), signingInfo, originator)
                    : new OrderDetails(new OrderType(type), new OrderID(order.getProperty("orderId")), new IntegerElement(data.length),
                            signingInfo, originator);
        }
        if (hvz) {
            total((HVZOrderDetails) details, data);
        }
        details.getSigners().addAll(signerInfos(partner, signers));
        if (order.getProperty("additionalOrderInfo") != null) {
            details.setAdditionalOrderInfo(new de.garvovio.ebics.schema.h005.String255Type(order.getProperty("additionalOrderInfo")));
        }
        return details;
    }

    /** Sums the amounts of a payment file (InstdAmt of pain.001/pain.008) and names its first recipient (debtor of a direct debit). */
    private static void total(HVZOrderDetails details, byte[] data) {
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        String currency = null;
        String party = null;
        boolean found = false;
        try {
            javax.xml.stream.XMLInputFactory f = javax.xml.stream.XMLInputFactory.newInstance();
            f.setProperty(javax.xml.stream.XMLInputFactory.SUPPORT_DTD, false);
            javax.xml.stream.XMLStreamReader r = f.createXMLStreamReader(new java.io.ByteArrayInputStream(data));
            String parent = null;
            boolean debit = false;
            while (r.hasNext()) {
                if (r.next() != javax.xml.stream.XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                String name = r.getLocalName();
                if ("InstdAmt".equals(name)) {
                    currency = r.getAttributeValue(null, "Ccy");
                    sum = sum.add(new java.math.BigDecimal(r.getElementText().trim()));
                    found = true;
                } else if ("Nm".equals(name) && party == null && (debit ? "Dbtr" : "Cdtr").equals(parent)) {
                    party = r.getElementText().trim();
                } else {
                    debit |= "CstmrDrctDbtInitn".equals(name);
                    parent = name;
                }
            }
        } catch (Exception notAPaymentFile) {
            return;
        }
        if (found) {
            details.setTotalAmount(new HVZOrderDetails.TotalAmount(sum));
            if (currency != null) {
                details.setCurrency(new de.garvovio.ebics.schema.types.CurrencyBase(de.garvovio.util.Currency.getInstance(currency)));
            }
            details.setFirstOrderInfo(new HVZOrderDetails.FirstOrderInfo(party));
        }
    }

    private List<SignerInfo> signerInfos(String partner, List<String> signers) throws IOException {
        List<SignerInfo> result = new ArrayList<>();
        for (String s : signers) {
            Properties u = store.user(partner, s);
            // Each signer's time stamp is the time of this request rather than the time that
            // signer signed, which a bank reports in its HVU, HVZ and HVD answers.
            result.add(new SignerInfo(new PartnerID(partner), new UserID(s), new Name(name(partner, s)), new TimeStamp(new Date()),
                    new SignerPermission(u == null ? "E" : u.getProperty("authLevel", "E"))));
        }
        return result;
    }

    private String name(String partner, String userId) throws IOException {
        Properties u = store.user(partner, userId);
        return u == null ? userId : u.getProperty("name", userId);
    }

    private byte[] veuDownload(Tx tx, ProtocolVersion v) throws Exception {
        switch (tx.orderType) {
            case "HVU", "HVZ" -> {
                boolean hvz = "HVZ".equals(tx.orderType);
                HVUResponseOrderData hvu = new HVUResponseOrderData();
                HVZResponseOrderData hvzData = new HVZResponseOrderData();
                for (String orderId : store.veuOrders(tx.partner)) {
                    OrderDetails d = veuDetails(store.veuOrder(tx.partner, orderId), v, tx.user, hvz);
                    if (hvz) {
                        hvzData.getOrders().add((HVZOrderDetails) d);
                    } else {
                        hvu.getOrders().add(d);
                    }
                }
                return EbicsXml.print(hvz ? hvzData : hvu);
            }
            case "HVD" -> {
                Properties order = veuOrder(tx, veuParams(tx.orderDetails));
                byte[] data = store.veuData(tx.partner, order.getProperty("orderId"));
                List<String> signers = new ArrayList<>(List.of(order.getProperty("signers", "").trim().split("\\s+")));
                signers.removeIf(String::isEmpty);
                String display = (order.getProperty("fileName") != null ? order.getProperty("fileName") + "\n" : "")
                        + "==== " + order.getProperty("type") + " " + order.getProperty("orderId") + " ====\n"
                        + "Submitted: " + order.getProperty("submitted") + " by " + order.getProperty("user") + "\n"
                        + "Size: " + data.length + " bytes\nHash (SHA-256): " + order.getProperty("digest") + "\n";
                return EbicsXml.print(new HVDResponseOrderData(
                        new DataDigest(HexTool.fromHex(order.getProperty("digest")), SignatureVersion.A006),
                        new Base64Element(display.getBytes(StandardCharsets.UTF_8)), true, new IntegerElement(data.length), false,
                        signerInfos(tx.partner, signers)));
            }
            default -> {
                Element params = veuParams(tx.orderDetails);
                Properties order = veuOrder(tx, params);
                Element flags = EbicsXml.child(params, "OrderFlags");
                if (flags != null && "true".equals(flags.getAttribute("completeOrderData"))) {
                    return store.veuData(tx.partner, order.getProperty("orderId"));
                }
                // Without completeOrderData, the HVT answer has a count of 0 and no transaction
                // details for any order, whereas a bank lists the order's single transactions
                // here.
                return EbicsXml.print(new HVTResponseOrderData(new IntegerElement(0), null, v));
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Downloads

    private byte[] download(Tx tx, ProtocolVersion v, Properties user, Element od) throws Exception {
        switch (tx.orderType) {
            case "HPD" -> {
                List<String> versions = List.of(store.bank.getProperty("versions").split("\\s+"));
                return EbicsXml.print(new HPDResponseOrderData(
                        new HPDResponseOrderData.AccessParams("http://localhost:" + getPort() + "/ebics", store.bank.getProperty("institute"), store.hostId()),
                        new HPDProtocolParams(new HPDProtocolParams.Version(versions, List.of("X002"), List.of("E002"), List.of("A005", "A006")))));
            }
            case "HTD" -> {
                return EbicsXml.print(new HTDResponseOrderData(v, partnerInfo(tx.partner, v), userInfo(tx.partner, tx.user, v)));
            }
            case "HKD" -> {
                List<UserInfo> users = new ArrayList<>();
                for (String u : store.users(tx.partner)) {
                    users.add(userInfo(tx.partner, u, v));
                }
                return EbicsXml.print(new HKDResponseOrderData(v, partnerInfo(tx.partner, v), users));
            }
            case "HVU", "HVZ", "HVD", "HVT" -> {
                return veuDownload(tx, v);
            }
            case "HAA" -> {
                StringBuilder types = new StringBuilder();
                File[] dirs = new File(store.dir, "download/" + BankStore.safe(tx.partner)).listFiles(File::isDirectory);
                if (dirs != null) {
                    for (File d : dirs) {
                        if (!store.downloadFiles(List.of(d), null, null).isEmpty()) {
                            types.append(types.length() > 0 ? " " : "").append(d.getName());
                        }
                    }
                }
                Document haa = EbicsXml.newDocument(v.getNamespace(), "HAAResponseOrderData");
                EbicsXml.add(haa.getDocumentElement(), "OrderTypes", types.toString());
                return EbicsXml.toBytes(haa);
            }
            default -> {
                Element range = null;
                for (String p : new String[] { "StandardOrderParams", "BTDOrderParams", "FDLOrderParams" }) {
                    Element params = EbicsXml.child(od, p);
                    if (params != null && EbicsXml.child(params, "DateRange") != null) {
                        range = EbicsXml.child(params, "DateRange");
                    }
                }
                String type = "FDL".equals(tx.orderType) ? EbicsXml.text(od, "FDLOrderParams", "FileFormat") : tx.orderType;
                String start = range == null ? null : EbicsXml.text(range, "Start");
                String end = range == null ? null : EbicsXml.text(range, "End");
                tx.files = store.downloadFiles(store.downloadDirs(tx.partner, type, tx.btf), start, end);
                if (tx.files.isEmpty() && "HAC".equals(type)) {
                    // without HAC files of its own the bank gives its protocol (the PTK entries) as HAC
                    tx.files = store.downloadFiles(store.downloadDirs(tx.partner, "PTK", null), start, end);
                    if (!tx.files.isEmpty()) {
                        return hac(tx.files);
                    }
                }
                if (tx.files.isEmpty()) {
                    throw new Refused(AuthenticatedReturnCode.EBICS_NO_DOWNLOAD_DATA_AVAILABLE, "No data for " + (tx.btf != null ? tx.btf : type));
                }
                boolean zip = tx.btf != null ? tx.btf.endsWith("/ZIP")
                        : BTFTranslator.getBTFFromFetchOrderType(type) != null && BTFTranslator.getBTFFromFetchOrderType(type).endsWith("/ZIP");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (zip) {
                    try (ZipOutputStream z = new ZipOutputStream(out)) {
                        for (File f : tx.files) {
                            z.putNextEntry(new ZipEntry(f.getName()));
                            z.write(Files.readAllBytes(f.toPath()));
                            z.closeEntry();
                        }
                    }
                } else {
                    for (File f : tx.files) {
                        out.write(Files.readAllBytes(f.toPath()));
                    }
                }
                return out.toByteArray();
            }
        }
    }

    /**
     * The customer protocol (PTK entries, see BankStore.protocol) as a HAC (pain.002.001.03): each entry becomes the
     * HAC actions with the reason codes that tell the same: upload, then executed or forwarded to the VEU; VEU
     * signature, VEU executed, VEU cancelled.
     */
    private byte[] hac(List<File> ptkFiles) throws IOException {
        Document doc = EbicsXml.newDocument("urn:iso:std:iso:20022:tech:xsd:pain.002.001.03", "Document");
        Element report = EbicsXml.add(doc.getDocumentElement(), "CstmrPmtStsRpt");
        Element header = EbicsXml.add(report, "GrpHdr");
        EbicsXml.add(header, "MsgId", "HAC" + BankStore.now());
        EbicsXml.add(header, "CreDtTm", TimeStamp.toString(new Date()));
        EbicsXml.add(EbicsXml.add(EbicsXml.add(EbicsXml.add(EbicsXml.add(header, "InitgPty"), "Id"), "OrgId"), "Othr"), "Id", store.hostId());
        Element group = EbicsXml.add(report, "OrgnlGrpInfAndSts");
        EbicsXml.add(group, "OrgnlMsgId", "HAC");
        EbicsXml.add(group, "OrgnlMsgNmId", "pain.xxx.cfonb");
        for (File f : ptkFiles) {
            for (String line : Files.readAllLines(f.toPath())) {
                // dd.MM.yyyy HH:mm:ss orderType orderId partner user action result text
                String[] e = line.trim().split(" ", 9);
                if (e.length < 8) {
                    continue;
                }
                String time;
                try {
                    time = TimeStamp.toString(new SimpleDateFormat(BankStore.PROTOCOL_TIME).parse(e[0] + " " + e[1]));
                } catch (java.text.ParseException x) {
                    continue;
                }
                String text = e.length > 8 ? e[8] : "";
                List<String[]> actions = new ArrayList<>();
                if (e[6].equals("1") || e[6].equals("2")) {
                    actions.add(new String[] { "FILE_UPLOAD", "TS01" });
                    actions.add(e[7].equals("2") ? new String[] { "VEU_FORWARDING", "DS06" } : new String[] { "ORDER_HAC_FINAL_POS", "DS07" });
                } else if (e[6].equals("3")) {
                    actions.add(new String[] { "VEU_VERIFICATION", "DS01" });
                } else {
                    actions.add(e[7].equals("4") ? new String[] { "VEU_VERIFICATION_END", "DS05" } : new String[] { "VEU_CANCEL_ORDER", "DS02" });
                }
                for (String[] a : actions) {
                    Element entry = EbicsXml.add(report, "OrgnlPmtInfAndSts");
                    EbicsXml.add(entry, "OrgnlPmtInfId", a[0]);
                    Element reason = EbicsXml.add(entry, "StsRsnInf");
                    Element ids = EbicsXml.add(EbicsXml.add(EbicsXml.add(reason, "Orgtr"), "Id"), "OrgId");
                    String[][] fields = { { "TimeStamp", time }, { "PartnerID", e[4] }, { "UserID", e[5] }, { "OrderID", e[3] },
                            { BTFTranslator.isBTFString(e[2]) ? "FileFormat" : "OrderType", e[2] } };
                    for (String[] field : fields) {
                        Element other = EbicsXml.add(ids, "Othr");
                        EbicsXml.add(other, "Id", field[1]);
                        EbicsXml.add(EbicsXml.add(other, "SchmeNm"), "Prtry", field[0]);
                    }
                    EbicsXml.add(EbicsXml.add(reason, "Rsn"), "Cd", a[1]);
                    EbicsXml.add(reason, "AddtlInf", text.isEmpty() ? a[0] : text);
                }
            }
        }
        return EbicsXml.toBytes(doc);
    }

    private List<String> uploadTypes() {
        return List.of(store.bank.getProperty("uploadOrderTypes").split("\\s+"));
    }

    private List<String> downloadTypes(String partner) {
        // the types it serves (statements, notifications, PDF statements, protocols), folders or not, and any other folder
        List<String> result = new ArrayList<>(List.of("STA", "VMK", "C52", "C53", "C54", "CRZ", "BKA", "PTK", "HAC", "HAA", "HTD", "HKD",
                "HPD", "HVU", "HVZ", "HVD", "HVT"));
        File[] dirs = new File(store.dir, "download/" + BankStore.safe(partner)).listFiles(File::isDirectory);
        if (dirs != null) {
            for (File d : dirs) {
                if (!result.contains(d.getName())) {
                    result.add(d.getName());
                }
            }
        }
        return result;
    }

    private PartnerInfo partnerInfo(String partner, ProtocolVersion v) throws IOException {
        Properties c = store.customer(partner);
        List<AccountInfo> accounts = new ArrayList<>();
        for (String key : new java.util.TreeSet<>(c.stringPropertyNames())) {
            if (!key.startsWith("account.")) {
                continue;
            }
            String[] a = c.getProperty(key).split(";", -1);
            List<AttributedAccount.Number> numbers = new ArrayList<>();
            List<AttributedAccount.Number> codes = new ArrayList<>();
            if (a.length > 1 && !a[1].isEmpty()) {
                numbers.add(new AttributedAccount.Number(a[1], true));
            }
            if (a.length > 2 && !a[2].isEmpty()) {
                codes.add(new AttributedAccount.Number(a[2], true));
            }
            EbicsElement usage;
            if (v == ProtocolVersion.H005) {
                usage = null;
            } else {
                usage = new de.garvovio.ebics.schema.ListElement(uploadTypes());
            }
            accounts.add(new AccountInfo(a[0], a.length > 3 ? a[3] : "EUR", a.length > 4 ? a[4] : null, numbers, codes,
                    a.length > 4 ? a[4] : null, usage));
        }
        List<OrderInfo> orders = new ArrayList<>();
        for (String t : uploadTypes()) {
            orders.add(orderInfo(t, TransferType.UPLOAD, v));
        }
        for (String t : downloadTypes(partner)) {
            orders.add(orderInfo(t, TransferType.DOWNLOAD, v));
        }
        return new PartnerInfo(new PartnerInfo.AddressInfo(c.getProperty("name", partner), c.getProperty("street"),
                c.getProperty("postCode"), c.getProperty("city"), null, c.getProperty("country")),
                new PartnerInfo.BankInfo(store.hostId(), List.of()), accounts, orders);
    }

    private static OrderInfo orderInfo(String type, TransferType direction, ProtocolVersion v) {
        String btf = direction == TransferType.UPLOAD ? BTFTranslator.getBTFFromSendOrderType(type) : BTFTranslator.getBTFFromFetchOrderType(type);
        if (BTFTranslator.isBTFString(type)) {
            btf = type;
        }
        OrderInfo info;
        if (v == ProtocolVersion.H005 && btf != null) {
            info = new OrderInfo(new OrderType(direction == TransferType.UPLOAD ? "BTU" : "BTD"), new SimpleStringElement(btf), 1);
            info.setService(BTFTranslator.convertFrom(btf));
        } else {
            info = new OrderInfo(new OrderType(type), new SimpleStringElement(type), 1);
        }
        info.setTransferType(direction);
        return info;
    }

    private UserInfo userInfo(String partner, String userId, ProtocolVersion v) throws IOException {
        Properties u = store.user(partner, userId);
        String level = u == null ? "E" : u.getProperty("authLevel", "E");
        List<UserPermission> permissions = new ArrayList<>();
        if (v == ProtocolVersion.H005) {
            for (String t : uploadTypes()) {
                String btf = BTFTranslator.getBTFFromSendOrderType(t);
                if (btf != null) {
                    UserPermission p = new UserPermission(new OrderType("BTU"), null, null, level);
                    p.setService(BTFTranslator.convertFrom(btf));
                    permissions.add(p);
                }
            }
            for (String t : downloadTypes(partner)) {
                String btf = BTFTranslator.getBTFFromFetchOrderType(t);
                UserPermission p = new UserPermission(new OrderType(btf != null ? "BTD" : t), null, null, null);
                if (btf != null) {
                    p.setService(BTFTranslator.convertFrom(btf));
                }
                permissions.add(p);
            }
        } else {
            permissions.add(new UserPermission(uploadTypes(), null, null, null, level));
            permissions.add(new UserPermission(downloadTypes(partner), null, null, null, null));
        }
        return new UserInfo(new UserID(userId), new Name(u == null ? userId : u.getProperty("name", userId)), permissions);
    }
}

/*
 * STAND-IN for an EBICS bank server (part of standin.ebicsbank.EbicsBankServer): the bank's folder. It keeps the
 * bank's own keys, its customers and their users with the keys they sent, the orders received, the orders waiting
 * for signatures and the files offered for download. Layout under the folder given to the server:
 *   bank.properties                       hostId, institute, versions, uploadOrderTypes (made on first start)
 *   keys/auth.p8, keys/encr.p8            the bank's X002/E002 keys (made on first start), keys/hashes.txt their hashes
 *   customers/<partner>/customer.properties   name, street, postCode, city, country, orderCounter,
 *                                         account.<n>=<id>;<iban>;<bic>;<currency>;<holder>
 *   customers/<partner>/users/<user>.properties  state (NEW, INI, HIA, READY, LOCKED), name, authLevel (E, A, B, T),
 *                                         the user's keys (signature, authentication, encryption) with the hashes
 *                                         their key letters show
 *   upload/<partner>/<time>_<orderId>_<type>.dat (+ .properties)   orders received and released
 *   veu/<partner>/<orderId>.dat (+ .properties)                    orders waiting for signatures
 *   download/<partner>/<order type or BTF>/<files>                 files to download; delivered ones move to
 *                                         download/<partner>/<type>/delivered/; PTK protocols are written here
 *                                         (and served as HAC where HAC/ holds no files)
 * Customers and users are made when a user sends INI for the first time.
 */
package standin.ebicsbank;

import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.security.AuthenticationHandler;
import de.garvovio.ebics.security.EncryptionHandler;
import de.garvovio.util.HexTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

final class BankStore {

    final File dir;
    final Properties bank = new Properties();
    final KeyPair authKeys;
    final KeyPair encrKeys;

    BankStore(File dir, String hostId) throws IOException, GeneralSecurityException {
        this.dir = dir;
        dir.mkdirs();
        File bankFile = new File(dir, "bank.properties");
        if (bankFile.isFile()) {
            load(bankFile, bank);
        }
        if (hostId != null) {
            bank.setProperty("hostId", hostId);
        }
        bank.putIfAbsent("hostId", "STANDIN");
        bank.putIfAbsent("institute", "EBICS bank stand-in");
        bank.putIfAbsent("versions", "H003 H004 H005");
        bank.putIfAbsent("uploadOrderTypes", "CCT CCU CIP CDD CDB AZV C55 FUL");
        store(bankFile, bank);
        authKeys = key(new File(dir, "keys/auth.p8"));
        encrKeys = key(new File(dir, "keys/encr.p8"));
        String hashes = "X002 " + HexTool.toHex(AuthenticationHandler.getInstance(null).getHash((RSAPublicKey) authKeys.getPublic()))
                + "\nE002 " + HexTool.toHex(EncryptionHandler.getInstance(null).getHash((RSAPublicKey) encrKeys.getPublic())) + "\n";
        Files.writeString(new File(dir, "keys/hashes.txt").toPath(), hashes);
    }

    String hostId() {
        return bank.getProperty("hostId");
    }

    private static KeyPair key(File file) throws IOException, GeneralSecurityException {
        KeyFactory f = KeyFactory.getInstance("RSA");
        if (!file.isFile()) {
            file.getParentFile().mkdirs();
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            Files.write(file.toPath(), g.generateKeyPair().getPrivate().getEncoded());
        }
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) f.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath())));
        return new KeyPair(f.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())), key);
    }

    static void load(File f, Properties p) throws IOException {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            p.load(in);
        }
    }

    static void store(File f, Properties p) throws IOException {
        f.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(f.toPath())) {
            p.store(out, null);
        }
    }

    static String safe(String s) {
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // ---------------------------------------------------------------------------------------
    // Customers and users

    File customerDir(String partner) {
        return new File(dir, "customers/" + safe(partner));
    }

    Properties customer(String partner) throws IOException {
        Properties p = new Properties();
        File f = new File(customerDir(partner), "customer.properties");
        if (f.isFile()) {
            load(f, p);
        }
        return p;
    }

    boolean customerExists(String partner) {
        return new File(customerDir(partner), "customer.properties").isFile();
    }

    void saveCustomer(String partner, Properties p) throws IOException {
        store(new File(customerDir(partner), "customer.properties"), p);
    }

    File userFile(String partner, String user) {
        return new File(customerDir(partner), "users/" + safe(user) + ".properties");
    }

    /** The user's properties; null if the bank does not know the user. */
    Properties user(String partner, String user) throws IOException {
        File f = userFile(partner, user);
        if (!f.isFile()) {
            return null;
        }
        Properties p = new Properties();
        load(f, p);
        return p;
    }

    void saveUser(String partner, String user, Properties p) throws IOException {
        store(userFile(partner, user), p);
    }

    List<String> users(String partner) {
        List<String> result = new ArrayList<>();
        File[] files = new File(customerDir(partner), "users").listFiles((d, n) -> n.endsWith(".properties"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                result.add(f.getName().substring(0, f.getName().length() - ".properties".length()));
            }
        }
        return result;
    }

    static void putKey(Properties p, String prefix, RSAPublicKey key) {
        p.setProperty(prefix + ".modulus", key.getModulus().toString(16));
        p.setProperty(prefix + ".exponent", key.getPublicExponent().toString(16));
        // the hash the user's key letter shows
        p.setProperty(prefix + ".hash", HexTool.toHex(EncryptionHandler.getInstance(null).getHash(key)));
    }

    static RSAPublicKey getKey(Properties p, String prefix) throws GeneralSecurityException {
        String m = p.getProperty(prefix + ".modulus");
        String e = p.getProperty(prefix + ".exponent");
        if (m == null || e == null) {
            return null;
        }
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(m, 16), new BigInteger(e, 16)));
    }

    synchronized String nextOrderId(String partner) throws IOException {
        Properties c = customer(partner);
        int n = Integer.parseInt(c.getProperty("orderCounter", "0")) + 1;
        c.setProperty("orderCounter", String.valueOf(n));
        saveCustomer(partner, c);
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        return "" + letters.charAt((n / 1000) % 26) + String.format("%03d", n % 1000);
    }

    // ---------------------------------------------------------------------------------------
    // Orders received

    static String now() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
    }

    /** Keeps a released order in upload/<partner>/. */
    File keepUpload(String partner, String orderId, String type, byte[] data, Properties meta) throws IOException {
        File d = new File(dir, "upload/" + safe(partner));
        d.mkdirs();
        String name = now() + "_" + safe(orderId) + "_" + safe(type);
        File f = new File(d, name + ".dat");
        Files.write(f.toPath(), data);
        store(new File(d, name + ".properties"), meta);
        return f;
    }

    File veuDir(String partner) {
        return new File(dir, "veu/" + safe(partner));
    }

    /** Orders of the partner waiting for signatures, by order ID. */
    List<String> veuOrders(String partner) {
        List<String> result = new ArrayList<>();
        File[] files = veuDir(partner).listFiles((d, n) -> n.endsWith(".properties"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                result.add(f.getName().substring(0, f.getName().length() - ".properties".length()));
            }
        }
        return result;
    }

    Properties veuOrder(String partner, String orderId) throws IOException {
        File f = new File(veuDir(partner), safe(orderId) + ".properties");
        if (!f.isFile()) {
            return null;
        }
        Properties p = new Properties();
        load(f, p);
        return p;
    }

    byte[] veuData(String partner, String orderId) throws IOException {
        return Files.readAllBytes(new File(veuDir(partner), safe(orderId) + ".dat").toPath());
    }

    void saveVeu(String partner, String orderId, Properties meta, byte[] data) throws IOException {
        store(new File(veuDir(partner), safe(orderId) + ".properties"), meta);
        if (data != null) {
            Files.write(new File(veuDir(partner), safe(orderId) + ".dat").toPath(), data);
        }
    }

    void removeVeu(String partner, String orderId) {
        new File(veuDir(partner), safe(orderId) + ".properties").delete();
        new File(veuDir(partner), safe(orderId) + ".dat").delete();
    }

    // ---------------------------------------------------------------------------------------
    // Downloads

    /** The folders a download of the order type or BTF is served from. */
    List<File> downloadDirs(String partner, String orderType, String btf) {
        List<File> result = new ArrayList<>();
        File base = new File(dir, "download/" + safe(partner));
        if (btf != null) {
            result.add(new File(base, safe(btf)));
            String t = BTFTranslator.getFetchOrderTypeFromBTF(btf);
            if (t != null) {
                result.add(new File(base, t));
            }
        } else {
            result.add(new File(base, safe(orderType)));
            String b = BTFTranslator.getBTFFromFetchOrderType(orderType);
            if (b != null) {
                result.add(new File(base, safe(b)));
            }
        }
        return result;
    }

    /**
     * The files to deliver: without a date range those not delivered yet, with one also the delivered
     * ones, each if it was put there within the range (start and end inclusive, yyyy-MM-dd).
     */
    List<File> downloadFiles(List<File> dirs, String start, String end) {
        List<File> result = new ArrayList<>();
        for (File d : dirs) {
            collect(result, d, start, end);
            if (start != null || end != null) {
                collect(result, new File(d, "delivered"), start, end);
            }
        }
        result.sort((a, b) -> a.getName().compareTo(b.getName()));
        return result;
    }

    private static void collect(List<File> result, File d, String start, String end) {
        File[] files = d.listFiles(File::isFile);
        if (files == null) {
            return;
        }
        for (File f : files) {
            String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(f.lastModified()));
            if ((start == null || day.compareTo(start) >= 0) && (end == null || day.compareTo(end) <= 0)) {
                result.add(f);
            }
        }
    }

    /** Moves delivered files to the folder delivered beside them. */
    static void delivered(List<File> files) throws IOException {
        for (File f : files) {
            if (f.getParentFile().getName().equals("delivered") || !f.isFile()) {
                continue;
            }
            File target = new File(f.getParentFile(), "delivered/" + f.getName());
            target.getParentFile().mkdirs();
            Files.move(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The time of a protocol entry (PTK). */
    static final String PROTOCOL_TIME = "dd.MM.yyyy HH:mm:ss";

    /**
     * Adds an entry to the customer's protocol (PTK): "DD.MM.YYYY hh:mm:ss orderType orderNumber customerId userId
     * action result [text]", action 1 file sent, 2 file and signature sent, 3 signature checked, 6 VEU finished;
     * result 0 OK, 1 signatures OK, 2 signatures missing, 3 signature error, 4 VEU finished, 5 VEU failed.
     */
    void protocol(String partner, String orderType, String orderId, String user, int action, int result, String text) throws IOException {
        File d = new File(dir, "download/" + safe(partner) + "/PTK");
        d.mkdirs();
        Files.writeString(new File(d, now() + ".txt").toPath(), new SimpleDateFormat(PROTOCOL_TIME).format(new Date()) + " "
                + orderType + " " + orderId + " " + partner + " " + user + " " + action + " " + result + " " + text + "\r\n");
    }
}

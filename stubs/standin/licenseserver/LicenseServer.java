/*
 * STAND-IN for the vendor's licence server, which the program asks for licence files (GET <licenseServer><licence id>,
 * see AbstractLicenseHandler.downloadLicense) and to which it sends master data for synchronisation (POST/GET
 * .../license/sync/<id>). This stand-in refuses every request with 403 Forbidden: it hands out no licence and keeps no
 * data, so the program's licence check stays in force (a refused download gives the check result UNKNOWN).
 *
 * It speaks HTTPS (the program opens the licence address as an HttpsURLConnection) with a self-signed certificate for
 * "localhost", made with the JDK's keytool at every start in the stand-in's folder; the certificate is also written to
 * the file given by standin.licenseserver.cert, e.g. <workspace>/data/certs/licenseserver.cer, where the program reads
 * the certificates it trusts.
 *
 * Start: java -cp <classes> -Dstandin.licenseserver.port=9120 -Dstandin.licenseserver.dir=<folder>
 *        -Dstandin.licenseserver.cert=<workspace>/data/certs/licenseserver.cer standin.licenseserver.LicenseServer
 * The program is pointed at it with the system property licenseServer=https://localhost:9120/license/download/
 */
package standin.licenseserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenseServer {

    private final HttpsServer server;
    private final X509Certificate certificate;

    private LicenseServer(HttpsServer server, X509Certificate certificate) {
        this.server = server;
        this.certificate = certificate;
    }

    /**
     * Starts the server on localhost.
     *
     * @param port the port, 0 for a free one
     * @param dir folder for the key store
     */
    public static LicenseServer start(int port, File dir) throws IOException, GeneralSecurityException, InterruptedException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File keystore = new File(dir, "licenseserver.p12");
        Files.deleteIfExists(keystore.toPath());
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        char[] password = HexFormat.of().formatHex(random).toCharArray();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "licenseserver", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", keystore.getAbsolutePath(), "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        byte[] output = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore.toPath())) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "Forbidden: this licence server stand-in hands out no licences and keeps no data"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return new LicenseServer(server, (X509Certificate) ks.getCertificate("licenseserver"));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The self-signed certificate the server presents. */
    public X509Certificate getCertificate() {
        return certificate;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("standin.licenseserver.port", 9120);
        File dir = new File(System.getProperty("standin.licenseserver.dir", "licenseserver"));
        LicenseServer server = start(port, dir);
        String certFile = System.getProperty("standin.licenseserver.cert");
        if (certFile != null) {
            File f = new File(certFile);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            Files.write(f.toPath(), server.getCertificate().getEncoded());
            System.out.println("Certificate written to " + f.getAbsolutePath());
        }
        System.out.println("Licence server stand-in (refuses every request) at https://localhost:" + server.getPort()
                + "/license/download/");
    }
}

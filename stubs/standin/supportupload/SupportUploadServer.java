/*
 * STAND-IN for the support upload server that "Send logs" (controllers.SendLogs) posts its zip to, over HTTPS, at
 * <base URL><licence id>. It reads the posted zip, keeps it as <dir>/uploads/<licence id>-<time>.zip, lists its
 * entries on the console and answers the text SendLogs waits for; a body that is no zip is refused with a message.
 * On the first start it makes a self-signed key for localhost with the JDK's keytool (<dir>/keystore.p12) and a
 * trust store holding that certificate (<dir>/truststore.p12, password changeit) for the program to trust.
 *
 * Start: java -cp <classes> standin.supportupload.SupportUploadServer -Dstandin.upload.port=9104
 *   -Dstandin.upload.dir=upload-standin
 * Point the program at it: -Dde.garvovio.banking.licenseServer=https://localhost:9104/license/upload/
 *   -Djavax.net.ssl.trustStore=upload-standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 */
package standin.supportupload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.common.StandinHttp;

public class SupportUploadServer {

    private static final String PREFIX = "/license/upload/";
    private static final String PASSWORD = "changeit";

    private final File dir;

    public SupportUploadServer(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        int port = StandinHttp.intProperty("standin.upload.port", 9104);
        SupportUploadServer server = new SupportUploadServer(new File(System.getProperty("standin.upload.dir", "upload-standin")));
        server.start(port);
        System.out.println("Support upload stand-in on https://localhost:" + port + PREFIX + " (trust store "
                + new File(server.dir, "truststore.p12").getAbsolutePath() + ")");
    }

    public HttpsServer start(int port) throws IOException, GeneralSecurityException, InterruptedException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext(PREFIX, this::upload);
        server.start();
        return server;
    }

    /** The server's TLS context, made from the stored key (made first if missing). */
    private SSLContext sslContext() throws IOException, GeneralSecurityException, InterruptedException {
        File keystore = new File(dir, "keystore.p12");
        File truststore = new File(dir, "truststore.p12");
        if (!keystore.isFile()) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File cert = new File(dir, "standin.cer");
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "standin", "-keystore", keystore.getPath(), "-storepass", PASSWORD,
                    "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-storetype", "PKCS12",
                    "-keystore", truststore.getPath(), "-storepass", PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + command);
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        String licenseId = ex.getRequestURI().getPath().substring(PREFIX.length());
        if (!"POST".equals(ex.getRequestMethod()) || !licenseId.matches("[A-Za-z0-9]+")) {
            StandinHttp.send(ex, 400, "text/html", "<html><body>Upload failed: POST to " + PREFIX + "<licence id></body></html>\r\n");
            return;
        }
        byte[] body = StandinHttp.body(ex);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName() + " (" + zip.readAllBytes().length + " bytes)");
            }
        }
        if (entries.isEmpty()) {
            StandinHttp.send(ex, 200, "text/html", "<html><body>Upload failed: no zip entries</body></html>\r\n");
            return;
        }
        File uploads = new File(dir, "uploads");
        if (!uploads.isDirectory() && !uploads.mkdirs()) {
            throw new IOException("Cannot create " + uploads);
        }
        File target = new File(uploads, licenseId + "-" + System.currentTimeMillis() + ".zip");
        Files.write(target.toPath(), body);
        System.out.println("upload for licence " + licenseId + " kept as " + target + ": " + entries);
        StandinHttp.send(ex, 200, "text/html", "<html><body>Upload done.</body></html>\r\n");
    }
}

/*
 * Tests licence checking against a local licence server started once for the class. Setup writes
 * the server certificate into a directory read by BLTrustManager, installs the resulting SSL
 * context on EbicsHttpEngineImpl and points the licenseServer property at the server; teardown
 * stops the server and clears the context. The tests build licence archives themselves and expect
 * checkValid to throw NoLicenseException and the handler to report UNKNOWN.
 */
package de.garvovio.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import controllers.util.LicenseHandler;
import de.garvovio.banking.api.AbstractLicenseHandler;
import de.garvovio.banking.api.AbstractLicenseHandler.LicenseCheckResult;
import de.garvovio.banking.database.vo.License;
import de.garvovio.ebics.client.EbicsHttpEngineImpl;
import de.garvovio.security.jce.BLTrustManager;
import standin.licenseserver.LicenseServer;

class LicenseCheckTest {

	@TempDir
	static Path dir;

	private static LicenseServer server;

	/** The licence server stand-in, trusted the way Setup trusts the certificates of the workspace. */
	@BeforeAll
	static void startLicenseServer() throws Exception {
		server = LicenseServer.start(0, dir.resolve("server").toFile());
		Path certs = Files.createDirectories(dir.resolve("certs"));
		Files.write(certs.resolve("licenseserver.cer"), server.getCertificate().getEncoded());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// askUser always returns false in this subclass; the certificate written to certs is the
		// one BLTrustManager is given.
		ssl.init(null, new TrustManager[] { new BLTrustManager(certs.toFile()) {
			@Override
			protected boolean askUser(java.security.cert.X509Certificate[] chain, String authType) {
				return false;
			}
		} }, null);
		EbicsHttpEngineImpl.setSSLContext(ssl);
		// The URL uses the port read from the running server, so it matches whatever port start(0,
		// ...) ended on.
		System.setProperty("licenseServer", "https://localhost:" + server.getPort() + "/license/download/");
	}

	@AfterAll
	static void stopLicenseServer() {
		server.stop();
		// The SSL context is set through a static method, so it is reset for later test classes.
		EbicsHttpEngineImpl.setSSLContext(null);
	}

	/** A licence for the product, valid for years, signed with a key that is not the product's. */
	private static byte[] licenceSignedWithForeignKey() throws Exception {
		byte[] properties = "PRODUCT=de.garvovio.banking.web\nVALID_UNTIL=2099-12-31\nNUMBER_OF_USERS=5\n"
				.getBytes(StandardCharsets.ISO_8859_1);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair foreign = generator.generateKeyPair();
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(foreign.getPrivate());
		// The signature covers exactly the properties bytes stored in the archive, so only the key
		// differs, not the content.
		signer.update(properties);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(UnsignedJarLicense.PROPERTIES_ENTRY));
			zip.write(properties);
			zip.putNextEntry(new ZipEntry(UnsignedJarLicense.SIGNATURE_ENTRY));
			zip.write(signer.sign());
		}
		return out.toByteArray();
	}

	@Test
	void licenceWithForeignSignatureIsRefusedAndTheServerHandsOutNone() throws Exception {
		AbstractLicenseHandler handler = LicenseHandler.getInstance();
		License license = new License();
		license.setId("abcdefghijk");
		license.setContent(licenceSignedWithForeignKey());

		// Reading succeeds and exposes PRODUCT although the signature does not verify; only
		// checkValid rejects it.
		UnsignedJarLicense read = new UnsignedJarLicense(new ByteArrayInputStream(license.getContent()));
		assertEquals("de.garvovio.banking.web", read.getProperty("PRODUCT"));
		assertThrows(NoLicenseException.class, read::checkValid);
		assertEquals(LicenseCheckResult.UNKNOWN, handler.checkLicense(license));
	}

	@Test
	void dataThatIsNoLicenceIsRefused() {
		// Plain text holds neither archive entry, and checkValid must refuse it as well.
		UnsignedJarLicense read = new UnsignedJarLicense(new ByteArrayInputStream("no licence".getBytes(StandardCharsets.US_ASCII)));
		assertThrows(NoLicenseException.class, read::checkValid);
	}
}

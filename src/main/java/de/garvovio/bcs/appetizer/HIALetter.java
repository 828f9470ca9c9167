/*
 * Writes the INI and HIA letters of an EBICS subscriber as two pages of one PDF. The three public
 * overloads all pass into print, which turns a PDFException into an IOException. printLetters then
 * lays out the signature-key page and the encryption/authentication page through
 * INILetter.printLetter. Keys travel as Object, so certificates and bare RSA public keys follow
 * the same path, and printLetter decides how to print each one. A null bank name or user name
 * leaves that row out of the subscriber table.
 */
package de.garvovio.bcs.appetizer;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Locale;

import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;

/**
 * Prints the INI letter (signature key) and the HIA letter (encryption and authentication keys) of
 * an EBICS subscriber into one PDF.
 */
public final class HIALetter {

	/** Logo printed at the top of the HIA letter (an image file's bytes), or null. */
	public static byte[] IMAGE;

	/**
	 * The class has only static methods and is never instantiated.
	 */
	private HIALetter() {
	}

	/**
	 * Letters for keys with certificates. The stream is closed.
	 */
	public static void printINIandHIA(OutputStream out, String hostId, String partnerId, String userId, String signatureVersion,
			X509Certificate signatureCert, EncryptionVersion encryptionVersion, X509Certificate encryptionCert,
			AuthenticationVersion authenticationVersion, X509Certificate authenticationCert, Date date, Locale locale) throws IOException {
		// The certificate overload takes no bank name or user name, so it passes null for both,
		// and neither row appears on the letters.
		print(out, null, hostId, partnerId, userId, null, signatureVersion, signatureCert, encryptionVersion, encryptionCert,
				authenticationVersion, authenticationCert, date, locale);
	}

	/**
	 * Letters for the bare public keys. The stream is closed.
	 */
	public static void printINIandHIA(OutputStream out, String bankName, String hostId, String partnerId, String userId,
			String signatureVersion, RSAPublicKey signatureKey, EncryptionVersion encryptionVersion, RSAPublicKey encryptionKey,
			AuthenticationVersion authenticationVersion, RSAPublicKey authenticationKey, Date date, Locale locale) throws IOException {
		// This overload has no user name, so null leaves the user name row out.
		print(out, bankName, hostId, partnerId, userId, null, signatureVersion, signatureKey, encryptionVersion, encryptionKey,
				authenticationVersion, authenticationKey, date, locale);
	}

	/**
	 * Letters for the bare public keys, naming the user. The stream is closed.
	 */
	public static void printINIandHIA(OutputStream out, String bankName, String hostId, String partnerId, String userId,
			String userName, String signatureVersion, RSAPublicKey signatureKey, EncryptionVersion encryptionVersion,
			RSAPublicKey encryptionKey, AuthenticationVersion authenticationVersion, RSAPublicKey authenticationKey, Date date,
			Locale locale) throws IOException {
		print(out, bankName, hostId, partnerId, userId, userName, signatureVersion, signatureKey, encryptionVersion, encryptionKey,
				authenticationVersion, authenticationKey, date, locale);
	}

	private static void print(OutputStream out, String bankName, String hostId, String partnerId, String userId, String userName,
			String signatureVersion, Object signatureKey, EncryptionVersion encryptionVersion, Object encryptionKey,
			AuthenticationVersion authenticationVersion, Object authenticationKey, Date date, Locale locale) throws IOException {
		// PDF failures reach the caller only as an IOException, with the PDFException kept as its
		// cause.
		try {
			printLetters(out, bankName, hostId, partnerId, userId, userName, signatureVersion, signatureKey, encryptionVersion,
					encryptionKey, authenticationVersion, authenticationKey, date, locale);
		} catch (PDFException e) {
			throw new IOException("Failed to print the INI/HIA letter", e);
		}
	}

	private static void printLetters(OutputStream out, String bankName, String hostId, String partnerId, String userId, String userName,
			String signatureVersion, Object signatureKey, EncryptionVersion encryptionVersion, Object encryptionKey,
			AuthenticationVersion authenticationVersion, Object authenticationKey, Date date, Locale locale) throws PDFException {
		// The document is closed in the finally block, so it is also closed when printing a page
		// fails.
		BLDocument document = new BLDocument(out, BLDocument.PageLayout.A4, "INI/HIA", null, false);
		try {
			// Each key is a pair of version and key. The INI page shows the signature version
			// string exactly as given, and uses the logo set in INILetter.IMAGE.
			INILetter.printLetter(document, INILetter.IMAGE, INILetter.text(locale, "iniTitle"), locale, date, bankName, hostId,
					partnerId, userId, userName, new Object[][] { { signatureVersion, signatureKey } });
			// The HIA letter starts on a page of its own.
			document.newPage();
			// The HIA page takes the encryption and authentication versions from their enums
			// through getValue. It uses this class's own IMAGE, so each page's logo is set
			// independently, and a null logo prints no image.
			INILetter.printLetter(document, IMAGE, INILetter.text(locale, "hiaTitle"), locale, date, bankName, hostId, partnerId,
					userId, userName, new Object[][] { { encryptionVersion.getValue(), encryptionKey },
							{ authenticationVersion.getValue(), authenticationKey } });
		} finally {
			document.close();
		}
	}
}

package de.garvovio.bcs.appetizer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import de.garvovio.pdf.Alignment;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.HexTool;

/**
 * The initialisation letter of the signature key (INI letter), which the subscriber signs and sends
 * to the bank so that the bank can compare the key it received over EBICS.
 */
public final class INILetter {

	/** Logo printed at the top of the INI letter (an image file's bytes), or null. */
	public static byte[] IMAGE;

	private INILetter() {
	}

	static String text(Locale locale, String key, Object... args) {
		String pattern = ResourceBundle.getBundle("de.garvovio.bcs.appetizer.letters", locale).getString(key);
		return args.length == 0 ? pattern : new MessageFormat(pattern, locale).format(args);
	}

	/**
	 * Prints the page of one letter: heading, the subscriber's data and the keys with their hash
	 * values, and a line for the signature.
	 */
	static void printLetter(BLDocument document, byte[] image, String title, Locale locale, Date date, String bankName,
			String hostId, String partnerId, String userId, String userName, Object[][] keys) throws PDFException {
		if (image != null) {
			File logo;
			try {
				logo = File.createTempFile("letter", ".img");
				Files.write(logo.toPath(), image);
			} catch (IOException e) {
				throw new PDFException("Cannot write the letter's logo", e);
			}
			try {
				document.addImage(logo);
			} finally {
				logo.delete();
			}
		}
		document.addHeadline(title, BLFont.H1_BOLD, Alignment.ALIGN_CENTER, 10);
		BLTable<?> t = PDFCreator.getInstance().createTable(2);
		t.setWidths(1, 2);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
		row(t, text(locale, "date"), df.format(date));
		if (bankName != null) {
			row(t, text(locale, "bank"), bankName);
		}
		row(t, text(locale, "hostId"), hostId);
		row(t, text(locale, "partnerId"), partnerId);
		row(t, text(locale, "userId"), userId);
		if (userName != null) {
			row(t, text(locale, "userName"), userName);
		}
		document.addTable(t);
		for (Object[] key : keys) {
			document.addNewLine();
			document.addHeadline(text(locale, "key", key[0]), BLFont.FONT_BOLD, Alignment.ALIGN_LEFT, 4);
			if (key[1] instanceof X509Certificate) {
				X509Certificate cert = (X509Certificate) key[1];
				document.addTextln(text(locale, "certificate", cert.getSubjectX500Principal().getName()), BLFont.FONT_NORMAL);
				document.addTextln(text(locale, "hash"), BLFont.FONT_NORMAL);
				document.addTextln(format(hash(cert)), BLFont.COURIER_SMALL);
			} else {
				RSAPublicKey rsa = (RSAPublicKey) key[1];
				document.addTextln(text(locale, "exponent"), BLFont.FONT_NORMAL);
				document.addTextln(format(hex(rsa.getPublicExponent())), BLFont.COURIER_SMALL);
				document.addTextln(text(locale, "modulus", rsa.getModulus().bitLength()), BLFont.FONT_NORMAL);
				document.addTextln(format(hex(rsa.getModulus())), BLFont.COURIER_SMALL);
				document.addTextln(text(locale, "hash"), BLFont.FONT_NORMAL);
				document.addTextln(format(hash(rsa)), BLFont.COURIER_SMALL);
			}
		}
		document.addVSpace(40);
		document.addTextln("_______________________________        _______________________________", BLFont.FONT_NORMAL);
		document.addTextln(text(locale, "signature"), BLFont.FONT_NORMAL);
	}

	private static void row(BLTable<?> t, String label, String value) throws PDFException {
		t.addCell(label, BLFont.FONT_BOLD);
		t.addCell(value, BLFont.FONT_NORMAL);
	}

	private static String hex(BigInteger value) {
		return value.toString(16).toUpperCase(Locale.ROOT);
	}

	/**
	 * The hash of a public key as EBICS defines it from version A005/E002/X002 on: SHA-256 over
	 * the exponent and the modulus in lower case hex without leading zeroes, separated by a blank.
	 */
	static byte[] hash(RSAPublicKey key) {
		String s = key.getPublicExponent().toString(16) + " " + key.getModulus().toString(16);
		return sha256(s.getBytes(StandardCharsets.US_ASCII));
	}

	static byte[] hash(X509Certificate cert) throws PDFException {
		try {
			return sha256(cert.getEncoded());
		} catch (GeneralSecurityException e) {
			throw new PDFException("Cannot read certificate", e);
		}
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hex in groups of two, 16 bytes a line.
	 */
	private static String format(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			if (i > 0) {
				sb.append(i % 32 == 0 ? '\n' : ' ');
			}
			sb.append(hex, i, Math.min(i + 2, hex.length()));
		}
		return sb.toString();
	}

	private static String format(byte[] bytes) {
		return format(HexTool.toHex(bytes));
	}
}

package de.garvovio.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A licence file: an archive (a jar that is not signed as a jar) holding the licence's properties
 * in "license.properties" and, in "license.sig", their RSA signature (SHA256withRSA over the exact
 * bytes of the properties entry). The signature is checked against the public key whose modulus
 * the application sets (exponent 65537). VALID_UNTIL (yyyy-MM-dd) ends the licence after that
 * day; PRODUCT names the product it is for.
 */
public class UnsignedJarLicense {

	static final String PROPERTIES_ENTRY = "license.properties";
	static final String SIGNATURE_ENTRY = "license.sig";
	private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

	private static volatile BigInteger rsaPublicKeyModulus;

	private final byte[] propertiesData;
	private final byte[] signature;
	private final Properties properties = new Properties();
	private final NoLicenseException parseFailure;

	/**
	 * Sets the modulus of the key every licence is checked against.
	 */
	public static void setRSAPublicKeyModulus(BigInteger modulus) {
		rsaPublicKeyModulus = modulus;
	}

	/**
	 * Reads the licence; it is not checked yet. Data that is no licence file gives a licence that
	 * {@link #checkValid()} refuses.
	 */
	public UnsignedJarLicense(InputStream in) {
		byte[] props = null;
		byte[] sig = null;
		NoLicenseException failure = null;
		try (ZipInputStream zip = new ZipInputStream(in)) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (PROPERTIES_ENTRY.equals(entry.getName())) {
					props = zip.readAllBytes();
				} else if (SIGNATURE_ENTRY.equals(entry.getName())) {
					sig = zip.readAllBytes();
				}
			}
			if (props == null || sig == null) {
				failure = new NoLicenseException("Not a licence file");
			} else {
				properties.load(new ByteArrayInputStream(props));
			}
		} catch (IOException | IllegalArgumentException e) {
			failure = new NoLicenseException("Not a licence file", e);
		}
		if (failure != null) {
			properties.clear();
		}
		this.parseFailure = failure;
		this.propertiesData = props;
		this.signature = sig;
	}

	/**
	 * @throws NoLicenseException if the data was no licence file, the signature doesn't verify
	 *             against the application's key or the licence has expired
	 */
	public void checkValid() throws NoLicenseException {
		if (parseFailure != null) {
			throw new NoLicenseException(parseFailure.getMessage(), parseFailure);
		}
		BigInteger modulus = rsaPublicKeyModulus;
		if (modulus == null) {
			throw new NoLicenseException("No licence key set");
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, PUBLIC_EXPONENT));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			verifier.update(propertiesData);
			if (!verifier.verify(signature)) {
				throw new NoLicenseException("Invalid licence signature");
			}
		} catch (GeneralSecurityException e) {
			throw new NoLicenseException("Invalid licence signature", e);
		}
		String validUntil = properties.getProperty("VALID_UNTIL");
		if (validUntil != null && !validUntil.trim().isEmpty()) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				format.setLenient(false);
				Date lastDay = format.parse(validUntil.trim());
				if (new Date().getTime() >= lastDay.getTime() + 24L * 60 * 60 * 1000) {
					throw new NoLicenseException("Licence expired on " + validUntil);
				}
			} catch (ParseException e) {
				throw new NoLicenseException("Invalid licence date " + validUntil, e);
			}
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public Properties getProperties() {
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}
}

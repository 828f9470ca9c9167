/*
 * Checks a user's stored license file for validity and product, and refreshes it from a license
 * server when the stored copy fails. Subclasses supply the license record and the expected
 * product. Construction installs the RSA public key modulus used by UnsignedJarLicense and
 * registers the object as the static instance. Each check parses the bytes, downloads a new copy
 * by license id on failure, and saves the download only when it passes.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.License;
import de.garvovio.banking.database.vo.User;
import de.garvovio.ebics.client.EbicsHttpEngineImpl;
import de.garvovio.io.Streams;
import de.garvovio.license.NoLicenseException;
import de.garvovio.license.UnsignedJarLicense;
import de.garvovio.util.BLLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public abstract class AbstractLicenseHandler {
	
	public static enum LicenseCheckResult {
		OK(null),
		/**
		 * NOT_SET and UNKNOWN share one message key; only OK has no key, so getMessage returns
		 * null for it.
		 */
		NOT_SET("License.unknown"),
		UNKNOWN("License.unknown"),
		EXPIRED("License.expired"),
		WRONG_PRODUCT("License.wrongProduct");
		
		private final String messageKey;
		
		private LicenseCheckResult(final String messageKey) {
			this.messageKey = messageKey;
		}

		public String getMessage(final Locale locale) {
			if (messageKey != null) {
				return BankingApiMessages.getString(locale, messageKey);
			}
			return null;
		}
	}
	
	/**
	 * Holds the most recently constructed handler; getInstance returns null until a subclass has
	 * been created.
	 */
	private static AbstractLicenseHandler instance;
	private final BLLogger logger;

	public static AbstractLicenseHandler getInstance() {
		return instance;
	}

	protected AbstractLicenseHandler(final BLLogger logger) {
		this.logger = logger;
		UnsignedJarLicense.setRSAPublicKeyModulus(new BigInteger("140091788165492555277874837521546003860913363273652596940577117015584945609747230941336381053953691509368857284402133196136905389731754867238735290076920624741518907351505118958355805661747375320172901973626023956261877141323644906922957787370202984163177388748303488933698037830287107854582013261093100714389"));
		instance = this;
	}

	protected abstract License getLicense(final User user);

	protected abstract String getLicenseProduct();

	public final LicenseCheckResult checkLicense(final User user) {
		final License vo = getLicense(user);
		if (vo == null)
			return LicenseCheckResult.NOT_SET;
		return checkLicense(vo);
	}

	public final LicenseCheckResult checkLicense(final License vo) {
		// A valid stored copy avoids any network call. Otherwise the downloaded verdict is
		// returned even when it is EXPIRED or WRONG_PRODUCT, and in that case the stored content
		// stays unchanged.
		LicenseCheckResult result = parseLicense(vo.getContent());
		if (result != LicenseCheckResult.OK) {
			try {
				final byte[] b = downloadLicense(vo.getId());
				result = parseLicense(b);
				if (result == LicenseCheckResult.OK) {
					vo.setContent(b);
					vo.save();
				}
			} catch (final IOException e) {
				logger.logError("Failed to download license "+vo.getId(), e);
				// A download failure gives UNKNOWN, not the verdict on the stored copy.
				return LicenseCheckResult.UNKNOWN;
			}
		}
		return result;
	}

	/**
	 * Downloads regardless of the stored content, and saves the result only when it checks OK.
	 */
	public final LicenseCheckResult downloadLicense(final License license) {
		try {
			final byte[] b = downloadLicense(license.getId());
			final LicenseCheckResult result = parseLicense(b);
			if (result == LicenseCheckResult.OK) {
				license.setContent(b);
				license.save();
			}
			return result;
		} catch (final IOException e) {
			logger.logError("Failed to download license "+license.getId(), e);
			return LicenseCheckResult.UNKNOWN;
		}
	}

	public final UnsignedJarLicense getLicenseProperties(final User user) throws IOException {
		final License vo = getLicense(user);
		return getLicenceProperties(vo);
	}

	public final UnsignedJarLicense getLicenceProperties(final License vo) throws IOException {
		// Returns null, rather than throwing, when there is no license or the license has no
		// content.
		if( vo == null || vo.getContent()==null )
			return null;
		return new UnsignedJarLicense(new ByteArrayInputStream(vo.getContent()));
	}

	private LicenseCheckResult parseLicense(final byte[] b) {
		try {
			final UnsignedJarLicense unsigned = new UnsignedJarLicense(new ByteArrayInputStream(b));
			// checkValid signals an invalid license with NoLicenseException, which is reported as
			// EXPIRED. The product comparison ignores case and is skipped when the subclass
			// returns no product.
			unsigned.checkValid();
			final String product = getLicenseProduct();
			if (product != null && !product.equalsIgnoreCase(unsigned.getProperty("PRODUCT"))) {
				return LicenseCheckResult.WRONG_PRODUCT;
			}
			return LicenseCheckResult.OK;
		} catch (final NoLicenseException e) {
			return LicenseCheckResult.EXPIRED;
		}
	}

	private byte[] downloadLicense(final String licenseCode) throws IOException {
		InputStream in = null;
		try {
			// The base URL comes from the licenseServer system property, or a built-in default,
			// with the license id appended; a non-https URL fails the cast below.
			final URL url = new URL(System.getProperty("licenseServer", "https://www.vendor.example/license/download/")+licenseCode);
			final HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
			EbicsHttpEngineImpl.setSSLSocketFactory(con);
			in = con.getInputStream();
			return Streams.readAll(in);
		} finally {
			// Runs whether or not reading succeeded; in is still null if opening the connection
			// failed.
			Util.closeStream(in);
		}
	}

}

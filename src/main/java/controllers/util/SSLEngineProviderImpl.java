package controllers.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import de.garvovio.util.HexTool;
import de.garvovio.util.SystemUtils;
import de.garvovio.zkasecurity.InvalidPasswordException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import play.Application;
import play.Environment;
import play.server.ApplicationProvider;
import play.server.SSLEngineProvider;

/**
 * A custom implementation of Play 2's SSLEngineProvider interface which tries to read the SSL
 * certificate and key store information from the normal config.ini, and falls back to
 * standard SSL configuration settings in case there is no such information in config.ini.
 * 
 */
public final class SSLEngineProviderImpl implements SSLEngineProvider {

	private final ApplicationProvider applicationProvider;
	private final Environment environment;
	private SSLContext sslContext;


	/**
	 * Constructor which takes the environment from the currently running application, if any.
	 *
	 * @param appProvider A provider for the currently running application
	 */
	public SSLEngineProviderImpl(ApplicationProvider appProvider) {
		this.applicationProvider = appProvider;
		// Environment stays null when no application is running yet.
		this.environment = appProvider.get().isPresent() ? appProvider.get().get().environment() : null;
	}

	/**
	 * Alternative constructor with an explicitly given environment.
	 *
	 * @param appProvider   A provider for the currently running application
	 * @param environment  The environment to get config.ini from
	 */
	public SSLEngineProviderImpl(ApplicationProvider appProvider, Environment environment) {
		this.applicationProvider = appProvider;
		this.environment = environment;
	}


	@Override
	public synchronized SSLEngine createSSLEngine() {
		// The context is built on first use and reused for all later engines. Any failure, such as
		// a wrong passphrase or a missing keystore, is logged and rethrown unchecked.
		if (sslContext == null) {
			try {
				BLLoggerPlay.info("Using " + getClass().getName() + " for SSL handling.");

				SSLConfiguration config = getSslConfig();
				KeyManagerFactory keyManagerFactory = buildKeyManagerFactory(config);

				sslContext = SSLContext.getInstance("TLS");
				// Null trust managers and null random source make the installed JSSE defaults
				// apply.
				sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
			} catch (Throwable t) {
				BLLoggerPlay.error("Failed to load SSL settings!", t);
				throw new RuntimeException(t);
			}
		}
		return sslContext.createSSLEngine();
	}

	@Override
	public synchronized SSLContext sslContext() {
		if (sslContext == null) {
			// Initialization stays in createSSLEngine; the engine it returns here is discarded.
			createSSLEngine();
		}
		return sslContext;
	}



	private SSLConfiguration getSslConfig() throws IOException, GeneralSecurityException {
		// At first, try to get the SSL config from config.ini...
		File configIni = environment.getFile("config.ini");
		SSLConfiguration result = new SSLConfiguration();
		// A missing config.ini is not an error; the later sources are tried instead.
		if(configIni.isFile()) {
			result.loadFromConfigFile(configIni);
		}

		// ...then check if the server setup included normal keystore settings
		// in production.conf...
		if(result.isNotComplete()) {
			BLLoggerPlay.info("Did not find SSL parameters in config.ini loading from production.conf.");
			// Values from Play overwrite any same-named ones from config.ini and mark the settings
			// for writing back to config.ini.
			result.loadFromPlayConfig();
		}

		// ... and finally, if all this didn't work at all, just include the settings for
		// the default keystore in the conf directory.
		if(result.isNotComplete()) {
			BLLoggerPlay.info("No SSL parameters found, using the dummy certificate...");
			// The default keystore is expected in a conf directory beside config.ini.
			File keyStoreFile = new File(
					new File(configIni.getAbsoluteFile().getParentFile(), "conf"),
					"bl-default.keystore");
			result.setKeystorePath(keyStoreFile.getAbsolutePath());
			// setPassphrase encrypts at once, so only the encrypted form is written to config.ini.
			result.setPassphrase(new char[] { 'c', 'h', 'a', 'n', 'g', 'e', 'i', 't' });
		}

		// Call getPassphrase once more to guarantee that the passphrase
		// is encrypted before the settings are stored.
		result.getPassphrase();

		// Writes only when something changed. Properties.store rewrites the whole file from
		// configProps, so comments in the existing config.ini are not kept.
		result.storeIfNeeded(configIni);
		return result;
	}


	private KeyManagerFactory buildKeyManagerFactory(SSLConfiguration config) throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance(config.getKeystoreType());

		InputStream keyStoreInputStream = null;
		try {
			keyStoreInputStream = new FileInputStream(config.getKeystorePath());
			// The same passphrase opens the keystore and, below, unlocks its keys, so both must
			// share it.
			keyStore.load(keyStoreInputStream, config.getPassphrase());
		}
		finally {
			SystemUtils.close(keyStoreInputStream);
		}

		KeyManagerFactory result = KeyManagerFactory.getInstance(config.getAlgorithm());
		result.init(keyStore, config.getPassphrase());
		return result;
	}



	/**
	 * Holds the keystore settings under config.ini property names; needsUpdate records whether
	 * they must be written back.
	 */
	private final class SSLConfiguration {
		private final Properties configProps = new Properties();
		private char[] passphrase;
		private boolean needsUpdate;

		void loadFromConfigFile(File file) throws IOException {
			InputStream configInputStream = null;
			try {
				configInputStream = new FileInputStream(file);
				configProps.load(configInputStream);
			} finally {
				SystemUtils.close(configInputStream);
			}
		}

		void loadFromPlayConfig() {
			if(!SSLEngineProviderImpl.this.applicationProvider.get().isPresent()) {
				return;
			}

			try {
				Config config = SSLEngineProviderImpl.this.applicationProvider.get().get().config().getConfig("play.server.https.keyStore");
				String value;

				value = config.getString("path");
				// A missing key makes getString throw ConfigException, so the keys after it are
				// not read. Empty values are skipped, except for the password.
				if(value != null && value.length() > 0) {
					configProps.setProperty("sslKeystorePath", value);
					needsUpdate = true;
				}

				value = config.getString("type");
				if(value != null && value.length() > 0) {
					configProps.setProperty("sslKeystoreType", value);
					needsUpdate = true;
				}

				value = config.getString("password");
				if(value != null) {
					configProps.setProperty("sslKeystorePassphrase", value);
					passphrase = null;
					needsUpdate = true;
				}

				value = config.getString("algorithm");
				if(value != null && value.length() > 0) {
					configProps.setProperty("sslKeystoreAlgorithm", value);
					needsUpdate = true;
				}
			} catch(ConfigException ignored) {
				BLLoggerPlay.getLogger().logInfo("No SSL settings found in production.conf");
			}
		}


		String getKeystorePath() {
			return configProps.getProperty("sslKeystorePath");
		}

		void setKeystorePath(String keyStorePath) {
			configProps.setProperty("sslKeystorePath", keyStorePath);
			needsUpdate = true;
		}

		String getKeystoreType() {
			// Defaults to JKS when no type is configured.
			return configProps.getProperty("sslKeystoreType", "JKS");
		}

		char[] getPassphrase() throws InvalidPasswordException, IOException {
			// The result is cached; setPassphrase clears the cache so a new value is encrypted
			// again.
			if (passphrase == null) {
				// Fixed password for encrypting the stored passphrase; changing it makes existing
				// .enc values unreadable.
				char[] password = new char[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };

				String passphraseString = configProps.getProperty("sslKeystorePassphrase");
				// A clear-text passphrase takes precedence over an encrypted one.
				if(passphraseString == null) {
					// Check if SSL keystore passphrase is encrypted...
					passphraseString = configProps.getProperty("sslKeystorePassphrase.enc");
					// An absent or empty .enc value leaves the passphrase null, which
					// isNotComplete treats as missing.
					if(passphraseString != null && passphraseString.length() > 0) {
						passphraseString = new String(de.garvovio.zkasecurity.KeyStore.decryptData(HexTool.fromHex(passphraseString), password), StandardCharsets.UTF_8);
						passphrase = passphraseString.toCharArray();
					}
				} else {
					// ... or if it's clear text, encrypt it and mark the properties for writing back.
					configProps.setProperty("sslKeystorePassphrase.enc", HexTool.toHex(de.garvovio.zkasecurity.KeyStore.encryptData(passphraseString.getBytes(StandardCharsets.UTF_8), password)));
					// Removing the clear-text key leaves only the hex-encoded encrypted form in
					// the stored properties.
					configProps.remove("sslKeystorePassphrase");

					passphrase = passphraseString.toCharArray();
					needsUpdate = true;
				}
			}
			return passphrase;
		}

		void setPassphrase(char[] passphrase) throws InvalidPasswordException, IOException {
			this.passphrase = null;
			configProps.setProperty("sslKeystorePassphrase", new String(passphrase));
			getPassphrase();
			needsUpdate = true;
		}

		String getAlgorithm() {
			return configProps.getProperty("sslKeystoreAlgorithm", KeyManagerFactory.getDefaultAlgorithm());
		}

		boolean isNotComplete() throws InvalidPasswordException, IOException {
			String keyStorePath = getKeystorePath();
			char[] passphrase = getPassphrase();
			// An empty path counts as missing, but an empty passphrase array counts as present;
			// only null is missing.
			return keyStorePath == null || keyStorePath.length() <= 0 || passphrase == null;
		}

		void storeIfNeeded(File configIni) throws IOException {
			if(needsUpdate) {
				OutputStream configOutputStream = null;
				try {
					configOutputStream = new FileOutputStream(configIni);
					configProps.store(configOutputStream, null);
				}
				finally {
					SystemUtils.close(configOutputStream);
				}
				// Reset so that a second call writes nothing.
				needsUpdate = false;
			}
		}
	}

}

package de.garvovio.security.jce;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the server certificates the JDK trusts and those whose chain leads to a certificate in a
 * directory (files in PEM or DER form). For any other server the subclass is asked; if it agrees,
 * the server certificate is stored in the directory and trusted from then on.
 */
public abstract class BLTrustManager implements X509TrustManager {

	private final File certificateDirectory;
	private final X509TrustManager defaultTrustManager;
	private volatile X509TrustManager directoryTrustManager;

	public BLTrustManager(File certificateDirectory) throws GeneralSecurityException, IOException {
		this.certificateDirectory = certificateDirectory;
		this.defaultTrustManager = trustManager(null);
		this.directoryTrustManager = loadDirectory();
	}

	/**
	 * @return true if the user accepts the server certificate chain that is not trusted yet
	 */
	protected abstract boolean askUser(X509Certificate[] chain, String authType);

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			defaultTrustManager.checkServerTrusted(chain, authType);
			return;
		} catch (CertificateException e) {
			// try the certificates of the directory
		}
		if (directoryTrustManager != null) {
			try {
				directoryTrustManager.checkServerTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				// ask the user
			}
		}
		if (chain == null || chain.length == 0 || !askUser(chain, authType)) {
			throw new CertificateException("Server certificate is not trusted");
		}
		try {
			File file = new File(certificateDirectory, chain[0].getSerialNumber().toString(16) + ".cer");
			Files.write(file.toPath(), chain[0].getEncoded());
			directoryTrustManager = loadDirectory();
		} catch (IOException | GeneralSecurityException e) {
			throw new CertificateException("Failed to store the accepted certificate", e);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}

	private X509TrustManager loadDirectory() throws GeneralSecurityException, IOException {
		File[] files = certificateDirectory.listFiles(File::isFile);
		if (files == null || files.length == 0) {
			return null;
		}
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		List<X509Certificate> certificates = new ArrayList<>();
		for (File file : files) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				for (java.security.cert.Certificate c : factory.generateCertificates(in)) {
					certificates.add((X509Certificate) c);
				}
			} catch (CertificateException e) {
				// not a certificate file
			}
		}
		if (certificates.isEmpty()) {
			return null;
		}
		for (int i = 0; i < certificates.size(); i++) {
			keyStore.setCertificateEntry("cert" + i, certificates.get(i));
		}
		return trustManager(keyStore);
	}

	private static X509TrustManager trustManager(KeyStore keyStore) throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new GeneralSecurityException("No X509TrustManager available");
	}
}

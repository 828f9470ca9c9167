package de.garvovio.ebics.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Sends EBICS messages to a bank over HTTP(S) and returns its answers. Connections over HTTPS use
 * the SSL context set here (e.g. with the trust store of the workspace), or the JVM's default.
 */
public class EbicsHttpEngineImpl {

	private static SSLContext sslContext;

	private static final int TIMEOUT = 5 * 60 * 1000;

	public EbicsHttpEngineImpl() {
	}

	public static void setSSLContext(SSLContext context) {
		sslContext = context;
	}

	/**
	 * Lets an HTTPS connection use the SSL context set here.
	 */
	public static void setSSLSocketFactory(HttpsURLConnection connection) {
		if (sslContext != null) {
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
		}
	}

	/**
	 * Posts the message and returns the answer. An HTTP status other than 200 fails.
	 */
	public byte[] send(URL url, byte[] message) throws IOException {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (c instanceof HttpsURLConnection https) {
			setSSLSocketFactory(https);
		}
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try {
			try (OutputStream out = c.getOutputStream()) {
				out.write(message);
			}
			int status = c.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("The bank " + url + " answered with HTTP status " + status);
			}
			try (InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			c.disconnect();
		}
	}
}

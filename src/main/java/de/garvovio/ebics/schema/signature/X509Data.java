/*
 * Turns a list of certificates into two lists kept in step, each certificate's subject name and
 * its encoded bytes, so index i of both lists describes the same certificate. getChoices reads
 * back only the certificates, wrapping each in a Choice in list order; an empty input gives empty
 * lists and no choices.
 */
package de.garvovio.ebics.schema.signature;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The X.509 data of a key (ds:X509Data): certificates, their subject names and issuers.
 */
public class X509Data extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * One entry of the X.509 data.
	 */
	public static class Choice implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Base64Element certificate;

		Choice(Base64Element certificate) {
			this.certificate = certificate;
		}

		public Base64Element getX509Certificate() {
			return certificate;
		}
	}

	@Xml("X509SubjectName")
	private final List<SimpleStringElement> subjectNames = new ArrayList<>();
	@Xml("X509Certificate")
	private final List<Base64Element> certificates = new ArrayList<>();

	protected X509Data() {
	}

	/**
	 * The X.509 data of the given certificates.
	 */
	public X509Data(List<X509Certificate> certs) throws CertificateEncodingException {
		for (X509Certificate c : certs) {
			subjectNames.add(new SimpleStringElement(c.getSubjectX500Principal().getName()));
			// getEncoded can throw CertificateEncodingException, which leaves the constructor
			// unfinished; PubKeyInfo turns it into an IllegalArgumentException.
			certificates.add(new Base64Element(c.getEncoded()));
		}
	}

	/**
	 * Builds a new list on each call, so changing it does not change this element's certificates.
	 */
	public List<Choice> getChoices() {
		List<Choice> result = new ArrayList<>();
		for (Base64Element c : certificates) {
			result.add(new Choice(c));
		}
		return result;
	}
}

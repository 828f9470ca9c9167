/*
 * Builds and checks the authentication signature inside a message's AuthSignature element. sign
 * lets the JDK XML signature API build a SignedInfo with one reference over the whole document,
 * filtered to the authenticate="true" nodes, and sign it with a lazily generated shared key pair.
 * It then hashes the canonical SignedInfo and overwrites SignatureValue with what the caller's
 * authenticator returns for that hash, and moves SignedInfo and SignatureValue out of the
 * ds:Signature wrapper to sit directly under AuthSignature. verify wraps them again for validation
 * and puts them back afterwards; the handler's version only chooses the key hash algorithm.
 */
package de.garvovio.ebics.security;

import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The authentication signature of EBICS messages (X001 up to H002, X002 from H003 on): an XML
 * signature (RSA with SHA-256, inclusive canonicalisation) over all elements marked
 * authenticate="true", whose SignedInfo and SignatureValue stand in the message's AuthSignature
 * element.
 */
public final class AuthenticationHandler {

	public static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * With the empty reference URI this filter keeps every node that is, or lies inside, an
	 * element with authenticate="true"; nodes outside such elements stay out of the digest.
	 */
	private static final String XPATH = "ancestor-or-self::*[@authenticate='true']";
	/**
	 * Fixed prefix that authenticate feeds to NONEwithRSA ahead of the hash, so the signature
	 * covers prefix and hash together; NONEwithRSA adds nothing of its own.
	 */
	private static final byte[] SHA256_DIGEST_INFO = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
			0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

	/**
	 * Created once on first use by placeholder() and then shared by every handler; access goes
	 * through that synchronized method.
	 */
	private static KeyPair placeholder;

	private final AuthenticationVersion version;

	private AuthenticationHandler(AuthenticationVersion version) {
		this.version = version;
	}

	/**
	 * Only H002 maps to X001; every other version, and null (equals returns false for it), gets
	 * X002.
	 */
	public static AuthenticationHandler getInstance(ProtocolVersion protocolVersion) {
		return new AuthenticationHandler(
				ProtocolVersion.H002.equals(protocolVersion) ? AuthenticationVersion.X001 : AuthenticationVersion.X002);
	}

	public AuthenticationVersion getVersion() {
		return version;
	}

	/**
	 * The hash of a public key as EBICS compares it (see {@link EncryptionHandler#getHash}).
	 */
	public byte[] getHash(RSAPublicKey key) {
		// X001 hashes the key with SHA-1, X002 with SHA-256.
		return EncryptionHandler.keyHash(key, version == AuthenticationVersion.X001 ? "SHA-1" : "SHA-256");
	}

	/**
	 * Signs a SHA-256 hash with a private key (RSASSA-PKCS1-v1_5).
	 */
	public static byte[] authenticate(PrivateKey key, byte[] digest) throws GeneralSecurityException {
		Signature s = Signature.getInstance("NONEwithRSA");
		s.initSign(key);
		// Prefix first, then hash: in the other order different bytes would be signed and the
		// receiver could not verify them.
		s.update(SHA256_DIGEST_INFO);
		s.update(digest);
		return s.sign();
	}

	/**
	 * The first call pays for generating a 2048-bit RSA pair; later calls return the same pair.
	 */
	private static synchronized KeyPair placeholder() throws GeneralSecurityException {
		if (placeholder == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			placeholder = g.generateKeyPair();
		}
		return placeholder;
	}

	/**
	 * Signs the message the AuthSignature element belongs to. The signature value is made by the
	 * authenticator from the SHA-256 hash of the canonical SignedInfo, so the private key need not
	 * be at hand.
	 */
	public void sign(Element authSignature, Function<byte[], byte[]> authenticator) throws GeneralSecurityException {
		try {
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			Transform xpath = fac.newTransform(Transform.XPATH, new XPathFilterParameterSpec(XPATH));
			Transform c14n = fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null);
			Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null), List.of(xpath, c14n), null, null);
			SignedInfo si = fac.newSignedInfo(
					fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(ref));
			// The JDK API needs a private key to sign; this one only makes it produce the
			// SignedInfo and a SignatureValue element, whose text is overwritten below with the
			// authenticator's value.
			DOMSignContext ctx = new DOMSignContext(placeholder().getPrivate(), authSignature);
			ctx.setDefaultNamespacePrefix("ds");
			ctx.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
			XMLSignature signature = fac.newXMLSignature(si, null);
			signature.sign(ctx);
			byte[] canonical;
			try (InputStream in = signature.getSignedInfo().getCanonicalizedData()) {
				canonical = in.readAllBytes();
			}
			// The authenticator gets the 32-byte SHA-256 of the canonical SignedInfo, for example
			// authenticate bound to the user's private key, and returns raw signature bytes, which
			// are Base64 encoded below.
			byte[] value = authenticator.apply(MessageDigest.getInstance("SHA-256").digest(canonical));
			// Relies on sign having appended the ds:Signature element as the last child of
			// authSignature.
			Element sigElement = (Element) authSignature.getLastChild();
			Element signedInfo = child(sigElement, "SignedInfo");
			Element signatureValue = child(sigElement, "SignatureValue");
			signatureValue.setTextContent(Base64.getEncoder().encodeToString(value));
			// Removing the wrapper first and then appending moves SignedInfo and SignatureValue
			// out of it, leaving them as the last two children of authSignature in that order.
			authSignature.removeChild(sigElement);
			authSignature.appendChild(signedInfo);
			authSignature.appendChild(signatureValue);
		} catch (MarshalException | XMLSignatureException | IOException e) {
			throw new GeneralSecurityException("Can not sign the message", e);
		}
	}

	/**
	 * Checks the signature in the AuthSignature element with the sender's public key.
	 */
	public boolean verify(Element authSignature, PublicKey key) throws GeneralSecurityException {
		Element signedInfo = child(authSignature, "SignedInfo");
		Element signatureValue = child(authSignature, "SignatureValue");
		// A missing part counts as a failed check, not an error.
		if (signedInfo == null || signatureValue == null) {
			return false;
		}
		// The library parses only a complete ds:Signature element, so the two children are moved
		// into a new one appended to authSignature for the check.
		Element sig = authSignature.getOwnerDocument().createElementNS(DS, "ds:Signature");
		authSignature.appendChild(sig);
		sig.appendChild(signedInfo);
		sig.appendChild(signatureValue);
		try {
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			DOMValidateContext ctx = new DOMValidateContext(key, sig);
			XMLSignature signature = fac.unmarshalXMLSignature(ctx);
			return signature.validate(ctx);
		} catch (MarshalException | XMLSignatureException e) {
			throw new GeneralSecurityException("Can not check the signature of the message", e);
		} finally {
			// Runs whether validation passes, fails or throws: the two elements go back under
			// authSignature, now as its last children, and the wrapper is removed.
			authSignature.appendChild(signedInfo);
			authSignature.appendChild(signatureValue);
			authSignature.removeChild(sig);
		}
	}

	/**
	 * Returns the first direct child element with the given local name, whatever its namespace, or
	 * null; text and other nodes are skipped.
	 */
	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e && localName.equals(e.getLocalName())) {
				return e;
			}
		}
		return null;
	}
}

package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.orders.HCSRequestOrderData;
import de.garvovio.ebics.schema.orders.HIARequestOrderData;
import de.garvovio.ebics.schema.orders.SignaturePubKeyOrderData;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.SignaturePubKeyInfo;
import de.garvovio.ebics.schema.types.SignatureVersion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

/**
 * The key management of a user: sending the user's keys (INI, HIA), changing them (HCS) and
 * locking the user at the bank (SPR).
 */
public class KeyManagement {

	private final EbicsSession session;

	public KeyManagement(EbicsSession session) {
		this.session = session;
	}

	/**
	 * Sends the signature key (INI).
	 */
	public void sendINI(SignatureVersion version, RSAPublicKey key, List<X509Certificate> certs) throws IOException, EbicsException {
		EbicsUser user = session.getUser();
		SignaturePubKeyOrderData data = new SignaturePubKeyOrderData(session.getProtocolVersion(),
				new SignaturePubKeyInfo(session.getProtocolVersion(), key, certs, version), user.getPartner().getPartnerID(), user.getUserID());
		session.sendUnsecured("INI", EbicsXml.print(data));
	}

	/**
	 * Sends the encryption and authentication keys (HIA).
	 */
	public void sendHIA(RSAPublicKey encrKey, List<X509Certificate> encrCerts, RSAPublicKey authKey, List<X509Certificate> authCerts)
			throws IOException, EbicsException {
		EbicsUser user = session.getUser();
		HIARequestOrderData data = new HIARequestOrderData(session.getProtocolVersion(),
				new AuthenticationPubKeyInfo(session.getProtocolVersion(), authKey, authCerts, session.getAuthenticationHandler().getVersion()),
				new EncryptionPubKeyInfo(session.getProtocolVersion(), encrKey, encrCerts, session.getEncryptionHandler().getVersion()),
				user.getPartner().getPartnerID(), user.getUserID());
		session.sendUnsecured("HIA", EbicsXml.print(data));
	}

	/**
	 * Sends new keys of the user (HCS), signed with the user's current signature key. Returns the
	 * order data sent.
	 */
	public byte[] sendHCS(SignatureVersion version, RSAPublicKey sigKey, List<X509Certificate> sigCerts, RSAPublicKey encrKey,
			List<X509Certificate> encrCerts, RSAPublicKey authKey, List<X509Certificate> authCerts) throws IOException, EbicsException {
		EbicsUser user = session.getUser();
		HCSRequestOrderData data = new HCSRequestOrderData(session.getProtocolVersion(),
				new AuthenticationPubKeyInfo(session.getProtocolVersion(), authKey, authCerts, session.getAuthenticationHandler().getVersion()),
				new EncryptionPubKeyInfo(session.getProtocolVersion(), encrKey, encrCerts, session.getEncryptionHandler().getVersion()),
				new SignaturePubKeyInfo(session.getProtocolVersion(), sigKey, sigCerts, version), user.getPartner().getPartnerID(),
				user.getUserID());
		byte[] orderData = EbicsXml.print(data);
		SendTransferState st = session.startUpload(new EbicsOrder("HCS", "OZHNN"), orderData, null, new EbicsUser[] { user }, false, null);
		while (session.nextUpload(st)) {
			// next segment
		}
		return orderData;
	}

	/**
	 * Locks the user's access at the bank (SPR, signed by the user). Returns the order ID.
	 */
	public OrderID lockAccess() throws IOException, EbicsException {
		EbicsOrder order = new EbicsOrder("SPR", "UZHNN");
		SendTransferState st = session.startUpload(order, " ".getBytes(StandardCharsets.US_ASCII), null,
				new EbicsUser[] { session.getUser() }, false, null);
		while (session.nextUpload(st)) {
			// next segment
		}
		return st.getOrderID();
	}
}

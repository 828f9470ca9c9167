/*
 * Holds the bank's authentication and encryption public keys and its host ID. Unlike the request
 * order data, it keeps no protocol version and does not override the namespace.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;

/**
 * The order data of HPB: the bank's authentication and encryption keys.
 */
public class HPBResponseOrderData extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private AuthenticationPubKeyInfo authenticationPubKeyInfo;
	private EncryptionPubKeyInfo encryptionPubKeyInfo;
	@Xml("HostID")
	private SimpleStringElement hostID;

	public HPBResponseOrderData() {
	}

	public HPBResponseOrderData(AuthenticationPubKeyInfo auth, EncryptionPubKeyInfo encr, String hostID) {
		this.authenticationPubKeyInfo = auth;
		this.encryptionPubKeyInfo = encr;
		// The host ID is always wrapped, so the field is non-null after this constructor even for
		// a null string.
		this.hostID = new SimpleStringElement(hostID);
	}

	public AuthenticationPubKeyInfo getAuthenticationPubKeyInfo() {
		return authenticationPubKeyInfo;
	}

	public EncryptionPubKeyInfo getEncryptionPubKeyInfo() {
		return encryptionPubKeyInfo;
	}
}

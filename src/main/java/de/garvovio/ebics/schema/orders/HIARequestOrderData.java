/*
 * Holds the user's authentication and encryption public keys, with the partner and user IDs, as
 * order data. The transient protocol version decides only the namespace that getNamespace reports.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.UserID;

/**
 * The order data of HIA: the user's authentication and encryption keys.
 */
public class HIARequestOrderData extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Java serialization does not keep this field, so after deserialization the namespace is null.
	 */
	private transient ProtocolVersion protocolVersion;
	private AuthenticationPubKeyInfo authenticationPubKeyInfo;
	private EncryptionPubKeyInfo encryptionPubKeyInfo;
	@Xml("PartnerID")
	private PartnerID partnerID;
	@Xml("UserID")
	private UserID userID;

	public HIARequestOrderData() {
	}

	public HIARequestOrderData(ProtocolVersion protocolVersion, AuthenticationPubKeyInfo auth, EncryptionPubKeyInfo encr, String partnerID,
			String userID) {
		this.protocolVersion = protocolVersion;
		this.authenticationPubKeyInfo = auth;
		this.encryptionPubKeyInfo = encr;
		// The ID strings are wrapped in new elements every time, including null strings.
		this.partnerID = new PartnerID(partnerID);
		this.userID = new UserID(userID);
	}

	@Override
	public String getNamespace() {
		// Null without a version, for example after the no-arg constructor.
		return protocolVersion == null ? null : protocolVersion.getNamespace();
	}

	public AuthenticationPubKeyInfo getAuthenticationPubKeyInfo() {
		return authenticationPubKeyInfo;
	}

	public EncryptionPubKeyInfo getEncryptionPubKeyInfo() {
		return encryptionPubKeyInfo;
	}
}

/*
 * Carries a user's signature key together with the partner and user IDs. Its namespace comes from
 * the protocol version given at construction.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignaturePubKeyInfo;
import de.garvovio.ebics.schema.types.UserID;

/**
 * The order data of INI: the user's signature key.
 */
public class SignaturePubKeyOrderData extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so Java serialization drops it. After deserialising, or after the no-argument
	 * constructor, it is null and getNamespace returns null.
	 */
	private transient ProtocolVersion protocolVersion;
	private SignaturePubKeyInfo signaturePubKeyInfo;
	@Xml("PartnerID")
	private PartnerID partnerID;
	@Xml("UserID")
	private UserID userID;

	public SignaturePubKeyOrderData() {
	}

	public SignaturePubKeyOrderData(ProtocolVersion protocolVersion, SignaturePubKeyInfo info, String partnerID, String userID) {
		this.protocolVersion = protocolVersion;
		this.signaturePubKeyInfo = info;
		// The plain strings are wrapped in their ID element types here.
		this.partnerID = new PartnerID(partnerID);
		this.userID = new UserID(userID);
	}

	@Override
	public String getNamespace() {
		return protocolVersion == null ? null : protocolVersion.getSignatureNamespace();
	}

	public SignaturePubKeyInfo getSignaturePubKeyInfo() {
		return signaturePubKeyInfo;
	}
}

/*
 * Collects the signatures of an order in a list. Each entry is an OrderSignatureData with
 * signature version, signature bytes, partner ID and user ID. Callers add signatures through the
 * list that getOrderSignatureDatas returns, since nothing else fills it. The namespace comes from
 * the protocol version given at construction.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.schema.types.UserID;

import java.util.ArrayList;
import java.util.List;

/**
 * The electronic signatures of an order.
 */
public class UserSignatureData extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * One signature: its version, value and signer.
	 */
	public static class OrderSignatureData extends EbicsElement {

		private static final long serialVersionUID = 1L;

		private SignatureVersion signatureVersion;
		private Base64Element signatureValue;
		@Xml("PartnerID")
		private PartnerID partnerID;
		@Xml("UserID")
		private UserID userID;

		protected OrderSignatureData() {
		}

		public OrderSignatureData(SignatureVersion version, byte[] value, String partnerID, String userID) {
			this.signatureVersion = version;
			// Wraps the bytes in a Base64Element and the strings in their ID types, and the
			// getters below unwrap them again.
			this.signatureValue = new Base64Element(value);
			this.partnerID = new PartnerID(partnerID);
			this.userID = new UserID(userID);
		}

		public SignatureVersion getSignatureVersion() {
			return signatureVersion;
		}

		public byte[] getSignatureValue() {
			// Each getter returns null when its field was never set, as after the protected
			// constructor, instead of throwing.
			return signatureValue == null ? null : signatureValue.getValue();
		}

		public String getPartnerID() {
			return partnerID == null ? null : partnerID.getValue();
		}

		public String getUserID() {
			return userID == null ? null : userID.getValue();
		}
	}

	/**
	 * Transient, so Java serialization drops it. Then, as with the no-argument constructor,
	 * getNamespace returns null.
	 */
	private transient ProtocolVersion protocolVersion;
	private final List<OrderSignatureData> orderSignatureDatas = new ArrayList<>();

	public UserSignatureData() {
	}

	public UserSignatureData(ProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	@Override
	public String getNamespace() {
		return protocolVersion == null ? null : protocolVersion.getSignatureNamespace();
	}

	public List<OrderSignatureData> getOrderSignatureDatas() {
		return orderSignatureDatas;
	}
}

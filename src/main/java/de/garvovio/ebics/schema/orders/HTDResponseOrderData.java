package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.types.ProtocolVersion;

/**
 * The customer and user data of one user (HTD).
 */
public class HTDResponseOrderData extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private transient ProtocolVersion protocolVersion;
	private PartnerInfo partnerInfo;
	private UserInfo userInfo;

	protected HTDResponseOrderData() {
	}

	/**
	 * An empty HTD to read a response of the given protocol version into.
	 */
	public HTDResponseOrderData(ProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public HTDResponseOrderData(ProtocolVersion protocolVersion, PartnerInfo partnerInfo, UserInfo userInfo) {
		this.protocolVersion = protocolVersion;
		this.partnerInfo = partnerInfo;
		this.userInfo = userInfo;
	}

	@Override
	public String getNamespace() {
		return protocolVersion == null ? null : protocolVersion.getNamespace();
	}

	public PartnerInfo getPartnerInfo() {
		return partnerInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}
}

package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer data with all users of the customer (HKD).
 */
public class HKDResponseOrderData extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private transient ProtocolVersion protocolVersion;
	private PartnerInfo partnerInfo;
	@Xml("UserInfo")
	private final List<UserInfo> userInfos = new ArrayList<>();

	protected HKDResponseOrderData() {
	}

	/**
	 * An empty HKD to read a response of the given protocol version into.
	 */
	public HKDResponseOrderData(ProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public HKDResponseOrderData(ProtocolVersion protocolVersion, PartnerInfo partnerInfo, List<UserInfo> userInfos) {
		this.protocolVersion = protocolVersion;
		this.partnerInfo = partnerInfo;
		this.userInfos.addAll(userInfos);
	}

	@Override
	public String getNamespace() {
		return protocolVersion == null ? null : protocolVersion.getNamespace();
	}

	public PartnerInfo getPartnerInfo() {
		return partnerInfo;
	}

	public List<UserInfo> getUserInfos() {
		return userInfos;
	}
}

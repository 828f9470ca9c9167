package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * The bank parameters (HPD): how the bank is reached and which protocol features it supports.
 */
public class HPDResponseOrderData extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * The access parameters: URL, institute and host ID.
	 */
	public static class AccessParams extends EbicsElement {

		private static final long serialVersionUID = 1L;

		@Xml("URL")
		private String url;
		private String institute;
		@Xml("HostID")
		private String hostID;

		protected AccessParams() {
		}

		public AccessParams(String url, String institute, String hostID) {
			this.url = url;
			this.institute = institute;
			this.hostID = hostID;
		}
	}

	private AccessParams accessParams;
	private HPDProtocolParams protocolParams;

	protected HPDResponseOrderData() {
	}

	public HPDResponseOrderData(AccessParams accessParams, HPDProtocolParams protocolParams) {
		this.accessParams = accessParams;
		this.protocolParams = protocolParams;
	}

	public HPDProtocolParams getProtocolParams() {
		return protocolParams;
	}
}

package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.IntegerElement;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * The payments of an order waiting for signatures (HVT), or a part of them.
 */
public class HVTResponseOrderData extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private transient ProtocolVersion protocolVersion;
	private IntegerElement numOrderInfos;
	@Xml("OrderInfo")
	private final List<HVTOrderInfo> orderInfos = new ArrayList<>();

	protected HVTResponseOrderData() {
	}

	/**
	 * @param numOrderInfos the number of payments of the whole order, may be null
	 * @param orderInfos the payments given, may be null
	 * @param protocolVersion the protocol version, may be null
	 */
	public HVTResponseOrderData(IntegerElement numOrderInfos, List<HVTOrderInfo> orderInfos, ProtocolVersion protocolVersion) {
		this.numOrderInfos = numOrderInfos;
		if (orderInfos != null) {
			this.orderInfos.addAll(orderInfos);
		}
		this.protocolVersion = protocolVersion;
	}

	@Override
	public String getNamespace() {
		return protocolVersion == null ? null : protocolVersion.getNamespace();
	}

	public List<HVTOrderInfo> getOrderInfos() {
		return orderInfos;
	}
}

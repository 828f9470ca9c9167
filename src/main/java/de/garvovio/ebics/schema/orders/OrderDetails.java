package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.IntegerElement;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.h005.String255Type;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;

import java.util.ArrayList;
import java.util.List;

/**
 * An order waiting for signatures, as the overview (HVU) lists it: order type (up to H004) or
 * service (H005), order ID, size of the order data, the state of its signatures, its originator
 * and the signers so far.
 */
public class OrderDetails extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Xml({ "OrderType", "AdminOrderType" })
	private OrderType orderType;
	private RestrictedServiceType service;
	private FileFormat fileFormat;
	@Xml("OrderID")
	private OrderID orderID;
	private IntegerElement orderDataSize;
	private HVUSigningInfo signingInfo;
	@Xml("SignerInfo")
	private final List<SignerInfo> signers = new ArrayList<>();
	private HVUOriginatorInfo originatorInfo;
	private String255Type additionalOrderInfo;

	protected OrderDetails() {
	}

	public OrderDetails(OrderType orderType, OrderID orderID, IntegerElement orderDataSize, HVUSigningInfo signingInfo,
			HVUOriginatorInfo originatorInfo) {
		this.orderType = orderType;
		this.orderID = orderID;
		this.orderDataSize = orderDataSize;
		this.signingInfo = signingInfo;
		this.originatorInfo = originatorInfo;
	}

	public OrderDetails(RestrictedServiceType service, OrderID orderID, IntegerElement orderDataSize,
			HVUSigningInfo signingInfo, HVUOriginatorInfo originatorInfo) {
		this((OrderType) null, orderID, orderDataSize, signingInfo, originatorInfo);
		this.orderType = new OrderType("BTU");
		this.service = service;
	}

	/**
	 * True for an order of a protocol up to H004, which names order types, not services.
	 */
	public boolean isH004AndBelow() {
		return service == null;
	}

	public OrderType getOrderType() {
		return orderType;
	}

	public RestrictedServiceType getService() {
		return service;
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(FileFormat fileFormat) {
		this.fileFormat = fileFormat;
	}

	public OrderID getOrderID() {
		return orderID;
	}

	public IntegerElement getOrderDataSize() {
		return orderDataSize;
	}

	public HVUSigningInfo getSigningInfo() {
		return signingInfo;
	}

	public List<SignerInfo> getSigners() {
		return signers;
	}

	public HVUOriginatorInfo getOriginatorInfo() {
		return originatorInfo;
	}

	public String255Type getAdditionalOrderInfo() {
		return additionalOrderInfo;
	}

	public void setAdditionalOrderInfo(String255Type additionalOrderInfo) {
		this.additionalOrderInfo = additionalOrderInfo;
	}

	/**
	 * The order type, or for a service its BTF string.
	 */
	public String getOrderTypeOrServiceAsString() {
		if (service != null) {
			return BTFTranslator.convertToString(service);
		}
		return orderType == null ? null : orderType.getValue();
	}
}

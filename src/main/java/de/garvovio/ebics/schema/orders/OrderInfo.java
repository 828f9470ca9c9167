/*
 * Holds one order type a customer may use as a plain data element. The constructor fills the order
 * type, description and number of signatures. The service and transfer type come in through
 * setters, while the file format and order format can only be read.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.TransferType;

/**
 * An order type (or, from H005 on, a service) a customer may use, as HTD and HKD describe it.
 */
public class OrderInfo extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * The annotation gives two element names, OrderType and AdminOrderType, for this one field.
	 */
	@Xml({ "OrderType", "AdminOrderType" })
	private OrderType orderType;
	private RestrictedServiceType service;
	private FileFormat fileFormat;
	private TransferType transferType;
	private SimpleStringElement orderFormat;
	private SimpleStringElement description;
	/**
	 * Boxed so that it can hold null, which is what the protected constructor leaves here.
	 */
	private Integer numSigRequired;

	protected OrderInfo() {
	}

	public OrderInfo(OrderType orderType, SimpleStringElement description, Integer numSigRequired) {
		this.orderType = orderType;
		this.description = description;
		this.numSigRequired = numSigRequired;
	}

	public OrderType getOrderType() {
		return orderType;
	}

	public SimpleStringElement getDescription() {
		return description;
	}

	public Integer getNumSigRequired() {
		return numSigRequired;
	}

	public SimpleStringElement getOrderFormat() {
		return orderFormat;
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}

	public RestrictedServiceType getService() {
		return service;
	}

	public void setService(RestrictedServiceType service) {
		this.service = service;
	}

	public TransferType getTransferType() {
		return transferType;
	}

	public void setTransferType(TransferType transferType) {
		this.transferType = transferType;
	}
}

/*
 * Extends the common order details with the data of the detailed overview: a data hash, two
 * availability flags, and an optional total amount, currency and first payment. The constructors
 * set the hash and flags, while total amount, currency and first payment are set only through
 * setters and stay null until then. The two constructors differ only in naming the order by an
 * order type or by a BTF service.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.BooleanElement;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.IntegerElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.CurrencyBase;
import de.garvovio.ebics.schema.types.DataDigest;

import java.math.BigDecimal;

/**
 * An order waiting for signatures, as the detailed overview (HVZ) lists it: besides what HVU
 * gives, the hash of the order data, whether the data and the payment details can be fetched, the
 * total amount and the first payment.
 */
public class HVZOrderDetails extends OrderDetails {

	private static final long serialVersionUID = 1L;

	/**
	 * The sum of the order's amounts; credit tells a credit from a debit order.
	 */
	public static class TotalAmount extends EbicsElement {

		private static final long serialVersionUID = 1L;

		@Content
		private BigDecimal value;
		/**
		 * A Boolean, so an absent flag stays null; no constructor here sets it.
		 */
		@Xml(value = "isCredit", attribute = true)
		private Boolean credit;

		protected TotalAmount() {
		}

		public TotalAmount(BigDecimal value) {
			this.value = value;
		}

		public BigDecimal getValue() {
			return value;
		}

		@Override
		public String getText() {
			// Writes plain decimal text without an exponent, so 2.5E+2 gives "250", and null gives
			// empty text.
			return value == null ? "" : value.toPlainString();
		}

		@Override
		public void setText(String text) {
			// Trims before parsing, so " 99.90 " gives 99.90, and empty or blank text gives null.
			// Non-numeric text throws NumberFormatException.
			value = text == null || text.trim().isEmpty() ? null : new BigDecimal(text.trim());
		}
	}

	/**
	 * The first payment of the order: the party and a description.
	 */
	public static class FirstOrderInfo extends EbicsElement {

		private static final long serialVersionUID = 1L;

		private SimpleStringElement orderPartyInfo;
		private SimpleStringElement amountDescription;

		protected FirstOrderInfo() {
		}

		public FirstOrderInfo(String orderPartyInfo) {
			// A null party stays null rather than becoming an empty element, and no constructor
			// sets amountDescription.
			this.orderPartyInfo = orderPartyInfo == null ? null : new SimpleStringElement(orderPartyInfo);
		}

		public SimpleStringElement getOrderPartyInfo() {
			return orderPartyInfo;
		}
	}

	private DataDigest dataDigest;
	private BooleanElement orderDataAvailable;
	private BooleanElement orderDetailsAvailable;
	private TotalAmount totalAmount;
	private CurrencyBase currency;
	private FirstOrderInfo firstOrderInfo;

	protected HVZOrderDetails() {
	}

	public HVZOrderDetails(OrderType orderType, OrderID orderID, DataDigest dataDigest, BooleanElement orderDataAvailable,
			IntegerElement orderDataSize, BooleanElement orderDetailsAvailable, HVUSigningInfo signingInfo,
			HVUOriginatorInfo originatorInfo) {
		// orderDataSize and the signing and originator info go to the parent; this class keeps
		// only the hash and the two flags.
		super(orderType, orderID, orderDataSize, signingInfo, originatorInfo);
		this.dataDigest = dataDigest;
		// The flag elements are stored as passed, so they may be null.
		this.orderDataAvailable = orderDataAvailable;
		this.orderDetailsAvailable = orderDetailsAvailable;
	}

	public HVZOrderDetails(RestrictedServiceType service, OrderID orderID, DataDigest dataDigest,
			BooleanElement orderDataAvailable, IntegerElement orderDataSize, BooleanElement orderDetailsAvailable,
			HVUSigningInfo signingInfo, HVUOriginatorInfo originatorInfo) {
		// Same as the order-type constructor, except that the parent receives a BTF service in
		// place of an order type.
		super(service, orderID, orderDataSize, signingInfo, originatorInfo);
		this.dataDigest = dataDigest;
		this.orderDataAvailable = orderDataAvailable;
		this.orderDetailsAvailable = orderDetailsAvailable;
	}

	public DataDigest getDataDigest() {
		return dataDigest;
	}

	public BooleanElement getOrderDataAvailable() {
		return orderDataAvailable;
	}

	public BooleanElement getOrderDetailsAvailable() {
		return orderDetailsAvailable;
	}

	public TotalAmount getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(TotalAmount totalAmount) {
		this.totalAmount = totalAmount;
	}

	public CurrencyBase getCurrency() {
		return currency;
	}

	public void setCurrency(CurrencyBase currency) {
		// Nothing in this class links currency to totalAmount, so setting one leaves the other
		// unchanged.
		this.currency = currency;
	}

	public FirstOrderInfo getFirstOrderInfo() {
		return firstOrderInfo;
	}

	public void setFirstOrderInfo(FirstOrderInfo firstOrderInfo) {
		this.firstOrderInfo = firstOrderInfo;
	}
}

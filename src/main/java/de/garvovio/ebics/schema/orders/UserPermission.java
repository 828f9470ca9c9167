/*
 * Describes one permission of a user, filled by one of two constructors. One takes an admin order
 * type; the other takes a list of order types with a file format. Both take an optional account, a
 * maximum amount and the authorisation level, and the service is set only through its setter. The
 * nested Amount keeps a decimal value with its currency and converts it to and from text.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.ListElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.util.Currency;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

/**
 * A permission of a user: the order types (up to H004) or the service and admin order type (H005),
 * optionally restricted to an account and a maximum amount, with the authorisation level of the
 * user's signature (E, A, B or T).
 */
public class UserPermission extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * An amount with its currency.
	 */
	public static class Amount extends EbicsElement {

		private static final long serialVersionUID = 1L;

		@Content
		private BigDecimal value;
		@Xml(value = "Currency", attribute = true)
		private Currency currency;

		protected Amount() {
		}

		public BigDecimal getValue() {
			return value;
		}

		public Currency getCurrency() {
			return currency;
		}

		@Override
		public String getText() {
			// toPlainString avoids exponent notation, so a value parsed from "1E+3" prints as
			// "1000". A missing value prints as the empty string.
			return value == null ? "" : value.toPlainString();
		}

		@Override
		public void setText(String text) {
			// Trims the text before parsing, so " 250.00 " becomes 250.00. Null or blank text
			// clears the value, and other non-numeric text makes BigDecimal throw
			// NumberFormatException.
			value = text == null || text.trim().isEmpty() ? null : new BigDecimal(text.trim());
		}
	}

	@Xml(value = "AuthorisationLevel", attribute = true)
	private String authorisationLevel;
	private ListElement orderTypes;
	private OrderType adminOrderType;
	private RestrictedServiceType service;
	private FileFormat fileFormat;
	@Xml("AccountID")
	private SimpleStringElement account;
	private Amount maxAmount;

	protected UserPermission() {
	}

	public UserPermission(OrderType adminOrderType, SimpleStringElement account, Amount maxAmount, String authorisationLevel) {
		this.adminOrderType = adminOrderType;
		this.account = account;
		this.maxAmount = maxAmount;
		this.authorisationLevel = authorisationLevel;
	}

	public UserPermission(List<String> orderTypes, FileFormat fileFormat, SimpleStringElement account, Amount maxAmount,
			String authorisationLevel) {
		// The strings are wrapped in a ListElement here. The admin constructor leaves this field
		// null.
		this.orderTypes = new ListElement(orderTypes);
		this.fileFormat = fileFormat;
		this.account = account;
		this.maxAmount = maxAmount;
		this.authorisationLevel = authorisationLevel;
	}

	public String getAuthorisationLevel() {
		return authorisationLevel;
	}

	public List<SimpleStringElement> getOrderTypes() {
		// Returns an empty list instead of null when no order type list was set, as with the admin
		// constructor, so callers can loop without a null check.
		return orderTypes == null ? Collections.emptyList() : orderTypes.getItems();
	}

	public OrderType getAdminOrderType() {
		return adminOrderType;
	}

	public RestrictedServiceType getService() {
		return service;
	}

	public void setService(RestrictedServiceType service) {
		this.service = service;
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}

	public SimpleStringElement getAccount() {
		return account;
	}

	public Amount getMaxAmount() {
		return maxAmount;
	}
}

/*
 * Gathers a customer's description into one element. The nested AddressInfo holds the address, and
 * BankInfo holds the bank's host ID with its parameters. The outer class adds lists of accounts
 * and order types. The constructors copy the given lists into their own final lists, while the
 * getters hand out those lists themselves, so a caller who changes a returned list changes the
 * element.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.types.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer as HTD and HKD describe it: address, bank, accounts and the order types the
 * customer may use.
 */
public class PartnerInfo extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * The customer's address.
	 */
	public static class AddressInfo extends EbicsElement {

		private static final long serialVersionUID = 1L;

		private SimpleStringElement name;
		private SimpleStringElement street;
		private SimpleStringElement postCode;
		private SimpleStringElement city;
		private SimpleStringElement region;
		private SimpleStringElement country;

		protected AddressInfo() {
		}

		/**
		 * Each part goes through element, so a null argument leaves its field null instead of
		 * wrapping null.
		 */
		public AddressInfo(String name, String street, String postCode, String city, String region, String country) {
			this.name = element(name);
			this.street = element(street);
			this.postCode = element(postCode);
			this.city = element(city);
			this.region = element(region);
			this.country = element(country);
		}

		/**
		 * Returns null for null and otherwise wraps the string; for example, "Berlin" becomes an
		 * element with that value.
		 */
		private static SimpleStringElement element(String s) {
			return s == null ? null : new SimpleStringElement(s);
		}

		public SimpleStringElement getName() {
			return name;
		}

		public SimpleStringElement getStreet() {
			return street;
		}

		public SimpleStringElement getPostCode() {
			return postCode;
		}

		public SimpleStringElement getCity() {
			return city;
		}

		public SimpleStringElement getRegion() {
			return region;
		}

		public SimpleStringElement getCountry() {
			return country;
		}
	}

	/**
	 * The bank: its host ID and further parameters.
	 */
	public static class BankInfo extends EbicsElement {

		private static final long serialVersionUID = 1L;

		@Xml("HostID")
		private SimpleStringElement hostID;
		@Xml("Parameter")
		private final List<Parameter> parameters = new ArrayList<>();

		protected BankInfo() {
		}

		public BankInfo(String hostID, List<Parameter> parameters) {
			this.hostID = new SimpleStringElement(hostID);
			// addAll copies the elements, so later changes to the caller's list do not reach this
			// one. A null list throws NullPointerException.
			this.parameters.addAll(parameters);
		}

		public SimpleStringElement getHostID() {
			return hostID;
		}

		public List<Parameter> getParameters() {
			return parameters;
		}
	}

	private AddressInfo addressInfo;
	private BankInfo bankInfo;
	@Xml("AccountInfo")
	private final List<AccountInfo> accounts = new ArrayList<>();
	@Xml("OrderInfo")
	private final List<OrderInfo> orders = new ArrayList<>();

	protected PartnerInfo() {
	}

	public PartnerInfo(AddressInfo addressInfo, BankInfo bankInfo, List<AccountInfo> accounts, List<OrderInfo> orders) {
		this.addressInfo = addressInfo;
		this.bankInfo = bankInfo;
		// Both lists are copied the same way, and either one being null throws
		// NullPointerException.
		this.accounts.addAll(accounts);
		this.orders.addAll(orders);
	}

	public AddressInfo getAddressInfo() {
		return addressInfo;
	}

	public BankInfo getBankInfo() {
		return bankInfo;
	}

	public List<AccountInfo> getAccounts() {
		return accounts;
	}

	public List<OrderInfo> getOrders() {
		return orders;
	}
}

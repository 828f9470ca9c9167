package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.util.Currency;

import java.util.ArrayList;
import java.util.List;

/**
 * An account named in an order, with the role of its holder: up to two account numbers (e.g. a
 * national one and an IBAN) and two bank codes (e.g. a national one and a BIC).
 */
public class AttributedAccount extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * An account number or bank code; international marks an IBAN or BIC.
	 */
	public static class Number extends SimpleStringElement {

		private static final long serialVersionUID = 1L;

		@Xml(attribute = true)
		private Boolean international;

		protected Number() {
		}

		public Number(String value, boolean international) {
			super(value);
			this.international = international;
		}
	}

	/**
	 * The holder of an account and the holder's role in the order.
	 */
	public static class AccountHolder extends SimpleStringElement {

		private static final long serialVersionUID = 1L;

		@Xml(value = "Role", attribute = true)
		private AccountHolderRole role;

		protected AccountHolder() {
		}

		public AccountHolderRole getRole() {
			return role;
		}
	}

	@Xml(value = "Currency", attribute = true)
	private Currency currency;
	@Xml({ "AccountNumber", "NationalAccountNumber" })
	private final List<Number> accountNumbers = new ArrayList<>();
	@Xml({ "BankCode", "NationalBankCode" })
	private final List<Number> bankCodes = new ArrayList<>();
	private AccountHolder accountHolder;

	protected AttributedAccount() {
	}

	public Currency getCurrency() {
		return currency;
	}

	public AccountHolder getAccountHolder() {
		return accountHolder;
	}

	public Number getAccountNumber() {
		return accountNumbers.isEmpty() ? null : accountNumbers.get(0);
	}

	public Number getAccountNumber2() {
		return accountNumbers.size() < 2 ? null : accountNumbers.get(1);
	}

	public Number getBankCode() {
		return bankCodes.isEmpty() ? null : bankCodes.get(0);
	}

	public Number getBankCode2() {
		return bankCodes.size() < 2 ? null : bankCodes.get(1);
	}
}

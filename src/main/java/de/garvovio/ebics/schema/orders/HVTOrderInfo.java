/*
 * Models one payment of an order awaiting signatures: an execution date, an Amount with currency
 * and credit flag, and lists of accounts and typed descriptions. Amount itself converts between
 * its decimal value and the element's text.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.types.AttributedAccount;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.util.Currency;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One payment of an order waiting for signatures (HVT): its accounts, amount, execution date and
 * descriptions.
 */
public class HVTOrderInfo extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * The kinds of description of a payment.
	 */
	public enum DescriptionType {
		Purpose, Details, Comment;

		public String getValue() {
			// Returns the constant's name as written, for example "Purpose" for Purpose.
			return name();
		}
	}

	/**
	 * A description of a payment and its kind.
	 */
	public static class MyDescription extends SimpleStringElement {

		private static final long serialVersionUID = 1L;

		@Xml(value = "Type", attribute = true)
		private DescriptionType type;

		protected MyDescription() {
		}

		public DescriptionType getType() {
			return type;
		}
	}

	/**
	 * The amount of a payment, its currency and whether it is a credit.
	 */
	public static class Amount extends EbicsElement {

		private static final long serialVersionUID = 1L;

		@Content
		private BigDecimal value;
		@Xml(value = "Currency", attribute = true)
		private Currency currency;
		/**
		 * A Boolean rather than a boolean, so the flag can be null, which a primitive could not
		 * hold.
		 */
		@Xml(value = "isCredit", attribute = true)
		private Boolean credit;

		protected Amount() {
		}

		public BigDecimal getValue() {
			return value;
		}

		public Currency getCurrency() {
			return currency;
		}

		public Boolean getCredit() {
			return credit;
		}

		@Override
		public String getText() {
			// The plain form avoids exponent notation, so 1E+3 gives "1000", and a null value is
			// written as empty text.
			return value == null ? "" : value.toPlainString();
		}

		@Override
		public void setText(String text) {
			// Surrounding blanks are trimmed, so " 12.50 " gives 12.50, and blank or null text
			// gives null. Text that is not a decimal number makes BigDecimal throw
			// NumberFormatException.
			value = text == null || text.trim().isEmpty() ? null : new BigDecimal(text.trim());
		}
	}

	private TimeStamp executionDate;
	private Amount amount;
	@Xml("AccountInfo")
	private final List<AttributedAccount> accountInfos = new ArrayList<>();
	@Xml("Description")
	private final List<MyDescription> descriptions = new ArrayList<>();

	protected HVTOrderInfo() {
	}

	public TimeStamp getExecutionDate() {
		return executionDate;
	}

	public Amount getAmount() {
		return amount;
	}

	/**
	 * Returns the live list, so callers that add or remove entries change this payment.
	 */
	public List<AttributedAccount> getAccountInfos() {
		return accountInfos;
	}

	public List<MyDescription> getDescriptions() {
		return descriptions;
	}
}

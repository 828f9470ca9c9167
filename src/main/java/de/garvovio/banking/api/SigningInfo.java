/*
 * Keeps what a signer is shown for an order, a display message rendered per locale, together with
 * order data: amount, currency, a salary flag and settable extras such as accounts, message id and
 * transaction count. All shorter constructors delegate to the four-argument one, leaving amount
 * and currency null and the salary flag false. The extras are filled in afterwards through
 * setters.
 */
package de.garvovio.banking.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import de.garvovio.banking.database.vo.Account;
import de.garvovio.format.ptk2.DisplayMessage;
import de.garvovio.util.Currency;

/**
 * What a signer of an order is shown, with the data of the order that is kept with the sent
 * order: amount, currency, accounts, message id, number of transactions.
 */
public class SigningInfo {

	private final DisplayMessage displayMessage;
	private final BigDecimal amount;
	private final Currency currency;
	private final boolean containsSalaryPayments;
	/**
	 * Starts as an empty list, so getAccounts returns an empty list until setAccounts replaces it,
	 * possibly with null.
	 */
	private List<Account> accounts = new ArrayList<>();
	private String messageId;
	/**
	 * Integer rather than int, so null means the count was never set.
	 */
	private Integer numberOfTxs;
	private String additionalFileInfo;
	private String additionalOrderInfo;

	public SigningInfo(DisplayMessage displayMessage) {
		this(displayMessage, null, null, false);
	}

	public SigningInfo(DisplayMessage displayMessage, BigDecimal amount) {
		this(displayMessage, amount, null, false);
	}

	public SigningInfo(DisplayMessage displayMessage, BigDecimal amount, Currency currency) {
		this(displayMessage, amount, currency, false);
	}

	public SigningInfo(DisplayMessage displayMessage, BigDecimal amount, Currency currency, boolean containsSalaryPayments) {
		this.displayMessage = displayMessage;
		this.amount = amount;
		this.currency = currency;
		this.containsSalaryPayments = containsSalaryPayments;
	}

	/**
	 * Appends the text shown to the signer.
	 */
	public void appendText(Locale locale, StringBuilder buffer) {
		// A null display message appends nothing, so getText then returns an empty string.
		if (displayMessage != null) {
			buffer.append(displayMessage.toString(locale));
		}
	}

	public String getText(Locale locale) {
		// A fresh buffer per call, so repeated calls do not accumulate text.
		StringBuilder sb = new StringBuilder();
		appendText(locale, sb);
		return sb.toString();
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public Currency getCurrency() {
		return currency;
	}

	public boolean containsSalaryPayments() {
		return containsSalaryPayments;
	}

	public List<Account> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<Account> accounts) {
		this.accounts = accounts;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public Integer getNumberOfTxs() {
		return numberOfTxs;
	}

	public void setNumberOfTxs(Integer numberOfTxs) {
		this.numberOfTxs = numberOfTxs;
	}

	public String getAdditionalFileInfo() {
		return additionalFileInfo;
	}

	public void setAdditionalFileInfo(String additionalFileInfo) {
		this.additionalFileInfo = additionalFileInfo;
	}

	public String getAdditionalOrderInfo() {
		return additionalOrderInfo;
	}

	public void setAdditionalOrderInfo(String additionalOrderInfo) {
		this.additionalOrderInfo = additionalOrderInfo;
	}
}

package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.ListElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.h005.UsageOrderType;
import de.garvovio.ebics.schema.types.AttributedAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * An account of a customer as HTD and HKD describe it: its ID, currency and description, up to two
 * account numbers and bank codes, the holder and the order types (up to H004) or services (H005)
 * it may be used for.
 */
public class AccountInfo extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Xml(value = "ID", attribute = true)
	private String id;
	@Xml(value = "Currency", attribute = true)
	private String currency;
	@Xml(value = "Description", attribute = true)
	private String description;
	@Xml({ "AccountNumber", "NationalAccountNumber" })
	private final List<AttributedAccount.Number> accountNumbers = new ArrayList<>();
	@Xml({ "BankCode", "NationalBankCode" })
	private final List<AttributedAccount.Number> bankCodes = new ArrayList<>();
	private SimpleStringElement accountHolder;
	@Xml(value = { "UsageOrderTypes", "UsageOrderType" }, type = { ListElement.class, UsageOrderType.class })
	private EbicsElement usageOrderTypes;

	protected AccountInfo() {
	}

	public AccountInfo(String id, String currency, String description, List<AttributedAccount.Number> accountNumbers,
			List<AttributedAccount.Number> bankCodes, String accountHolder, EbicsElement usageOrderTypes) {
		this.id = id;
		this.currency = currency;
		this.description = description;
		this.accountNumbers.addAll(accountNumbers);
		this.bankCodes.addAll(bankCodes);
		this.accountHolder = accountHolder == null ? null : new SimpleStringElement(accountHolder);
		this.usageOrderTypes = usageOrderTypes;
	}

	public String getID() {
		return id;
	}

	public String getCurrency() {
		return currency;
	}

	public String getDescription() {
		return description;
	}

	public SimpleStringElement getAccountNumber() {
		return accountNumbers.isEmpty() ? null : accountNumbers.get(0);
	}

	public SimpleStringElement getAccountNumber2() {
		return accountNumbers.size() < 2 ? null : accountNumbers.get(1);
	}

	public SimpleStringElement getBankCode() {
		return bankCodes.isEmpty() ? null : bankCodes.get(0);
	}

	public SimpleStringElement getBankCode2() {
		return bankCodes.size() < 2 ? null : bankCodes.get(1);
	}

	public SimpleStringElement getAccountHolder() {
		return accountHolder;
	}

	/**
	 * The order types (a {@link ListElement}, up to H004) or services (a {@link UsageOrderType},
	 * H005) the account may be used for.
	 */
	public EbicsElement getUsageOrderTypes() {
		return usageOrderTypes;
	}
}

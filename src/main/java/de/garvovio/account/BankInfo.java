package de.garvovio.account;

/**
 * One bank of the German bank code table (Bankleitzahlendatei of the Deutsche Bundesbank).
 */
public class BankInfo {

	private final String bankCode;
	private final String name;
	private final String bicCode;
	private final String checkDigit;

	/**
	 * @param checkDigit the code of the account number check method, e.g. "76"
	 */
	public BankInfo(String bankCode, String name, String bicCode, String checkDigit) {
		this.bankCode = bankCode;
		this.name = name;
		this.bicCode = bicCode;
		this.checkDigit = checkDigit;
	}

	public String getBankCode() {
		return bankCode;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the BIC, or null if the table has none for this bank
	 */
	public String getBicCode() {
		return bicCode;
	}

	/**
	 * @return the code of the account number check method
	 */
	public String getCheckDigit() {
		return checkDigit;
	}
}

package de.garvovio.account.iban;

/**
 * IBAN and BIC of a German account, worked out from its bank code and account number.
 */
public class SEPABankConnection {

	private final String iban;
	private final String bic;

	public SEPABankConnection(String iban, String bic) {
		this.iban = iban;
		this.bic = bic;
	}

	public String getIban() {
		return iban;
	}

	public String getBic() {
		return bic;
	}
}

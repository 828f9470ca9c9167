package de.garvovio.banking.api;

public class PermissionsLoader {
	public enum AccountType {
		GERMAN, GERMAN_EUR, IBAN, IBAN_OR_NAT_ACC_NUMBER_AND_BIC;
	}
}

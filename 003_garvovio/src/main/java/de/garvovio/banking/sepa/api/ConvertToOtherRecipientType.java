package de.garvovio.banking.sepa.api;

public class ConvertToOtherRecipientType {
}

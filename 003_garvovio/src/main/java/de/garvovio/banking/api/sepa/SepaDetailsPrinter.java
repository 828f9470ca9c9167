package de.garvovio.banking.api.sepa;

public class SepaDetailsPrinter {
}

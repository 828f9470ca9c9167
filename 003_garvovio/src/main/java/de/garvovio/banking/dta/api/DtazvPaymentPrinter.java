package de.garvovio.banking.dta.api;

public class DtazvPaymentPrinter {
}

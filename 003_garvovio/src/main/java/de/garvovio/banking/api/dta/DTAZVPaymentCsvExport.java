package de.garvovio.banking.api.dta;

public class DTAZVPaymentCsvExport {
}

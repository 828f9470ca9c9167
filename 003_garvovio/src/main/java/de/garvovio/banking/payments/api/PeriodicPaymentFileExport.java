package de.garvovio.banking.payments.api;

public class PeriodicPaymentFileExport {
}

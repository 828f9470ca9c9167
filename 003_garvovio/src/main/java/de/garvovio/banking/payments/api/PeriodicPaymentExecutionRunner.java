package de.garvovio.banking.payments.api;

public class PeriodicPaymentExecutionRunner<H> {
}

package de.garvovio.banking.payments.api;

public class PaymentConversionHandler2<F> {
}

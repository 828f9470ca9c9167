package de.garvovio.banking.payments.api;

public class GenericPurposeHandler {
}

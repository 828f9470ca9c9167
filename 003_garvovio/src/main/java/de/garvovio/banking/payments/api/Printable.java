package de.garvovio.banking.payments.api;

public interface Printable {
}

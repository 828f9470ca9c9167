package de.garvovio.banking.api.mt101;

public class MT101DetailsPrinter {
}

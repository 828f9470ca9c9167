package de.garvovio.banking.sepa.api;

public class MandateMigratorApi {
}

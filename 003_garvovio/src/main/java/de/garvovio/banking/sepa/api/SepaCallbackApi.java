package de.garvovio.banking.sepa.api;

public class SepaCallbackApi {
}

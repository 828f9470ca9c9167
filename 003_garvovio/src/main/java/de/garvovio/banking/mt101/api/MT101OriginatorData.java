package de.garvovio.banking.mt101.api;

public class MT101OriginatorData {
}

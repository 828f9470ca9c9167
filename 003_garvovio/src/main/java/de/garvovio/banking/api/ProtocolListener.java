package de.garvovio.banking.api;

public class ProtocolListener {
}

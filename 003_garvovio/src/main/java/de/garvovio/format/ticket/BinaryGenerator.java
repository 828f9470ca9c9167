package de.garvovio.format.ticket;

public class BinaryGenerator {
}

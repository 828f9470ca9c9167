package de.garvovio.format.ticket;

public class MT101Generator {
}

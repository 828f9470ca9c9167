package de.garvovio.format.ticket;

public class Pain00100103Ticket {
}

package de.garvovio.format.ticket;

public class Pain001ZZV05Ticket {
}

package de.garvovio.format.ticket;

public class CCCTicket {
}

package de.garvovio.format.ticket;

public class BulkMT101Ticket {
}

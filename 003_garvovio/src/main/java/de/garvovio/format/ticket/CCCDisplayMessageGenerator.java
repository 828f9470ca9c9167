package de.garvovio.format.ticket;

public class CCCDisplayMessageGenerator {
}

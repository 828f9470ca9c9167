package de.garvovio.format;

public class SendOrderTypes {
}

package de.garvovio.format;

public class FetchOrderTypes {
}

package de.garvovio.format.camt029;

public enum Camt029StatusCode {
}

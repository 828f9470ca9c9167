package de.garvovio.format.ptk2;

public enum Action {
}

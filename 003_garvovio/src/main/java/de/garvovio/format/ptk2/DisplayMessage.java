package de.garvovio.format.ptk2;

public class DisplayMessage {
}

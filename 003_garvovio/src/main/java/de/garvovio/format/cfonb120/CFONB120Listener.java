package de.garvovio.format.cfonb120;

public interface CFONB120Listener {
}

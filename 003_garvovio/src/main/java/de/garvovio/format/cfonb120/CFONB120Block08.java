package de.garvovio.format.cfonb120;

public class CFONB120Block08 {
}

package de.garvovio.format.swift.mt101;

public class MT101Extractor {
}

package de.garvovio.format.swift.mt101.csv;

public class MT101CSVFormatParser {
}

package de.garvovio.format.swift.mt940;

public class CMUtil {
}

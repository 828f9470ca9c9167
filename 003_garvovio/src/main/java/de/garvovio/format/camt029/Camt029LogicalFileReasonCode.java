package de.garvovio.format.camt029;

public class Camt029LogicalFileReasonCode {
}

package de.garvovio.format.sepa.pdf;

public class StatusReportGenerator {
}

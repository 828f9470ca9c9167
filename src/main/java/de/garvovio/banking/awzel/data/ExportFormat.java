package de.garvovio.banking.awzel.data;

import java.io.OutputStream;

/**
 * Formats of the AWV report file.
 */
public enum ExportFormat {

	/** one XML file for the Bundesbank's reporting portal */
	XML,
	/** one CSV file per kind of entry */
	CSV;

	/**
	 * @return the format of the name (any case), or null for an unknown one
	 */
	public static ExportFormat getByName(String name) {
		if (name == null) {
			return null;
		}
		for (ExportFormat f : values()) {
			if (f.name().equalsIgnoreCase(name.trim())) {
				return f;
			}
		}
		return null;
	}

	public ReportCreationHandler getReportCreationHandler(OutputStream out) {
		return this == XML ? new ReportCreationXmlHandler(out) : new ReportCreationCsvHandler(out);
	}
}

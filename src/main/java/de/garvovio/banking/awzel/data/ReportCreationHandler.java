package de.garvovio.banking.awzel.data;

import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.AwzelParticipantContactPerson;

import java.io.IOException;

/**
 * Writes an AWV report file: start, one call per entry, end.
 */
public interface ReportCreationHandler {

	void startReport(AwzelParticipantContactPerson sender, AwzelParticipantContactPerson originator, AwzelParticipantContactPerson addressee,
			String comment) throws IOException;

	void addReportEntry(AwzelEntry entry, int month, int year) throws IOException;

	/** Finishes the file and flushes it; the stream stays open. */
	void endReport() throws IOException;

}

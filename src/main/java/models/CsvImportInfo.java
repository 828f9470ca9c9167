package models;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.WorkspaceFile;

/**
 * Small helper class to keep information about the uploaded CSV file for importing addresses.
 */
public final class CsvImportInfo {
	/**
	 * Null until an ID message finds a file. A commit clears it again.
	 */
	private WorkspaceFile csvFile;

	/**
	 * Receives the ID of the import file to process.
	 * @param message String with message content, or <code>"COMMIT"</code> to remove this import info object without actually
	 * processing any file.
	 */
	public void handleRequest(final String message) {
		// Once a file is set, further IDs are ignored until a commit. A non-numeric ID makes
		// Long.valueOf throw.
		if (message == null || message.length() == 0) {
			// Ignore
		} else if ("COMMIT".equals(message)) {
			// CSV import has taken place; forget the file without deleting it
			this.csvFile = null;
		} else if (this.csvFile == null) {
			this.csvFile = DB.find(WorkspaceFile.class, Long.valueOf(message));
			if (this.csvFile == null) {
				BLLoggerPlay.warning("CSV import file with id '" + message + "' does not exist!");
			}
		}
	}

	public void closed() {
		// Only a file still referenced, meaning one whose import was not committed, is deleted on
		// close.
		if (this.csvFile != null) {
			// After a commit the file reference is cleared, so only files of imports that did not take place are deleted here.
			WorkspaceFileSystem.delete(this.csvFile);
		}
	}
}

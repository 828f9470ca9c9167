/*
 * Removes every fetched-file record of one bank, deleting each record's workspace file first when
 * it has one.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.Fetch;

/**
 * Deletes the fetched files of a bank, with their workspace files.
 */
public final class FetchDeleteHandler {

	private FetchDeleteHandler() {
	}

	public static void delete(BankSettings bank) {
		for (Fetch f : DB.find(Fetch.class).where().eq("bank", bank).findList()) {
			// A record without a file is still deleted; only the workspace call is skipped.
			if (f.getFile() != null) {
				WorkspaceFileSystem.delete(f.getFile());
			}
			f.delete();
		}
	}
}

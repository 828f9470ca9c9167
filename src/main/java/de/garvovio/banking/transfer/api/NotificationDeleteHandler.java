/*
 * Loads every notification stored for the bank and deletes each one in turn. A notification's
 * workspace file is removed first when one is recorded, and notifications without a file are
 * deleted as well.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.Notification;

/**
 * Deletes the notifications of a bank, with their workspace files.
 */
public final class NotificationDeleteHandler {

	private NotificationDeleteHandler() {
	}

	public static void delete(BankSettings bank) {
		for (Notification n : DB.find(Notification.class).where().eq("bank", bank).findList()) {
			if (n.getFile() != null) {
				WorkspaceFileSystem.delete(n.getFile());
			}
			n.delete();
		}
	}
}

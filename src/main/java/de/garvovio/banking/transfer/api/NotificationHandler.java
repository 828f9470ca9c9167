package de.garvovio.banking.transfer.api;

import de.garvovio.banking.database.vo.Notification;
import de.garvovio.pdf.BLDocument;

/**
 * Prints one kind of notification. getPageSize is called for an item before addToDocument.
 */
public interface NotificationHandler {

	BLDocument.PageLayout getPageSize(Notification item);

	void addToDocument(Notification item, BLDocument doc) throws Exception;

}

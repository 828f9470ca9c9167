/*
 * Abstract base for notification processors. It holds the notification type, logger and encryption
 * helper given at construction, plus a bank supplied later through setBank, which also fixes that
 * bank's directory under the workspace notification directory. Subclasses must call setBank before
 * createDataFile, because bankDir stays null until then. createDataFile creates a new temp file in
 * that directory, and createBaseNotification wraps such a file in a WorkspaceFile and a
 * Notification.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.util.BLLogger;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

public abstract class NotificationProcessingApi
{
	// variables
	private final Notification.Type		type;
	protected BankSettings				bank;
	protected final BLLogger			logger;
	protected final EncryptData			encryptData;
	/**
	 * Null until setBank runs; after that it is the bank's unique key resolved under
	 * NOTIFICATION_DIR.
	 */
	private File						bankDir	= null;

	// constructor
	public NotificationProcessingApi(Notification.Type type, BLLogger logger, EncryptData encryptData)
	{
		this.type = type;
		this.logger = logger;
		this.encryptData = encryptData;
	}

	// methods
	protected void setBank(BankSettings bank)
	{
		this.bank = bank;
		this.bankDir = new File(WorkspaceFileSystem.NOTIFICATION_DIR, bank.getUniqueKey());
	}

	protected File createDataFile() throws IOException
	{
		if (!bankDir.exists())
		{
			bankDir.mkdirs();
		}
		// The handler key is used as both the prefix and the extension; File.createTempFile
		// rejects prefixes shorter than three characters with IllegalArgumentException.
		return File.createTempFile(this.type.getHandlerKey(), '.' + this.type.getHandlerKey(), bankDir);
	}

	protected Notification createBaseNotification(File dataFile, Date creationDate, String md5Hash, BankSettings bank, String orderType, String fileType)
	{
		Notification n = new Notification();
		n.setBank(bank);
		// A null creationDate falls back to the current time as the fetch timestamp.
		if (creationDate != null)
		{
			n.setFetched(new Timestamp(creationDate.getTime()));
		}
		else
		{
			n.setFetched(new Timestamp(System.currentTimeMillis()));
		}
		WorkspaceFile file = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.NOTIFICATIONS, dataFile, dataFile.length(), md5Hash, null);
		n.setFile(file);
		if (this.type != null)
		{
			n.setType(this.type);
			n.setFileType(fileType);
			n.setOrderType(orderType);
		}
		else
		{
			logger.logError("Notification type not set for processing of file '" + dataFile.getName() + "'", null);
			throw new RuntimeException("Notification type not set !");
		}
		return n;
	}

	protected Notification.Type getType()
	{
		return type;
	}
}

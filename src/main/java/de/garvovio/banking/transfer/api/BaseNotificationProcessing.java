/*
 * Common flow for turning a fetched or imported notification stream into stored Notification
 * records. Either initializeForImport or doPostProcessing sets the bank. doPostProcessing also
 * copies the order, file and fetch type from the Fetch and opens its decrypted file. process then
 * starts a fresh result list and hands the stream to the subclass's parse, whose callbacks pass
 * each written data file to checkNotification, which saves only content not yet known for the
 * bank.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.api.ZipProcessingResult;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.util.BLLogger;
import de.garvovio.util.SystemUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseNotificationProcessing extends NotificationProcessingApi implements Processing {
	
	private String orderType;
	
	protected boolean startedByImport = false;

	private List<Notification> newNotifications;
	
	private ZipProcessingResult processingResult;

	private String fileType;

	protected String fetchType;

	public ZipProcessingResult getProcessingResult() {
		return processingResult;
	}

	public void setProcessingResult(ZipProcessingResult processingResult) {
		this.processingResult = processingResult;
	}


	public BaseNotificationProcessing(Notification.Type type, BLLogger blLogger, EncryptData encryptData) {
		super(type, blLogger, encryptData);
	}
		
	public void initializeForImport(BankSettings bank) {
		setBank(bank);
		startedByImport = true;
	}

	@Override
	public void doPostProcessing(final Fetch item) throws Exception {
		// Clears the flag set by initializeForImport, so a reused instance reports this run as a
		// fetch rather than an import.
		startedByImport = false;
		try (InputStream in=encryptData.openInputStream(WorkspaceFileSystem.getFile(item.getFile()))) {
			super.setBank(item.getBank());
			orderType = item.getOrderType();
			fileType = item.getFileType();
			fetchType = item.getFetchType();
			process(in);
		}
	}

	public void process(InputStream in) throws Exception {
		// A null stream returns before the list is replaced, so getNewNotifications keeps the
		// previous run's result, or null if no run has happened.
		if(in==null) return;
		newNotifications = new ArrayList<Notification>();
		parse(in);
	}
	
	protected abstract void parse(InputStream in) throws Exception;
	
	protected void checkNotification(File dataFile, Date creationDate) {
		try {
			InputStream in=encryptData.openInputStream(dataFile);
			// Duplicates are detected by the MD5 hash of the decrypted content: if the bank
			// already has that hash, the new data file is deleted instead of saved. Any failure is
			// logged and not rethrown, so one bad file does not stop the remaining ones.
			String hash=SystemUtils.calculateMD5Hash(in);
			in.close();				
			if(!Notification.exists(bank, hash)) {
				newNotifications.add(saveNotification(dataFile, creationDate, hash));
			} else {
				dataFile.delete();
			}
		} catch (Exception e) {
			logger.logError("Could not check notification '"+dataFile.getName()+"'", e);
		}		
	}
	protected Notification saveNotification(File dataFile, Date creationDate, String md5Hash) {
		Notification n=createBaseNotification(dataFile, creationDate, md5Hash);
		n.save();
		return n;
	}
	protected Notification createBaseNotification(File dataFile, Date creationDate, String md5Hash) {
		return super.createBaseNotification(dataFile, creationDate, md5Hash, bank, orderType, fileType);
	}
	
	public List<Notification> getNewNotifications() {
		return newNotifications;
	}


	public abstract String getDescription();
	
}

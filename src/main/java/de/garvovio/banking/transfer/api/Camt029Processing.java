/*
 * Stores camt.029 notifications by splitting an incoming stream into single documents. parse
 * passes the stream to a ZipHandler, with this object as its ZipProcessing callback, and keeps the
 * handler's result. processUnzipped writes each extracted document to its own encrypted data file
 * and runs the inherited duplicate check. saveNotification fills each new notification from the
 * document's parsed content.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.ZipHandler;
import de.garvovio.banking.api.ZipProcessing;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.format.camt029.Camt029Extractor;
import de.garvovio.format.camt029.Camt029Notification;
import de.garvovio.util.BLLogger;
import de.garvovio.util.SystemUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Camt029Processing extends BaseNotificationProcessing implements ZipProcessing {
	
	public Camt029Processing(BLLogger logger, EncryptData encryptData) {
		super(Notification.Type.Camt029, logger, encryptData);
	}


	@Override
	protected void parse(InputStream in)  throws Exception {
		ZipHandler zipHandler=new ZipHandler(this, logger);
		zipHandler.process(in);
		setProcessingResult(zipHandler.getProcessingResult());
	}
	
	@Override
	public void processUnzipped(String originalFilename, InputStream in) throws Exception {
		List<EbicsElement> documents = Camt029Extractor.getDocuments(in);
		for (EbicsElement d : documents) {
			File dataFile = createDataFile();
			try(OutputStream out = encryptData.openOutputStream(dataFile)) {
				EbicsPrintStream eps = new EbicsPrintStream(out);
				// Namespace declarations are written ahead of the element, so the split-out
				// document keeps the namespaces it was declared with.
				Camt029Extractor.addNameSpaceDecl(eps, d);
				eps.printOutPossibleRoot(d);
			}
			checkNotification(dataFile, Camt029Extractor.getCreationDate(d));
		}
	}
	
	@Override
	protected Notification saveNotification(File dataFile, Date creationDate, String md5Hash) {
		Notification notification=createBaseNotification(dataFile, creationDate, md5Hash);
		InputStream in = null;
		try {
			in = encryptData.openInputStream(dataFile);
			Camt029Notification camt029Notification = Camt029Extractor.getNotification(in);
			// The notification is built first and filled afterwards. If reading or processing
			// fails, the error is logged and the base notification is still returned, so
			// checkNotification still adds it to the new notifications list.
			Camt029ProcessingApi.processNotification(notification, camt029Notification, logger);
			Camt029ProcessingApi.assignNotification(notification, logger);
		} catch (Exception e) {
			logger.logError("Could not save Camt029 notification '"+dataFile.getAbsolutePath()+"'", e);
		} finally {
			SystemUtils.close(in);
		}
		return notification;
	}

	@Override
	public String getDescription() {		
		return TransferApiMessages.getString(Locale.getDefault(), "Camt029Processing.description");
	}

}

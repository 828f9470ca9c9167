/*
 * Keeps local records of orders that wait for signatures: it builds or updates a DsOrderDetails
 * from parsed order details, merges its signer entries, copies the order data into the workspace
 * and saves the record. createDsOrder is the main path: it looks up an existing record through
 * findOrderForInfo, fills the fields, merges signers and may add the current user as a signer,
 * calls writeDataFile, and saves last. The other methods look up records, their data files and
 * matching Send items by order number, type and time window, or prepare ticket text and signer
 * lists for display.
 */
package de.garvovio.banking.ds;

import de.garvovio.banking.api.DSUtil;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.DsSigningInfo;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.orders.HVZOrderDetails;
import de.garvovio.ebics.schema.orders.OrderDetails;
import de.garvovio.ebics.schema.orders.SignerInfo;
import de.garvovio.io.Streams;
import de.garvovio.util.BLLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public final class LocalDSUtil {

	/**
	 * Decodes the ticket bytes as UTF-8 and returns "" for a null ticket. With dsShowFileName set,
	 * the first line (the one readFilenameFromTicket reads as a filename) is dropped, unless the
	 * trimmed text starts with "====". For example, "a.xml\nBody" becomes "Body".
	 */
	public static String buildDisplayFile(DsOrderDetails dsOrderDetails, boolean dsShowFileName) {
		if (dsOrderDetails.getTicket() == null)
			return "";
		String displayFile = new String(dsOrderDetails.getTicket(), StandardCharsets.UTF_8);
		
		if (dsShowFileName) {
			int firstLineEnd = displayFile.indexOf('\n');
			// A newline at index 0, or no newline at all, leaves the text unchanged.
			if (firstLineEnd > 0)
				if (!displayFile.trim().startsWith("===="))
					displayFile = displayFile.substring(firstLineEnd + 1);
		}
		
		return displayFile;
	}
	
	/**
	 * Prefers originalFileType over fileType as the order or file type used for the lookup.
	 */
	public static DsOrderDetails findOrderForInfo(BankSettings bankSettings, String originalFileType,
			String fileType, String orderNumber, Timestamp protocolTime, String customerId) {
		String orderOrFileType;
		if (originalFileType != null) {
			orderOrFileType = originalFileType;
		} else {
			orderOrFileType = fileType;
		}
		
		return findOrderForInfo(bankSettings, orderOrFileType, orderNumber, protocolTime, customerId);
	}
	
	/**
	 * Returns null for no candidates and the single candidate for one. For several, it returns the
	 * one whose submission date is closest to protocolTime. Because the comparison is strict, the
	 * earlier list entry wins a tie. Example: with a protocol time of 10:00 and candidates at 9:58
	 * and 10:01, the deltas are 120000 ms and 60000 ms, so the second is returned.
	 */
	private static DsOrderDetails findOrderForInfo(BankSettings bankSettings,
			String generalizedOrderType, String orderNumber, Timestamp protocolTime,
			String customerId) {
		List<DsOrderDetails> dsOrderDetailsList = DsOrderDetails.findByOrder(bankSettings,
				generalizedOrderType, orderNumber, protocolTime, customerId);
		if (dsOrderDetailsList.size() == 0) {
			return null;
		} else if (dsOrderDetailsList.size() == 1) {
			return dsOrderDetailsList.get(0);
		}

		// Find the most likely item with lowest time delta
		DsOrderDetails result = null;
		long resultTimeDelta = Long.MAX_VALUE;
		for (DsOrderDetails dsOrderDetails : dsOrderDetailsList) {
			if (result == null || Math.abs(dsOrderDetails.getSubmissionDate().getTime()
					- protocolTime.getTime()) < resultTimeDelta) {
				result = dsOrderDetails;
				resultTimeDelta = Math.abs(result.getSubmissionDate().getTime()
				- protocolTime.getTime());
			}
		}
		return result;
	}

	/**
	 * Returns the first line of the ticket as text, or null when the ticket is null or empty, has
	 * no newline after index 0, or the line starts with "====". A newline at index 0 is passed
	 * over, so the next newline ends the line.
	 */
	public static String readFilenameFromTicket(byte[] ticket) {
		if (ticket == null || ticket.length == 0)
			return null;
		
		for (int i = 0; i < ticket.length; i++)
		{
			if (ticket[i] == '\n')
			{
				if (i > 0)
				{
					// The end index i-1 is exclusive, so the byte right before the newline is left
					// out as well. For "a.xml\r\n" the copy is "a.xml".
					byte[] firstLine = Arrays.copyOfRange(ticket, 0, i-1);
					String result = DsOpenOrder.getTicket(firstLine);
					if(result.startsWith("===="))
						return null;
					else
						return result;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Reuses the record found for this order or creates a new one, fills it from orderDetails,
	 * merges signers, optionally adds the current user as a signer, stores the unzipped data and
	 * saves. It returns the saved record.
	 */
	public static DsOrderDetails createDsOrder(BankSettings bankSettings, User user, OrderDetails orderDetails,
			byte[] ticketDigest, File unzippedTempFile, DsOrderDetails.Type type,
			boolean addUserItself, String ipAddress) throws IOException {
		String transferType = DSUtil.getGeneralizedOrderType(orderDetails);
		boolean newItem = false;
		
		// The current time serves as the protocol time, so among several matches the record
		// submitted closest to now is chosen.
		DsOrderDetails dsOrderDetails = findOrderForInfo(bankSettings,
				transferType, orderDetails.getOrderID().getValue(),
				new Timestamp(System.currentTimeMillis()),
				orderDetails.getOriginatorInfo().getPartnerID().getValue());
		
		// A new record has no stored signer entries, so newItem lets the merge below skip
		// searching them.
		if (dsOrderDetails == null) {
			dsOrderDetails = new DsOrderDetails();
			dsOrderDetails.setBank(bankSettings);
			dsOrderDetails.setPmtType(SendParameters.getPmtType(bankSettings, transferType));
			dsOrderDetails.setFileType(transferType);
			dsOrderDetails.setOrderId(orderDetails.getOrderID().getValue());
			newItem = true;
		}
		
		DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(
				Preference.ApplicationId.BANKING, user);
		// The filename is taken from the ticket only when the user's preference to show filenames
		// is on.
		if (preferenceStore.getBoolean(PreferenceConstants.DS_SHOW_FILENAME)) {
			dsOrderDetails.setFilename(readFilenameFromTicket(ticketDigest));
		}

		dsOrderDetails.setSubmissionDate(new Timestamp(
				orderDetails.getOriginatorInfo().getTimestamp().getDate().getTime()));
		dsOrderDetails.setCustomerId(orderDetails.getOriginatorInfo().getPartnerID().getValue());

		if (orderDetails.getOriginatorInfo().getUserID() != null)
			dsOrderDetails.setUserId(orderDetails.getOriginatorInfo().getUserID().getValue());
		
		// A sender name from a linked Send item takes precedence over the originator's name, which
		// in turn takes precedence over the originator's user ID.
		String senderName = getSenderFromSendItem(dsOrderDetails);
		if (senderName != null) {
			dsOrderDetails.setUserName(senderName);
		} else if (orderDetails.getOriginatorInfo().getName() != null) {
			dsOrderDetails.setUserName(orderDetails.getOriginatorInfo().getName().getValue());
		} else {
			dsOrderDetails.setUserName(orderDetails.getOriginatorInfo().getUserID().getValue());
		}
		
		// Without signing info the order counts as one signature done out of one required.
		if (orderDetails.getSigningInfo() != null) {
			dsOrderDetails.setNumSigDone(orderDetails.getSigningInfo().getNumSigDone());
			dsOrderDetails.setNumSigRequired(orderDetails.getSigningInfo().getNumSigRequired());
		} else {
			dsOrderDetails.setNumSigDone(1);
			dsOrderDetails.setNumSigRequired(1);
		}
		
		determineAmountFromOrder(orderDetails, dsOrderDetails);
		dsOrderDetails.setTicket(ticketDigest);
		dsOrderDetails.setType(type);

		// Every type other than SIGNED puts the record in state CANCELLED.
		if (type == DsOrderDetails.Type.SIGNED)
			dsOrderDetails.setState(DsOrderDetails.State.WAITING);
		else
			dsOrderDetails.setState(DsOrderDetails.State.CANCELLED);
		
		// A signer that already exists on a reused record, matched by customer ID and user ID,
		// gets its permission updated to the first character of its authorisation level and is
		// saved at once. An empty user name is filled in only when there is a single signer.
		// Signers without a match get a new entry.
		for(SignerInfo signerInfo : orderDetails.getSigners()) {
			boolean signingInfoExists = false;

			if (!newItem) {
				for (DsSigningInfo dsSigningInfo : dsOrderDetails.getSigningInfos()) {
					if (dsSigningInfo.getCustomerId().equals(signerInfo.getPartnerID().getValue())
							&& dsSigningInfo.getUserId().equals(signerInfo.getUserID().getValue())) {
						signingInfoExists = true;
						dsSigningInfo.setPermission(signerInfo.getPermission().getAuthorisationLevel().charAt(0));

						if(orderDetails.getSigners().size() == 1 &&
								(dsSigningInfo.getUserName() == null|| dsSigningInfo.getUserName().isEmpty())) {
							dsSigningInfo.setUserName(dsOrderDetails.getUserName());
						}

						DB.save(dsSigningInfo);
						break;
					}
				}
			}
			
			if(!signingInfoExists) {
				DsSigningInfo dsSigningInfo = new DsSigningInfo();
				dsSigningInfo.setCustomerId(signerInfo.getPartnerID().getValue());
				dsSigningInfo.setUserId(signerInfo.getUserID().getValue());

				// A single signer takes the order's user name. With several signers the name is
				// built as "Name (customer / user)", and it stays unset when the signer has no
				// name.
				if(orderDetails.getSigners().size() == 1) {
					dsSigningInfo.setUserName(dsOrderDetails.getUserName());
				} else if (signerInfo.getName() != null) {
					dsSigningInfo.setUserName(signerInfo.getName().getValue() + " (" + dsSigningInfo.getCustomerId() + " / "
											+ dsSigningInfo.getUserId() + ")");
				}

				dsSigningInfo.setSignDate(new Timestamp(signerInfo.getTimestamp().getDate().getTime()));
				dsSigningInfo.setPermission(signerInfo.getPermission().getAuthorisationLevel().charAt(0));
				dsOrderDetails.getSigningInfos().add(dsSigningInfo);	
			}
		}

		// Adds the current user as a signer, using the bank's customer ID and the bank user's
		// default user ID, with the sign date set to now.
		if (addUserItself) {
			DsSigningInfo dsSigningInfo = new DsSigningInfo();
			dsSigningInfo.setIpAddress(ipAddress);
			dsSigningInfo.setDsOrderDetails(dsOrderDetails);
			dsSigningInfo.setCustomerId(bankSettings.getCustomerId());
			BankUser bankUser = BankUser.findBankUser(bankSettings, user);
			dsSigningInfo.setUserId(bankUser.getDefaultUser());
			dsSigningInfo.setUserName(user.getName() + " (" + bankSettings.getCustomerId()
					+ " / " + bankUser.getDefaultUser() + ")");
			dsSigningInfo.setSignDate(new Timestamp(System.currentTimeMillis()));

			UserPermission.AuthorizationLevel authLevel = null;
			List<UserPermission> userPermissions = UserPermission.findUserPermission(
					bankUser, OrderType.TransferType.SEND, transferType);
			
			// When no permission matches the exact type, the lookup is repeated with the other
			// form of the type. The record's payment type mapping is preferred, and BTFTranslator
			// is the fallback when there is no payment type.
			if (userPermissions.isEmpty()) {
				// There is no exact match of permission. Let's see, if the send order uses the other
				// service type (BTF or single order type).
				String alternativeTransferType = null;
				if (BTFTranslator.isBTFString(transferType)) {
					// BTF -> Order type
					PaymentTransferType.PmtType pmtType = dsOrderDetails.getPmtType();
					if (pmtType != null) {
						alternativeTransferType = SendParameters.getOrderType(bankSettings, pmtType);
					} else {
						alternativeTransferType = BTFTranslator.getSendOrderTypeFromBTF(transferType);
					}
				} else if (Util.isOrderType(transferType)) {
					// Order type -> BTF
					PaymentTransferType.PmtType pmtType = dsOrderDetails.getPmtType();
					if (pmtType != null) {
						alternativeTransferType = SendParameters.getBTF(bankSettings, pmtType);
					} else {
						alternativeTransferType = BTFTranslator.getBTFFromSendOrderType(transferType);
					}
				}
				if (alternativeTransferType != null) {
					userPermissions = UserPermission.findUserPermission(
							bankUser, OrderType.TransferType.SEND, alternativeTransferType);
				}
			}
			
			// Keeps the permission level with the lowest ordinal and skips null levels. When no
			// level is found, the permission character below becomes a blank.
			for (UserPermission userPermission: userPermissions) {
				if (userPermission.getAuthLevel() == null) {
					continue;
				}
				if (authLevel == null || authLevel.ordinal() > userPermission.getAuthLevel().ordinal()) {
					authLevel = userPermission.getAuthLevel();
				}
			}
			if (authLevel == UserPermission.AuthorizationLevel.SINGLE) {
				dsSigningInfo.setPermission('E');
			} else if (authLevel == UserPermission.AuthorizationLevel.SECOND) {
				dsSigningInfo.setPermission('B');
			} else if (authLevel == UserPermission.AuthorizationLevel.TRANSPORT) {
				dsSigningInfo.setPermission('T');
			} else if (authLevel == UserPermission.AuthorizationLevel.FIRST) {
				dsSigningInfo.setPermission('A');
			} else {
				dsSigningInfo.setPermission(' ');
			}
			dsOrderDetails.getSigningInfos().add(dsSigningInfo);
			
			// Counting happens only when the order has signing info. Example: with 2 done and 2
			// required, the count becomes 3 done and the required count is raised to 3.
			if (orderDetails.getSigningInfo() != null) {
				dsOrderDetails.setNumSigDone(dsOrderDetails.getNumSigDone() + 1);
				if (dsOrderDetails.getNumSigDone() > dsOrderDetails.getNumSigRequired()) {
					// Required count must not be lower than the done count
					dsOrderDetails.setNumSigRequired(dsOrderDetails.getNumSigDone());
				}
			}
		}

		// Set before writeDataFile so that an explicit order data size wins over the copied byte
		// count.
		if (orderDetails.getOrderDataSize() != null) {
			dsOrderDetails.setDatasize(orderDetails.getOrderDataSize().longValue());
		}
		
		// The data is copied only when a temp file exists. The input stream is closed by
		// try-with-resources.
		if (unzippedTempFile != null && unzippedTempFile.exists()){
			try (InputStream fileInputStream = Files.newInputStream(unzippedTempFile.toPath())) {
				writeDataFile(getDsDirectory(), dsOrderDetails, fileInputStream);
			}
		}

		if (orderDetails.getAdditionalOrderInfo() != null) {
			dsOrderDetails.setAdditionalOrderInfo(orderDetails.getAdditionalOrderInfo().getValue());
		}

		dsOrderDetails.save();
		return dsOrderDetails;
	}
	
	private static String getSenderFromSendItem(DsOrderDetails dsOrderDetails) {
		Send sendItem = Send.findByDsOrderDetails(dsOrderDetails);
		if (sendItem != null) {
			return sendItem.getSender();
		} else {
			return null;
		}
	}
	
	/**
	 * Searches Send items of the bank with the same order number, sent between 30 days before and
	 * one day after the originator timestamp. Orders that are H004 and below match on the order
	 * type, all others on the file type built from the service. A result is returned only when
	 * exactly one item matches, otherwise null.
	 */
	public static Send findByOrderDetails(BankSettings bank, OrderDetails orderDetails) {
		List<Send> sendList = null;
		Calendar start = Calendar.getInstance();
		start.setTime(new Timestamp(
				orderDetails.getOriginatorInfo().getTimestamp().getDate().getTime()));
		start.add(Calendar.DATE, -30);

		Calendar end = Calendar.getInstance();
		end.setTime(new Timestamp(
				orderDetails.getOriginatorInfo().getTimestamp().getDate().getTime()));
		end.add(Calendar.DATE, 1);
		
		if(orderDetails.isH004AndBelow()) {
			sendList = DB.find(Send.class)
					.where()
						.eq("bank", bank)
						.eq("orderNumber", orderDetails.getOrderID().getValue())
						.eq("orderType", orderDetails.getOrderType().getValue())
						.between("sent", start.getTime(), end.getTime())
					.findList();
		} else {
			sendList = DB.find(Send.class)
					.where()
						.eq("bank", bank)
						.eq("orderNumber", orderDetails.getOrderID().getValue())
						.eq("fileType", BTFTranslator.convertToString(orderDetails.getService()))
						.between("sent", start.getTime(), end.getTime())
					.findList();
		}
		
		if (sendList != null && sendList.size() == 1) {
			return sendList.get(0);
		} else {
			//TODO handle if there was more than one result
			return null;
		}
	}
	
	/**
	 * Copies the stream into a new temp file named "ds_*.data" inside a per-bank subdirectory,
	 * named by the bank's unique key and created when it is missing. It then registers the file as
	 * a workspace file on the record and sets the record's data size only when none is set yet.
	 * The output stream is closed in finally, and errors on close are ignored. The input stream
	 * stays open for the caller to close.
	 */
	public static void writeDataFile(File dsDirectory, DsOrderDetails dsOrderDetails,
			InputStream dataFileInputStream) throws IOException {
		OutputStream dataFileOutputStream = null;
		try {
			File bankDsDirectory = new File(dsDirectory, dsOrderDetails.getBank().getUniqueKey());
			if (!bankDsDirectory.isDirectory()) {
				bankDsDirectory.mkdirs();
			}
			File dataFile = File.createTempFile("ds_", ".data", bankDsDirectory);
			dataFileOutputStream = Files.newOutputStream(dataFile.toPath());
			long size = Streams.copy(dataFileInputStream, dataFileOutputStream);
			WorkspaceFile workspaceFile = WorkspaceFileSystem.createFile(
					WorkspaceFile.Prefix.DS, dataFile, size, null, null);
			dsOrderDetails.setDataFile(workspaceFile);
			if (dsOrderDetails.getDatasize() == null) {
				dsOrderDetails.setDatasize(size);
			}
		} finally {
			if (dataFileOutputStream != null) {
				try {
					dataFileOutputStream.close();
				} catch (IOException ignored) {}
			}
		}
	}
	
	/**
	 * An amount is set only for HVZOrderDetails that carry a total amount, and the currency only
	 * together with that amount.
	 */
	private static void determineAmountFromOrder(OrderDetails orderDetails, DsOrderDetails dsOrderDetails) {
		if (orderDetails instanceof HVZOrderDetails) {
			HVZOrderDetails hvzOrderDetails = (HVZOrderDetails)orderDetails;
			
			if (hvzOrderDetails.getTotalAmount() != null) {
				dsOrderDetails.setAmount(hvzOrderDetails.getTotalAmount().getValue());
				if (hvzOrderDetails.getCurrency() != null)
					dsOrderDetails.setAmountCurrency(hvzOrderDetails.getCurrency().getValue());
			}
		}
	}
	
	/**
	 * Returns the file only when the record references one and that path is an existing regular
	 * file, otherwise null.
	 */
	public static File getDataFile(DsOrderDetails dsOrderDetails) {
		if (dsOrderDetails != null && dsOrderDetails.getDataFile() != null) {
			File dataFile = WorkspaceFileSystem.getFile(dsOrderDetails.getDataFile());
			if (dataFile.exists() && dataFile.isFile())
				return dataFile;
		}
		return null;
	}
	
	/**
	 * Looks up records by the send's original type, order number and send time, using the bank's
	 * own customer ID. Exactly one match yields its data file. Several matches log a warning when
	 * a logger is given and return null, as does no match.
	 */
	public static File getDataFileFromDs(Send send, BLLogger logger) {
		List<DsOrderDetails> dsOrders =
				DsOrderDetails.findByOrder(send.getBank(), send.getOriginalSendType(), send.getOrderNumber(),
				send.getSent(), send.getBank().getCustomerId());
		if (dsOrders != null) {
			final int countOrders = dsOrders.size();
			if (countOrders == 1) {
				return getDataFile(dsOrders.get(0));
			} else if (countOrders > 1) {
				if (logger != null) {
					logger.logWarning("Found " + countOrders + " DS orders for send order to bank '" +
					send.getBank().getDisplayName() + "', sendType = " + send.getOriginalSendType() +
					" and orderNumber = " + send.getOrderNumber() + ". No data file from DS is returned!",
					null);
				}
			}
		}
		return null;
	}
	
	public static File getDataFileFromDs(Send send) {
		return getDataFileFromDs(send, null);
	}
	
	public static File getDsDirectory() {
		return WorkspaceFileSystem.DS_DIRECTORY;
	}
	
	/**
	 * Sorts the record's own list in place by ascending sign date, with null dates last, and
	 * returns it. A null list yields a new empty list, and a list of zero or one entries is
	 * returned unsorted.
	 */
	public static List<DsSigningInfo> getSortedSigningInfos(DsOrderDetails dsOrderDetails) {
		List<DsSigningInfo> signingInfosList = dsOrderDetails.getSigningInfos();
		if (signingInfosList == null)
			return new ArrayList<DsSigningInfo>();
		if (signingInfosList.size() <= 1)
			return signingInfosList;
		
		// Entries without sign date go last
		Collections.sort(signingInfosList, (DsSigningInfo o1, DsSigningInfo o2) -> {
			if (o1.getSignDate() == null) {
				if (o2.getSignDate() == null)
					return 0;
				else
					return 1;
			} else if (o2.getSignDate() == null) {
				return -1;
			} else {
				return o1.getSignDate().compareTo(o2.getSignDate());
			}
		});
		return signingInfosList;
	}

	/**
	 * The private constructor blocks instantiation, so the class is used only through its static
	 * methods.
	 */
	private LocalDSUtil(){}
}

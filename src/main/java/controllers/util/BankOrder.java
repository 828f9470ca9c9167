/*
 * Wraps one order file that is about to be sent to a bank. The file is moved into a workspace
 * file, parsed into signing information with its digests and into payment handlers, checked
 * against the user's preferences, and finally archived as a Send record. Between requests an order
 * travels as a compact string: toString encodes it, while fromString and
 * getBankOrdersFromRequestString rebuild it and re-check the user's access.
 * getRequestStringForBankOrders joins several orders together with their open payment ids. A
 * static set keeps the same order string from being sent twice at once, and storeSend hands the
 * parsing of the sent file into SignedPayment rows to a single background thread. Files from a
 * directory scanner are read directly and are archived or deleted after sending, while workspace
 * files are read through EncryptData and renamed into the sent directory.
 */
package controllers.util;

import controllers.OpenPayments;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.DisplayMessageAndDigest;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.SepaChecker;
import de.garvovio.banking.api.SigningInfo;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.VopUtil;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.DirectoryScanner;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.payments.api.AbstractBankOrder;
import de.garvovio.banking.payments.api.BankOrderPayment;
import de.garvovio.banking.payments.api.PaymentApiMessages;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.security.SignatureHandler;
import de.garvovio.format.ptk2.DisplayMessage;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.ticket.ATTHMTicket;
import de.garvovio.format.ticket.BinaryGenerator;
import de.garvovio.format.ticket.BulkMT101Ticket;
import de.garvovio.format.ticket.CCCDisplayMessageGenerator;
import de.garvovio.format.ticket.CCCTicket;
import de.garvovio.format.ticket.CCTTicket;
import de.garvovio.format.ticket.CDxContainerDisplayMessageGenerator;
import de.garvovio.format.ticket.CDxContainerTicket;
import de.garvovio.format.ticket.CDxTicket;
import de.garvovio.format.ticket.DisplayMessageGenerator;
import de.garvovio.format.ticket.MT101Generator;
import de.garvovio.format.ticket.Pain00100103Ticket;
import de.garvovio.format.ticket.Pain001ZZV05Ticket;
import de.garvovio.format.ticket.Ticket;
import de.garvovio.io.Streams;
import de.garvovio.util.Currency;
import de.garvovio.util.HexTool;
import de.garvovio.util.SystemUtils;
import de.garvovio.zkasecurity.InvalidPasswordException;

import io.ebean.Expr;
import io.ebean.ExpressionList;
import io.ebean.Query;
import io.ebean.Transaction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import models.BankOrderWithPayments;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;
import models.payments.SepaPaymentHandler;

/**
 * Class to handle a currently active order that should be sent to the bank.
 */
public final class BankOrder extends AbstractBankOrder {
	/**
	 * Separates the fields of the order string written by toString and read by fromString; the
	 * standard Base64 alphabet has no '-', so the encoded file name cannot split a field.
	 */
	private static final char BANK_ORDER_STRING_SEPARATOR = '-';

	/**
	 * A single thread, so signed-payment jobs from createSignedPayments run one after another in
	 * the order they were submitted, apart from the request that submitted them.
	 */
	private static final ExecutorService BACKGROUND_PROCESSING = Executors.newSingleThreadExecutor();

	/**
	 * Order strings that are currently being transmitted; created lazily and only read or changed
	 * inside the synchronized static methods below.
	 */
	private static Set<String> sendingOrders;
	private final BankUser bankUser;
	private final String md5Hash;
	private final DirectoryScanner directoryScanner;
	private final Locale locale;
	/**
	 * Cache filled by getPayments; null means not loaded yet, and an empty list means loaded with
	 * no parsable payments.
	 */
	private List<? extends PaymentHandler<?>> payments;
	/**
	 * Set only for recalls; together with recalledSignedPayments it is written into the last field
	 * of toString.
	 */
	private Send recalledOrder = null;
	private List<SignedPayment> recalledSignedPayments;
	private final WorkspaceFile workspaceFile;
	/**
	 * May be null (a five-part order string) or empty; getOriginalFileName maps empty to null.
	 */
	private String originalFileName;
	/**
	 * False after every constructor; getBankOrdersFromRequestString sets it only when the user's
	 * request and permissions allow it.
	 */
	private boolean useVop;

    /**
	 * Constructor for a send order.
	 * @param bankUser
	 * @param orderType
	 * @param orderFile
	 * @param orderFileSize size of the bank order file in bytes
	 * @param md5Hash MD5 hash of the bank order file
	 * @param locale user locale
	 * @throws DisplayFileException
	 * @throws KnownFormatException
	 * @throws IOException
	 */
	public BankOrder(BankUser bankUser, String orderType, File orderFile, long orderFileSize, String md5Hash, String originalFileName, Locale locale) throws DisplayFileException, KnownFormatException, IOException {
		super(bankUser.getBank(), orderType, orderFileSize);
		// The uploaded file is moved before anything else so that the order refers only to its own
		// workspace copy.
		workspaceFile = createWorkspaceFile(orderFile, orderFileSize, md5Hash);
		this.bankUser = bankUser;
		this.md5Hash = md5Hash;
		this.directoryScanner = null;
		this.locale = locale;
		this.originalFileName = originalFileName;
		this.useVop = false;
		// Calls getDisplayMessage during construction, so any DisplayFileException,
		// KnownFormatException or IOException it throws leaves the constructor instead of
		// surfacing later.
		getDisplayMessage();
	}

	/**
	 * Used by fromString with an already stored WorkspaceFile; unlike the public constructors it
	 * does not call getDisplayMessage.
	 */
	private BankOrder(BankUser bankUser, String orderType, WorkspaceFile workspaceFile, long fileSize, String md5Hash, DirectoryScanner directoryScanner, Send recalledOrder, List<SignedPayment> recalledSignedPayments, String originalFileName, Locale locale) {
		super(bankUser.getBank(), orderType, fileSize);
		this.bankUser = bankUser;
		this.workspaceFile = workspaceFile;
		this.md5Hash = md5Hash;
		this.directoryScanner = directoryScanner;
		this.recalledOrder = recalledOrder;
		this.recalledSignedPayments = recalledSignedPayments;
		this.locale = locale;
		this.originalFileName = originalFileName;
		this.useVop = false;
	}

	/**
	 * Constructor for a recall of a send order.
	 * @param bankUser
	 * @param orderType
	 * @param orderFile
	 * @param orderFileSize size of the bank order file in bytes
	 * @param md5Hash MD5 hash of the bank order file
	 * @param locale user locale
	 * @throws DisplayFileException
	 * @throws KnownFormatException
	 * @throws IOException
	 */
	public BankOrder(BankUser bankUser, String orderType, File orderFile, long orderFileSize, Send recalledOrder, List<SignedPayment> recalledSignedPayments, String md5Hash, Locale locale) throws DisplayFileException, KnownFormatException, IOException {
		super(bankUser.getBank(), orderType, orderFileSize);
		// Same as the send constructor, but it keeps the recalled Send and its signed payments and
		// starts with an empty file name.
		workspaceFile = createWorkspaceFile(orderFile, orderFileSize, md5Hash);
		this.bankUser = bankUser;
		this.md5Hash = md5Hash;
		this.directoryScanner = null;
		this.locale = locale;
		this.recalledOrder = recalledOrder;
		this.recalledSignedPayments = recalledSignedPayments;
		this.originalFileName = "";
		this.useVop = false;
		getDisplayMessage();
	}

	public BankOrder(BankUser bankUser, PaymentTransferType.PmtType pmtType, File orderFile, long orderFileSize, String md5Hash, Locale locale) throws DisplayFileException, KnownFormatException, IOException {
		// Variant keyed by payment type instead of order type, passed on to the base class.
		super(bankUser.getBank(), pmtType, orderFileSize);
		workspaceFile = createWorkspaceFile(orderFile, orderFileSize, md5Hash);
		this.bankUser = bankUser;
		this.md5Hash = md5Hash;
		this.directoryScanner = null;
		this.locale = locale;
		this.originalFileName = "";
		this.useVop = false;
		getDisplayMessage();
	}

	public BankOrder(BankUser bankUser, PaymentTransferType.PmtType pmtType, File orderFile, long orderFileSize, Send recalledOrder, List<SignedPayment> recalledSignedPayments, String md5Hash, Locale locale) throws DisplayFileException, KnownFormatException, IOException {
		// Recall variant keyed by payment type.
		super(bankUser.getBank(), pmtType, orderFileSize);
		workspaceFile = createWorkspaceFile(orderFile, orderFileSize, md5Hash);
		this.bankUser = bankUser;
		this.md5Hash = md5Hash;
		this.directoryScanner = null;
		this.locale = locale;
		this.recalledOrder = recalledOrder;
		this.recalledSignedPayments = recalledSignedPayments;
		this.originalFileName = "";
		this.useVop = false;
		getDisplayMessage();
	}

	public BankOrder(BankUser bankUser, String orderType, WorkspaceFile workspaceFile, DirectoryScanner directoryScanner, Locale locale) throws DisplayFileException, KnownFormatException, IOException {
		// Size and hash are taken from the existing WorkspaceFile record, so no file is moved
		// here.
		super(bankUser.getBank(), orderType, workspaceFile.getSize());
		this.workspaceFile = workspaceFile;
		this.bankUser = bankUser;
		this.md5Hash = workspaceFile.getMd5Hash();
		this.directoryScanner = directoryScanner;
		this.locale = locale;
		this.originalFileName = "";
		this.useVop = false;
		getDisplayMessage();
	}

	public BankOrder(BankUser bankUser, PaymentTransferType.PmtType pmtType, File orderFile, String md5Hash, DirectoryScanner directoryScanner, Locale locale) throws DisplayFileException, KnownFormatException, IOException {
		// orderFile.length() is read in the super call and again as an argument before
		// createWorkspaceFile moves the file; once the file has been moved, length() would return
		// 0.
		super(bankUser.getBank(), pmtType, orderFile.length());
		workspaceFile = createWorkspaceFile(orderFile, orderFile.length(), md5Hash);
		this.bankUser = bankUser;
		this.md5Hash = md5Hash;
		this.directoryScanner = directoryScanner;
		this.locale = locale;
		this.originalFileName = "";
		this.useVop = false;
		getDisplayMessage();
	}

	/**
	 * Moves the order file into a fresh temp file and registers it as a TEMPORARY_FILE workspace
	 * record that stores only the temp file's name; the record is saved before returning so its id
	 * can be written by toString.
	 */
	private WorkspaceFile createWorkspaceFile(final File orderFile, final long size, final String md5Hash) throws IOException {
		final WorkspaceFile wf = new WorkspaceFile();
		wf.setSize(size);
		wf.setMd5Hash(md5Hash);
		wf.setPrefix(WorkspaceFile.Prefix.TEMPORARY_FILE);
		
		final File tmp = Util.createTempFile("workspaceFile", "bankOrder", false);
		// If renameTo fails, the content is copied instead and the original file stays where it
		// was.
		if(!orderFile.renameTo(tmp)) {
			Files.copy(orderFile.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		wf.setPath(tmp.getName());
		DB.save(wf);

		return wf;
	}

	/**
	 * Returns true when the string was not registered yet, so the caller may send, and false when
	 * the same order is already in flight; each true must be followed by finishedBankOrder, or the
	 * string stays blocked for the life of the JVM.
	 */
	public static synchronized boolean checkForDoubleTransmission(String bankOrderString) {
		if(sendingOrders == null)
			sendingOrders = new HashSet<>();
		return sendingOrders.add(bankOrderString);
	}

	/**
	 * Removing a string that was never registered does nothing.
	 */
	public static synchronized void finishedBankOrder(String bankOrderString) {
		if(sendingOrders != null)
			sendingOrders.remove(bankOrderString);
	}

	/**
	 * Parses a request made of "(order#ids)" groups into orders with their open payments. It
	 * returns null for a null or empty request and also as soon as any single order string fails
	 * fromString, so one bad order rejects the whole request. additionalInfos and useVop are read
	 * by the order's position in the request, before the final sort.
	 */
	public static List<BankOrderWithPayments> getBankOrdersFromRequestString(final User user, final String requestString, final List<String> additionalInfos, final List<Boolean> useVop, final Locale locale) throws DisplayFileException, KnownFormatException, IOException {
		if(requestString == null || requestString.isEmpty())
			return null;
		List<BankOrderWithPayments> result = new ArrayList<>();

		// Group 1 is the order string and group 2 the optional '#'-prefixed id list; for example
		// "(8-CCT-21-6394-h#5,7)" gives "8-CCT-21-6394-h" and "#5,7".
		final Matcher m = Pattern.compile("\\(([^#\\)]*)(#[^\\)]*)?\\)").matcher(requestString);
		int orderIndex = -1;
		while(m.find()) {
			orderIndex++;

			final BankOrder bankOrder = BankOrder.fromString(user, m.group(1), locale);
			if(bankOrder == null)
				return null;
			// Extra info is only attached when the list has an entry at this position and the
			// order yielded signing info.
			if(additionalInfos != null && additionalInfos.size() > orderIndex) {
				SigningInfo signingInfo = bankOrder.getDisplayMessage().getSigningInfo();
				if(signingInfo != null)
					signingInfo.setAdditionalOrderInfo(additionalInfos.get(orderIndex));
			}
			// The payment type falls back to the one configured for the order type; Vop is only
			// switched on if that type supports it and the user holds the permission, and the
			// order type is then replaced by its Vop variant, a BTF for H005 or newer protocols
			// and a classic order type otherwise.
			if(useVop != null && useVop.size() > orderIndex && Boolean.TRUE.equals(useVop.get(orderIndex))) {
				final PaymentTransferType.PmtType orderPmtType = bankOrder.getPmtType() != null ? bankOrder.getPmtType() : SendParameters.getPmtType(bankOrder.getBank(), bankOrder.getOrderType());
				final boolean vopAllowed = PaymentUtils.getSupportedVopPaymentTypes(true).contains(orderPmtType) && VopUtil.hasVopPermission(user, bankOrder.getBank(), orderPmtType);
				if(vopAllowed) {
					bankOrder.setUseVop(true);
					if(BankUtils.isProtocolH005OrNewer(bankOrder.getBank().getProtocolVersion()))
						bankOrder.setOrderType(SendParameters.getBTFVop(bankOrder.getBank(), orderPmtType));
					else
						bankOrder.setOrderType(SendParameters.getOrderTypeVop(bankOrder.getBank(), orderPmtType));
				}
			}

			String openPaymentIds = m.group(2);
			List<OpenPayment> openPayments = null;
			if(openPaymentIds != null && !openPaymentIds.isEmpty()) {
				// substring(1) drops the leading '#'.
				final List<Integer> idsList = GeneralUtils.getSelectionIds(openPaymentIds.substring(1));
				if(!idsList.isEmpty()) {
					// The query already limits payments to those the user may see; the loop below
					// also drops payments whose bank has no bank user for this user and logs each
					// one it drops.
					final Query<OpenPayment> q = OpenPayments.getQueryCheckPermission(user).where().in("id", idsList).orderBy("id").query();
					openPayments = q.findList();
					if(openPayments != null) {
						final Iterator<OpenPayment> iter = openPayments.iterator();
						while(iter.hasNext()) {
							final OpenPayment openPayment = iter.next();
							if(BankUser.findBankUser(openPayment.getBank(), user) == null) {
								iter.remove();
								BLLoggerPlay.warning("BankOrderDebug: The open payment " + openPayment.getId() + " has been removed from the list of open payments for a bank order because User " + user.getName() + " (" + user.getId() + ") has no permission for the bank!");
							}
						}
					}
				}
			}			
			result.add(new BankOrderWithPayments(bankOrder, openPayments));
		}

		// Orders are returned sorted by payment type, not in request order.
		return BankOrderWithPayments.sortByPmtType(result);
	}

	/**
	 * Builds the format that getBankOrdersFromRequestString reads, in the same sorted order;
	 * payments without an id are skipped, and '#' is left out when none remain, so ids 5, null and
	 * 7 give "(order#5,7)".
	 */
	public static String getRequestStringForBankOrders(List<BankOrderWithPayments> bankOrders) {
		if(bankOrders == null || bankOrders.isEmpty())
			return null;

		final List<BankOrderWithPayments> bankOrdersSorted = BankOrderWithPayments.sortByPmtType(bankOrders);

		final StringBuilder result = new StringBuilder();
		for(BankOrderWithPayments bankOrder: bankOrdersSorted) {
			result.append('(');
			result.append(bankOrder.getBankOrder().toString());
			if(bankOrder.getOpenPayments() != null) {
				final StringBuilder openPaymentIds = new StringBuilder();
				boolean firstPayment = true;
				for(OpenPayment openPayment: bankOrder.getOpenPayments()) {
					if(openPayment.getId() != null) {
						if(!firstPayment)
							openPaymentIds.append(',');
						openPaymentIds.append(openPayment.getId());
						firstPayment = false;
					}
				}
				if(!openPaymentIds.toString().isEmpty()) {
					result.append('#');
					result.append(openPaymentIds);
				}
			}
			result.append(')');
		}
		return result.toString();
	}

	/**
	 * Rebuilds an order from the string written by toString and checks the user's access to its
	 * bank, the recalled send and each recalled signed payment. It returns null for any missing,
	 * unparsable or inaccessible part.
	 */
	public static BankOrder fromString(User user, String bankOrderString, final Locale locale) throws DisplayFileException, KnownFormatException, IOException {

		if(bankOrderString == null || bankOrderString.isEmpty())
			return null;

		// split drops trailing empty strings, so "8-CCT-21-6394-h--" (no file name, no recall)
		// gives 5 parts, and a file name without a recall gives 6.
		final String[] parts = bankOrderString.split("" + BANK_ORDER_STRING_SEPARATOR);
		final int n = parts.length;
		if(!(n >= 5 && n <= 7))
			//valid values: 5-7 e.g. 8-S001-21-6394-271ce9b294336dd260c18edde63e7a30
			return null;

		final String bankIdString = parts[0];
		final String orderTypeOrBtf = parts[1];
		final String orderFileIdString = parts[2];
		final String orderDataSizeString = parts[3];
		final String md5Hash = parts[4];
		// When a recall is present but no file name, part 5 is empty and decodes to an empty name.
		final String originalFileName = n >= 6 ? new String(Base64.getDecoder().decode(parts[5]), StandardCharsets.UTF_8) : null;
		final String recalledOrderString = n == 7 ? parts[6] : null;
		final List<Integer> recalledSignedPaymentIds = new ArrayList<>();

		final int bankId;
		try {
			bankId = Integer.parseInt(bankIdString);
		} catch (NumberFormatException e) {
			BLLoggerPlay.error("Failed to parse bank id from order string!", e);
			return null;
		}

		final long orderDataSize;
		try {
			orderDataSize = Long.parseLong(orderDataSizeString);
		} catch (NumberFormatException e) {
			BLLoggerPlay.error("Failed to parse order data size from order string!", e);
			return null;
		}

		final Integer recalledOrderId;
		if(recalledOrderString == null) {
			recalledOrderId = null;
		}
		else {
			// A recall part such as "12:3,4" gives send id 12 and signed payment ids 3 and 4;
			// without a colon only the send id is read.
			final String[] recalledOrderIdStringParts = recalledOrderString.split(":");
			final String recalledOrderIdString = recalledOrderIdStringParts[0];
			try {
				recalledOrderId = Integer.parseInt(recalledOrderIdString);
			} catch (NumberFormatException e) {
				BLLoggerPlay.error("Failed to parse recalled send order id from order string!", e);
				return null;
			}
			if(recalledOrderIdStringParts.length > 1) {
				String recalledSignedPaymentsString = recalledOrderIdStringParts[1];
				final String [] ids = recalledSignedPaymentsString.split(",");
				for(final String id : ids) {
					try {
						final int recalledSignedPaymentId = Integer.parseInt(id);
						recalledSignedPaymentIds.add(recalledSignedPaymentId);
					} catch (NumberFormatException e) {
						BLLoggerPlay.error("Failed to parse recalled send order id from order string!", e);
						return null;
					}
				}
			}
		}

		final DirectoryScanner directoryScanner;
		final WorkspaceFile workspaceFile;
		// An id such as "4:21" means directory scanner 4 and workspace file "21"; a colon at
		// position 0 is not treated as a scanner prefix.
		if(orderFileIdString.indexOf(':') > 0) {
			String[] orderFileInfo = orderFileIdString.split(":", 2);
			directoryScanner = DB.find(DirectoryScanner.class, Integer.parseInt(orderFileInfo[0]));
			if(directoryScanner == null) {
				BLLoggerPlay.error("No directory scanner present with ID " + orderFileInfo[0] + "!");
				return null;
			}
			workspaceFile = DB.find(WorkspaceFile.class, orderFileInfo[1]);
		}
		else {
			workspaceFile = DB.find(WorkspaceFile.class, orderFileIdString);
			directoryScanner = null;
		}

		if(workspaceFile == null) {
			BLLoggerPlay.error("WorkspaceFile with id " + orderFileIdString + " not found!");
			return null;
		}

		// The database record alone is not enough; its file must still exist on disk.
		if(!WorkspaceFileSystem.getFile(workspaceFile).isFile()) {
			BLLoggerPlay.error("File " + WorkspaceFileSystem.toFile(workspaceFile).getAbsolutePath() + " has been deleted!");
			return null;
		}

		final BankSettings bank = BankSettings.getById(bankId);
		if(bank == null) {
			BLLoggerPlay.error("No bank found with ID " + bankId);
			return null;
		}

		final BankUser bankUser = BankUser.findBankUser(bank, user);
		if(bankUser == null) {
			BLLoggerPlay.error("Bank " + bankId + " is not configured for user " + user.getId());
			return null;
		}

		// Scanner orders ignore any recall data in the string.
		if(directoryScanner != null) {
			return new BankOrder(bankUser, orderTypeOrBtf, workspaceFile, orderDataSize, md5Hash, directoryScanner, null, null, originalFileName,locale);
		}
		else if(recalledOrderId != null) {
			final Send originalOrder = DB.find(Send.class, recalledOrderId);
			// A recalled Send id that is not found passes through as null; only an existing send
			// whose bank the user lacks is rejected.
			if(originalOrder != null && BankUser.findBankUser(originalOrder.getBank(), user) == null) {
				BLLoggerPlay.error("Recalled send order " + recalledOrderId + " is not accessible for user " + user.getId());
				return null;
			}
			// Ids that are not found become null entries; the check below skips them and they
			// remain in the list.
			final List<SignedPayment> originalSignedPayments = recalledSignedPaymentIds.stream().map(signedPaymentId -> DB.find(SignedPayment.class, signedPaymentId)).toList();
			for(final SignedPayment signedPayment : originalSignedPayments) {
				if(signedPayment != null && (signedPayment.getSend() == null || BankUser.findBankUser(signedPayment.getSend().getBank(), user) == null)) {
					BLLoggerPlay.error("Recalled signed payment " + signedPayment.getId() + " is not accessible for user " + user.getId());
					return null;
				}
			}
			return new BankOrder(bankUser, orderTypeOrBtf, workspaceFile, orderDataSize, md5Hash, null, originalOrder, originalSignedPayments, originalFileName, locale);
		}
		else {
			return new BankOrder(bankUser, orderTypeOrBtf, workspaceFile, orderDataSize, md5Hash, null, null, null, originalFileName, locale);
		}
	}

	public Send getRecalledOrder() {
		return recalledOrder;
	}

	/**
	 * Prefers the explicit signed payment list, then all signed payments of the recalled send, and
	 * otherwise returns a new empty list.
	 */
	public List<SignedPayment> getRecalledSignedOrders() {
		if(recalledSignedPayments != null && !recalledSignedPayments.isEmpty())
			return recalledSignedPayments;
		if(recalledOrder != null)
			return SignedPayment.findBySend(recalledOrder);
		return new ArrayList<>();
	}

	/**
	 * Goes through every Send whose signed payment state is null or UNKNOWN, optionally only those
	 * of one tenant, and queues signed-payment creation for each one that has a non-empty file on
	 * disk.
	 */
	public static void createSignedPaymentsForAllUnknownSendOrders(final Tenant tenant, final User user, final BankOrderResultHandler resultHandler, final List<PaymentFolder> folders) throws DisplayFileException, KnownFormatException, IOException {
		ExpressionList<Send> query = DB.find(Send.class).where();
		if(tenant != null)
			query = query.eq("bank.tenant", tenant);
		for(Send send: query.or(Expr.isNull("signedPayments"), Expr.eq("signedPayments", Send.SignedPayments.UNKNOWN)).findList()) {
			if(send.getFile() == null)
				continue;
			File orderFile = WorkspaceFileSystem.getFile(send.getFile());
			if(orderFile.isFile() && orderFile.length() != 0) {
				BankUser bankUser = BankUser.findBankUser(send.getBank(), user);
				if(bankUser == null) {
					// If the user has no bank user for that bank, a temporary unsaved one is built
					// just to carry the bank and the user.
					bankUser = new BankUser();
					bankUser.setBank(send.getBank());
					bankUser.setUser(user);
				}
				// Counts as manual when the original name is null or contains all three of
				// "payments", "orders" and "Order"; manual sends always get signed payments.
				boolean manual =  send.getOrigFileName() == null || (send.getOrigFileName().contains("payments") && send.getOrigFileName().contains("orders") && send.getOrigFileName().contains("Order"));
				createSignedPayments(bankUser, orderFile, send, manual, resultHandler, folders);
			}
		}
	}

	/**
	 * Loads the open payments of the query whose bank is configured for the user and parses them into payment handlers.
	 * @throws PaymentException
	 */
	public static List<BankOrderPayment<PaymentHandler<?>>> loadPayments(final Query<OpenPayment> openPaymentQuery, User user) throws PaymentException {
		final List<BankOrderPayment<PaymentHandler<?>>> result = new ArrayList<>();
		for(OpenPayment openPayment: openPaymentQuery.findList()) {
			if(BankUser.findBankUser(openPayment.getBank(), user) == null)
				continue;
			// An exception from getHandler ends the whole load, so no partial list is returned.
			final PaymentHandler<?> handler = PaymentHandler.getHandler(openPayment.getPmtType(), openPayment.getPaymentData());
			result.add(new BankOrderPayment<>(openPayment, handler));
		}
		return result;
	}

	/**
	 * Loads the open payments of the query whose bank user is ready and parses them into payment handlers.
	 * @throws PaymentException
	 */
	public static List<BankOrderPayment<PaymentHandler<?>>> loadPaymentsToSign(final Query<OpenPayment> openPaymentQuery, User user) throws PaymentException {
		final List<BankOrderPayment<PaymentHandler<?>>> result = new ArrayList<>();
		for(final OpenPayment openPayment: openPaymentQuery.findList()) {
			final BankUser bankUser = BankUser.findBankUser(openPayment.getBank(), user);
			if(bankUser == null)
				continue;
			// Unlike loadPayments, a payment is kept only if its bank user exists and is in the
			// READY state.
			if(BankUser.UserState.READY.equals(bankUser.getState())) {
				final PaymentHandler<?> handler = PaymentHandler.getHandler(openPayment.getPmtType(), openPayment.getPaymentData());
				result.add(new BankOrderPayment<>(openPayment, handler));
			}
		}
		return result;
	}

	/**
	 * Reads the order file through two chained digest streams, so the bytes the parser reads also
	 * feed both the sha256 and the ripeMd160 digest, and both are returned with the signing info.
	 * SEPA credit and debit files use the SEPA parsers; every other file uses the generator for
	 * its order type, falling back to a binary display message when that fails.
	 */
	@Override
	protected DisplayMessageAndDigest generateDisplayMessage() throws DisplayFileException, KnownFormatException, IOException {
		DigestInputStream inputStream = null;
		try {
			final MessageDigest ripeMd160 = SignatureHandler.A004.getMessageDigest();
			final MessageDigest sha256 = SignatureHandler.A005.getMessageDigest();
			// Scanner files are read straight from disk; workspace files are read through
			// EncryptData.
			if(isExternalFile())
				inputStream = new DigestInputStream(new DigestInputStream(Files.newInputStream(getOrderFile().toPath()), sha256), ripeMd160);
			else
				inputStream = new DigestInputStream(new DigestInputStream(EncryptData.getInstance().openInputStream(getOrderFile()), sha256), ripeMd160);
			// Originator accounts of the parsed payments, kept without duplicates; only the
			// generic branch attaches them, at the end of the switch.
			Set<Account> accounts = new HashSet<>();
			for(PaymentHandler<?> p: getPayments()) {
				Account account = p.getOriginatorAccount(bankUser.getBank());
				if(account != null)
					accounts.add(account);
			}

			final SigningInfo signingInfo;
			boolean isCreditType = getPmtType() != null && SepaApi.isCreditPmtType(getPmtType());
			// Credit payment types go through the SEPA credit parser with one checker used for
			// both checker arguments.
			if(getPmtType() != null && isCreditType) {
				final SepaChecker checker = new SepaChecker(getPmtType(), locale);
				signingInfo = Util.parseSEPACreditFile(inputStream, bank, checker, checker, locale);
			}
			else if(getPmtType() != null && SepaApi.isDebitOrderType(orderType)) {
				final SepaChecker checker = new SepaChecker(getPmtType(), locale);
				signingInfo = Util.parseSEPADebitFile(inputStream, bank, checker, locale);
			}
			else {
				DisplayMessageGenerator displayMessageGenerator = Util.getDisplayMessageGenerator(orderType);
				DisplayMessage displayMessage;
				try {
					displayMessage = displayMessageGenerator.getMessage(inputStream);
				}
				catch (Exception e) {
					// The failed generator may have read part of the stream, so the stream is
					// closed and reopened and both digests are reset, making them cover the file
					// from its first byte again.
					BLLoggerPlay.warning("Could not generate send order display message for " + orderType + ", using binary display message instead: " + e.getLocalizedMessage());
					inputStream.close();
					ripeMd160.reset();
					sha256.reset();
					if(isExternalFile())
						inputStream = new DigestInputStream(new DigestInputStream(Files.newInputStream(getOrderFile().toPath()), sha256), ripeMd160);
					else
						inputStream = new DigestInputStream(new DigestInputStream(EncryptData.getInstance().openInputStream(getOrderFile()), sha256), ripeMd160);
					displayMessageGenerator = new BinaryGenerator();
					displayMessage = displayMessageGenerator.getMessage(inputStream);
				}
				// Each ticket type brings its own amount and currency into SigningInfo; the order
				// of the cases matters for pattern matching.
				switch (displayMessage) {
					case Ticket ticket -> {
						BigDecimal amount = ticket.getTotalAmount();
						// When no single total amount is available, the total in any currency is
						// used.
						if(amount == null)
							amount = ticket.getTotalAmountInAnyCurrency();
						signingInfo = new SigningInfo(displayMessage, amount, ticket.getCurrency(), ticket.containsSalaryPayments());
					}
					case CCTTicket cctTicket -> signingInfo = new SigningInfo(displayMessage, cctTicket.getTotalAmount());
					case CDxTicket cDxTicket -> signingInfo = new SigningInfo(displayMessage, cDxTicket.getTotalAmount());
					case BulkMT101Ticket bulkMT101Ticket -> {
						BigDecimal totalAmount;
						Currency currency;
						// For bulk MT101 the totals come from the generator, not from the ticket;
						// any other generator leaves the amount and currency unset.
						if(displayMessageGenerator instanceof MT101Generator) {
							totalAmount = ((MT101Generator) displayMessageGenerator).getTotalAmount();
							currency = ((MT101Generator) displayMessageGenerator).getCurrency();
						}
						else {
							totalAmount = null;
							currency = null;
						}
						signingInfo = new SigningInfo(displayMessage, totalAmount, currency);
					}
					// The casts rely on the container ticket having come from the matching
					// container generator.
					case CCCTicket cccTicket -> signingInfo = Util.getSigningInfoSEPACreditContainerFile(cccTicket, (CCCDisplayMessageGenerator) displayMessageGenerator, bank);
					case CDxContainerTicket cDxContainerTicket -> signingInfo = Util.getSigningInfoSEPADebitContainerFile(cDxContainerTicket, (CDxContainerDisplayMessageGenerator) displayMessageGenerator, bank);
					case Pain001ZZV05Ticket pain001ZZV05Ticket -> {
						BigDecimal totalAmount;
						Currency currency;
						// Without a currency the ticket's amount is not used either.
						if(pain001ZZV05Ticket.getCurrency() != null) {
							totalAmount = pain001ZZV05Ticket.getTotalAmount();
							currency = Currency.getInstance(pain001ZZV05Ticket.getCurrency());
						}
						else {
							totalAmount = null;
							currency = null;
						}
						signingInfo = new SigningInfo(displayMessage, totalAmount, currency);
					}
					case ATTHMTicket atthmTicket -> {
						signingInfo = new SigningInfo(displayMessage, atthmTicket.getTotalAmount(), atthmTicket.getCurrency());
						signingInfo.setNumberOfTxs(atthmTicket.getTotalNumberOfPayments());
						// The message id is taken from the first single ticket, cast to
						// Pain00100103Ticket.
						signingInfo.setMessageId(((Pain00100103Ticket) atthmTicket.getSingleTickets().getFirst()).getMessageIdentification());
						signingInfo.setAdditionalFileInfo("pain.001");
					}
					// A null or unknown message is shown without an amount.
					case null, default -> signingInfo = new SigningInfo(displayMessage);
				}
				signingInfo.setAccounts(new ArrayList<>(accounts));
			}

			// The digests are finished only after parsing, so they cover every byte read through
			// the stream.
			final DisplayMessageAndDigest result = new DisplayMessageAndDigest(signingInfo);
			result.setRipeMd160Digest(ripeMd160.digest());
			result.setSha256Digest(sha256.digest());
			return result;
		}
		catch (final DisplayFileException | KnownFormatException | IOException e) {
			throw e;
		}
		catch (final Exception e) {
			throw new DisplayFileException("Failed to create display file! " + e.getLocalizedMessage(), e);
		}
		finally {
			// Closes the stream that is current at that moment, which after the fallback is the
			// reopened one.
			if(inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					BLLoggerPlay.warning("Failed to close input stream on bank order file " + getOrderFile().getAbsolutePath() + "!", e);
				}
		}
	}

	public String getDigestHex() throws DisplayFileException, KnownFormatException, IOException {
		// The digest is chosen by the bank user's signature version and returned as hex.
		return HexTool.toHex(getDisplayMessage().digest(SignatureVersion.getInstance(bankUser.getSignatureVersion())));
	}

	public BankUser getBankUser() {
		return bankUser;
	}

	public String getOriginalFileName() {
		// Treats an empty name the same as no name.
		if(originalFileName != null && originalFileName.isEmpty())
			return null;
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	/**
	 * Parses the order file into payment handlers on first use. It only parses when a handler
	 * exists for the payment type and the file is smaller than the default value of the report
	 * size preference; a file at or above that size gives an empty list.
	 */
	public List<? extends PaymentHandler<?>> getPayments() {
		if(payments == null) {
			final long limit = Long.parseLong(PreferenceConstants.SEND_REPORT_MAX_FILE_SIZE_FOR_DETAILS.getDefaultValue());
			final boolean isHandlerPresent = PaymentHandler.isHandlerPresent(getPmtType());
			if(isHandlerPresent && getOrderFileSize() < limit) {
				InputStream inputStream = null;
				try {
					if(isExternalFile())
						inputStream = Files.newInputStream(getOrderFile().toPath());
					else
						inputStream = EncryptData.getInstance().openInputStream(getOrderFile());
					payments = PaymentHandler.getHandlers(inputStream, getPmtType(), bankUser.getBank().getCountryCode());
				} catch (PaymentException | InvalidPasswordException | IOException e) {
					// Parsing and decryption errors become unchecked, so callers such as
					// generateDisplayMessage see them as a plain exception.
					throw new RuntimeException(e);
				}
				finally {
					Util.closeStream(inputStream);
				}
			}
			// An empty list is cached too, so a skipped or empty file is not parsed again.
			if(payments == null) {
				payments = new ArrayList<>(0);
			}
		}
		return payments;
	}

	public String getAdditionalInfo() throws DisplayFileException, KnownFormatException, IOException {
		// Returns null when there is no display message or no signing info.
		if(getDisplayMessage() != null && getDisplayMessage().getSigningInfo() != null)
			return getDisplayMessage().getSigningInfo().getAdditionalOrderInfo();
		return null;
	}

	/**
	 * Checks the payment information in this order and reports violations to the check handler.
	 * @param user the current user
	 * @param checkHandler
	 */
	public void checkPaymentInformation(User user, Locale locale, BankOrderCheckHandler checkHandler) {
		final boolean isHandlerPresent = PaymentHandler.isHandlerPresent(getPmtType());
		if(!isHandlerPresent)
			// it does not support any known payment type
			return;

		// Payment preferences are read per user and tenant, SEPA preferences per user only.
		DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user, bank.getTenant());
		boolean allowInvalidBankConnection = preferenceStore.getBoolean(de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION);
		boolean allowUnknownAccounts = preferenceStore.getBoolean(de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_UNKNOWN_ACCOUNTS);
		boolean doLimitCheck = preferenceStore.getBoolean(de.garvovio.banking.payments.core.PreferenceConstants.CHECK_LIMIT);

		preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user);		
		boolean sepaExtendedCheck = preferenceStore.getBoolean(de.garvovio.banking.sepa.PreferenceConstants.EXTENDED_FILE_CHECK);
		boolean allowInvalidCreditorId = preferenceStore.getBoolean(de.garvovio.banking.sepa.PreferenceConstants.ALLOW_INVALID_CREDITOR_ID);
		boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(user);
		boolean useMandate = preferenceStore.getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION);

		// With every option at its permissive value there is nothing to check.
		if(allowInvalidBankConnection && allowUnknownAccounts && !sepaExtendedCheck && allowRecipientRecording && allowInvalidCreditorId && !doLimitCheck) {
			// no settings have been changed and an extended check is not necessary
			return;
		}

		// The first payment that fails the bank connection or the originator account check is
		// reported, and the whole method returns, so the SEPA and limit checks are skipped.
		for(PaymentHandler<?> payment: getPayments()) {
			if(!allowInvalidBankConnection && payment.checkRecipientAccount() == false) {
				checkHandler.invalidBankConnection(payment.getRecipientAccount());
				return;
			}

			if(!allowUnknownAccounts && payment.getOriginatorAccount(bank) == null) {
				checkHandler.unknownOriginatorAccount(payment.getOriginatorAccount());
				return;
			}
		}

		// The SEPA checks only look at SepaPaymentHandler payments and run only if one of the
		// three settings asks for them.
		if(sepaExtendedCheck || !allowInvalidCreditorId || !allowRecipientRecording) {
			List<SEPAPaymentData> sepaPayments = new ArrayList<SEPAPaymentData>();
			for(PaymentHandler<?> payment: getPayments()) {
				if(payment instanceof SepaPaymentHandler)
					sepaPayments.add(((SepaPaymentHandler) payment).getPayment());
			}
			if(!sepaPayments.isEmpty() && sepaExtendedCheck) {
				try {
					SepaApi.doExtendedFileCheck(sepaPayments, locale);
				} catch (KnownFormatException e) {
					checkHandler.handleException(e);
				}
			}

			// Every SEPA payment whose IBAN has no recipient that is neither deleted nor in
			// process is reported on its own; debits are looked up as MANDATE recipients when
			// mandate administration is on.
			if(!sepaPayments.isEmpty() && !allowRecipientRecording) {
				for (SEPAPaymentData payment : sepaPayments) {

					PaymentType paymentType = !payment.isCredit() && useMandate ? PaymentType.MANDATE : PaymentType.SEPA;

					PaymentRecipient recipient = PaymentRecipient.findRecipientByAccountInfo(paymentType, null, payment.getRecipientIban(), null, bank.getTenant());
					boolean confirmedRecipientExists = recipient != null && !recipient.isDeleted() && !recipient.isInProcess();

					if (!confirmedRecipientExists) {
						String messageKey = payment.isCredit() ? "ExtendedFileHandler.fileContainsUnknownRecipientAccount" : "ExtendedFileHandler.fileContainsUnknownPayerAccount";
						String message = PaymentApiMessages.getString(locale, messageKey, new Object[] { payment.getRecipientIban() });
						Exception e = new Exception(message);
						checkHandler.handleException(e);
					}
				}
			}

			// All debit payments are passed to the creditor id check in one call.
			if(!allowInvalidCreditorId) {
				final List<SEPAPaymentData> sepaDebitPayments = new ArrayList<SEPAPaymentData>();
				for(SEPAPaymentData payment: sepaPayments) {
					if(!payment.isCredit())
						sepaDebitPayments.add(payment);
				}
				if(!sepaDebitPayments.isEmpty()) {
					// check all debit payments together
					try {
						SepaApi.checkForInvalidCreditorIds(sepaDebitPayments, locale);
					} catch (KnownFormatException e) {
						checkHandler.handleException(e);
					}
				}
			}
		}

		// Runs last and only when no early return happened above.
		if(doLimitCheck)
			doLimitCheck(checkHandler, locale);
	}

	/**
	 * Adds up the order's amounts overall and per originator account and reports every message
	 * from the base-class limit check. The currency is the common code of all payments, or "" once
	 * two differ; EUR, EUR, USD gives "EUR", then "EUR", then "".
	 */
	private void doLimitCheck(BankOrderCheckHandler checkHandler, Locale locale) {
		final Map<Account, BigDecimal> accountAmounts = new HashMap<Account, BigDecimal>();
		BigDecimal totalAmount = BigDecimal.ZERO;
		String currency = null;
		for(PaymentHandler<?> p: getPayments()) {
			if(currency == null)
				currency = p.getCurrencyCode();
			else if(currency.equals(p.getCurrencyCode()))
				currency = p.getCurrencyCode();
			else
				currency = "";
			// The total adds every payment regardless of currency.
			totalAmount = totalAmount.add(p.getAmount());
			final Account originatorAccount = p.getOriginatorAccount(getBank());
			// Only payments whose currency matches their known originator account count toward
			// that account's sum.
			if(originatorAccount == null || !p.getCurrencyCode().equals(originatorAccount.getCurrency()))
				continue;
			accountAmounts.put(originatorAccount, accountAmounts.getOrDefault(originatorAccount, BigDecimal.ZERO).add(p.getAmount()));
		}
		final List<String> messages = new ArrayList<String>();
		// The overload fills messages, and each message becomes one exceededAmount call.
		doLimitCheck(bankUser, accountAmounts, totalAmount, currency, messages, locale);
		for(String message: messages)
			checkHandler.exceededAmount(message);
	}

	/**
	 * Stores a Send entry for this bank order after it was sent.
	 * @param orderId the order ID of the sent order
	 * @return the created Send object that matches this bank order
	 * @throws KnownFormatException 
	 * @throws DisplayFileException 
	 * @throws GeneralSecurityException 
	 */
	public Send storeSend(String orderId, boolean manual, BankOrderResultHandler resultHandler, PaymentTransferType.PmtType pmtType, List<PaymentFolder> folders, final String csvMd5Hash, String ipAddress) throws KnownFormatException, DisplayFileException, GeneralSecurityException, IOException {
		final String prefix;
		final String sendOrderType;
		final String sendFileType;
		// A BTF string is stored as order type "BTU", with the file type holding the BTF and the
		// prefix taken from its message name; three uppercase letters or digits, such as "CCT",
		// are a single order; anything else is stored as "FUL" with the order type as file type.
		if(BTFTranslator.isBTFString(orderType)) {
			//It's a BTU
			prefix = BTFTranslator.convertFrom(orderType).getMsgName().getValue();
			sendOrderType = "BTU";
			sendFileType = orderType;
		}
		else if(orderType.matches("[A-Z0-9]{3}")) {
			//It's a single order
			prefix = orderType;
			sendOrderType = orderType;
			sendFileType = null;
		}
		else {
			//It's a FUL order
			sendOrderType = "FUL";
			prefix = "FUL";
			sendFileType = orderType;
		}

		final SigningInfo signingInfo = getDisplayMessage().getSigningInfo();
		// Sent files go to workspace/data/sent/<bank unique key>, which is created on demand.
		final File sentDir = new File(new File(Util.WORKSPACEDIR, "data"), "sent");
		final File bankSentDir = new File(sentDir, this.getBank().getUniqueKey());
		if(!bankSentDir.isDirectory() && !bankSentDir.mkdirs())
			throw new IOException("Failed to create directory for sent file of a bank: " + bankSentDir.getAbsolutePath());
		// createTempFile adds a random part, giving a unique name of the form
		// prefix_orderId_<random>.data.
		File sentFile = File.createTempFile(prefix + "_" + orderId + "_", ".data", bankSentDir);

		// A scanner file is copied into an encrypted sent file and then moved to the archive
		// directory or deleted; a workspace file is renamed into place as it is.
		if(isExternalFile()) {
			Streams.copy(Files.newInputStream(getOrderFile().toPath()), EncryptData.getInstance().openOutputStream(sentFile));
			boolean fileArchived = false;
			if(directoryScanner.getArchiveDirectory() != null && !directoryScanner.getArchiveDirectory().isEmpty()) {
				final File archiveDir = new File(directoryScanner.getArchiveDirectory());
				if(!archiveDir.isDirectory() && !archiveDir.mkdirs()) {
					BLLoggerPlay.error("Could not move sent file to archive directory " + archiveDir.getAbsolutePath() + " - does not exist!");
				}
				else {
					SystemUtils.renameFile(getOrderFile(), new File(archiveDir, getOrderFile().getName()));
					fileArchived = true;
				}
			}
			// If the file was neither archived nor deleted, it is marked for deletion when the JVM
			// exits.
			if(!fileArchived) {
				if(!getOrderFile().delete()) {
					BLLoggerPlay.warning("Failed to delete order file " + getOrderFile().getAbsolutePath() + "!");
					getOrderFile().deleteOnExit();
				}
			}
		}
		else SystemUtils.renameFile(getOrderFile(), sentFile);

		// Built as "name (customerId / defaultUser)" and cut to its first 255 characters.
		String sender = bankUser.getUser().getName() + " (" + bankUser.getBank().getCustomerId() + " / " + bankUser.getDefaultUser() + ")";
		if(sender.length() > 255)
			sender = sender.substring(0, 255);

		final Send send = new Send();
		send.setBank(getBank());
		send.setSent(new Timestamp(System.currentTimeMillis()));
		final WorkspaceFile workspaceFile;
		// A CSV hash, when given, is stored instead of the order file's own hash.
		if(csvMd5Hash != null && !csvMd5Hash.isEmpty())
			workspaceFile = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.DATA_SENT, sentFile, getOrderFileSize(), csvMd5Hash, null);
		else workspaceFile = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.DATA_SENT, sentFile, getOrderFileSize(), md5Hash, null);
		send.setIpAddress(ipAddress);
		send.setFile(workspaceFile);
		send.setOrigFileName(originalFileName);
		send.setState(Send.State.SENT);
		send.setSender(sender);
		send.setFileType(sendFileType);
		send.setOrderType(sendOrderType);
		send.setOrderNumber(orderId);
		// When no payment type is passed, it is looked up from the file type, or from the order
		// type for single orders.
		if(pmtType == null)
			pmtType = SendParameters.getPmtType(this.getBank(), sendFileType == null ? sendOrderType : sendFileType);
		send.setPmtType(pmtType);
		if(signingInfo != null) {
			send.setAmount(signingInfo.getAmount());
			if(signingInfo.getCurrency() != null)
				send.setCurrency(signingInfo.getCurrency().getCurrencyCode());
			send.setWithSelaries(signingInfo.containsSalaryPayments());
			send.setAccounts(signingInfo.getAccounts());
			send.setMsgId(signingInfo.getMessageId());
			send.setNbOfTxs(signingInfo.getNumberOfTxs());
			send.setScheme(signingInfo.getAdditionalFileInfo());
			send.setAdditionalOrderInfo(signingInfo.getAdditionalOrderInfo());
		}
		// The send is saved before the background job starts, so that job's signed payments can
		// refer to it.
		send.save();

		createSignedPayments(bankUser, sentFile, send, manual, resultHandler, folders);
		return send;
	}

	/**
	 * Resolves the workspace file to its current location on disk.
	 */
	public File getOrderFile() {
		return WorkspaceFileSystem.getFile(workspaceFile);
	}

	/**
	 * Always writes seven fields: bank id, order type, file id, size, hash, Base64 file name and
	 * recall part. Bank 8, "CCT", file 21, size 6394 and hash h give "8-CCT-21-6394-h--"; with
	 * scanner 4 the file id becomes "4:21", and a recall adds "12:3,4".
	 */
	@Override
	public String toString() {
		char separator = BANK_ORDER_STRING_SEPARATOR;
		String orderFileId = "";
		if(directoryScanner != null && workspaceFile != null)
			orderFileId = directoryScanner.getId() + ":" + workspaceFile.getId();
		else if(workspaceFile != null)
			orderFileId += workspaceFile.getId();

		String recalledOrderPart = "";
		// With no recalled send, the send of the first recalled signed payment provides the order
		// id; with no explicit list, all signed payments of the recalled send are listed.
		if(recalledOrder != null || recalledSignedPayments != null && !recalledSignedPayments.isEmpty()) {
			final String orderId;
			if(recalledOrder != null)
				orderId = recalledOrder.getId().toString();
			else orderId = recalledSignedPayments.getFirst().getSend().getId().toString();
			final String signedPaymentIds;
			if(recalledSignedPayments != null && !recalledSignedPayments.isEmpty())
				signedPaymentIds = recalledSignedPayments.stream().map(s -> s.getId().toString()).collect(Collectors.joining(","));
			else signedPaymentIds = SignedPayment.findBySend(recalledOrder).stream().map(s -> s.getId().toString()).collect(Collectors.joining(","));

			recalledOrderPart = orderId + ":" + signedPaymentIds;
		}

		String filename = "";
		if(originalFileName != null && !originalFileName.isEmpty())
			filename = Base64.getEncoder().encodeToString(originalFileName.getBytes(StandardCharsets.UTF_8));

		return String.valueOf(bank.getBankId()) + separator + orderType + separator + orderFileId + separator + getOrderFileSize() + separator + md5Hash + separator + filename + separator + recalledOrderPart;
	}

	/**
	 * Queues a background job that decrypts and parses the sent file and, depending on the
	 * preferences, stores one SignedPayment per payment and collects report entries. The caller
	 * returns at once, and the result handler is called from the background thread.
	 */
	private static void createSignedPayments(final BankUser bankUser, final File sentFile, final Send send, final boolean manual, final BankOrderResultHandler resultHandler, final List<PaymentFolder> folders) {
		BACKGROUND_PROCESSING.submit(() -> {
			final boolean isHandlerPresent = PaymentHandler.isHandlerPresent(send.getPmtType());
			if(!isHandlerPresent)
				// it does not support any known payment type
				return;

			final User user = bankUser.getUser();
			final Tenant tenant = bankUser.getBank().getTenant();
			// Manual orders always get signed payments; otherwise the user's preference decides.
			final boolean createSignedPayments = manual || new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user, tenant).getBoolean(de.garvovio.banking.payments.core.PreferenceConstants.SHOW_ALL_SIGNED_PAYMENTS);
			final AwvPaymentReportCollector awvCollector;
			if(new DatabasePreferenceStore(Preference.ApplicationId.AWZEL, user, tenant).getBoolean(de.garvovio.banking.awzel.PreferenceConstants.COLLECT_FROM_PAYMENTS))
				awvCollector = new AwvPaymentReportCollector();
			else
				awvCollector = null;

			// Neither signed payments nor collection is wanted, so the file is not read.
			if(!createSignedPayments && awvCollector == null)
				return;

			InputStream inputStream = null;
			int awvCollectorCount = 0;
			int folderIndex = 0;
			// All signed payments of one file are committed together; if an exception leaves
			// before commit, closing the transaction drops them.
			try(Transaction t = DB.beginTransaction()) {
				inputStream = EncryptData.getInstance().openInputStream(sentFile);

				SignedPayment signedPayment = null;
				final List<? extends PaymentHandler<?>> paymentHandlers = PaymentHandler.getHandlers(inputStream, send.getPmtType(), bankUser.getBank().getCountryCode());
				for(PaymentHandler<?> paymentHandler: paymentHandlers) {
					if(createSignedPayments) {
						signedPayment = new SignedPayment();
						signedPayment.setSend(send);
						signedPayment.setManualPayment(manual);
						signedPayment.setPmtType(send.getPmtType());
						paymentHandler.updateSignedPayment(signedPayment);

						// Folders are used in order, one for each created signed payment; payments
						// beyond the list's end get no folder.
						PaymentFolder folder = folders.size() > folderIndex ? folders.get(folderIndex++) : null;
						signedPayment.setFolder(folder);

						signedPayment.setOriginator(paymentHandler.getOriginator());
						signedPayment.save();
						// The send is marked as having signed payments once, on the first one
						// created.
						if(send.getSignedPayments() != Send.SignedPayments.EXIST) {
							send.setSignedPayments(Send.SignedPayments.EXIST);
							send.save();
						}
					}

					if(awvCollector != null) {
						final AwvPaymentReportCollector.PaymentInfo paymentInfo;
						// When no signed payments are created, signedPayment stays null and the
						// report entry is built from the handler and bank instead.
						if(signedPayment == null)
							paymentInfo = new AwvPaymentReportCollector.PaymentInfo(bankUser.getBank(), paymentHandler);
						else
							paymentInfo = new AwvPaymentReportCollector.PaymentInfo(signedPayment);
						// A payment is stored only if both checks pass, and it is counted only
						// when storePayment returns a non-null result.
						if(awvCollector.checkPayment(paymentInfo) && awvCollector.checkForUnknownExchangeRate(paymentInfo)) {
							if(awvCollector.storePayment(paymentInfo) != null)
								awvCollectorCount++;
						}
					}
				}
				t.commit();
			}
			catch (final PaymentException | GeneralSecurityException | IOException e) {
				// The send is marked NEVER, so later runs of
				// createSignedPaymentsForAllUnknownSendOrders no longer pick it up.
				send.setSignedPayments(Send.SignedPayments.NEVER);
				send.save();
				BLLoggerPlay.error("Failed to create signed payments from bank order!", e);
			}
			finally {
				if(inputStream != null)
					try {
						inputStream.close();
					} catch (IOException e) {
						BLLoggerPlay.warning("Failed to close input stream on order file " + sentFile.getAbsolutePath() + "!", e);
					}
			}

			// The handler is only told about a positive count.
			if(awvCollectorCount > 0 && resultHandler != null)
				resultHandler.createdAwvReports(awvCollectorCount);
		});
	}

	public boolean isExternalFile() {
		// True only for orders that came from a directory scanner.
		return directoryScanner != null;
	}

	public void handleSendFailed() {
		// Only scanner orders with an error directory are moved; if the move fails, it is logged
		// and the file stays where it is.
		if(directoryScanner != null && directoryScanner.getErrorDirectory() != null)
			try {
				SystemUtils.renameFile(getOrderFile(), new File(directoryScanner.getErrorDirectory(), getOrderFile().getName()));
			} catch (IOException e) {
				BLLoggerPlay.error("Failed to move bank order file " + getOrderFile().getAbsolutePath() + " to error directory " + directoryScanner.getErrorDirectory());
			}
	}

	public String getMd5Hash() {
		return md5Hash;
	}

	public boolean containsSingleBookingSalaPayment() {
		// Reads the payments field directly, not getPayments, so it relies on the list having been
		// loaded already.
		for(PaymentHandler<?> handler: payments)
			if(handler instanceof SepaPaymentHandler && handler.isSalaryPayment()) {
				if(((SepaPaymentHandler) handler).getPayment().displayAsSingleBooking())
					return true;
			}
		return false;
	}

	public void deleteFile() {
		// Removes this order's workspace file.
		WorkspaceFileSystem.delete(workspaceFile);
	}

	public void setUseVop(boolean useVop) {
		// Set by getBankOrdersFromRequestString once the Vop checks pass.
		this.useVop = useVop;
	}

	public boolean isVopOrder() {
		// Reports the flag set through setUseVop.
		return useVop;
	}
}

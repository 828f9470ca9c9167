package de.garvovio.banking.api;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.format.ptk2.DisplayMessage;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.format.sepa.CCTTicketWrapper;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.SEPALogicalFile;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.format.ticket.BinaryGenerator;
import de.garvovio.format.ticket.CCTTicket;
import de.garvovio.format.ticket.CDxTicket;
import de.garvovio.format.ticket.MT101Generator;
import de.garvovio.util.Currency;
import de.garvovio.format.sepa.StatusCode;
import de.garvovio.format.ticket.CCCDisplayMessageGenerator;
import de.garvovio.format.ticket.CCCTicket;
import de.garvovio.format.ticket.CDxContainerDisplayMessageGenerator;
import de.garvovio.format.ticket.CDxContainerTicket;
import de.garvovio.format.ticket.DisplayMessageGenerator;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.BLLogger;
import de.garvovio.util.SystemUtils;

/**
 * Shared helpers of the banking functions: the workspace and its temporary files, the salary
 * permissions of a user, printing, order descriptions.
 */
public final class Util {

	/**
	 * Checks the service level of SEPA credit transfers.
	 */
	public interface CheckServiceLevel {
		void checkServiceLevel(String serviceLevel) throws KnownFormatException;
	}

	/**
	 * Checks the local instruments of SEPA payments.
	 */
	public interface CheckLocalInstruments {
		void checkLocalInstruments(CCTTicketWrapper message) throws KnownFormatException;
	}

	/**
	 * Checks the kind of SEPA direct debit.
	 */
	public interface CheckDebitType {
		void checkDebitType(String debitType) throws KnownFormatException;
	}

	/** The workspace of the application, set by initialize. */
	public static File WORKSPACEDIR;

	/** The log of the library, set by initialize. */
	public static BLLogger logger;

	/** The image printed on reports when the logo is to be printed, in the workspace. */
	public static final String LOGO_FILE = "logo.png";

	private static final long TEMP_FILE_MAX_AGE = TimeUnit.DAYS.toMillis(1);

	private Util() {
	}

	/**
	 * Sets the workspace and the log, and loads the German bank code table.
	 */
	public static void initialize(File workspace, BLLogger blLogger) {
		WORKSPACEDIR = workspace;
		logger = blLogger;
		WorkspaceFileSystem.initialize(workspace);
		File tmp = getTempDir();
		if (!tmp.isDirectory() && !tmp.mkdirs()) {
			blLogger.logWarning("Failed to create temporary directory " + tmp.getAbsolutePath());
		}
		BLZCache.initialize(workspace, blLogger);
	}

	private static File getTempDir() {
		return new File(WORKSPACEDIR, "tmp");
	}

	/**
	 * Creates a new empty file in the workspace's tmp folder.
	 *
	 * @param deleteOnExit whether the file goes when the application stops
	 */
	public static File createTempFile(String prefix, String suffix, boolean deleteOnExit) throws IOException {
		File dir = getTempDir();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir.getAbsolutePath());
		}
		String p = prefix == null ? "tmp" : prefix.replaceAll("[\\\\/:*?\"<>|]", "_");
		while (p.length() < 3) {
			p += "_";
		}
		File file = File.createTempFile(p, suffix, dir);
		if (deleteOnExit) {
			file.deleteOnExit();
		}
		return file;
	}

	/**
	 * Creates a new empty folder in the workspace's tmp folder.
	 */
	public static File createTempFolder(String prefix, boolean deleteOnExit) throws IOException {
		File dir = getTempDir();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir.getAbsolutePath());
		}
		File folder = Files.createTempDirectory(dir.toPath(), prefix).toFile();
		if (deleteOnExit) {
			folder.deleteOnExit();
		}
		return folder;
	}

	/**
	 * Deletes what lies in the workspace's tmp folder for longer than a day.
	 */
	public static void cleanupTempdir() {
		File[] files = getTempDir().listFiles();
		if (files == null) {
			return;
		}
		long limit = System.currentTimeMillis() - TEMP_FILE_MAX_AGE;
		for (File f : files) {
			if (f.lastModified() < limit && !SystemUtils.deleteRecursive(f) && logger != null) {
				logger.logWarning("Failed to delete temporary file " + f.getAbsolutePath());
			}
		}
	}

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void closeStream(Closeable stream) {
		SystemUtils.close(stream);
	}

	/**
	 * @return true if the file could be copied (replacing the target)
	 */
	public static boolean copyFiles(File from, File to) {
		try {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			if (logger != null) {
				logger.logError("Failed to copy " + from + " to " + to, e);
			}
			return false;
		}
	}

	/**
	 * @return the folder of the user's key files
	 */
	public static File getKeyDirectory(User user) {
		String dir = user.getKeyDirectory();
		if (dir != null && !dir.isEmpty()) {
			return new File(dir);
		}
		return new File(new File(WORKSPACEDIR, "keys"), String.valueOf(user.getId()));
	}

	/**
	 * @return true for a three character EBICS order type such as "CCT"
	 */
	public static boolean isOrderType(String s) {
		return s != null && s.matches("[A-Z0-9]{3}");
	}

	/**
	 * @return "name (id)", or the name alone without id
	 */
	public static String getNameWithIdInBrackets(String name, String id) {
		return id == null || id.isEmpty() ? name : name + " (" + id + ")";
	}

	/**
	 * @return the order type (or BTF) and the order number of a sent order, e.g. "CCT A123"
	 */
	public static String getOrderRepresentation(Send send) {
		String type = send.getOrderType();
		if (send.getFileTypeOrBTF() != null && !send.getFileTypeOrBTF().isEmpty()) {
			type = type == null || !isOrderType(type) ? send.getFileTypeOrBTF() : type + " " + send.getFileTypeOrBTF();
		}
		StringBuilder sb = new StringBuilder(type == null ? "" : type);
		if (send.getOrderNumber() != null) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(send.getOrderNumber());
		}
		return sb.toString();
	}

	/**
	 * @return true if the bank user may fetch the order type or BTF
	 */
	public static boolean hasFetchPermission(BankUser bankUser, String orderTypeOrBtf) {
		return !UserPermission.findUserPermission(bankUser, OrderType.TransferType.FETCH, orderTypeOrBtf).isEmpty();
	}

	private static PreferenceConstants.SALARY_PERMISSION getSalaryPermission(User user) {
		if (user == null) {
			return PreferenceConstants.SALARY_PERMISSION.NO;
		}
		String value = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user)
				.getString(PreferenceConstants.SALARY_PERMISSIONS);
		try {
			return PreferenceConstants.SALARY_PERMISSION.valueOf(value);
		} catch (IllegalArgumentException | NullPointerException e) {
			return PreferenceConstants.SALARY_PERMISSION.NO;
		}
	}

	/**
	 * @return true if the user may see salary payments of sent orders with their details
	 *         (permission FULL or PARTIAL)
	 */
	public static boolean displaySalaries(User user) {
		PreferenceConstants.SALARY_PERMISSION p = getSalaryPermission(user);
		return p == PreferenceConstants.SALARY_PERMISSION.FULL || p == PreferenceConstants.SALARY_PERMISSION.PARTIAL;
	}

	/**
	 * @return true if the user may see and edit open salary payments (permission FULL)
	 */
	public static boolean displayOpenSalaries(User user) {
		return getSalaryPermission(user) == PreferenceConstants.SALARY_PERMISSION.FULL;
	}

	/**
	 * @return true if the user may import salary payments (permission FULL)
	 */
	public static boolean importSalaries(User user) {
		return displayOpenSalaries(user);
	}

	/**
	 * @return true if salary payments are hidden from the user altogether (permission NO)
	 */
	public static boolean hideSalariesCompletely(User user) {
		return getSalaryPermission(user) == PreferenceConstants.SALARY_PERMISSION.NO;
	}

	public static boolean isSyncronizationAllowed(User user) {
		return user != null && new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user)
				.getBoolean(PreferenceConstants.ALLOW_SYNCHRONISATION);
	}

	/**
	 * @return true if the user's reports carry the logo (setting PRINT_LOGO)
	 */
	public static boolean printLogo(User user) {
		return new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.PRINT_LOGO);
	}

	public static BLDocument createBLDocument(OutputStream out, BLDocument.PageLayout layout, String title, boolean printLogo,
			Locale locale) throws PDFException {
		return createBLDocument(out, layout, title, printLogo, locale, false);
	}

	/**
	 * Starts a PDF report with its title as headline.
	 *
	 * @param withAdditionalFooter whether room is left at the bottom for the footer lines that
	 *            applyPreferencesToPdf adds
	 */
	public static BLDocument createBLDocument(OutputStream out, BLDocument.PageLayout layout, String title, boolean printLogo,
			Locale locale, boolean withAdditionalFooter) throws PDFException {
		BLDocument document = new BLDocument(out, layout, title, printLogo ? new File(WORKSPACEDIR, LOGO_FILE) : null,
				withAdditionalFooter);
		if (title != null && !title.isEmpty()) {
			document.addHeadline(title);
		}
		return document;
	}

	/**
	 * Stamps the finished PDF with what the user's print settings ask for: page numbers, date and
	 * time, user name, and the given prefix and footer lines.
	 *
	 * @param prefix text put before the page number, may be null
	 */
	public static void applyPreferencesToPdf(File pdf, User user, String prefix, Locale locale, String footer1, String footer2,
			boolean printLogo) throws IOException, PDFException {
		DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
		boolean pageNumbers = store.getBoolean(PreferenceConstants.PRINT_PAGE_NUMBERS);
		boolean dateTime = store.getBoolean(PreferenceConstants.PRINT_DATE_TIME);
		boolean userName = store.getBoolean(PreferenceConstants.PRINT_USER_NAME) && user != null;
		File tmp = createTempFile("pdf", ".pdf", true);
		try {
			PdfReader reader = new PdfReader(pdf.getAbsolutePath());
			try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
				PdfStamper stamper = new PdfStamper(reader, out);
				int pages = reader.getNumberOfPages();
				String now = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(new Date());
				for (int i = 1; i <= pages; i++) {
					PdfContentByte canvas = stamper.getOverContent(i);
					com.lowagie.text.Rectangle size = reader.getPageSizeWithRotation(i);
					float y = 20;
					StringBuilder left = new StringBuilder();
					if (dateTime) {
						left.append(now);
					}
					if (userName) {
						if (left.length() > 0) {
							left.append(", ");
						}
						left.append(user.getName());
					}
					ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(left.toString(), BLFont.FONT_SMALL.getFont()), 36, y, 0);
					if (pageNumbers) {
						String page = BankingApiMessages.getString(locale, "Util.pageOf", i, pages);
						if (prefix != null) {
							page = prefix + " " + page;
						}
						ColumnText.showTextAligned(canvas, Element.ALIGN_RIGHT, new Phrase(page, BLFont.FONT_SMALL.getFont()), size.getWidth() - 36, y, 0);
					}
					if (footer1 != null) {
						ColumnText.showTextAligned(canvas, Element.ALIGN_CENTER, new Phrase(footer1, BLFont.FONT_SMALL.getFont()), size.getWidth() / 2, y + 20, 0);
					}
					if (footer2 != null) {
						ColumnText.showTextAligned(canvas, Element.ALIGN_CENTER, new Phrase(footer2, BLFont.FONT_SMALL.getFont()), size.getWidth() / 2, y + 10, 0);
					}
				}
				stamper.close();
			} catch (DocumentException e) {
				throw new PDFException("Failed to stamp " + pdf, e);
			} finally {
				reader.close();
			}
			Files.move(tmp.toPath(), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(tmp.toPath());
		}
	}

	/**
	 * @return the short text of a verification of payee result, e.g. "Match"
	 */
	public static String getShortVopResultDescription(StatusCode.VopResultCodes resultCode, Locale locale) {
		return resultCode == null ? "" : BankingApiMessages.getString(locale, "Util.vopResult." + resultCode.name());
	}

	public static String getShortVopResultDescription(String resultCode, Locale locale) {
		if (resultCode == null) {
			return "";
		}
		try {
			return getShortVopResultDescription(StatusCode.VopResultCodes.valueOf(resultCode), locale);
		} catch (IllegalArgumentException e) {
			return resultCode;
		}
	}

	/**
	 * Logs how long a step took, if processing times are logged.
	 */
	public static void writePerformanceLogStartTime(BLLogger log, Class<?> cls, String step, long startTime) {
		if (PreferenceUtil.logPerformance()) {
			log.logInfo(cls.getSimpleName() + "." + step + ": " + (System.currentTimeMillis() - startTime) + " ms");
		}
	}

	/**
	 * Logs the memory use of the statement processing, if processing times are logged.
	 */
	public static void writeCMStatisticLog(BLLogger log) {
		if (PreferenceUtil.logPerformance()) {
			Runtime rt = Runtime.getRuntime();
			log.logInfo("CM statistic: used memory " + (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024) + " MB of "
					+ rt.maxMemory() / (1024 * 1024) + " MB");
		}
	}

	/**
	 * @return the generator of the text a signer is shown for a file of the order type
	 */
	public static DisplayMessageGenerator getDisplayMessageGenerator(String orderType) {
		if ("CCC".equals(orderType)) {
			return new CCCDisplayMessageGenerator();
		}
		if ("CDC".equals(orderType)) {
			return new CDxContainerDisplayMessageGenerator();
		}
		if ("RFT".equals(orderType)) {
			return new MT101Generator();
		}
		// SEPA credit transfers and direct debits, by order type or BTF: the ticket sums their payments
		String btf = orderType != null && BTFTranslator.isBTFString(orderType) ? orderType : BTFTranslator.getBTFFromSendOrderType(orderType);
		if (btf != null && (btf.startsWith("SCT") || btf.startsWith("SCI")) && btf.endsWith("_pain.001")) {
			return in -> new CCTTicket(GeneralSEPAExtractor.getLogicalFiles(in));
		}
		if (btf != null && btf.startsWith("SDD") && btf.endsWith("_pain.008")) {
			return in -> new CDxTicket(GeneralSEPAExtractor.getLogicalFiles(in));
		}
		return new BinaryGenerator();
	}

	/**
	 * Reads a SEPA credit transfer file (pain.001), checks its service levels and local
	 * instruments, and sums its payments.
	 */
	public static SigningInfo parseSEPACreditFile(InputStream in, BankSettings bank, CheckServiceLevel checkServiceLevel,
			CheckLocalInstruments checkLocalInstruments, Locale locale) throws Exception {
		List<SEPALogicalFile> files = GeneralSEPAExtractor.getLogicalFiles(in);
		checkLocalInstruments.checkLocalInstruments(new CCTTicketWrapper(files));
		for (SEPALogicalFile file : files) {
			for (SEPAPaymentData payment : file.getTransactions()) {
				checkServiceLevel.checkServiceLevel(payment.getServiceLevel());
			}
		}
		return sepaSigningInfo(new CCTTicket(files), files);
	}

	/**
	 * Reads a SEPA direct debit file (pain.008), checks the kind of its direct debits, and sums its
	 * payments.
	 */
	public static SigningInfo parseSEPADebitFile(InputStream in, BankSettings bank, CheckDebitType checkDebitType, Locale locale)
			throws Exception {
		List<SEPALogicalFile> files = GeneralSEPAExtractor.getLogicalFiles(in);
		for (SEPALogicalFile file : files) {
			for (SEPAPaymentData payment : file.getTransactions()) {
				checkDebitType.checkDebitType(payment.getDebitType());
			}
		}
		return sepaSigningInfo(new CDxTicket(files), files);
	}

	private static SigningInfo sepaSigningInfo(DisplayMessage ticket, List<SEPALogicalFile> files) {
		BigDecimal total = BigDecimal.ZERO;
		Currency currency = null;
		boolean salaries = false;
		int count = 0;
		for (SEPALogicalFile file : files) {
			for (SEPAPaymentData payment : file.getTransactions()) {
				if (payment.getAmount() != null) {
					total = total.add(payment.getAmount());
				}
				if (currency == null) {
					currency = payment.getCurrency();
				}
				salaries |= SEPAUtil.isSalaryPayment(payment.getPaymentCategory(), payment.getPurposeCode());
				count++;
			}
		}
		SigningInfo info = new SigningInfo(ticket, total, currency, salaries);
		if (!files.isEmpty()) {
			info.setMessageId(files.get(0).getMessageId());
			info.setAdditionalFileInfo(files.get(0).getMessageName());
		}
		info.setNumberOfTxs(count);
		return info;
	}

	/**
	 * @return the signing information of a container of SEPA credit transfer files
	 */
	public static SigningInfo getSigningInfoSEPACreditContainerFile(CCCTicket ticket, CCCDisplayMessageGenerator generator,
			BankSettings bank) {
		SigningInfo info = new SigningInfo(ticket, ticket.getTotalAmount(), ticket.getCurrency(), ticket.containsSalaryPayments());
		info.setNumberOfTxs(ticket.getTotalNumberOfPayments());
		return info;
	}

	/**
	 * @return the signing information of a container of SEPA direct debit files
	 */
	public static SigningInfo getSigningInfoSEPADebitContainerFile(CDxContainerTicket ticket,
			CDxContainerDisplayMessageGenerator generator, BankSettings bank) {
		SigningInfo info = new SigningInfo(ticket, ticket.getTotalAmount(), ticket.getCurrency(), ticket.containsSalaryPayments());
		info.setNumberOfTxs(ticket.getTotalNumberOfPayments());
		return info;
	}

	/**
	 * @return the text a signer was shown for the sent order, made again from its data file
	 */
	public static String getDisplayMessage(Send send, Locale locale) throws Exception {
		File file = WorkspaceFileSystem.getFile(send.getFile());
		try (InputStream in = EncryptData.getInstance().openInputStream(file)) {
			DisplayMessage message;
			if (send.getPmtType() != null && SepaApi.isCreditPmtType(send.getPmtType())) {
				message = new CCTTicket(GeneralSEPAExtractor.getLogicalFiles(in));
			} else if (send.getPmtType() != null && SepaApi.isDebitPmtType(send.getPmtType())) {
				message = new CDxTicket(GeneralSEPAExtractor.getLogicalFiles(in));
			} else {
				message = getDisplayMessageGenerator(send.getOrderType()).getMessage(in);
			}
			return message.toString(locale);
		}
	}
}

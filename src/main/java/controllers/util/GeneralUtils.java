package controllers.util;

import controllers.Setup;
import controllers.branding.Branding;
import controllers.routes;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.OrderTypeUtil;
import de.garvovio.banking.api.PaymentTypeUtil;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.awzel.api.ServiceCodeProvider;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.format.FetchOrderTypes;
import de.garvovio.format.SendOrderTypes;
import de.garvovio.io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.PersistenceException;

import play.data.Form;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Scala;
import play.mvc.Call;
import play.mvc.Result;
import play.mvc.Results;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Miscellaneous utility functions.
 * 
 */
public final class GeneralUtils {

	/**
	 * Retrieves the sorting properties from the {@link Sorting#getAdditionalInformation()}.
	 * 
	 * @param sorting the sorting entry of the database
	 * @return the properties stored in the database, empty properties if there are none
	 */
	public static Properties getSortingProperties(Sorting sorting) {
		// Failures to read are only logged, so callers get empty properties, or the ones read
		// before the error, and never an exception.
		Properties result = new Properties();
		if (sorting != null && sorting.getAdditionalInformation() != null) {
			try {
				result.load(new StringReader(sorting.getAdditionalInformation()));
			} catch (IOException e) {
				BLLoggerPlay.error("Failed to load properties from sorting additional info for open payments table!", e);
			}
		}
		return result;
	}

	/**
	 * Stores an {@link Properties} instance in the {@link Sorting#getAdditionalInformation()} field.
	 * 
	 * @param properties the properties instance to store
	 */
	public static void storeSortingProperties(Properties properties, Sorting sorting) {
		StringWriter writer = new StringWriter();
		try {
			// Properties.store still writes a timestamp comment line even with a null comment, so
			// the saved text changes on every store.
			properties.store(writer, null);
			sorting.setAdditionalInformation(writer.toString());
			sorting.save();
		} catch (IOException e) {
			BLLoggerPlay.error("Failed to store properties to sorting additional info for open payments table!", e);
		}
	}

	/**
	 * Checks whether the given user is a super admin.
	 * 
	 * @param user the user to check
	 * @return <code>true</code> if the user is a super admin, <code>false</code> otherwise
	 * @see Setup#SUPER_ADMINS
	 */
	public static boolean isSuperAdmin(User user) {
		if (user == null) {
			return false;
		}
		// An empty SUPER_ADMINS list means every admin counts as a super admin; a non-empty one
		// also requires the user name to be listed.
		if (!Setup.SUPER_ADMINS.isEmpty()) {
			return user.isAdmin() && Setup.SUPER_ADMINS.contains(user.getName());
		}
		return user.isAdmin();
	}

	/**
	 * Checks wheter the given ID is in the list of IDs delimited by a comma
	 * @param id the id to lookup in the list
	 * @param idsList the whole list as comma delimited string
	 * @return <code>true</code> if the ID is in the list, <code>false</code> otherwise
	 */
	public static boolean isIdInSelection(Integer id, String idsList) {
		if (id != null && idsList != null && !idsList.isEmpty()) {
			String toLookupString = String.valueOf(id);
			// Entries are compared exactly and not trimmed, so "1, 2" matches 1 but not 2.
			for (String idString : idsList.split(",")) {
				if (toLookupString.equals(idString)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Retrieves the IDs from a comma delimited selection string.
	 * 
	 * @param selectedIds the selected IDs as comma delimited string
	 * @return a liste of the selected IDs
	 */
	public static List<Integer> getSelectionIds(String selectedIds) {
		List<Integer> result = new ArrayList<>();
		if (selectedIds == null || selectedIds.isEmpty()) {
			return result;
		}
		// Entries are trimmed, and ones that can't be parsed are logged and skipped: "3, x,5"
		// gives [3, 5].
		for (String idString : selectedIds.split(",")) {
			try {
				result.add(Integer.parseInt(idString.trim()));
			} catch (NumberFormatException e) {
				BLLoggerPlay.error("Failed to convert selected ID to integer: " + idString, e);
			}
		}
		return result;
	}

	/**
	 * For backward compat (accepts single IDs, no comma delimited lists)
	 * @param selectedIds the selected ID as string
	 * @return the selected ID or -1 if it can't be parsed
	 */
	public static Integer getSingleSelectionId(String selectedIds) {
		// Returns -1 for unparseable input instead of throwing.
		try {
			return Integer.parseInt(selectedIds.trim());
		} catch (NumberFormatException e) {
			BLLoggerPlay.error("Failed to convert selected ID to integer: " + selectedIds, e);
			return -1;
		}
	}

	/**
	 * Retrieves a list of banks that serves the current user with banks or associated to the given bank.
	 * 
	 * @param username the username to restrict the list of banks
	 * @param includeEmpty <code>true</code> if an empty selection should be added
	 * @return the selected list of banks
	 */
	public static Seq<Tuple2<String, String>> getBanks(String username, boolean includeEmpty) {
		return getBanks(username, includeEmpty, false, false, false, true, false);
	}

	/**
	 * Retrieves a list of banks that serves the current user with banks or associated to the given bank.
	 * 
	 * @param username the username to restrict the list of banks
	 * @param includeEmpty <code>true</code> if an empty selection should be added
	 * @return the selected list of banks
	 */
	public static Seq<Tuple2<String, String>> getAllBanks(String username, boolean includeEmpty) {
		return getBanks(username, includeEmpty, false, false, false, false, false);
	}

	/**
	 * Retrieves a list of banks that serves the current user with banks or associated to the given bank.
	 * 
	 * @param username the username to restrict the list of banks
	 * @param includeEmpty <code>true</code> if an empty selection should be added
	 * @return the selected list of banks
	 */
	public static Seq<Tuple2<String, String>> getReadyBanks(String username, boolean includeEmpty, boolean h005OrNewerOnly) {
		return getBanks(username, includeEmpty, true, false, false, true, h005OrNewerOnly);
	}

	/**
	 * Retrieves a list of banks that serves the current user with banks or associated to the given bank.
	 * 
	 * @param username the username to restrict the list of banks
	 * @param includeEmpty <code>true</code> if an empty selection should be added
	 * @return the selected list of banks
	 */
	public static Seq<Tuple2<String, String>> getActiveBanks(String username, boolean includeEmpty) {
		return getBanks(username, includeEmpty, false, true, false, true, false);
	}

	/**
	 * Retrieves a list of banks that serves the current user with banks or associated to the given bank.
	 * 
	 * @param username the username to restrict the list of banks
	 * @param includeEmpty <code>true</code> if an empty selection should be added
	 * @return the selected list of banks
	 */
	public static Seq<Tuple2<String, String>> getKeyBanks(String username, boolean includeEmpty) {
		return getBanks(username, includeEmpty, false, false, true, true, false);
	}

	/**
	 * Entries are (bank ID, display name) pairs sorted by display name. The optional empty entry
	 * has the value "-1" and text "", so it always sorts first.
	 */
	private static Seq<Tuple2<String, String>> getBanks(String username, boolean includeEmpty, boolean onlyReady, boolean onlyActivated, Boolean onlyWithKeys, Boolean checkPermission, boolean h005OrNewerOnly) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		if (includeEmpty) {
			result.add(Scala.Tuple("-1", ""));
		}

		// A null user gets no banks, so the loop never runs and only the optional empty entry is
		// returned.
		User user = User.getUser(username);
		List<BankSettings> banksToAdd = getBanksForUser(user, onlyReady, onlyActivated, onlyWithKeys, checkPermission, h005OrNewerOnly);
		for (BankSettings bank : banksToAdd) {
			String bankName = bank.getDisplayName();
			// The tenant name is appended only when the user has more than one tenant, so banks
			// with the same name can still be told apart.
			if (user.getTenants().size() > 1) {
				bankName += " (" + bank.getTenant().getName() + ")";
			}
			result.add(new Tuple2<String, String>(bank.getBankId().toString(), Utils.addZWNJ(bankName)));
		};

		result.sort((o1, o2) -> o1._2.compareTo(o2._2));
		return Scala.toSeq(result);
	}

	/**
	 * Returns the banks for the given user.
	 * 
	 * @param user the user for which the list of banks should be returned.
	 * @param onlyReady if only banks in the status ready should be returned
	 * @param onlyActivated if only banks that are activated should be returned
	 * @param onlyWithKeys if only banks with keys should be return
	 * @param checkPermission whether the bank users are checked; otherwise all banks of the visible tenants are returned
	 * @param h005OrNewerOnly whether only banks with at least H005 should be returned
	 * @return the list of filtered for the given user
	 */
	public static List<BankSettings> getBanksForUser(User user, boolean onlyReady, Boolean onlyActivated, Boolean onlyWithKeys, Boolean checkPermission, boolean h005OrNewerOnly) {
		List<BankSettings> banks = new ArrayList<>();
		if(user == null) {
			return banks;
		}

		List<Tenant> visibleTenants = user.getVisibleTenants();
		List<BankUser> bankUsers;
		// Admins see every bank of their visible tenants. findBankUser can give null when the
		// admin has no bank user for a bank, and the null checks below skip those banks.
		if (user.isAdminOrTenantAdmin()) {
			bankUsers = BankSettings.findBanksForTenants(visibleTenants).stream()
				.map(b -> BankUser.findBankUser(b, user))
				.collect(Collectors.toList());
		} else {
			bankUsers = BankUser.findBanksForUser(user);
		}

		// Only this filter also applies to the checkPermission == false branch, and that branch
		// reloads the banks without using bankUsers.
		if (h005OrNewerOnly) {
			bankUsers = bankUsers.stream()
				.filter(Objects::nonNull)
				.filter(bu -> BankUtils.isProtocolH005OrNewer(bu.getBank().getProtocolVersion()))
				.toList();
		}

		if (checkPermission) {
			for (BankUser bankUser: bankUsers) {
				if (bankUser == null || (onlyActivated &&  BankUtils.isDeactivated(bankUser))) {
					continue;
				}

				if ((onlyReady && !BankUtils.isReady(bankUser)) || (onlyWithKeys && (bankUser.getEncrKey() == null || bankUser.getAuthKey() == null))) {
					continue;
				}

				banks.add(bankUser.getBank());
			}
		} else {
			// Without the permission check, all banks of the visible tenants are returned, and
			// onlyReady, onlyActivated, onlyWithKeys and h005OrNewerOnly are ignored.
			banks = BankSettings.findBanksForTenants(visibleTenants);
		}
		return banks;
	}

	/**
	 * Retrieves a bank by its ID contained in a string.
	 * 
	 * @param id the ID of the bank in a string that represents a integer
	 * @return the bank corresponding to the ID, <code>null</code> if the ID is invalid
	 */
	public static BankSettings getBank(String id) {
		try {
			// A null or non-numeric ID throws NumberFormatException here, so it yields null.
			return DB.find(BankSettings.class, Integer.valueOf(id));
		} catch (NumberFormatException e) {
			BLLoggerPlay.error("Failed to parse bank ID as a string: " + id);
			return null;
		}
	}

	public static Seq<Tuple2<String, String>> getAwvServiceCode(AwzelEntry.EntryType entryType, int category, Locale locale) {
		ServiceCodeProvider provider = new ServiceCodeProvider(entryType, BLLoggerPlay.getLogger(), locale);
		provider.setCategory(category);

		List<ServiceCodeProvider.ServiceCodeDetails> prop = provider.getProposals("");
		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
		StringBuilder description = new StringBuilder();
		for (ServiceCodeProvider.ServiceCodeDetails code : prop) {
			description.setLength(0);

			String serviceCode = code.getServiceCode();
			String des = code.getDescription();
			// Without a description the label alone is shown; otherwise the text is "<code> -
			// <description>". The value is always the service code.
			if (des == null) {
				des = code.getLabel();
				description.append(des);
			} else {
				description.append(code.getServiceCode()).append(" - ").append(des);
			}

			result.add(Scala.Tuple(serviceCode, description.toString()));
		}

		result.sort((o1, o2) -> o1._2.compareTo(o2._2));
		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> getSendTypes(BankSettings bank, String userName, Locale locale) {
		BankUser bankUser = BankUser.findBankUser(bank, User.getUser(userName));
		// Without a bank user or configured order types, the static send list is offered instead.
		if (bankUser == null) {
			return getSendOrderTypes(locale);
		}
		List<OrderType> orderTypes = OrderTypeUtil.findOrderTypesForSendDialog(bankUser);
		if (orderTypes.isEmpty()) {
			return getSendOrderTypes(locale);
		}

		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
		StringBuilder description = new StringBuilder();
		for(OrderType orderType: orderTypes) {
			// These order types are never offered in the send dialog.
			if ("HCA".equals(orderType.getOrderType()) || "HIA".equals(orderType.getOrderType()) || "HSA".equals(orderType.getOrderType()) || "HVE".equals(orderType.getOrderType()) || "HVS".equals(orderType.getOrderType()) || "INI".equals(orderType.getOrderType()) || "PUB".equals(orderType.getOrderType()) || "SPR".equals(orderType.getOrderType())) {
				continue;
			}
			// The file format, when set, takes the place of the order type both as the value and
			// in the text.
			String orderTypeOrFileFormat;
			if(orderType.getFileFormat() != null) {
				orderTypeOrFileFormat = orderType.getFileFormat();
			} else {
				orderTypeOrFileFormat = orderType.getOrderType();
			}
			description.setLength(0);
			PaymentTransferType.PmtType pmtType = SendParameters.getPmtType(bank, orderTypeOrFileFormat);
			if(pmtType != null) {
				description.append(PaymentTypeUtil.getUniquePaymentName(locale, pmtType)).append(" (").append(orderTypeOrFileFormat).append(')');
			}
			// Text precedence: payment type name, then the order type description, then the raw
			// order type or file format.
			if (description.isEmpty()) {
				if(orderType.getDescription() != null) {
					description.append(orderType.getDescription()).append(" (").append(orderTypeOrFileFormat).append(')');
				} else {
					description.append(orderTypeOrFileFormat);
				}
			}
			result.add(Scala.Tuple(orderTypeOrFileFormat, description.toString()));
		}

		result.sort((o1, o2) -> o1._2.compareTo(o2._2));
		return Scala.toSeq(result);
	}

	private static Seq<Tuple2<String, String>> getSendOrderTypes(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
		for(String orderType: SendOrderTypes.SEND_ORDER_TYPES) {
			String description = SendOrderTypes.getDescription(orderType, locale);
			if (description != null) {
				description = description + " (" + orderType + ")";
			} else {
				description = orderType;
			}
			result.add(Scala.Tuple(orderType, description));
		};

		result.sort((o1, o2) -> o1._2.compareTo(o2._2));
		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> getFetchTypes(BankSettings bank, Locale locale) {
		List<OrderType> orderTypes = OrderTypeUtil.findOrderTypesForFetchDialog(bank);
		if (orderTypes.isEmpty()) {
			return getFetchOrderTypes(locale);
		}

		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
		StringBuilder description = new StringBuilder();
		for(OrderType orderType: orderTypes) {
			// These order types are never offered in the fetch dialog.
			if ("HVD".equals(orderType.getOrderType()) || "HVT".equals(orderType.getOrderType()) || "HVU".equals(orderType.getOrderType()) || "HVZ".equals(orderType.getOrderType())) {
				continue;
			}

			String orderTypeOrFileFormat;
			if(orderType.getFileFormat() != null) {
				orderTypeOrFileFormat = orderType.getFileFormat();
			} else {
				orderTypeOrFileFormat = orderType.getOrderType();
			}

			description.setLength(0);
			if (orderType.getDescription() != null) {
				description.append(orderType.getDescription()).append(" (").append(orderTypeOrFileFormat).append(')');
			} else {
				description.append(orderTypeOrFileFormat);
			}
			result.add(Scala.Tuple(orderTypeOrFileFormat, description.toString()));
		};

		result.sort((o1, o2) -> o1._2.compareTo(o2._2));
		return Scala.toSeq(result);
	}

	private static Seq<Tuple2<String, String>> getFetchOrderTypes(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
		for(String orderType: FetchOrderTypes.FETCH_ORDER_TYPES) {
			String description = FetchOrderTypes.getDescription(orderType, locale);
			if (description != null) {
				description = description + " (" + orderType + ")";
			} else {
				description = orderType;
			}
			result.add(Scala.Tuple(orderType, description));
		};

		result.sort((o1, o2) -> o1._2.compareTo(o2._2));
		return Scala.toSeq(result);
	}

	/**
	 * Returns an HTTP response that streams the given file as content.
	 * 
	 * @param file the file to stream
	 * @param plain if the file is not encrypted
	 * @return the HTTP response that streams the file
	 * @throws IOException on any I/O error
	 * @throws GeneralSecurityException on any crypto error
	 */
	public static Result supplyWorkspaceFile(File file, boolean plain, boolean delete) throws IOException, GeneralSecurityException {
		final InputStream inputStream;
		if (plain) {
			inputStream = new FileInputStream(file);
		} else {
			inputStream = EncryptData.getInstance().openInputStream(file);
		}
		
		// The file is deleted only when the response stream is closed, so it must stay in place
		// until the body has been read.
		FilterInputStream inputStreamWrapper = new FilterInputStream(inputStream) {
			@Override
			public void close() throws IOException {
				super.close();
				
				if (delete) {
					// If deletion fails, the file is kept until the JVM exits and the failure is
					// logged.
					if (!file.delete()) {
						file.deleteOnExit();
						BLLoggerPlay.error("Failed to delete file " + file.getAbsolutePath() + "; will delete it on application exit!");
					}
				}
			};
		};

		return Results.ok(inputStreamWrapper);
	}
	
	/**
	 * Returns an HTTP response that streams a ZIP file that contains decrypted content of the given files from the workspace.
	 * 
	 * @param files the files to pack
	 * @param plain if the files are not encrypted
	 * @return the HTTP response that streams the ZIP file
	 * @throws IOException on any I/O error
	 */
	public static Result supplyZipFile(List<File> files, boolean plain, boolean delete) throws IOException {
		// A null hint makes the ZIP entry use the file's own name.
		Map<File, String> map = new HashMap<File, String>();
		for (File file : files) {
			map.put(file, null);
		}
		return supplyZipFile(map, plain, delete);
	}

	/**
	 * Returns an HTTP response that streams a ZIP file that contains decrypted content of the given files from the workspace.
	 * 
	 * @param files the files identified by file and personal hint (optional)
	 * @param plain if the files are not encrypted
	 * @return the HTTP response that streams the ZIP file
	 * @throws IOException on any I/O error
	 */
	public static Result supplyZipFile(Map<File, String> files, boolean plain, boolean delete) throws IOException {
		final PipedInputStream in = new PipedInputStream();
		// The pipe needs writer and reader on separate threads. Writing on the request thread
		// would block once the pipe buffer is full, because nothing reads it yet.
		final ZipOutputStream out = new ZipOutputStream(new PipedOutputStream(in));
		
		new Thread(() -> {
			try {
				writeZipEntries(out, files, plain);
			} catch (IOException | GeneralSecurityException e) {
				BLLoggerPlay.error("Failed to create ZIP file!", e);
			} finally {
				// Closing ends the stream for the client. After an error the client receives a
				// truncated ZIP and the error is only logged.
				Util.closeStream(out);
				
				// Files are deleted only after writing has finished or failed, never while they
				// may still be read.
				if (delete) {
					for (File file: files.keySet()) {
						if (!file.delete()) {
							file.deleteOnExit();
							BLLoggerPlay.warning("Failed to delete supplied file " + file.getAbsolutePath() + "!");
						}
					}
				}
			}
		}).start();

		return Results.ok(in);
	}

	public static String buildKeyDirForUser(User user) {
		// NFD splits accented letters into base letter plus mark, and the mark is then removed:
		// "Müller" becomes "Muller".
		String normalized = Normalizer.normalize(user.getName(), Normalizer.Form.NFD).replaceAll("[^A-Za-z0-9 ]", "");
		// A name made only of removed characters falls back to the user ID.
		if (normalized.isEmpty()) {
			normalized = String.valueOf(user.getId());
		}

		String dir = "./keys/" + normalized;

		int counter = 1;
		File file;
		// Existing directories are skipped by adding a counter: "./keys/Muller", then
		// "./keys/Muller.1", "./keys/Muller.2".
		do {
			file = new File(Util.WORKSPACEDIR, dir);
			if (file.isDirectory()) {
				dir = "./keys/" + normalized + "." + (counter++);
			}
		} while (file.isDirectory());

		return dir;
	}

	private static void writeZipEntries(ZipOutputStream out, Map<File, String> files, boolean plain) throws IOException, GeneralSecurityException {
		HashMap<String, Integer> names = new HashMap<String, Integer>();
		for (Map.Entry<File, String> e : files.entrySet()) {
			String name = e.getValue();
			if (name == null) {
				name = e.getKey().getName();
			}
			// Names must be unique inside the ZIP, because several files can share a name or hint.
			name = getUniqueFileName(name, names);
			
			ZipEntry entry = new ZipEntry(name);
			out.putNextEntry(entry);

			InputStream in = null;
			try {
				if (plain) {
					in = new FileInputStream(e.getKey());
				} else {
					in = EncryptData.getInstance().openInputStream(e.getKey());
				}
				// The copy keeps the ZIP stream open so that further entries can follow; only the
				// source stream is closed.
				Streams.copy(in, out, false);
			} finally {
				Util.closeStream(in);
			}
			out.closeEntry();
		}
	}

	private static String getUniqueFileName(String name, Map<String, Integer> names) {
		// The first use of a name keeps it as it is. Later ones get a counter before the last dot:
		// "a.txt", "a_1.txt", "a_2.txt". Names without a dot get it at the end: "readme_1".
		if (names.containsKey(name)) {
			int count = names.get(name);
			names.put(name, count + 1);
			
			int i = name.contains(".") ? name.lastIndexOf('.') : name.length();
			return name.substring(0, i) + "_" + count + name.substring(i);
		} else {
			names.put(name, 1);
			return name;
		}
	}

	public static <T> Form<T> formWithErrors(Form<T> form, List<ValidationError> errors) {
		for(ValidationError error: errors) {
			// withError returns a new form, so the result has to be reassigned.
			form = form.withError(error);
		}
		return form;
	}

	public static boolean printLogo(User forUser) {
		if (Branding.getBranding().alwaysPrintLogo()) {
			return true;
		}
		return Util.printLogo(forUser);
	}

	/**
	 * Check whether uploaded file is allowed upload to the server.
	 * @param filename The file name of uploaded file
	 * @return is this allowed to be uploaded
	 */
	public static boolean checkUploadFile(String filename) {
		return checkUploadFile(filename, false);
	}

	/**
	 * Check whether uploaded file is allowed upload to the server.
	 * @param filename The file name of uploaded file
	 * @param allowTabularFiles the filter excludes Excel files if set to <code>false</code>
	 * @return is this allowed to be uploaded
	 */
	public static boolean checkUploadFile(String filename, boolean allowTabularFiles) {
		// Null or empty names are allowed. Otherwise the blocked suffixes are matched against the
		// end of the name.
		if (filename != null && !filename.isEmpty()) {
			for (String suffix: new String[]{".exe", ".com", ".bat", ".sh", ".py", ".jar", ".app", ".dmg", ".php", ".html"}) {
				if (filename.toLowerCase(Locale.ROOT).endsWith(suffix)) {
					return false;
				}
			}
			
			if (!allowTabularFiles) {
				for (String suffix: new String[]{".xlsx"}) {
					if (filename.toLowerCase(Locale.ROOT).endsWith(suffix)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Formats the given filename to be used in the HTTP header Content-Disposition.
	 * 
	 * @param filename the filename to format
	 */
	public static String getFilenameAsHtmlAttachement(String filename) {
		// Printable ASCII can go into the quoted filename parameter. Any other character needs the
		// percent-encoded UTF-8 filename* form.
		if (filename.chars().allMatch(c -> c >= 0x20 && c < 0x7F)) {
			return "attachment; filename=\"" + filename + "\"";
		}

		return "attachment; filename*=UTF-8''" + URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
	}

	public static String getIniErrorMessage(Exception e, Messages messages, BankSettings bank) {
		String errorMsg = BankingApiMessages.getErrorMessageWeb(e, messages.lang().locale());

		// When the web message equals the exception's toString(), there is no specific text. Only
		// a FileNotFoundException for the bank URL gets the URL and host ID hint.
		if (errorMsg.equals(e.toString())) {
			String urlNotFoundMessage = "java.io.FileNotFoundException: " + bank.getUrl();
			if (errorMsg.equals(urlNotFoundMessage)) {
				errorMsg = MessageFormat.format(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.ini.urlorhostid"), bank.getUrl(), bank.getHostId());
			} else {
				errorMsg = e.getLocalizedMessage();
			}
		}

		return messages.at("ini.error", bank.getDisplayName(), errorMsg);
	}

	public static Result handleLoadOverviewFailed(PersistenceException e, Messages messages, User user, Sorting.Table table, Call redirectTo) {
		BLLoggerPlay.error("Error while loading the content for overview table '" + table + "' for user '" + user.getName() + "' (" + user.getId() + "): " + e.getLocalizedMessage());
		Sorting sorting = Sorting.getSorting(user, table);
		// With no stored sorting column the sorting can't be the cause, so the exception
		// propagates.
		if (sorting == null || sorting.getSortingColumn() == null) {
			throw e; // no sorting column stored, so the sorting can't be the cause
		}

		// The stored sorting is removed so the next load uses the default order, and the user is
		// told through a flash warning.
		Sorting.deleteByUserAndTable(user, table);
		BLLoggerPlay.error("Deleted the sorting from the database for overview table '" + table + "' for user '" + user.getName() + "' (" + user.getId() + ").");

		String tableName = table.name();
		try {
			String l10nKey = SortingHandler.TableHandler.getHandler(table).getTableNameLocalizationKey();
			// Keys with this prefix come from the banking API bundle; all others come from the
			// Play messages. Any failure keeps the enum name.
			if (l10nKey.startsWith("GeneralMessages.")) {
				tableName = BankingApiMessages.getString(messages.lang().locale(), l10nKey);
			} else {
				tableName = messages.at(l10nKey);
			}
		} catch(Exception e1) {
			// fall back to the enum name of the table
		}

		return Results.redirect(redirectTo).flashing("HTMLwarning", messages.at("error.sortingReset", tableName, routes.SendLogs.index()));
	}

	private GeneralUtils() {
		// avoid instantiation
	}

}

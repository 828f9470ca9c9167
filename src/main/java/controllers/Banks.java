/*
 * Web controller for a bank list in a Play application that talks to banks over EBICS. It lists
 * banks with sorting and a tenant filter, and runs HTD and HKD downloads on a shared fixed thread
 * pool. It also activates, deactivates and deletes bank access, changes signature versions, locks
 * users at the bank, repeats the INI step, serves INI letters and HTD printouts, moves banks
 * between protocol versions H003, H004 and H005, and creates new banks. Many actions are static
 * helpers that other controllers call with their own redirect target. Each derives an inDetails
 * flag from whether that target differs from the bank list. Known banks and icons are parsed
 * lazily once into static fields guarded by the class lock. Most POST actions bind the form on the
 * request thread and then do the blocking work in a CompletableFuture on the injected class-loader
 * execution context.
 */
package controllers;

import com.google.common.collect.ImmutableList;

import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankIcons;
import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.CountriesLoader;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Ebics30Migrator;
import de.garvovio.banking.api.HTDPrinter;
import de.garvovio.banking.api.HTDProcessing;
import de.garvovio.banking.api.KeyUtil;
import de.garvovio.banking.api.ProgressMonitorDummy;
import de.garvovio.banking.api.SendParameterUtil;
import de.garvovio.banking.api.SignatureVersionChanger;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.bank.DatabaseToken;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.BankUserHtdInfo;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.banking.mt940.api.StatementsPreScheduler;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.banking.transfer.api.NotificationSettings;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.client.DifferingKeyDigestException;
import de.garvovio.ebics.client.EbicsHttpEngineImpl;
import de.garvovio.ebics.client.EbicsSession;
import de.garvovio.ebics.schema.h000.EbicsHEVResponse;
import de.garvovio.ebics.schema.orders.HPDProtocolParams;
import de.garvovio.ebics.schema.orders.HPDResponseOrderData;
import de.garvovio.ebics.schema.response.BankPubKeyUpdateRequiredException;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.io.Streams;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.StringUtils;
import de.garvovio.validation.RegularExpressions;
import de.garvovio.zkasecurity.PasswordCallback;
import de.garvovio.zkasecurity.SimplePasswordCallback;

import io.ebean.Query;
import io.ebean.Transaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.PersistenceException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import models.BankDetailsForm.Tab;
import models.BankUserActivationForm;
import models.KnownBank;
import models.NewBankForm;
import models.PasswordForm;
import models.ProtocolVersionForm;
import models.ReIniForm;
import models.RenewKeysForm;
import models.SimpleTextForm;
import models.WebAuthnData;
import models.banks.AcceptHashesHandler;
import models.banks.BankDeleteHandler;
import models.banks.UpdateBankKeysForm;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import play.api.mvc.Call;
import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.libs.ws.WSClient;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import scala.Tuple2;

import views.Utils;
import views.html.banks.bankUserActivationQuestion;
import views.html.banks.iniComplete;
import views.html.banks.lockBank;
import views.html.banks.newbank;
import views.html.banks.protocolversion;
import views.html.banks.reIni;
import views.html.banks.renewKeys;
import views.html.banks.updateBankKeys;

/**
 * Every action needs a user accepted by the BanksAndAccounts authenticator, so request.attrs()
 * always carries Security.USERNAME. The static fields below are shared by all requests and
 * controller instances, and only the synchronized static methods touch the icon and known-bank
 * caches.
 */
@Security.Authenticated(AuthenticatorFor.BanksAndAccounts.class)
public class Banks extends Controller {
	
	/**
	 * A public static final boolean is a compile-time constant, so the compiler inlines its value
	 * into any class that reads it. Changing it means recompiling those readers as well.
	 */
	public static final boolean H005_ALLOWED = true;
	
	/**
	 * One pool serves both updateHKD and updateHTD across all users. Its size comes from the
	 * system property controllers.Banks.HTDThreads and defaults to 3 threads. A non-numeric value
	 * makes Integer.parseInt throw during class initialisation, so the controller class then fails
	 * to load.
	 */
	private static final ExecutorService HTD_SERVICE = Executors.newFixedThreadPool(Integer.parseInt(
			System.getProperty("controllers.Banks.HTDThreads", "3")));
	
	/**
	 * Caches icon name to base64 data URI for getB64BankIcon, under the class lock. Entries are
	 * never evicted. A null value stored for an icon whose stream could not be opened reads back
	 * as null, so that icon is simply resolved again on the next call.
	 */
	private static final Map<String, String> BANK_ICONS = new HashMap<>();
	/**
	 * Built on first use by getBankIcons and then reused for the lifetime of the class.
	 */
	private static BankIcons bankIcons;
	/**
	 * Filled once from the classpath plugin.xml by getKnownBanks and sorted there. Later calls
	 * return this same mutable list.
	 */
	private static List<KnownBank> knownBanks;
	
	/**
	 * Aktualisiert die HTD für alle bereiten oder angelegten BankUser des angegebenen
	 * Benutzers, sofern dies in seinen Einstellungen aktiviert ist.
	 */
	public static void updateHTD(User user) {
		// Preferences are read per user for the banking application, so one user's REFRESH_HTD
		// setting never affects another user.
		DatabasePreferenceStore prefs = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
		// With REFRESH_HTD off nothing runs, and the sync cache is not reset either.
		if (prefs.getBoolean(PreferenceConstants.REFRESH_HTD)) {
			List<BankUser> banks = BankUser.findBanksForUser(user);
			for (BankUser bankUser : banks) {
				// Deactivated or otherwise unfinished bank users are skipped, because the HTD
				// download needs a usable EBICS connection.
				if (BankUtils.isReady(bankUser) || BankUtils.isCreated(bankUser)) {
					// The Future is discarded, so the downloads run on HTD_SERVICE after this
					// method returns. Passing null as the hash handler means no changed-digest
					// details are collected for these runs.
					updateHTD(bankUser, null);
				}
			}
			// The per-user sync cache is reset right after the tasks are queued, without waiting
			// on any Future.
			BLSyncCache.resetCacheFor(user.getName());
		}
	}
	
	/**
	 * Updates the HKD for the specified user/bank combination asynchronously.
	 * 
	 * @param bankUser the user/bank combination
	 * @param acceptHashes handles hash changes
	 * @return the result of the operation
	 */
	public static Future<Boolean> updateHKD(BankUser bankUser, EbicsWorker.IAcceptHashes acceptHashes) {
		// The task downloads the HKD into memory, promotes a CREATED bank user to READY, then
		// parses the HKD for the bank. Any exception from the download or the parsing reaches the
		// caller as an ExecutionException from Future.get.
		return HTD_SERVICE.submit(() -> {
			// The worker uses the bank user's database token and the optional hash handler. A
			// handler passed in by the caller gets the found and expected digests filled in when
			// the bank keys differ.
			EbicsWorker w = EbicsUtil.getEbicsWorker(bankUser, DatabaseToken.getInstance(bankUser, null), acceptHashes);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The whole HKD response is buffered in a byte array before processing, so its size is
			// bounded by heap memory.
			w.fetchFile(bout, "HKD", null, null);
			// State is changed only after fetchFile returned without an exception, so a failed
			// download leaves a CREATED bank user in CREATED.
			ready(bankUser);
			
			HTDProcessing p = new HTDProcessing();
			// HKD data is handled per bank through bankUser.getBank(), while the HTD task below
			// hands the bank user itself to the processor.
			p.handleHkdFromInputStream(bankUser.getBank(), new ByteArrayInputStream(bout.toByteArray()));
			// The Future's value is always null. Callers only use get() to wait for completion and
			// to see a failure.
			return null;
		});
	}
	
	/**
	 * Updates the HTD for the specified user/bank combination asynchronously.
	 * 
	 * @param bankUser the user/bank combination
	 * @param acceptHashes handles hash changes
	 * @return the result of the operation
	 */
	public static Future<Boolean> updateHTD(BankUser bankUser, EbicsWorker.IAcceptHashes acceptHashes) {
		// Same flow as updateHKD, but for the HTD order type: download, promote CREATED to READY,
		// then process. runHTDUpdate relies on this promotion happening on the same BankUser
		// instance it passed in.
		return HTD_SERVICE.submit(() -> {
			EbicsWorker w = EbicsUtil.getEbicsWorker(bankUser, DatabaseToken.getInstance(bankUser, null), acceptHashes);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// As with HKD, the response is held fully in memory before it is parsed.
			w.fetchFile(bout, "HTD", null, null);
			// This mutates the caller's BankUser object. That is why runHTDUpdate can read the new
			// READY state right after future.get() without reloading the record.
			ready(bankUser);
			
			HTDProcessing p = new HTDProcessing();
			// Parsing happens after the state change, so a parse error still leaves the bank user
			// READY and saved.
			p.handleHtdFromInputStream(bankUser, new ByteArrayInputStream(bout.toByteArray()));
			return null;
		});
	}

	/**
	 * Changes state only from CREATED to READY and persists it. Any other state is left untouched,
	 * so repeated calls are harmless.
	 */
	public static void ready(BankUser bankUser) {
		if (BankUtils.isCreated(bankUser)) {
			bankUser.setState(BankUser.UserState.READY);
			bankUser.save();
		}
	}
	
	/**
	 * Liefert nur den Dateinamen des Icons zurück (ohne ein etwaiges Repo-Verzeichnis)
	 */
	public static String getBankIcon(BankSettings bank) {
		// The registry may return a path with a repository directory. Only the last path segment
		// is kept, so the views get a bare file name.
		String result = getBankIcons().getBankIcon(bank);
		// Forward slash wins. A backslash is looked for only when there is no forward slash at
		// all, so "icons\\a.ico" gives "a.ico".
		int separatorLocation = result.lastIndexOf('/');
		if (separatorLocation < 0) {
			separatorLocation = result.lastIndexOf('\\');
		}
		// A separator at the very end leaves the string unchanged. For example "dir/" stays "dir/"
		// instead of becoming an empty name.
		if (separatorLocation >= 0 && separatorLocation < result.length() - 1) {
			result = result.substring(separatorLocation + 1);
		}
		return result;
	}

	/**
	 * Prefers a registered icon path whose file exists and whose file name ends the given value,
	 * storing the full registered path. Otherwise the given value is stored as is. The test is a
	 * plain suffix match, so a given "my-x.ico" matches a registered "x.ico".
	 */
	public static void setBankIcon(BankSettings bank, String icon) {
		// Icon in bekannte Liste suchen
		String knownIcon;
		for (String s : getBankIcons().getIcons()) {
			knownIcon = s;
			File iconFile =  new File(knownIcon);
			// Registered names that are not real files on disk, such as names that only resolve on
			// the classpath, can never match here and fall through to direct storage.
			if (iconFile.isFile() && icon.endsWith(iconFile.getName())) {
				getBankIcons().setBankIcon(bank, knownIcon);
				return;
			}
		}
		// Also das Icon direkt übernehmen
		getBankIcons().setBankIcon(bank, icon);
	}

	public static String defaultIcon() {
		return getBankIcons().getDefaultIcon();
	}

	public static List<String> icons() {
		return getBankIcons().getIcons();
	}
	
	/**
	 * A name unknown to the registry falls back to the registry's default icon, so callers never
	 * get null back.
	 */
	public static String getIcon(String icon) {
		String result = getBankIcons().getBankIcon(icon);
		if (result == null) {
			result = Banks.defaultIcon();
		}
		return result;
	}
	
	/**
	 * Builds (country code, localized country name) pairs for the bank-country selection, ordered
	 * by the localized name.
	 */
	public static scala.collection.immutable.Seq<scala.Tuple2<String, String>> getBankCountries(Locale locale) {
    	List<scala.Tuple2<String, String>> result = new ArrayList<>();
    	// Keyed by display name. If two codes share a localized name, the later code overwrites
    	// the earlier one and only one pair survives.
    	Map<String, String> countries = new HashMap<>();
    	CountriesLoader countriesLoader = CountriesLoader.getInstance(locale);
    	for (String countryCode: SendParameterUtil.BANK_COUNTRIES) {
    		countries.put(countriesLoader.getCountryName(countryCode), countryCode);
    	}
    	String[] sortedCountryCodes = countries.keySet().toArray(new String[0]);
    	// Plain String ordering, not locale collation. A name starting with an umlaut, for
    	// example, sorts after all names that start with plain A to Z.
    	Arrays.sort(sortedCountryCodes);
    	for (String s : sortedCountryCodes) {
    		// Each pair holds the country code first and the localized name second.
    		result.add(Scala.Tuple(countries.get(s), s));
    	}
    	return Scala.toSeq(result);
	}
	
	/**
	 * Returns the icon as a data URI with MIME type image/x-icon, or "" when the icon is unknown
	 * or cannot be read. The method is synchronized on the class, so concurrent callers wait for
	 * each other, including during file reads.
	 */
	public static synchronized String getB64BankIcon(String icon) {
		// A cache hit skips all disk and classpath access. Only non-null values count as hits.
		String b64Icon = BANK_ICONS.get(icon);
		if (b64Icon != null) {
			return b64Icon;
		}
		String bankicon = getBankIcons().getBankIcon(icon);
		// Unknown icon names return "" without being cached, so every such call asks the registry
		// again.
		if (bankicon == null) {
			return "";
		}
		File iconFile = new File(bankicon);
		InputStream inputStream = null;
		try {
			// A registered path that exists on disk is read directly. Otherwise the file name is
			// looked up under /bank/ on the classpath.
			if (iconFile.isFile()) {
				inputStream = Files.newInputStream(iconFile.toPath());
			} else {
				// Only the part after the last '/' is used for the classpath lookup, so
				// "repo/x.ico" resolves to "/bank/x.ico".
				int pathSeparator = bankicon.lastIndexOf('/');
				if (pathSeparator >= 0 && pathSeparator < bankicon.length() - 1) {
					inputStream = Banks.class.getResourceAsStream("/bank/" + bankicon.substring(pathSeparator + 1));
				} else {
					inputStream = Banks.class.getResourceAsStream("/bank/" + bankicon);
				}
			}
			// When no stream could be opened, b64Icon stays null. That null is returned and stored
			// in the cache.
			if (inputStream != null) {
				byte[] rawIcon = Streams.readAll(inputStream);
				b64Icon = "data:image/x-icon;base64," + Base64.getEncoder().encodeToString(rawIcon);
			}
		} catch (IOException e) {
			// Read errors are logged, and "" is returned without caching, so the next call tries
			// again.
			BLLoggerPlay.error("Failed to load bank icon " + bankicon, e);
			return "";
		} finally {
			Util.closeStream(inputStream);
		}
		
		// Stores under the requested name, not the resolved path, matching the lookup key used at
		// the top of the method.
		BANK_ICONS.put(icon, b64Icon);
		return b64Icon;
	}
	
	/**
	 * Creates the registry once in the workspace directory. It registers every known bank's icon
	 * and then six fixed colour icons. The call to getKnownBanks takes the same class lock again,
	 * which Java allows because the lock is reentrant.
	 */
	private static synchronized BankIcons getBankIcons() {
		if (bankIcons == null) {
			bankIcons = new BankIcons(Util.WORKSPACEDIR, BLLoggerPlay.getLogger());
			for (KnownBank knownBank : getKnownBanks()) {
				bankIcons.register(knownBank.icon);
			}
			// Fixed colour icons are registered after the known-bank icons, so they are always
			// available as choices whatever plugin.xml contains.
			bankIcons.register("z_black.ico");
			bankIcons.register("z_brown.ico");
			bankIcons.register("z_red.ico");
			bankIcons.register("z_orange.ico");
			bankIcons.register("z_green.ico");
			bankIcons.register("z_blue.ico");
		}
		return bankIcons;
	}

	/**
	 * Reads the bank catalogue once from plugin.xml on the classpath. Each bank element becomes
	 * one KnownBank built from its attributes, and the list is sorted before it is first returned.
	 * Later calls return the cached list without parsing again.
	 */
	public static synchronized List<KnownBank> getKnownBanks() {
		if (knownBanks == null) {
			InputStream in = null;
			// A missing plugin.xml makes Objects.requireNonNull throw a NullPointerException. That
			// is not one of the caught types, so it propagates unwrapped, while parser and I/O
			// errors are wrapped in RuntimeException.
			try {
				in = Objects.requireNonNull(Banks.class.getResource("/plugin.xml")).openStream();
				// Every element named bank is collected, wherever it sits in the document tree.
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				NodeList nodes = doc.getElementsByTagName("bank");
				for (int i = 0; i < nodes.getLength(); i++) {
					NamedNodeMap attributes = nodes.item(i).getAttributes(); 
					KnownBank knownBank = new KnownBank();
					// Absent attributes give null via getElement, so every KnownBank field except
					// countryCode may be null.
					knownBank.bankname = getElement(attributes.getNamedItem("name"));
					knownBank.countryCode = getElement(attributes.getNamedItem("countryCode"));
					// A bank without a countryCode attribute is treated as German ("DE").
					if (knownBank.countryCode == null) {
						knownBank.countryCode = "DE";
					}
					knownBank.e002Cert = getElement(attributes.getNamedItem("e002_cert"));
					knownBank.e002Hash = getElement(attributes.getNamedItem("e002"));
					knownBank.hostId = getElement(attributes.getNamedItem("hostId"));
					knownBank.icon = getElement(attributes.getNamedItem("icon"));
					knownBank.url = getElement(attributes.getNamedItem("url"));
					knownBank.x002Cert = getElement(attributes.getNamedItem("x002_cert"));
					knownBank.x002Hash = getElement(attributes.getNamedItem("x002"));
					// The list is created only when the first bank element is processed.
					if (knownBanks == null) {
						knownBanks = new ArrayList<>();
					}
					knownBanks.add(knownBank);
					// The icon is cut to its file name after the object is added. The list holds
					// the same object, so it sees the shortened name; for example
					// "icons/bank/x.ico" becomes "x.ico".
					if (knownBank.icon != null && !knownBank.icon.isEmpty()) {
						int lastPathSeparator = knownBank.icon.lastIndexOf('/');
						if (lastPathSeparator >= 0 && lastPathSeparator < knownBank.icon.length() - 1) {
							knownBank.icon = knownBank.icon.substring(lastPathSeparator + 1);
						}
					}
				}
			} catch (ParserConfigurationException | SAXException | IOException e) {
				throw new RuntimeException(e);
			} finally {
				Util.closeStream(in);
			}
			// Banken sortieren
			Collator collator = Collator.getInstance();
			// Two hard-coded bank names are pinned first and second. All other banks are ordered
			// by a Collator for the default locale, so accents and case sort the way that locale
			// expects. Only the sign of the returned numbers matters.
			knownBanks.sort((b1, b2) -> {
				// Testsystem an den Anfang...
				if ("Business-Logics Testsystem".equals(b1.bankname)) {
					return -10;
				} else if ("Business-Logics Testsystem".equals(b2.bankname)) {
					return 10;
				}
				// Banque an den Anfang...
				else if ("Business-Logics Banque".equals(b1.bankname)) {
					return -9;
				} else if ("Business-Logics Banque".equals(b2.bankname)) {
					return 9;
				}
				else {
					return collator.compare(b1.bankname, b2.bankname);
				}
			});
		}
		return knownBanks;
	}
	
	/**
	 * Returns the attribute's value, or null when the attribute node is absent.
	 */
	private static String getElement(Node node) {
		if (node == null) {
			return null;
		}
		return node.getNodeValue();
	}
	
	public static scala.collection.immutable.Seq<scala.Tuple2<String, String>> protocolVersions() {
		return protocolVersions(false);
	}
	
	/**
	 * Converts the version map into (code, label) pairs, keeping the map's sorted key order.
	 */
	public static scala.collection.immutable.Seq<scala.Tuple2<String, String>> protocolVersions(boolean onlyAllowed) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		Map<String, String> map = protocolVersionsMap(onlyAllowed);
		for (String version : map.keySet()) {
			result.add(Scala.Tuple(version, map.get(version)));
		}
		return Scala.toSeq(result);
	}
	
	/**
	 * A TreeMap keeps the codes in string order, so the result is H003, H004, H005.
	 * onlyAllowed=true drops H003 and leaves just H004 and H005.
	 */
	public static Map<String, String> protocolVersionsMap(boolean onlyAllowed) {
    	Map<String, String> result = new TreeMap<>();
    	if (!onlyAllowed) {
	    	result.put(ProtocolVersion.H003.getValue(), "EBICS 2.4 (H003)");
    	}
		result.put(ProtocolVersion.H004.getValue(), "EBICS 2.5 (H004)");
		result.put(ProtocolVersion.H005.getValue(), "EBICS 3.0 (H005)");
		return result;
	}
	
	/**
	 * The argument must not be null, since equals is called on it. A code not listed here gives
	 * "".
	 */
	public static String getProtocolVersionsText(String protocolVersion) {
		if (protocolVersion.equals(ProtocolVersion.H003.getValue())) {
			return "EBICS 2.4 (H003)";
		} else if (protocolVersion.equals(ProtocolVersion.H004.getValue())) {
			return "EBICS 2.5 (H004)";
		} else if (protocolVersion.equals(ProtocolVersion.H005.getValue())) {
			return "EBICS 3.0 (H005)";
		}
		return "";
	}
	
	/**
	 * Same lookup as getProtocolVersionsText but without the code in brackets. An unknown code
	 * gives "", and null is not accepted.
	 */
	public static String getProtocolVersionsEbicsText(String protocolVersion) {
		if (protocolVersion.equals(ProtocolVersion.H003.getValue())) {
			return "EBICS 2.4";
		} else if (protocolVersion.equals(ProtocolVersion.H004.getValue())) {
			return "EBICS 2.5";
		} else if (protocolVersion.equals(ProtocolVersion.H005.getValue())) {
			return "EBICS 3.0";
		}
		return "";
	}
	
	/**
	 * Checks if the specified user can access the specified bank
	 * @param user the user
	 * @param bank the bank
	 * @return true if the user can see the bank
	 */
	public static boolean canUserSeeBank(User user, BankSettings bank) {
		// Darf er überhaupt diese Bank sehen?
		// Admins dürfen alle Banken sehen
		if (bank == null) {
			// The null check comes first, so even an admin cannot see a bank that does not exist.
			return false;
		} else if (user.isAdmin()) {
			// Admins see every existing bank without any database lookup.
			return true;
		}
		// Tenant-Admins dürfen die Banken ihrer Mandanten sehen
		else if (user.getManagedTenants().contains(bank.getTenant())) {
			// A tenant admin sees banks whose tenant is in their managed tenants. Anyone else
			// needs a BankUser link between the bank and themselves.
			return true;
		}
		// Darf sich der Sachbearbeiter mit der Bank verbinden (bzw. darf er sie sehen)?
		return BankUser.findBankUser(bank, user) != null;
	}
	
	/**
	 * Checks if the specified user can create a new bank
	 * @param user the user
	 * @return true if the user can create a new bank
	 */
	public static boolean canUserCreateBanks(User user) {
		// Only admins and tenant admins may create banks. The per-user edit preference plays no
		// part here.
		return user.isAdminOrTenantAdmin();
	}
	
	/**
	 * Checks if the specified user can edit any banks
	 * @param user the user
	 * @return true if the user can edit any bank
	 */
	public static boolean canUserModifyAnyBanks(User user) {
		// With a null bank only the admin check and the general admin-or-tenant-admin check can
		// pass, before the preference fallback.
		return canUserModifyBank(user, null);
	}

	/**
	 * Checks if the specified user can edit this bank via the front end.
	 * @param user the user
	 * @param bank the bank (if a specific bank should be checked)
	 * @return true if the user can edit the bank
	 */
	public static boolean canUserModifyBank(User user, BankSettings bank) {
		// Darf der Sachbearbeiter ändern?
		// Admins dürfen immer alles ändern
		if (user.isAdmin()) {
			// Admins may always modify, whether or not a bank is given.
			return true;
		}
		// Tenant-Admins dürfen Bankdaten ihrer Mandanten immer ändern
		else if (bank == null && user.isAdminOrTenantAdmin()) {
			// Without a specific bank, any tenant admin counts as able to modify some bank.
			return true;
		}
		else if (bank != null && user.getManagedTenants().contains(bank.getTenant())) {
			// With a specific bank, a tenant admin needs that bank's tenant among their managed
			// tenants.
			return true;
		}
		// For everyone else the ALLOW_EDIT_BANK_SETTINGS preference decides. It is not tied to the
		// bank, so a true value lets that user modify whichever bank is passed in.
		DatabasePreferenceStore prefs = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
		return prefs.getBoolean(PreferenceConstants.ALLOW_EDIT_BANK_SETTINGS);
	}
	
	/**
	 * Checks if the specified user can delete any banks.
	 * @param user the user
	 * @return true if the user can delete any banks
	 */
	public static boolean canUserDeleteBanks(User user) {
		// Deletion rights are the same as creation rights: admin or tenant admin.
		return user.isAdminOrTenantAdmin();
	}
	
	public static scala.collection.immutable.Seq<scala.Tuple2<String, String>> getBankActivationOptions(
			boolean activate, Messages messages) {
		// The option value "false" means only the operator's own bank access, and "true" means
		// every user of the bank. toggleActivate reads this through forAllUsers.
		List<scala.Tuple2<String, String>> result = new ArrayList<>();
		if (activate) {
			result.add(Scala.Tuple(String.valueOf(false), messages.at("bank.activate.mine")));
			result.add(Scala.Tuple(String.valueOf(true), messages.at("bank.activate.all")));
		} else {
			result.add(Scala.Tuple(String.valueOf(false), messages.at("bank.deactivate.mine")));
			result.add(Scala.Tuple(String.valueOf(true), messages.at("bank.deactivate.all")));
		}
		return Scala.toSeq(result);
	}
	
	private final FormFactory formFactory;
	private final MessagesApi messagesApi;
	private final ClassLoaderExecutionContext executionContext;
	private final ClusterFetchScheduler clusterFetchScheduler;
	
	/**
	 * Play injects this controller. Each construction registers the ProtocolVersion and
	 * SignatureVersion formatters on the injected Formatters, so form fields of those types bind
	 * from and print to their version codes. The ClusterFetchScheduler is built here around the
	 * injected WSClient.
	 */
	@Inject
	public Banks(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi,
			ClassLoaderExecutionContext executionContext, WSClient wsClient) {
		this.formFactory = formFactory;
		this.messagesApi = messagesApi;
		this.executionContext = executionContext;
		// Used by saveNewBank to tell the cluster about a newly created fetch scheduler.
		this.clusterFetchScheduler = new ClusterFetchScheduler(wsClient);
		
		// Formatter für ProtocolVersion registrieren
		formatters.register(ProtocolVersion.class, new Formatters.SimpleFormatter<>() {
			@Override
			public ProtocolVersion parse(String text, Locale locale) {
				return ProtocolVersion.getInstance(text);
			}

			@Override
			public String print(ProtocolVersion version, Locale locale) {
				return version.getValue();
			}
		});
			
		// Lets forms bind a SignatureVersion field from its code string and print it back through
		// getValue().
		formatters.register(SignatureVersion.class, new Formatters.SimpleFormatter<>() {
			@Override
			public SignatureVersion parse(String text, Locale locale) {
				return SignatureVersion.getInstance(text);
			}

			@Override
			public String print(SignatureVersion version, Locale locale) {
				return version.getValue();
			}
		});
	}
	
    /**
     * Shows the bank list. Sort column, direction, paging and tenant filter come from the user's
     * stored SortingHandler state for the BANK_LIST table.
     */
    public Result index(Http.Request request) {
    	User user = User.getUser(request.attrs().get(Security.USERNAME));
    	Messages messages = messagesApi.preferred(request);
    	
    	// Sortierung
    	SortingHandler sort = new SortingHandler(user, Sorting.Table.BANK_LIST);
    	
    	// MANDANT
		Tenant tenant;
		try {
			// The tenant filter is stored as the property "TENANT", with "-1" used when no value
			// is set.
			int tenantId = Integer.parseInt(sort.getProperty("TENANT", "-1"));
			tenant = Tenant.findById(tenantId, user, false);
		} catch (NumberFormatException e) {
			// A stored value that is not a number simply means no tenant filter.
			tenant = null;
		}
    	
    	// Abfrage erstellen
    	Query<BankSettings> query = bankQuery(user, sort.getSortingColumn(), sort.isSortingAscending(), tenant);
    	// Applied after bankQuery, so the sorting handler can adjust the query that already has
    	// visibility rules, the tenant filter and ordering.
    	sort.computeForQuery(query);

		List<BankSettings> list;
		try {
			list = query.findList();
		}
		catch (PersistenceException e) {
			// Database errors while loading go to the shared overview-failure handler, which gets
			// the table and a route back to this list.
			return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.BANK_LIST,
					routes.Banks.index());
		}
		return ok(views.html.banks.banks.render(list, sort, tenant, request, messagesApi.preferred(request)));
	}
    
    /**
     * Builds the list query. Non-admins see banks they are linked to as bank users plus banks of
     * tenants they manage. An optional tenant filter is added with AND, and the sort number picks
     * the order.
     */
    private Query<BankSettings> bankQuery(User user, int sort, boolean asc, Tenant tenant) {
		// Abfrage erstellen
    	Query<BankSettings> query = DB.find(BankSettings.class);
    	if (!user.isAdmin()) {
    		// The two visibility conditions are joined by OR inside one junction, so meeting
    		// either one is enough.
    		query = query.where().or().eq("users.user", user).eq("tenant.managingUsers", user).query();
    	}
		// The tenant condition is added separately and combined with AND, narrowing whatever
		// visibility already allows.
		if (tenant != null) {
			query = query.where().eq("tenant", tenant).query();
		}
    	// Columns: 1 customer ID, 4 tenant name, 5 the prot_version column, 2 and 3 no ORDER BY at
    	// all. Every other number, including 0, sorts by display name.
    	switch (sort) {
			case 1:
				if (asc) {
					query = query.order("customerId asc");
				} else {
					query = query.order("customerId desc");
				}
				break;
			case 4:
				if (asc) {
					query = query.order("tenant.name asc");
				} else {
					query = query.order("tenant.name desc");
				}
				break;
			case 2:
			// For columns 2 and 3 the database decides the row order.
			case 3:
				break;
			case 5:
				if (asc) {
					query = query.order("prot_version asc");
				} else {
					query = query.order("prot_version desc");
				}
				break;
			default:
				if (asc) {
					query = query.order("displayName asc");
				} else {
					query = query.order("displayName desc");
				}
				break;
    	}
		return query;
    }
    
    /**
     * Handles the action that the user changes the sort direction of a column
     * 
     * @param sort
     *            The column which sort direction should be changed
     * @param asc
     *            If they should be sorted ascending or descending
     * @return A redirect to the bank list
     */
	public Result index_sort(Http.Request request, int sort, boolean asc) {
		// The sort choice is saved per user, and the redirect makes index render the list again
		// from that saved state.
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		new SortingHandler(user, Sorting.Table.BANK_LIST).updateSort(sort, asc);

		return redirect(routes.Banks.index());
	}

	/**
	 * Handles the action that the user changes the displayed page or page size
	 *
	 * @param page
	 *            The page that the user requested
	 * @param pageSize
	 *            Page size the user requested
	 * @return A redirect to the bank list
	 */
	public Result index_pageSize(Http.Request request, int page, int pageSize) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// Page and page size go into the same per-user sorting state that index applies through
		// computeForQuery.
		new SortingHandler(user, Sorting.Table.BANK_LIST).updatePage(page, pageSize);

		return redirect(routes.Banks.index());
	}

	/**
	 * Handles the action that the user changes the tenant filter
	 *
	 * @param tenant
	 *            Tenant the user requested
	 * @return A redirect to the bank list
	 */
	public Result index_tenant(Http.Request request, Integer tenant) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// A null tenant clears the filter. index then finds no number to parse and shows all
		// visible banks.
		new SortingHandler(user, Sorting.Table.BANK_LIST).setProperty("TENANT", tenant != null ? String.valueOf(tenant) : null);

		return redirect(routes.Banks.index());
    }
    
	/**
	 * Führt die HTD-Aktualisierung durch.
	 */
	public CompletionStage<Result> runHTDUpdate(Http.Request request) {
    	// Messages and user are resolved on the request thread, because the async block runs
    	// elsewhere and only gets these values.
    	Messages messages = messagesApi.preferred(request);
    	User user = User.getUser(request.attrs().get(Security.USERNAME));
    	
    	// The form's text field carries the selected bank IDs, which getSelectionIds turns into a
    	// list. Form.get() throws if binding produced errors.
    	String bankIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
    	List<Integer> ids = GeneralUtils.getSelectionIds(bankIds);
    	
		// Moved off the request thread because the static overload blocks on each HTD Future in
		// turn.
		return CompletableFuture.supplyAsync(() -> runHTDUpdate(request, user, messages, ids, null, formFactory,
				routes.Banks.index()), executionContext.current());
	}

	/**
	 * Führt die HTD-Aktualisierung für die angegebenen Banken durch.
	 * @param user der angemeldete Benutzer
	 * @param messages die lokalisierten Nachrichten für diesen Lokal
	 * @param ids die IDs der Banken, deren HTDs aktualisiert werden sollen
	 * @param flashMap die Flash-Nachrichten sofern vorhanden
	 * @param formFactory Die FormFactory
	 * @param redirectTo wohin soll nach der Aktualisierung weitergeleitet werden (wenn keine Prüfungen nötig sind)?
	 */
	protected static Result runHTDUpdate(Http.Request request, User user, Messages messages,
			List<Integer> ids, Map<String, String> flashMap, FormFactory formFactory, Call redirectTo) {
		
		// Any redirect target other than the bank list means the call came from a detail page. The
		// update-keys view uses this flag for its layout.
		boolean inDetails = !redirectTo.equals(routes.Banks.index());
		// Callers may pass a map that already holds messages, such as protocol-change results.
		// Those stay and are flashed together with this method's messages.
		if (flashMap == null) {
			flashMap = new HashMap<>();
		}
    	// Counts banks whose HTD task finished without an exception. It feeds the single success
    	// message.
    	int numberOfSuccessfulUpdates = 0;
    	String successMsg = null;
    	// Banks that went from CREATED to READY during this call. After the loop they may lead to
    	// the fetch-schedule creation page.
    	List<Integer> idsOfFreshReadyBanks = new ArrayList<>();
    	
    	// Wir sammeln Banken mit geänderten Hashes für spätere Behandlung.
    	Map<BankSettings, AcceptHashesHandler> banksWithChangedKeys = new HashMap<>();
    	
    	// Banks are handled one after another. Each Future is awaited before the next bank starts,
    	// so a request for n banks takes the sum of their download times.
    	for (int bankId : ids) {
			// Prüfen, ob der Benutzer dieser Bank zugeordnet ist
			BankSettings bank = BankSettings.getById(bankId);
			// Only the operator's own link to the bank is updated, never another user's access to
			// the same bank.
			BankUser bankUser = BankUser.findBankUser(bank, user);
			if (bankUser == null) {
				String flashType, s;
				// Admins and tenant admins get a warning, because they can see banks without their
				// own bank access. For others the bank is reported as not found, with error level.
				if (user.isAdminOrTenantAdmin()) {
					flashType = "warning";
					s = messages.at("bank.error.bankUserOnly");
				} else {
					flashType = "error";
					s = messages.at("bank.error.noSuchBank");
				}
				// The bank name is prefixed only when several banks were selected. With one bank
				// the context is already clear.
				if (ids.size() > 1 && bank != null && bank.getDisplayName() != null && !bank.getDisplayName().isEmpty()) {
					s = bank.getDisplayName() + ": " + s;
				}
				Utils.addToFlash(flashMap, flashType, s);
				continue;
			} else if (!BankUtils.isReady(bankUser) && !BankUtils.isCreated(bankUser)) {
				// Deactivated and other not-usable bank users are skipped with a warning, matching
				// the state filter in the user-level updateHTD.
				String s = messages.at("bank.error.notReadyOrCreated");
				if (ids.size() > 1 && bank != null && bank.getDisplayName() != null && !bank.getDisplayName().isEmpty()) {
					s = bank.getDisplayName() + ": " + s;
				}
				Utils.addToFlash(flashMap, "warning", s);
				continue;
			}
			
			// Read before the task runs, because the task's ready() call may switch a CREATED user
			// to READY on this same object.
			boolean isReadyBeforeUpdate = BankUtils.isReady(bankUser);
			// A fresh handler per bank. It collects the found and expected key digests if the bank
			// reports different keys.
			AcceptHashesHandler acceptHashes = new AcceptHashesHandler();
			Future<Boolean> future = updateHTD(bankUser, acceptHashes);
			try {
				// Wir warten hier auf das Ergebnis des Lade-Threads
				future.get();
				// Counted only after get() returned without an exception.
				numberOfSuccessfulUpdates++;
				// This sees the state set inside the task, because the task changed this very
				// BankUser instance.
				boolean isReadyAfterUpdate = BankUtils.isReady(bankUser);
				if (isReadyAfterUpdate && !isReadyBeforeUpdate) {
					// Wir merken uns diese Bank hier, damit wir anschließend den
					// Dialog zur Erstellung der zugehörigen Schedulers anzeigen können.
					idsOfFreshReadyBanks.add(bankId);
				}
				// Erfolg updaten, damit später wieder angezeigt wird
				// wie viele Banken geklappt haben
				successMsg = messages.at("bank.updateSuccessful", numberOfSuccessfulUpdates);
			} catch (ExecutionException | InterruptedException e) {
				// ExecutionException wraps the task's real failure, so its cause is examined. An
				// InterruptedException is examined as it is.
				Throwable t = e;
				if (e instanceof ExecutionException) {
					t = e.getCause();
				}
				// When the bank says its public keys must be updated, the keys are fetched again
				// through HPB with the same hash handler. If that fetch fails, its exception
				// replaces t, so a differing digest found during HPB is handled in the next check.
				// The HTD is not run again here, and this bank is still reported with an error
				// below.
				if (t instanceof BankPubKeyUpdateRequiredException) {
					try {
						// Bankschlüssel per HPB neu holen
						updateHPB(bankUser, acceptHashes);
					} catch (Exception e1) {
						// Replacing t lets a DifferingKeyDigestException thrown by updateHPB reach
						// the digest-confirmation handling.
						t = e1;
					}
				}
				// A differing key digest is not a final failure. The handler now holds found and
				// expected digests, and the bank is queued for the confirmation page.
				if (t instanceof DifferingKeyDigestException) {
					// Lösung: der Digest wird gleich angezeigt, sodass der Admin den
					// Key übernehmen kann
					BLLoggerPlay.error(t.getMessage());
					// Keyed by BankSettings. The bank object comes from the lookup in this loop
					// iteration.
					banksWithChangedKeys.put(bank, acceptHashes);
				}
				// The default text joins the localized prefix with t.toString(). EBICS errors are
				// replaced below by a formatted message under the "HTMLerror" flash key, which the
				// views render as HTML.
				String error = messages.at("bank.error.whileFetchingHTD", bank.getDisplayName()) + " " + t.toString();
				String flashKey = "error";
				if (t instanceof EbicsException) {
					error = BankingApiMessages.getErrorMessageWeb((Exception) t, messages.lang().locale());
					flashKey = "HTMLerror";
				}
				// Each failure is logged with its stack trace, whether or not it is shown to the
				// user as HTML.
				BLLoggerPlay.error("An error occurred while updating bank access " + bank.getDisplayName() + ":", t);
				Utils.addToFlash(flashMap, flashKey, error);
			}
		}
		// One success entry states how many banks succeeded. For example, 2 successes out of 3
		// selected gives bank.updateSuccessful with 2, next to one error entry.
		if (successMsg != null) {
			Utils.addToFlash(flashMap, "success", successMsg);
		}
		// Reset even when every bank failed, so later reads for this user are not served from
		// older cached data.
		BLSyncCache.resetCacheFor(user.getName());
		
		// Wenn irgendwelche Hashänderungen angezeigt wurden...
		if (!banksWithChangedKeys.isEmpty()) {
			// Changed digests take priority over every redirect. The user first confirms the new
			// hashes on the update-keys page, and that page posts to updateBankKeys with the IDs
			// joined here.
			UpdateBankKeysForm formValues = new UpdateBankKeysForm();
			for (BankSettings bank : banksWithChangedKeys.keySet()) {
				// The form has one handler entry per bank ID, so updateBankKeys can read the found
				// and expected digests for each bank back from the posted form.
				formValues.setHandlerForBank(bank.getBankId(), banksWithChangedKeys.get(bank));
			}
			Form<UpdateBankKeysForm> form = formFactory.form(UpdateBankKeysForm.class).fill(formValues);
			// Sorted by bank ID, so the page order and the ID string are stable. For example banks
			// 7 and 3 give the order 3, 7 and the string "3,7".
			List<BankSettings> banks = banksWithChangedKeys.keySet().stream()
					.sorted(Comparator.comparingInt(BankSettings::getBankId)).toList();
			String bankIds = String.join(",", banks.stream().map(b -> b.getBankId().toString()).toList());
			// Messages collected so far are handed to the view directly instead of being flashed
			// through a redirect.
			return ok(updateBankKeys.render(banks, bankIds, form, inDetails, flashMap, Tab.BANK.label, request, messages));
		}
		
		// The schedule page is offered only when no error was flashed, at least one bank became
		// READY in this call, and FetchSchedule reports missing schedules for those banks.
		boolean redirectToSchedulerCreation = !Utils.hasErrorFlash(flashMap) && !idsOfFreshReadyBanks.isEmpty() &&
				!FetchSchedule.getMissingSchedules(user, idsOfFreshReadyBanks, null).isEmpty();
		if (redirectToSchedulerCreation) {
			// The freshly READY bank IDs are passed comma-joined, for example "4,9", together with
			// the messages collected here as flash.
			return redirect(routes.FetchSchedule.createMissingSchedulesPage(
					idsOfFreshReadyBanks.stream().map(Objects::toString).collect(Collectors.joining(",")), null)).flashing(flashMap);
		}
		
		// Und neu laden
		return redirect(redirectTo).flashing(flashMap);
	}

	/**
	 * Übernimmt ggf. geänderte Bankschlüssel-Hashes und führt eine HTD-Aktualisierung aus.
	 * @param bankIds die IDs der Banken, deren Bankschlüssel-Hashe übernommen und deren HTDs aktualisieren werden sollen
	 */
	public Result updateBankKeys(Http.Request request, String bankIds) {
		// Entry point from the bank list. After confirmation the user returns to the list.
		return updateBankKeys(request, bankIds, messagesApi, formFactory, routes.Banks.index());
	}

	/**
	 * Übernimmt ggf. geänderte Bankschlüssel-Hashes und führt eine HTD-Aktualisierung aus.
	 * @param bankIds die IDs der Banken, deren Bankschlüssel-Hashe übernommen und deren HTDs aktualisieren werden sollen
	 * @param redirect wohin soll nach der Aktualisierung weitergeleitet werden?
	 */
	protected static Result updateBankKeys(Http.Request request, String bankIds, MessagesApi messagesApi,
			FormFactory formFactory, Call redirect) {
		// Tells the view whether it is shown inside a detail page, so it can use that layout when
		// the form has to be shown again.
		boolean inDetails = !redirect.equals(routes.Banks.index());
		// Digest changes are written to the admin log only after the bank is saved.
		AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());

		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		
    	// The IDs come from the URL, not the form. IDs the user cannot access are dropped
    	// silently, and only a completely empty result ends in an error.
    	List<Integer> bankIdsList = GeneralUtils.getSelectionIds(bankIds);
    	List<BankSettings> banks = bankIdsList.stream().map(id -> BankSettings.getByIdAndUser(id, user))
    			.filter(Objects::nonNull).toList();
    	if (banks.isEmpty()) {
    		return redirect(routes.Banks.index()).flashing("error", messages.at("bank.error.noSuchBank"));
    	}
		
		// The posted form carries, per bank, the key versions and the found and expected digests
		// that runHTDUpdate collected earlier.
		Form<UpdateBankKeysForm> form = formFactory.form(UpdateBankKeysForm.class).bindFromRequest(request);
		if (form.hasErrors()) {
			Map<String, String> flashMap = new HashMap<>();
			flashMap.put("error", messages.at("general.formerror"));
			return ok(updateBankKeys.render(banks, bankIds, form, inDetails, flashMap, Tab.BANK.label, request, messages));
		}
		
		// For each bank the found digest becomes the new expected digest for its encryption key
		// (E001 or E002) and its authentication key (X001 or X002). A change is logged only when
		// found and expected differ.
		for (BankSettings bank : banks) {
			// The handler is looked up by the same bank ID that runHTDUpdate used when it filled
			// the form.
			AcceptHashesHandler handler = form.get().getHandlerForBank(bank.getBankId());
			String eHashChanged = null;
			String xHashChanged = null;
			// Only one encryption version is handled per bank. Any other value leaves encryption
			// digests and keys unchanged.
			if (EncryptionVersion.E001.getValue().equals(handler.getEVersion())) {
				if (bank.getE001Key() != null) {
					// The stored exponent of the matching bank key is cleared and saved separately
					// before the new digest is recorded.
					bank.getE001Key().setExponent(null);
					bank.getE001Key().save();
				}
				// The digest is recorded even when it did not change. The null check below only
				// decides whether an admin log entry is written.
				bank.setExpectedDigestE001(handler.getEFound());
				if (!Objects.equals(handler.getEFound(), handler.getEExpected())) {
					eHashChanged = "E001";
				}
				
			} else if (EncryptionVersion.E002.getValue().equals(handler.getEVersion())) {
				if (bank.getE002Key() != null) {
					bank.getE002Key().setExponent(null);
					bank.getE002Key().save();
				}
				bank.setExpectedDigestE002(handler.getEFound());
				if (!Objects.equals(handler.getEFound(), handler.getEExpected())) {
					eHashChanged = "E002";
				}
			}
			// Authentication keys are handled the same way as encryption keys, independently, so
			// one bank may get E and X log entries in the same pass.
			if (AuthenticationVersion.X001.getValue().equals(handler.getXVersion())) {
				if (bank.getX001Key() != null) {
					bank.getX001Key().setExponent(null);
					bank.getX001Key().save();
				}
				bank.setExpectedDigestX001(handler.getXFound());
				if (!Objects.equals(handler.getXFound(), handler.getXExpected())) {
					xHashChanged = "X001";
				}
			} else if (AuthenticationVersion.X002.getValue().equals(handler.getXVersion())) {
				if (bank.getX002Key() != null) {
					bank.getX002Key().setExponent(null);
					bank.getX002Key().save();
				}
				bank.setExpectedDigestX002(handler.getXFound());
				if (!Objects.equals(handler.getXFound(), handler.getXExpected())) {
					xHashChanged = "X002";
				}
			}
			// Saved before logging, so the admin log only records digests that were persisted.
			bank.save();
			// eHashChanged holds the key name ("E001" or "E002"), which the log entry uses as the
			// key type.
			if (eHashChanged != null) {
				logger.logBankDigestModified(user, eHashChanged, bank, handler.getEFound());
			}
			if (xHashChanged != null) {
				logger.logBankDigestModified(user, xHashChanged, bank, handler.getXFound());
			}
		}
		// The HTD update uses the original ID list, including IDs that were dropped above.
		// runHTDUpdate reports those with its own messages.
		return runHTDUpdate(request, user, messages, bankIdsList, null, formFactory, redirect);
	}
    
	public CompletionStage<Result> activateQuestion(Http.Request request) {
		// Passes null as bankId, so the bank IDs are read from the posted selection form.
		return CompletableFuture.supplyAsync(() -> toggleActivateBanksQuestion(request, true, null, messagesApi, formFactory), executionContext.current());
	}
	
	public CompletionStage<Result> deactivateQuestion(Http.Request request) {
		// Same as activateQuestion but for deactivation. The confirmation page changes its texts
		// and options through the activate flag.
		return CompletableFuture.supplyAsync(() -> toggleActivateBanksQuestion(request, false, null, messagesApi, formFactory), executionContext.current());
	}
	
	public static Result toggleActivateBanksQuestion(
			Http.Request request, boolean activate,
            Integer bankId, MessagesApi messagesApi, FormFactory formFactory) {
		
		// Called from this controller and from detail pages. A non-null bankId means a single bank
		// from a detail page; otherwise the selection comes from the form.
		Messages messages = messagesApi.preferred(request);
		User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
		String ids;
		boolean inDetails;
		// A detail page passes one bank ID directly and sets inDetails, so the confirmation view
		// can lead back there.
		if (bankId != null) {
			ids = bankId.toString();
			inDetails = true;
		} else {
			// From the bank list, the selected IDs come from the text field of the posted form.
			ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
			inDetails = false;
		}
		
		List<BankSettings> banks = new ArrayList<>();
		Map<String, String> flashMap = new HashMap<>();
		
		// Each ID is checked on its own. Banks that cannot take the change add a message and are
		// skipped, and the rest go on to the confirmation page.
		for (Integer id : GeneralUtils.getSelectionIds(ids)) {
			
			// Wir lesen für jede ID eine BankSettings ein...
			BankSettings bank = DB.find(BankSettings.class).where().eq("bankId", id).findOne();
			
			// Darf der Benutzer die Bank sehen?
			if (canUserSeeBank(operatingUser, bank)) {
        		// Admins und Mandantenadmins können Banken (de)aktivieren, wenn noch nicht alle User
				// dieser Bank im gewünschten Zustand sind.
				if (operatingUser.isAdminOrTenantAdmin()) {
					// Admins and tenant admins decide on all active bank users of the bank, not
					// just their own link.
					List<BankUser> bankUsers = BankUser.findActiveBankUsersForBank(bank);
					// A bank with no active bank users has nothing to switch.
					if (bankUsers.isEmpty()) {
						Utils.addToFlash(flashMap, "warning", messages.at("bank.activate.noBankUsers", bank.getDisplayName()));
						continue;
					} else if (activate && bankUsers.stream().noneMatch(BankUtils::isDeactivated)) {
						// For activation, the bank is offered only when at least one of its bank
						// users is deactivated.
						Utils.addToFlash(flashMap, "warning", messages.at("bank.activate.alreadyActiveAll", bank.getDisplayName()));
						continue;
					} else if (!activate && bankUsers.stream().allMatch(BankUtils::isDeactivated)) {
						// For deactivation, the bank is offered only when at least one of its bank
						// users is not yet deactivated.
						Utils.addToFlash(flashMap, "warning", messages.at("bank.activate.alreadyDeactivatedAll", bank.getDisplayName()));
						continue;
					}
					banks.add(bank);
				} else {
					// Plain users act on their own link only. canUserSeeBank already passed, and
					// for non-admins that normally rests on this link existing.
					BankUser bankUser = BankUser.findBankUser(bank, operatingUser);
					if (activate) {
						// Offered for activation only when the user's own link is currently
						// deactivated.
						if (!BankUtils.isDeactivated(bankUser)) {
							Utils.addToFlash(flashMap, "warning", messages.at("bank.activate.alreadyActive", bank.getDisplayName(), bankUser.getUser().getName()));
							continue;
						}
						banks.add(bank);
					} else {
						// Deactivating one's own link needs it to be active, and below also READY
						// or CREATED.
						if (BankUtils.isDeactivated(bankUser)) {
							Utils.addToFlash(flashMap, "warning", messages.at("bank.activate.alreadyDeactivated", bank.getDisplayName(), bankUser.getUser().getName()));
							continue;
						}
						// Only READY or CREATED links may be deactivated by a plain user. Other
						// states get a warning with the bank name.
						if (!BankUtils.isReady(bankUser) && !BankUtils.isCreated(bankUser)) {
							Utils.addToFlash(flashMap, "warning", bank.getDisplayName() + ": " + messages.at("bank.error.notReadyOrCreated"));
							continue;
						}
						banks.add(bank);
					}
				}
			} else if (bank != null) {
				// The bank exists but is outside the user's view. Unknown IDs (bank == null) are
				// skipped without any message.
				Utils.addToFlash(flashMap, "error", messages.at("bank.edit.error.cantEdit", bank.getDisplayName()));
			}
		}
		
		// If nothing is left to confirm, the user goes back to the list with all warnings
		// collected so far.
		if (banks.isEmpty()) {
			Utils.addToFlash(flashMap, "warning", messages.at("bank.edit.error.nothingToEdit"));
			return redirect(routes.Banks.index()).flashing(flashMap);
		}
		BankUserActivationForm formValues = new BankUserActivationForm();
		// The form defaults come from the chosen banks. The page then posts to activate or
		// deactivate with bankIDs and the per-bank forAllUsers choices.
		formValues.loadDefaults(banks);
		Form<BankUserActivationForm> form = formFactory.form(BankUserActivationForm.class).fill(formValues);
		return ok(bankUserActivationQuestion.render(banks, form, activate, inDetails, flashMap, request, messages));
	}
	
	public CompletionStage<Result> deactivate(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
		// Bound on the request thread. form.get() throws if the posted data has binding errors.
		Form<BankUserActivationForm> form = formFactory.form(BankUserActivationForm.class).bindFromRequest(request);
		List<Integer> ids = GeneralUtils.getSelectionIds(form.get().bankIDs);
		// Only plain values (IDs, choices, user, messages) go into the async block, which does the
		// database changes.
		return CompletableFuture.supplyAsync(() -> toggleActivate(false, messages, operatingUser, ids, form.get().forAllUsers), executionContext.current());
	}

	public CompletionStage<Result> activate(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
		// Same form as deactivate. Only the activate flag passed to toggleActivate differs.
		Form<BankUserActivationForm> form = formFactory.form(BankUserActivationForm.class).bindFromRequest(request);
		List<Integer> ids = GeneralUtils.getSelectionIds(form.get().bankIDs);
		return CompletableFuture.supplyAsync(() -> toggleActivate(true, messages, operatingUser, ids, form.get().forAllUsers), executionContext.current());
	}

	private Result toggleActivate(boolean activate, Messages messages, User operatingUser, List<Integer> ids,
			Map<Integer, Boolean> forAllUsers) {
		// The action is done in two passes. The first collects the BankUser records to change and
		// adds warnings; the second flips their deactivated flag and saves each one.
		Map<String, String> flashMap = new HashMap<>();
		List<BankUser> bankUsers = new ArrayList<>();
		for (Integer id : ids) {
			BankSettings bank;
			// Admins and tenant admins look up the bank directly. Plain users only find banks they
			// are linked to, and canUserSeeBank checks both cases again.
			if (operatingUser.isAdminOrTenantAdmin()) {
				bank = DB.find(BankSettings.class).where().eq("bankId", id).findOne();
			} else {
				bank = BankSettings.getByIdAndUser(id, operatingUser);
			}
			// Missing or hidden banks are skipped without a message, unlike on the question page.
			if (bank == null || !canUserSeeBank(operatingUser, bank)) { // Bank nicht gefunden oder nicht zugänglich
				continue;
			}
			// "All users" counts only for an admin, or a tenant admin of this bank's tenant, whose
			// form entry for the bank is true. Any other case falls back to the operator's own
			// link.
			if ((operatingUser.isAdmin() || operatingUser.getManagedTenants().contains(bank.getTenant()))
					&& forAllUsers != null && forAllUsers.containsKey(bank.getBankId()) && forAllUsers.get(bank.getBankId())) {
				// Alle Benutzer der Bank übernehmen
				List<BankUser> bankUsersToAdd = BankUser.findActiveBankUsersForBank(bank);
				// Every active bank user of the bank is added without a per-user state check. The
				// second pass skips those already in the wanted state.
				bankUsers.addAll(bankUsersToAdd);
			} else {
				// Prüfen, ob der Benutzer dieser Bank zugeordnet ist
				BankUser bankUser = BankUser.findBankUser(bank, operatingUser);
				// Without a BankUser link of their own, the operator has nothing to change for
				// this bank, so it is skipped with a warning.
				if (bankUser == null) {
					String s;
					s = messages.at("bank.error.bankUserOnly");
					String bankName = bank.getDisplayName();
					if (bankName != null && !bankName.isEmpty()) {
						s = bankName + ": " + s;
					}
					Utils.addToFlash(flashMap, "warning", s);
					continue;
				} else if (activate && BankUtils.isReady(bankUser)) {
					// Activation of one's own link is skipped when it is already READY.
					Utils.addToFlash(flashMap, "warning", messages.at("bank.activate.alreadyActive", bank.getDisplayName(), bankUser.getUser().getName()));
					continue;
				} else if (!activate && BankUtils.isDeactivated(bankUser)) {
					// Deactivation of one's own link is skipped when it is already deactivated.
					Utils.addToFlash(flashMap, "warning", messages.at("bank.activate.alreadyDeactivated", bank.getDisplayName(), bankUser.getUser().getName()));
					continue;
				}
				bankUsers.add(bankUser);
			}
		}
		// Nothing to change leads back to the list with the warnings gathered so far.
		if (bankUsers.isEmpty()) {
			Utils.addToFlash(flashMap, "warning", messages.at("bank.edit.error.nothingToEdit"));
			return redirect(routes.Banks.index()).flashing(flashMap);
		}
		try {
			// One success message per user whose flag really changed. For example, activating a
			// bank with three users of which one was deactivated gives one success entry.
			String successMsgKey = activate ? "bank.activate.forUser.success" : "bank.deactivate.forUser.success";
			for (BankUser bankUser : bankUsers) {
				// Saves only when the current flag differs from the wanted one. With activate=true
				// only deactivated users are changed, and with activate=false only active ones.
				if (bankUser.isDeactivated() == activate) {
					// Nur wenn eine Änderung nötig ist...
					bankUser.setDeactivated(!activate);
					// Each user is saved on its own, outside any transaction, so users saved
					// before an exception stay changed.
					bankUser.save();
					Utils.addToFlash(flashMap, "success", messages.at(successMsgKey, bankUser.getBank().getDisplayName(), bankUser.getUser().getName()));
				}
			}
		} catch (Exception e) {
			// Any exception stops the loop. It is logged in full and shown as one localized error.
			String errorLog = activate ? "Error activating bank(s): " : "Error deactivating bank(s): ";
			BLLoggerPlay.error(errorLog, e);
			String errorKey = activate ? "bank.activate.error" : "bank.deactivate.error";
			Utils.addToFlash(flashMap, "error", messages.at(errorKey));
			return redirect(routes.Banks.index()).flashing(flashMap);
		}
		return redirect(routes.Banks.index()).flashing(flashMap);
	}

	public CompletionStage<Result> deleteQuestion(Http.Request request) {
		return CompletableFuture.supplyAsync(() -> deleteBanksQuestion(request, null, messagesApi, formFactory), executionContext.current());
	}

	public static Result deleteBanksQuestion(Http.Request request, Integer bankId,
	                                         MessagesApi messagesApi, FormFactory formFactory) {
		// Shows the delete confirmation only for banks whose active READY users are all the
		// operator themself. Others get an error naming how many other users are still active.
		Messages messages = messagesApi.preferred(request);
		User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
		String ids;
		boolean inDetails;
		if (bankId != null) {
			ids = bankId.toString();
			inDetails = true;
		} else {
			ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
			inDetails = false;
		}

		// The rights check happens after the IDs are read but before any bank is loaded.
		if (!canUserDeleteBanks(operatingUser)) {
			return redirect(routes.Banks.index()).flashing("warning", messages.at("bank.delete.error.noAdmin"));
		}
		List<BankSettings> banksToBeDeleted = new ArrayList<>();
		Map<String, String> flashMap = new HashMap<>();

		// Each bank is checked on its own. canUserSeeBank returns false for IDs that do not exist.
		for (Integer id : GeneralUtils.getSelectionIds(ids)) {
			BankSettings bank = DB.find(BankSettings.class).where().eq("bankId", id).findOne();
			if (canUserSeeBank(operatingUser, bank)) {
				// Only when all bank users are inactive (or the bank user equals the operating user) a bank can be deleted
				List<BankUser> activeUsers = BankUser.findActiveBankUsersForBank(bank).stream()
						.filter(bu -> bu.getState() == BankUser.UserState.READY).toList();
				// The user IDs are compared, so the operator's own READY link does not block
				// deletion.
				List<BankUser> activeOtherUsers = activeUsers.stream()
						.filter(bu -> !bu.getUser().getId().equals(operatingUser.getId())).toList();
				// For example, two other READY users make this bank undeletable, with a message
				// that contains the count 2.
				if (!activeOtherUsers.isEmpty()) {
					Utils.addToFlash(flashMap, "error", messages.at(
							"bank.delete.error.cantDeleteActiveUsers",
							bank.getDisplayName(), activeOtherUsers.size()));
				}
				else {
					// CREATED or other non-READY users never block deletion. A READY link of the
					// operator only adds a warning that their own active access goes away too.
					banksToBeDeleted.add(bank);
					if (!activeUsers.isEmpty()) {
						Utils.addToFlash(flashMap, "warning", messages.at(
								"bank.delete.warning.activeUser",
								operatingUser.getName(), bank.getDisplayName()));
					}
				}
			} else if (bank != null) {
				Utils.addToFlash(flashMap, "error", messages.at("bank.delete.error.cantDelete", bank.getDisplayName()));
			}
		}
		// When no bank can be deleted, the user goes back to the list with all collected messages
		// and no confirmation page.
		if (banksToBeDeleted.isEmpty()) {
			Utils.addToFlash(flashMap, "warning", messages.at("bank.delete.error.nothingToDelete"));
			return redirect(routes.Banks.index()).flashing(flashMap);
		}
		// Each bank is prepared separately, so the view can show the handler's information per
		// bank.
		Map<BankSettings, List<String>> bankInfo = new HashMap<>();
		for (BankSettings b : banksToBeDeleted) {
			// A singleton list keeps the handler's output tied to exactly one bank. The request's
			// locale is used for the texts.
			List<String> info = BankDeleteHandler.prepareDeleteQuestion(Collections.singletonList(b), messages.lang().toLocale());
			bankInfo.put(b, info);
		}
		return ok(views.html.banks.deleteBankQuestion.render(banksToBeDeleted, bankInfo, inDetails, flashMap, request, messages));
	}

	/**
	 * Deletes the selected banks.
	 *
	 * @param request the request
	 * @return a redirect to the overview
	 */
	public CompletionStage<Result> delete(Http.Request request) {
		// Messages, user and the ID text are taken on the request thread. Deleting runs on the
		// execution context.
		Messages messages = messagesApi.preferred(request);
		User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
		// The posted text holds the comma-separated IDs the confirmation page sent.
		final String ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request)
				.get().text;

		return CompletableFuture.supplyAsync(() -> {
			// Rights are checked again when the deletion runs, not only on the question page.
			if (!canUserDeleteBanks(operatingUser)) {
				return redirect(routes.Banks.index()).flashing("error", messages.at("bank.delete.error.noAdmin"));
			}
			List<BankSettings> banks = new ArrayList<>();
			for (Integer id : GeneralUtils.getSelectionIds(ids)) {
				BankSettings bank;
				// Admins may delete any existing bank. Tenant admins only find banks of tenants
				// they manage, and other IDs are dropped silently.
				if (operatingUser.isAdmin()) {
					bank = DB.find(BankSettings.class).where().eq("bankId", id).findOne();
				} else {
					bank = BankSettings.getByIdForManagedTenants(id, operatingUser);
				}
				if (bank != null) {
					banks.add(bank);
				}
			}
			// If none of the posted IDs resolved to a deletable bank, nothing is deleted.
			if (banks.isEmpty()) {
				return redirect(routes.Banks.index()).flashing("warning", messages.at("bank.delete.error.nothingToDelete"));
			}
			try {
				// The active-user check happens only on the question page. Here every bank that
				// was found is passed to the delete handler together with the operator.
				BankDeleteHandler.deleteBanks(banks, operatingUser);
			} catch (Exception e) {
				BLLoggerPlay.error("Error deleting bank(s):", e);
				// The raw exception text is shown to the user, and the full stack trace goes to
				// the log.
				return redirect(routes.Banks.index()).flashing("error", e.toString());
			}
			// The success message gives the number of banks handed to the delete handler.
			return redirect(routes.Banks.index()).flashing("success", messages.at("bank.delete.success", banks.size()));
		}, executionContext.current());
	}

	/**
	 * Ändert die Signaturversion des Schlüssels.
	 * @param id die Bank-Id
	 */
	public Result changeSignatureVersionGet(Http.Request request, int id) {
		// From the bank list the user returns to the list after the change.
		return changeSignatureVersion(request, id, routes.Banks.index(), messagesApi, formFactory);
	}

	/**
	 * Ändert die Signaturversion des Schlüssels.
	 * @param id die Bank-Id
	 * @param redirect wohin soll nach dem Ändern weitergeleitet werden?
	 */
	public static Result changeSignatureVersion(Http.Request request, int id, Call redirect, MessagesApi messagesApi, FormFactory formFactory) {
		// Shows the key renewal form. Only the operator's own READY link to the bank qualifies.
		boolean inDetails = !redirect.equals(routes.Banks.index());
		Messages messages = messagesApi.preferred(request);
		// An unknown ID makes findBankUser find no link, which leads to the bankUserOnly warning.
		BankSettings bank = BankSettings.getById(id);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		BankUser bankUser = BankUser.findBankUser(bank, user);
		if (bankUser == null) {
			return redirect(redirect).flashing("warning", messages.at("bank.error.bankUserOnly"));
		}
		// Only READY links can change their keys. CREATED ones have not finished initialisation.
		if (!BankUtils.isReady(bankUser)) {
			return redirect(redirect).flashing("warning", messages.at("bank.error.readyOnly"));
		}
		// The form starts with the bank user's current signature version and key lengths.
		Form<RenewKeysForm> form = formFactory.form(RenewKeysForm.class).fill(RenewKeysForm.fill(bankUser));
		// The WebAuthn data built for the user is passed to the view together with the form.
		return ok(renewKeys.render(bankUser, form, WebAuthnData.build(user), inDetails, Tab.BANK.label, request, messages));
	}

	/**
	 * Ändert die Signaturversion des Schlüssels.
	 * @param id die Bank-Id
	 */
	public CompletionStage<Result> changeSignatureVersionPost(Http.Request request, int id) {
		// Runs the key change off the request thread, since it creates keys and talks to the bank.
		return CompletableFuture.supplyAsync(() ->
				changeSignatureVersionPost(request, id, routes.Banks.index(), messagesApi, formFactory), executionContext.current());
	}

	/**
	 * Führt eine Änderung der Signaturversion durch.
	 * @param id die Bank-Id
	 * @param redirect wohin soll zurückgekehrt werden?
	 */
	protected static Result changeSignatureVersionPost(Http.Request request, int id, Call redirect, MessagesApi messagesApi, FormFactory formFactory) {
		// Checks the link and state again as the GET did, then the EBICS password. Then new keys
		// are created and the signature version is changed at the bank.
		boolean inDetails = !redirect.equals(routes.Banks.index());
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// Bound before the link checks, so the password check below can use the posted values.
		Form<RenewKeysForm> form = formFactory.form(RenewKeysForm.class).bindFromRequest(request);
		
		BankSettings bank = BankSettings.getById(id);
		BankUser bankUser = BankUser.findBankUser(bank, user);
		if (bankUser == null) {
			return redirect(redirect).flashing("warning", messages.at("bank.error.bankUserOnly"));
		}
		if (!BankUtils.isReady(bankUser)) {
			return redirect(redirect).flashing("warning", messages.at("bank.error.readyOnly"));
		}

		// The password is checked only when the form itself has no other errors.
		Form<RenewKeysForm> passwordResultForm = checkPassword(form, user, messages.lang().locale());
		if (passwordResultForm.hasErrors()) {
			// A password check that locked the user account ends the flow with a redirect instead
			// of showing the form again.
			if (passwordResultForm.value().isPresent() && passwordResultForm.value().get().isUserLocked()) {
				BLLoggerPlay.warning("User " + user.getName() + " was locked!");
				return redirect(redirect).flashing("error", messages.at("login.locked.user"));
			}
			// A wrong password or other form errors show the form again with those errors.
			return ok(renewKeys.render(bankUser, passwordResultForm, WebAuthnData.build(user), inDetails, Tab.BANK.label, request, messages));
		}
		else {
			RenewKeysForm data = form.get();
			// The callback hands the same password to the worker and to both callback parameters
			// of changeSignatureVersion.
			SimplePasswordCallback passwordCallback = new SimplePasswordCallback(data.password.toCharArray());
			// An anonymous subclass with an empty addSignature, so the changer's signing hook adds
			// nothing during this flow. The bank's protocol version goes to the changer with the
			// chosen signature version and key lengths.
			SignatureVersionChanger changer = new SignatureVersionChanger(bankUser,
					SignatureVersion.getInstance(data.getSignatureVersion()),
					data.getSigKeyLength(), data.getEncKeyLength(), data.getAuthKeyLength(),
					ProtocolVersion.getInstance(bank.getProtocolVersion())) {

				@Override
				protected void addSignature(byte[] data, PasswordCallback passwordCallback) {
				}
			};
			try {
				// The worker is opened with the posted EBICS password, so a wrong key password
				// fails here before any keys are created.
				EbicsWorker worker = EbicsUtil.getEbicsWorker(bankUser, passwordCallback.getPassword());
				// New keys are created first, and only then is the version change sent using this
				// same worker.
				changer.createNewKeys(ProgressMonitorDummy.getInstance(), worker, false);
				changer.changeSignatureVersion(passwordCallback, passwordCallback, worker);
				return redirect(redirect).flashing("success", messages.at("bank.renewkeys.success.keysRenewed", bank.getDisplayName()));
			} catch (Exception e) {
				String error = messages.at("bank.renewkeys.error.server", bank.getDisplayName(), e.toString());
				String flashKey = "error";
				// EBICS errors get a formatted HTML message. Other exceptions show their toString
				// inside the renewkeys.error.server text.
				if (e instanceof EbicsException) {
					error = BankingApiMessages.getErrorMessageWeb(e, messages.lang().locale());
					flashKey = "HTMLerror";
				}
				BLLoggerPlay.error(e.toString(), e);
				return redirect(redirect).flashing(flashKey, error);
			}
		}
	}

	/**
	 * Sperrt den Benutzer bei der Bank.
	 * @param id die Bank-ID
	 */
	public Result lockBankGet(Http.Request request, int id) {
		// From the bank list the user comes back to the list.
		return lockBankGet(request, id, routes.Banks.index(), messagesApi, formFactory);
	}

	/**
	 * Sperrt den Benutzer bei der Bank.
	 * @param id die Bank-ID
	 * @param redirect wohin soll nach dem Sperren weitergeleitet werden?
	 */
	protected static Result lockBankGet(Http.Request request, int id, Call redirect, MessagesApi messagesApi, FormFactory formFactory) {
		// Shows the password form for locking the operator's own READY link at the bank.
		boolean inDetails = !redirect.equals(routes.Banks.index());
		BankSettings bank = BankSettings.getById(id);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		BankUser bankUser = BankUser.findBankUser(bank, user);
		if (bankUser == null) {
			return redirect(redirect).flashing("warning", messages.at("bank.error.bankUserOnly"));
		}
		if (!BankUtils.isReady(bankUser)) {
			return redirect(redirect).flashing("warning", messages.at("bank.error.readyOnly"));
		}
		// A new empty form. The password is always typed in again.
		Form<PasswordForm> form = formFactory.form(PasswordForm.class);
		return ok(lockBank.render(bankUser, form, WebAuthnData.build(user), inDetails, Tab.BANK.label, request, messagesApi.preferred(request)));
	}

	/**
	 * Sperrt den Benutzer bei der Bank.
	 * @param id die Bank-ID
	 */
	public CompletionStage<Result> lockBankPost(Http.Request request, int id) {
		// Locking talks to the bank, so it runs on the execution context.
		return CompletableFuture.supplyAsync(() -> lockBankPost(request, id, routes.Banks.index(), messagesApi, formFactory), executionContext.current());
	}

	/**
	 * Sperrt den Benutzer bei der Bank.
	 * @param id die Bank-ID
	 * @param redirect wohin soll nach dem Sperren weitergeleitet werden?
	 */
	protected static Result lockBankPost(Http.Request request, int id, Call redirect, MessagesApi messagesApi, FormFactory formFactory) {
		// Same checks as the GET, followed by the EBICS password check before the lock order is
		// sent.
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<PasswordForm> form = formFactory.form(PasswordForm.class).bindFromRequest(request);
		
		boolean inDetails = !redirect.equals(routes.Banks.index());
		BankSettings bank = BankSettings.getById(id);
		BankUser bankUser = BankUser.findBankUser(bank, user);
		if (bankUser == null) {
			return redirect(redirect).flashing("warning", messages.at("bank.error.bankUserOnly"));
		}
		if (!BankUtils.isReady(bankUser)) {
			return redirect(redirect).flashing("warning", messages.at("bank.error.readyOnly"));
		}

		// A locked account redirects with an error, and other password errors show the form again.
		Form<PasswordForm> passwordResultForm = checkPassword(form, user, messages.lang().locale());
		if (passwordResultForm.hasErrors()) {
			if (passwordResultForm.value().isPresent() && passwordResultForm.value().get().isUserLocked()) {
				BLLoggerPlay.warning("User " + user.getName() + " was locked!");
				return redirect(redirect).flashing("error", messages.at("login.locked.user"));
			}
			return ok(lockBank.render(bankUser, passwordResultForm, WebAuthnData.build(user), inDetails, Tab.BANK.label, request, messages));
		} else {
			try {
				// The worker is opened with the posted password, which the form check above has
				// already accepted.
				EbicsWorker worker = EbicsUtil.getEbicsWorker(bankUser, form.get().password.toCharArray());
				// The lock request is sent through the worker opened with the user's password.
				worker.lockUser();
				return redirect(redirect).flashing("success", messages.at("bank.lockbank.success.bankLocked", bank.getDisplayName()));
			} catch (GeneralSecurityException | IOException | EbicsException e) {
				BLLoggerPlay.error(e.toString(), e);
				String error = BankingApiMessages.getErrorMessageWeb(e, messages.lang().locale());
				return redirect(redirect).flashing("HTMLerror", messages.at("bank.lockbank.error.server", bank.getDisplayName(), error));
			}
		}
	}

    /**
     * Führt die Schlüsselgenerierung erneut per INI-Befehl durch.
     * @param id die Bank-Id
     */
    public Result reIniGet(Http.Request request, int id) {
    	// From the bank list, errors lead back to the list.
    	return reIni(request, id, messagesApi, formFactory, routes.Banks.index());
    }

	/**
	 * Führt die Schlüsselgenerierung erneut per INI-Befehl durch.
	 * @param id die Bank-Id
	 * @param redirect wohin soll bei Fehlern weitergeleitet werden?
	 */
	protected static Result reIni(Http.Request request, int id, MessagesApi messagesApi, FormFactory formFactory, Call redirect) {
		// Shows the form that repeats the INI key generation for the operator's own link to the
		// bank.
		boolean inDetails = !redirect.equals(routes.Banks.index());
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// Local users are refused before any bank lookup.
		if (user.isLocalUser()) {
			return redirect(redirect).flashing("error", messages.at("bank.error.localUser"));
		}
		BankSettings bank = BankSettings.getById(id);
		BankUser bankUser = BankUser.findBankUser(bank, user);
		// A missing link and a deactivated link get the same message choice below. Admins and
		// tenant admins get the bankUserOnly warning, others the deactivated error.
		if (bankUser == null || BankUtils.isDeactivated(bankUser)) {
			String flashKey, message;
			if (user.isAdminOrTenantAdmin()) {
				flashKey = "warning";
				message = messages.at("bank.error.bankUserOnly");
			} else {
				flashKey = "error";
				message = messages.at("bank.error.deactivated");
			}
			return redirect(redirect).flashing(flashKey, message);
		}
		// The form is filled from the existing bank user, so the current settings are shown as
		// defaults.
		Form<ReIniForm> form = formFactory.form(ReIniForm.class).fill(ReIniForm.fill(bankUser));
		return ok(reIni.render(bank, form, WebAuthnData.build(user), inDetails, Tab.BANK.label, request, messages));
	}

	/**
	 * Führt die Schlüsselgenerierung erneut per INI-Befehl durch.
	 * @param id die Bank-Id
	 */
	public CompletionStage<Result> reIniPost(Http.Request request, int id) {
    	// INI initialisation talks to the bank, so it runs on the execution context.
    	return CompletableFuture.supplyAsync(() -> reIniPost(request, id, messagesApi, formFactory, routes.Banks.index()), executionContext.current());
	}

	/**
	 * Führt die Schlüsselgenerierung erneut per INI-Befehl durch.
	 * @param id die Bank-Id
	 */
	protected static Result reIniPost(Http.Request request, int id,
			MessagesApi messagesApi, FormFactory formFactory, Call redirect) {
		// Checks the password first and only then the bank link, so a wrong password is reported
		// even when the bank is not reachable for the user.
		boolean inDetails = !redirect.equals(routes.Banks.index());
		Form<ReIniForm> form = formFactory.form(ReIniForm.class).bindFromRequest(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		BankSettings bank = BankSettings.getById(id);
		// The existing link serves as the template for a temporary bank user used for the new INI
		// run.
		BankUser oldBankUser = BankUser.findBankUser(bank, user);
		Messages messages = messagesApi.preferred(request);
		// The EBICS password is checked against the operator before anything is sent to the bank.
		Form<ReIniForm> passwordResultForm = checkPassword(form, user, messages.lang().locale());
		if (passwordResultForm.hasErrors()) {
			if (passwordResultForm.value().isPresent() && passwordResultForm.value().get().isUserLocked()) {
				BLLoggerPlay.warning("User " + user.getName() + " was locked!");
				// A locked account always goes back to the bank list, whatever redirect target was
				// passed.
				return redirect(routes.Banks.index()).flashing("error", messages.at("login.locked.user"));
			}
			return ok(reIni.render(bank, passwordResultForm, WebAuthnData.build(user), inDetails, Tab.BANK.label, request, messages));
		}
		else if (oldBankUser == null) {
			// A missing link is shown as a global form error on the INI page, not as a redirect.
			return ok(reIni.render(bank, form.withGlobalError("bank.error.noSuchBank"), WebAuthnData.build(user), inDetails, Tab.BANK.label, request, messages));
		}
		try {
			// A temporary bank user is created from the form, the operator, the bank and the old
			// link. initializeUser then performs the initialisation with it.
			BankUser newBankUser = form.get().createTemporaryBankUser(user, bank, oldBankUser);
			// The posted password and the request's locale go to the initialisation.
			EbicsUtil.initializeUser(bank, user, newBankUser, form.get().password.toCharArray(),
					messagesApi.preferred(request).lang().locale());
		} catch (Exception e) {
			// Any failure becomes a localized INI error message on the same form, and the user can
			// retry.
			String errorMsg = GeneralUtils.getIniErrorMessage(e, messages, bank);
			return ok(reIni.render(bank, form.withGlobalError(errorMsg), WebAuthnData.build(user), inDetails, Tab.BANK.label, request, messages));
		}
		// From a detail page the bank ID goes to the completion view, and from the bank list null
		// is passed.
		if (inDetails) {
			return ok(iniComplete.render(Collections.singletonList(bank), id, null, request, messagesApi.preferred(request)));
		}
		return ok(iniComplete.render(Collections.singletonList(bank), null, null, request, messagesApi.preferred(request)));
	}

	/**
	 * Zeigt den INI-Brief an.
	 * @param bankId die Bank-ID
	 */
	public Result showIniLetter(Http.Request request, int bankId) {
		// From the bank list, errors lead back to the list.
		return showIniLetter(request, bankId, routes.Banks.index(), messagesApi);
	}

	/**
	 * Liefert den INI-Brief als PDF aus.
	 * @param bankId die Bank-ID
	 * @param redirect wohin soll bei Fehlern weitergeleitet werden?
	 */
	protected static Result showIniLetter(Http.Request request, int bankId, Call redirect, MessagesApi messagesApi) {
		// Serves the stored INI letter PDF for the operator's own link to the bank.
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		BankSettings bank = BankSettings.getById(bankId);
		BankUser bankUser = BankUser.findBankUser(bank, user);
		// Admins and tenant admins get a warning, others an error that says the bank does not
		// exist.
		if (bankUser == null) {
			String flashKey, message;
			if (user.isAdminOrTenantAdmin()) {
				flashKey = "warning";
				message = messages.at("bank.error.bankUserOnly");
			} else {
				flashKey = "error";
				message = messages.at("bank.error.noSuchBank");
			}
			return redirect(redirect).flashing(flashKey, message);
		}
		try {
			// The letter's location comes from the worker for this bank user. It may not exist yet
			// if the letter was never created.
			File iniLetter = EbicsWorker.getINILetter(bankUser);
			// A missing file is a warning, not an error.
			if (!iniLetter.exists()) {
				return redirect(redirect).flashing("warning", messages.at("bank.error.noIniLetter"));
			}
			// The download name is "<display name> - <default user>.pdf", prepared as an
			// attachment file name.
			return GeneralUtils.supplyWorkspaceFile(iniLetter, true, true)
					.as("application/pdf")
					.withHeader(CONTENT_DISPOSITION, GeneralUtils.getFilenameAsHtmlAttachement(
							bank.getDisplayName() + " - " + bankUser.getDefaultUser() + ".pdf"));
		} catch (IOException | GeneralSecurityException e) {
			return redirect(redirect).flashing("error", messages.at("error.supplyingfile", e.toString()));
		}
	}

	/**
	 * Zeigt eine Seite, in der die höchste verfügbare Protokollversion aktiviert werden kann.
	 *
	 * @param id die Id der Bank, deren Protokoll aktualisiert werden soll
	 */
	public CompletionStage<Result> updateProtocolVersionGet(Http.Request request, int id) {
		// Fetching HPD and HEV blocks, so this GET runs on the execution context.
		return CompletableFuture.supplyAsync(() -> updateProtocolVersionGet(request, id, messagesApi, formFactory, routes.Banks.index()),
				executionContext.current());
	}

	/**
	 * Zeigt eine Seite, in der die höchste verfügbare Protokollversion aktiviert werden kann.
	 *
	 * @param id die Id der Bank, deren Protokoll aktualisiert werden soll
	 * @param redirect wohin soll nach dem Abschluss weitergeleitet werden?
	 */
	protected static Result updateProtocolVersionGet(Http.Request request, int id, MessagesApi messagesApi,
			FormFactory formFactory, Call redirect) {
		
		// Finds the highest protocol version the bank offers and shows the upgrade page when it is
		// higher than the current one.
		Messages messages = messagesApi.preferred(request);
		User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
		BankSettings bank = BankSettings.getById(id);
		
		// Darf der Benutzer die Bank bearbeiten?
		if (!canUserModifyBank(operatingUser, bank)) {
			// Editing rights are checked before the bank link. For a plain user this rests on the
			// edit-settings preference.
			return redirect(redirect).flashing("error", messages.at("bank.protocolversion.error.noAdmin"));
		}
		
		// Die Bank gehört zur User-Seite des Admins...
		BankUser bankUser = BankUser.findBankUser(bank, operatingUser);
		// Version changes go through the operator's own connection, so an admin without a link
		// gets a warning.
		if (bankUser == null) {
			return redirect(redirect).flashing("warning", messages.at("bank.error.bankUserOnly"));
		}
		if (!BankUtils.isReady(bankUser)) {
			return redirect(redirect).flashing("warning", messages.at("bank.error.readyOnly"));
		}
		
		// The current version comes from the stored code.
		ProtocolVersion currentVersion = ProtocolVersion.getInstance(bank.getProtocolVersion());
		ProtocolVersion targetVersion;
		// The HPD is always fetched fresh here (forceHPDUpdate=true), so an old stored HPD cannot
		// hide a newer version.
		try {
			// Die Zielversion ermitteln; das HPD wird dabei immer neu geladen
			targetVersion = determineLatestProtocolVersion(bankUser, true);
		} catch (IOException | EbicsException | GeneralSecurityException e) {
			BLLoggerPlay.error("An error occurred while fetching HPD", e);
			String error = Utils.getLocalizedMessage(e, messages);
			return redirect(redirect)
					.flashing("HTMLerror", messages.at("bank.protocolversion.errorFetchingBankParams", error));
		}
		// A null target means the bank gave no usable protocol information, which is reported as
		// info.
		if (targetVersion == null) {
			return redirect(redirect).flashing("info", messages.at("bank.protocolversion.unknown"));
		}
		else if (targetVersion.compareTo(currentVersion) <= 0) {
			// Dann nutzen wir bereits die höchstmögliche Version
			return redirect(redirect).flashing("info", messages.at("bank.protocolversion.alreadyuptodate",
					bank.getDisplayName(), currentVersion.getValue()));
		}
		// Only a target above the current version gets here. For example current H004 and offered
		// H005 continues to the upgrade preparation.
		return prepareUpgradeProtocolVersion(request, messages, bank, bankUser,
				currentVersion, targetVersion, formFactory, redirect);
	}
	
	/**
	 * Zeigt eine Seite, in der das Protokoll in eine andere Version geändert werden kann.
	 *
	 * @param id die Id der Bank, deren Protokoll aktualisiert werden soll
	 * @param toVersion gibt die Protokollversion an, die genutzt bzw. genutzt werden soll
	 */
	public CompletionStage<Result> changeProtocolVersionGet(Http.Request request, int id, String toVersion) {
		// Like updateProtocolVersionGet, but with a target version chosen explicitly in the URL.
		return CompletableFuture.supplyAsync(() -> changeProtocolVersionGet(request, id, toVersion, messagesApi, formFactory, routes.Banks.index()),
				executionContext.current());
	}

	/**
	 * Zeigt eine Seite, in der das Protokoll in eine andere Version geändert werden kann.
	 *
	 * @param id die Id der Bank, deren Protokoll aktualisiert werden soll
	 * @param toVersion gibt die Protokollversion an, die genutzt bzw. genutzt werden soll
	 * @param redirect wohin soll nach dem Abschluss weitergeleitet werden?
	 */
	protected static Result changeProtocolVersionGet(Http.Request request, int id, String toVersion,
			MessagesApi messagesApi, FormFactory formFactory, Call redirect) {
		// Checks rights, link and state, confirms the bank supports the target, then branches:
		// same version gives info, a lower one the downgrade page, a higher one the upgrade
		// preparation.
		boolean inDetails = !redirect.equals(routes.Banks.index());
		Messages messages = messagesApi.preferred(request);
		User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
		BankSettings bank = BankSettings.getById(id);
		
		// Darf der Benutzer die Bank bearbeiten?
		if (!canUserModifyBank(operatingUser, bank)) {
			return redirect(redirect).flashing("error", messages.at("bank.protocolversion.error.noAdmin"));
		}
		
		// Checked only after editing rights, so users without rights never learn about a missing
		// target.
		if (toVersion == null) {
			return redirect(redirect).flashing("error", messages.at("bank.protocolversion.error.noTargetVersion"));
		}
		
		// Die Bank gehört zur User-Seite des Admins...
		BankUser bankUser = BankUser.findBankUser(bank, operatingUser);
		if (bankUser == null) {
			return redirect(redirect).flashing("warning", messages.at("bank.error.bankUserOnly"));
		}
		if (!BankUtils.isReady(bankUser)) {
			return redirect(redirect).flashing("warning", messages.at("bank.error.readyOnly"));
		}

		ProtocolVersion currentVersion = ProtocolVersion.getInstance(bank.getProtocolVersion());
		// The target is resolved from its code string.
		ProtocolVersion targetVersion = ProtocolVersion.getInstance(toVersion);
		
		// HPD is always fetched fresh, and HEV versions are added where available.
		try {
			// Die Serverversionen ermitteln; das HPD wird dabei immer neu geladen
			Set<ProtocolVersion> supportedVersions = determineSupportedProtocolVersions(bankUser, true);
			// No HPD or no protocol parameters means availability cannot be judged, so a warning
			// is shown and nothing changes.
			if (supportedVersions == null) {
				return redirect(redirect).flashing("warning", messages.at("bank.protocolversion.unknown"));
			}
			else {
				// The target must be in the supported set, compared with ProtocolVersion.equals.
				if (supportedVersions.stream().noneMatch(targetVersion::equals)) {
					return redirect(redirect).flashing("error", messages.at("bank.protocolversion.notAvailable",
							targetVersion.getValue(), bank.getDisplayName()));
				}
			}
		} catch (IOException | EbicsException | GeneralSecurityException e) {
			BLLoggerPlay.error("An error occurred while fetching HPD", e);
			String error = Utils.getLocalizedMessage(e, messages);
			return redirect(redirect)
					.flashing("HTMLerror", messages.at("bank.protocolversion.errorFetchingBankParams", error));
		}
		// An equal version only gives info. Nothing is rendered or changed.
		if (targetVersion.compareTo(currentVersion) == 0) {
			// Die gewünschte Version nutzen wir bereits
			return redirect(redirect).flashing("info", messages.at("bank.protocolversion.alreadyused",
					bank.getDisplayName(), currentVersion.getValue()));
		}
		else if (targetVersion.compareTo(currentVersion) < 0) {
			// Die Zielversion ist niedriger: "downgraden"
			return ok(protocolversion.render(bank, currentVersion, targetVersion, null, inDetails, Tab.BANK.label, request, messages));
		}
		// Only a higher target gets here. For example current H003 and target H005 go on to the
		// readiness and hash checks.
		return prepareUpgradeProtocolVersion(request, messages, bank, bankUser,
				currentVersion, targetVersion, formFactory, redirect);
	}

	private static Result prepareUpgradeProtocolVersion(Http.Request request, Messages messages,
	                                                    BankSettings bank, BankUser bankUser,
	                                                    ProtocolVersion currentVersion,
	                                                    ProtocolVersion targetVersion,
	                                                    FormFactory formFactory,
	                                                    Call redirect) {
		// Shows the confirmation page for an upgrade. It may lower the target to H004 when users
		// are not ready for H005, and it loads the bank hashes for upgrades starting at H002 or
		// below.
		boolean inDetails = !redirect.equals(routes.Banks.index());
		Map<String, String> flashMap = new HashMap<>();

		// Wenn wir bei EBICS 2.5 stehen und auf 3.0 (H005) updaten, muss jeder
		// Nutzer der Bank bereit für den Wechsel sein!
		if ((currentVersion.compareTo(ProtocolVersion.H004) <= 0)
				&& (targetVersion.compareTo(ProtocolVersion.H004) > 0)) {
			// Only crossings from H004 or below to above H004 need the readiness check. Active
			// non-local users that need new keys for H005 are listed by name.
			List<BankUser> bankUsersNotReadyForH005 = getBankUsersNotReadyForH005(bank);
			if (!bankUsersNotReadyForH005.isEmpty()) {
				String userNames = bankUsersNotReadyForH005.stream()
						.map(b -> b.getUser().getName())
						.collect(Collectors.joining(", "));
				// The minimum A006 key length for the target version goes into the message, so
				// users know what length to renew to.
				int minKeyLength = new KeyUtil(targetVersion).getMinKeyLength(KeyUtil.KeyType.A006);
				String flashMsg = messages.at("bank.protocolversion.usersNotReady",
						bank.getDisplayName(), ProtocolVersion.H005, minKeyLength, userNames);
				// Wenn dann keine andere "mögliche" Zielversion gefunden wird, dann gehen wir nicht weiter...
				targetVersion = ProtocolVersion.H004;
				// The fallback is H004. If the bank is already at H004 or above there is no
				// upgrade left, so the user is sent back with the warning. Otherwise, for example
				// from H003, the page goes on with target H004.
				if (targetVersion.compareTo(currentVersion) <= 0) {
					return redirect(redirect).flashing("warning", flashMsg);
				}
				else {
					// The warning stays in the map and goes out as flash with the rendered page.
					Utils.addToFlash(flashMap, "warning", flashMsg);
				}
			}
		}
		// Wenn wir bei H002 oder früher stehen und auf eine neuere Version aktualisieren,
		// werden die Bankhashes zur Bestätigung geladen
		Form<ProtocolVersionForm> form = null;
		// Upgrades starting at H002 or below need the bank's hash values confirmed. The form is
		// pre-filled for this, and for other upgrades it stays null.
		if ((currentVersion.compareTo(ProtocolVersion.H002) <= 0)
				&& (targetVersion.compareTo(ProtocolVersion.H002) > 0)) {
			try {
				// Filling the form asks the bank for its key data, which is why EBICS, I/O and
				// security errors can occur.
				ProtocolVersionForm data = ProtocolVersionForm.fill(bankUser);
				form = formFactory.form(ProtocolVersionForm.class).fill(data);
			} catch (IOException | EbicsException | GeneralSecurityException e) {
				BLLoggerPlay.error("An error occurred while fetching HPB", e);
				// EBICS errors become a formatted message. Other exceptions use the
				// errorFetchingBankKeys key with the exception text as argument.
				if (e instanceof EbicsException) {
					String error = BankingApiMessages.getErrorMessageWeb(e, messages.lang().locale());
					form = formFactory.form(ProtocolVersionForm.class).withGlobalError(error);
				} else {
					form = formFactory.form(ProtocolVersionForm.class).withGlobalError("bank.protocolversion.errorFetchingBankKeys", ImmutableList.of(e.toString()));
				}
			}
		}
		// The flash is set on the rendered result. Play makes flash data from a response available
		// to the next request, not to this page.
		return ok(protocolversion.render(bank, currentVersion, targetVersion, form, inDetails, Tab.BANK.label, request, messages))
				.flashing(flashMap);
	}

	/**
	 * 	Führt das HPD ab und liest die unterstützten Protokollversionen aus.
	 *
	 * @param bankUser Der Benutzer, für den das HPD geladen werden soll
	 * @param forceNewHPDFetch wenn true, wird das HPD neu abgeholt, sonst wird ggf. auf ein gespeichertes HPD zurückgegriffen
	 */
	private static Set<ProtocolVersion> determineSupportedProtocolVersions(final BankUser bankUser,
			boolean forceNewHPDFetch) throws IOException, EbicsException, GeneralSecurityException {
		
		// Clearing the stored bank parameters on the bank object makes the session ask the bank
		// for them again, as the parameter's documentation says.
		if (forceNewHPDFetch) {
			bankUser.getBank().setBankParameters(null);
		}
		// A new worker for the bank user gives the session used for both the HPD and the HEV
		// query.
		EbicsSession session = EbicsUtil.getEbicsWorker(bankUser).getEbicsSession();
		// The HPD may be missing when the bank does not provide it. null is then passed up as
		// "unknown".
		HPDResponseOrderData hpd = session.getBankParameters();
		// null, unlike an empty set, tells callers the versions are unknown. An empty set would
		// mean no versions.
		if (hpd == null) {
			return null;
		}
		HPDProtocolParams protocolParams = hpd.getProtocolParams();
		if (protocolParams == null) {
			return null;
		}
		// Starts with the versions listed in the HPD protocol parameters. Copying them into a new
		// set lets the HEV results be added without touching the HPD object.
		HashSet<ProtocolVersion> versions = new HashSet<>(protocolParams.getVersion().getProtocol());
		try {
			// HEV adds versions the server announces on top of the HPD list. For example HPD with
			// H004 and HEV with H004 and H005 gives {H004, H005}.
			EbicsHEVResponse hev = session.getEbicsVersions();
			for (EbicsHEVResponse.VersionNumber versionNumber : hev.getVersionNumbers()) {
				versions.add(ProtocolVersion.getInstance(versionNumber.getProtocolVersion()));
			}
		} catch (Exception e) {
			// A failing HEV query is only logged. The HPD-based set is still returned.
			BLLoggerPlay.error("can not find protocol version via HEV", e);
		}
		// A HashSet has no order. Callers that need the highest version must compare the entries
		// themselves.
		return versions;
	}
	
	/**
	 * 	Führt das HPD ab und liest die höchste unterstützte Protokollversion aus.
	 *
	 * @param bankUser Der Benutzer, für den das HPD geladen werden soll
	 * @param forceHPDUpdate wenn true, soll das HPD neu geladen werden
	 */
	private static ProtocolVersion determineLatestProtocolVersion(final BankUser bankUser,
			boolean forceHPDUpdate) throws IOException, EbicsException, GeneralSecurityException {
		
		// Returns the highest supported version, or null when versions are unknown. An empty set
		// also gives null because the loop never runs.
		Set<ProtocolVersion> supportedVersions =
				determineSupportedProtocolVersions(bankUser, forceHPDUpdate);
		// null is passed on, so the caller shows its unknown-version message.
		if (supportedVersions == null) {
			return null;
		}
		
		ProtocolVersion latestProtocolVersion = null;
		// Keeps the greatest version by compareTo. The set's order does not matter, so {H003,
		// H005, H004} always gives H005.
		for (ProtocolVersion version : supportedVersions) {
			if (ProtocolVersion.H005.equals(version)) {
			}
			if (latestProtocolVersion == null || (latestProtocolVersion.compareTo(version) < 0)) {
				latestProtocolVersion = version;
			}
		}
		return latestProtocolVersion;
	}

	/**
	 * Lists the active, non-local bank users whose keys KeyUtil says must be renewed before the
	 * bank can use H005. An empty list means the bank is ready for EBICS 3.0.
	 */
	private static List<BankUser> getBankUsersNotReadyForH005(BankSettings bank) {
		List<BankUser> result = new ArrayList<>();
		for (BankUser activeBankUser : BankUser.findActiveNonLocalBankUsersForBank(bank)) {
			// Each user is checked on their own. One unready user is enough to stop the H005
			// upgrade.
			if (KeyUtil.newKeysRequired(activeBankUser, ProtocolVersion.H005)) {
				result.add(activeBankUser);
			}
		}
		return result;
	}

	/**
	 * Performs an upgrade one version step at a time in one database transaction. It logs the
	 * change, and after reaching H005 it fetches the bank keys again and warns about fetch types
	 * that are not in BTF format. If no warning or error was flashed, it ends with an HTD update
	 * for this bank.
	 */
	protected static Result upgradeProtocolVersionPost(Http.Request request, int id,
	                                                   String targetVersion, boolean withPostData,
	                                                   MessagesApi messagesApi,
	                                                   FormFactory formFactory,
	                                                   Call redirect) {
		// A detail-page redirect also enables the tab redirects set by the BTF checks below.
		boolean inDetails = !redirect.equals(routes.Banks.index());
		User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		
		BankSettings bank = BankSettings.getById(id);
		
		// Darf der Benutzer die Bank bearbeiten?
		if (!canUserModifyBank(operatingUser, bank)) {
			// Checked again on execution, not only on the preparation page.
			return redirect(redirect).flashing("error", messages.at("bank.protocolversion.error.noAdmin"));
		}
		
		// Collects warnings and results here. At the end they decide between a plain redirect and
		// the HTD update.
		Map<String, String> flashMap = new HashMap<>();
		// Closing a transaction that was not committed rolls it back in Ebean, so the early
		// returns inside this block change nothing.
		try (Transaction t = DB.beginTransaction()) {
			
			// The admin logger is created early, but it is written to only after the commit.
			AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
			
			// Die Bank gehört zur User-Seite des Admins...
			BankUser bankUser = BankUser.findBankUser(bank, operatingUser);
			// The operator's own link is needed, because HPB and the HTD are run with that user.
			if (bankUser == null) {
				return redirect(redirect).flashing("warning", messages.at("bank.error.bankUserOnly"));
			}
			if (!BankUtils.isReady(bankUser)) {
				return redirect(redirect).flashing("warning", messages.at("bank.error.readyOnly"));
			}
			
			// Stays null unless the hash form was posted. The H002 step then changes only the
			// version, not the digests.
			ProtocolVersionForm hashes = null;
			// The starting version is kept as it was, for the step checks and for the log entry.
			ProtocolVersion currentVersion = ProtocolVersion.getInstance(bank.getProtocolVersion());
			// The version asked for. actualNewVersion may drop below it when users are not ready
			// for H005.
			final ProtocolVersion targetNewVersion = ProtocolVersion.getInstance(targetVersion);
			// Used only in the success message, so that message names the version actually
			// reached.
			ProtocolVersion actualNewVersion = targetNewVersion;
			// Only the POST variant sends the hash form. The GET variant passes false.
			if (withPostData) {
				// Form errors show the version page again, with the requested target and the
				// current version.
				Form<ProtocolVersionForm> form = formFactory.form(ProtocolVersionForm.class).bindFromRequest(request);
				if (form.hasErrors()) {
					return ok(protocolversion.render(bank, currentVersion, targetNewVersion, form, inDetails, Tab.BANK.label, request, messages));
				}
				hashes = form.get();
			}
			
			// Tracks whether anything changed, so the result message can tell a real upgrade from
			// no change.
			boolean protocolVersionChanged = false;
			boolean hashesChanged = false;
			
			// Von H002 auf EBICS 2.4 (H003) umstellen
			if ((currentVersion.compareTo(ProtocolVersion.H002) <= 0)
					&& (targetNewVersion.compareTo(ProtocolVersion.H002) > 0)) {
				// Neue Hashes speichern
				if (hashes != null) {
					// The confirmed hashes become the expected E002 and X002 digests, to be
					// checked against later key downloads.
					bank.setExpectedDigestE002(hashes.getEncHash());
					bank.setExpectedDigestX002(hashes.getAuthHash());
					hashesChanged = true;
				}
				
				// Steps are cumulative. From H002 to H005 this step sets H003, and the later steps
				// raise it further.
				bank.setProtocolVersion(ProtocolVersion.H003.getValue());
				protocolVersionChanged = true;
			}
			
			// Von EBICS 2.4 auf 2.5 (H004) umstellen
			if ((currentVersion.compareTo(ProtocolVersion.H003) <= 0)
					&& (targetNewVersion.compareTo(ProtocolVersion.H003) > 0)) {
				// From H003 or below to above H003 the bank moves to H004, so an H002-to-H004
				// request passes both steps.
				bank.setProtocolVersion(ProtocolVersion.H004.getValue());
				protocolVersionChanged = true;
			}
			
			// Von EBICS 2.5 auf 3.0 umstellen; dafür müssen alle Benutzer der Bank bereit sein
			boolean updateToEbics3 = false;
			// The H005 step runs only when users are ready. Otherwise the bank stays at H004, or
			// at whatever the earlier steps set.
			if ((currentVersion.compareTo(ProtocolVersion.H004) <= 0)
					&& (targetNewVersion.compareTo(ProtocolVersion.H004) > 0)) {
				// Zuerst prüfen, ob die User alle bereit sind!
				List<BankUser> bankUsersNotReadyForH005 = getBankUsersNotReadyForH005(bank);
				// For example H004 to H005 with unready users changes nothing, and the noUpdate
				// warning follows. H003 to H005 in the same case still reaches H004.
				if (!bankUsersNotReadyForH005.isEmpty()) {
					String userNames = bankUsersNotReadyForH005.stream()
							.map(b -> b.getUser().getName())
							.collect(Collectors.joining(", "));
					// The minimum A006 key length for the target version goes into the warning,
					// the same way the preparation page shows it.
					int minKeyLength = new KeyUtil(targetNewVersion).getMinKeyLength(KeyUtil.KeyType.A006);
					String flashMsg = messages.at("bank.protocolversion.usersNotReady",
							bank.getDisplayName(), ProtocolVersion.H005, minKeyLength, userNames);
					Utils.addToFlash(flashMap, "warning", flashMsg);
					// Die höchste zulässige Version ist dann 2.5
					actualNewVersion = ProtocolVersion.H004;
				}
				else {
					// Version and migration are in the same transaction, so a failing migration
					// leaves nothing committed.
					bank.setProtocolVersion(ProtocolVersion.H005.getValue());
					// Wir migrieren alle Daten, die nach EBICS 3.0 nicht mehr so wie vorher gelten...
					Ebics30Migrator migrator = new Ebics30Migrator(bank, BLLoggerPlay.getLogger());
					// Adjusts the bank's stored data to EBICS 3.0 before the bank is saved.
					migrator.migrate();
					protocolVersionChanged = true;
					updateToEbics3 = true;
				}
			}
			
			// Saving and committing happen before logging and before the HPB, so a failing key
			// download does not undo the version change.
			bank.save();
			// Everything after this commit, such as the HPB, the BTF checks and the HTD, runs
			// outside the transaction.
			t.commit();
			
			// Logeinträge erzeugen...
			if (protocolVersionChanged) {
				// The log entry gets the old version. The new one can be read from the bank
				// itself.
				logger.logEbicsVersionChanged(operatingUser, bank, currentVersion.getValue());
			}
			// Logged only when the H002 step stored posted hashes. hashes cannot be null here.
			if (hashesChanged) {
				logger.logBankDigestModified(operatingUser, "E002", bank, hashes.getEncHash());
				logger.logBankDigestModified(operatingUser, "X002", bank, hashes.getAuthHash());
			}
			// The success text names actualNewVersion. For example H003 to H005 with unready users
			// reports H004.
			if (protocolVersionChanged) {
				Utils.addToFlash(flashMap, "success", messages.at("bank.protocolversion.upgrade.success",
						bank.getDisplayName(), actualNewVersion.getValue()));
			} else {
				Utils.addToFlash(flashMap, "warning", messages.at("bank.protocolversion.noUpdate",
						bank.getDisplayName(), currentVersion.getValue(), targetNewVersion.getValue()));
			}

			// Wenn auf EBICS 3.0 aktualisiert wurde, werden die Bankschlüssel neu geholt
			// und die Abholarten auf BTF geprüft
			if (updateToEbics3) {
				// A fresh handler for the new key download. It gets the found and expected digests
				// if they differ.
				AcceptHashesHandler acceptHashes = new AcceptHashesHandler();
				// Bank keys are fetched again right after the switch, because EBICS 3.0 may bring
				// different keys.
				try {
					// Bankschlüssel per HPB neu holen
					updateHPB(bankUser, acceptHashes);
				} catch (DifferingKeyDigestException e) {
					// Lösung: der Digest wird gleich angezeigt, sodass der Admin den
					// Key übernehmen kann
					BLLoggerPlay.error(e.getMessage());
					// A differing digest shows the confirmation page at once, with the messages so
					// far. The version change is already committed.
					UpdateBankKeysForm formValues = new UpdateBankKeysForm();
					formValues.setHandlerForBank(id, acceptHashes);
					Form<UpdateBankKeysForm> updateBankKeysForm = formFactory.form(UpdateBankKeysForm.class).fill(formValues);
					// Confirming on that page goes through updateBankKeys, which then runs the
					// HTD.
					return ok(updateBankKeys.render(
							Collections.singletonList(bank), String.valueOf(id), updateBankKeysForm,
							inDetails, flashMap, Tab.BANK.label, request, messages));
				} catch (GeneralSecurityException | IOException | EbicsException e) {
					// Other download errors are flashed. The error level then skips the HTD update
					// at the end.
					BLLoggerPlay.error("An error occurred while updating bank access " + bank.getDisplayName() + ":", e);
					String error = messages.at("bank.error.whileFetchingHTD", bank.getDisplayName()) + " " + e;
					String flashKey = "error";
					if (e instanceof EbicsException) {
						error = BankingApiMessages.getErrorMessageWeb(e, messages.lang().locale());
						flashKey = "HTMLerror";
					}
					Utils.addToFlash(flashMap, flashKey, error);
				}
				
				// Each stored fetch type that is not a BTF string gets a warning with its
				// localized kind. In a detail view the redirect goes to the matching tab, and the
				// last failing check decides which tab that is.
				CMBank cmBank = CMBank.get(bank);
				// An empty or null fetch type means that download kind is not set up and is not
				// checked.
				String statementFetchType = cmBank.getStatementFetchType();
				if (statementFetchType != null && !statementFetchType.isEmpty() &&
						!BTFTranslator.isBTFString(statementFetchType)) {
					String type = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatements");
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingBtf", statementFetchType, type));
					// Statement kinds point to the "statements" tab, PDF documents to "bka", and
					// notifications to "notifications".
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "statements");
					}
				}
				String adviceFetchType = cmBank.getAdviceFetchType();
				if (adviceFetchType != null && !adviceFetchType.isEmpty() &&
						!BTFTranslator.isBTFString(adviceFetchType)) {
					String type = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.advices");
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingBtf", adviceFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "statements");
					}
				}
				String creditAdvicesForSepaInstantCreditTransfersFetchType = cmBank.getCreditAdviceFetchType();
				if (creditAdvicesForSepaInstantCreditTransfersFetchType != null && !creditAdvicesForSepaInstantCreditTransfersFetchType.isEmpty() &&
						!BTFTranslator.isBTFString(creditAdvicesForSepaInstantCreditTransfersFetchType)) {
					String type = de.garvovio.banking.mt940.Messages.getString(messages.lang().locale(), "CMBankPropertyPage.creditAdvicesForSepaInstantCreditTransfers");
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingBtf", creditAdvicesForSepaInstantCreditTransfersFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "statements");
					}
				}
				String batchedTransactionFilesFetchType = cmBank.getC54FetchType();
				if (batchedTransactionFilesFetchType != null && !batchedTransactionFilesFetchType.isEmpty() &&
						!BTFTranslator.isBTFString(batchedTransactionFilesFetchType)) {
					String type = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.batchedTransactionFiles");
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingBtf", batchedTransactionFilesFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "statements");
					}
				}
				String bkaFetchType = cmBank.getBkaFetchType();
				if (bkaFetchType != null && !bkaFetchType.isEmpty() &&
						!BTFTranslator.isBTFString(bkaFetchType)) {
					String type = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.pdfStatements");
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingBtf", bkaFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "bka");
					}
				}
				String bkiFetchType = cmBank.getBkiFetchType();
				if (bkiFetchType != null && !bkiFetchType.isEmpty() &&
						!BTFTranslator.isBTFString(bkiFetchType)) {
					String type = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.otherPdfDocuments");
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingBtf", bkiFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "bka");
					}
				}


				// Notification fetch types are checked the same way as the bank's fetch types.
				// They run after those, so a failing notification check moves the detail redirect
				// to the notifications tab.
				NotificationSettings notificationsHandler = NotificationSettings.getForBank(bank);
				String notificationsSepaTransferFetchType = notificationsHandler.getFetchTypeForCreditNotifications();
				if (notificationsSepaTransferFetchType != null && !notificationsSepaTransferFetchType.isEmpty() &&
						!BTFTranslator.isBTFString(notificationsSepaTransferFetchType)) {
					String type = messages.at(
							"bankdetails.notifications.notificationsFor",
							messages.at("bankdetails.notifications.sepaTransfers"));
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingBtf", notificationsSepaTransferFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "notifications");
					}
				}
				String notificationsSepaInstantTransferFetchType = notificationsHandler.getFetchTypeForInstantNotifications();
				if (notificationsSepaInstantTransferFetchType != null && !notificationsSepaInstantTransferFetchType.isEmpty() &&
						!BTFTranslator.isBTFString(notificationsSepaInstantTransferFetchType)) {
					String type = messages.at(
							"bankdetails.notifications.notificationsFor",
							messages.at("bankdetails.notifications.sepaInstantTransfers"));
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingBtf", notificationsSepaInstantTransferFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "notifications");
					}
				}
				String notificationsSepaDebitFetchType = notificationsHandler.getFetchTypeForDebitNotifications();
				if (notificationsSepaDebitFetchType != null && !notificationsSepaDebitFetchType.isEmpty() &&
						!BTFTranslator.isBTFString(notificationsSepaDebitFetchType)) {
					String type = messages.at(
							"bankdetails.notifications.notificationsFor",
							messages.at("bankdetails.notifications.sepaDebits"));
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingBtf", notificationsSepaDebitFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "notifications");
					}
				}
				String notificationsSepaCallbackFetchType = notificationsHandler.getFetchTypeForCallbackNotifications();
				if (notificationsSepaCallbackFetchType != null && !notificationsSepaCallbackFetchType.isEmpty() &&
						!BTFTranslator.isBTFString(notificationsSepaCallbackFetchType)) {
					String type = messages.at(
							"bankdetails.notifications.notificationsFor",
							messages.at("bankdetails.notifications.sepaCallbacks"));
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingBtf", notificationsSepaCallbackFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "notifications");
					}
				}
				String notificationsSepaForeignFetchType = notificationsHandler.getFetchTypeForForeignNotifications();
				if (notificationsSepaForeignFetchType != null && !notificationsSepaForeignFetchType.isEmpty() &&
						!BTFTranslator.isBTFString(notificationsSepaForeignFetchType)) {
					String type = messages.at(
							"bankdetails.notifications.notificationsFor",
							messages.at("bankdetails.notifications.sepaForeign"));
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingBtf", notificationsSepaForeignFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "notifications");
					}
				}
				// The last check. If any check failed, the redirect now points at the tab of the
				// last failing one.
				String notificationsVopType = notificationsHandler.getFetchTypeForVopNotifications();
				if (notificationsVopType != null && !notificationsVopType.isEmpty() &&
						!BTFTranslator.isBTFString(notificationsVopType)) {
					String type = messages.at(
							"bankdetails.notifications.notificationsFor",
							messages.at("bankdetails.notifications.vop"));
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingBtf", notificationsVopType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "notifications");
					}
				}
			}
		}
		// Any warning or error, such as unready users, a failed HPB or a non-BTF fetch type, stops
		// before the HTD update. The user is redirected with the messages so they can act first.
		if (Utils.hasWarningFlash(flashMap) || Utils.hasErrorFlash(flashMap)) {
			return redirect(redirect).flashing(flashMap);
		} else {
			// Wir aktualisieren die Bankberechtigungen für alle BankUser dieses Benutzers
			// für diese Bank...
			return runHTDUpdate(request, operatingUser , messages, Collections.singletonList(id), flashMap, formFactory, redirect);
		}
	}
	
	/**
	 * Creates one HTD printout per selected bank that has stored HTD data for the operator's link.
	 * A single file is sent as a PDF, several as a ZIP.
	 */
	protected static Result printHTD(User user, Messages messages, List<Integer> ids, Call redirectTo) {
		// Banks are looked up per user, and IDs the user cannot reach are dropped silently.
		List<BankSettings> banks = ids.stream().map(id -> BankSettings.getByIdAndUser(id, user))
				.filter(Objects::nonNull).toList();
		// The error redirect goes to the bank list, not to redirectTo.
		if (banks.isEmpty()) {
    		return redirect(routes.Banks.index()).flashing("error", messages.at("bank.error.noSuchBank"));
		}
		// Only bank users with stored HTD info are kept. Banks without a link or without HTD data
		// are skipped.
		Map<BankUser, BankUserHtdInfo> htdInfoByBankUser = new HashMap<>();
		for (BankSettings bank : banks) {
			BankUser bankUser = BankUser.findBankUser(bank, user);
			// A bank can be visible without an own link, for example for tenant admins, and such
			// banks have no HTD to print.
			if (bankUser == null) {
				continue;
			}
			// The HTD info is read from the database and not downloaded. Nothing is fetched from
			// the bank here.
			BankUserHtdInfo htdInfo = BankUserHtdInfo.findForBankUser(bankUser);
			if (htdInfo != null) {
				htdInfoByBankUser.put(bankUser, htdInfo);
			}
		}
		// The warning gets the number of selected banks that were visible, not how many were
		// skipped.
		if (htdInfoByBankUser.isEmpty()) {
			return redirect(redirectTo).flashing("warning",
					messages.at("bankdetails.htd.notFound", banks.size()));
		}
		try {
			// Files are created one after another. A failure on any of them stops the whole
			// download.
			List<File> fileList = new ArrayList<>();
			for (Map.Entry<BankUser, BankUserHtdInfo> entry : htdInfoByBankUser.entrySet()) {
				// The PDF uses the server's default locale, not the request's language.
				fileList.add(HTDPrinter.printHTD(Locale.getDefault(), user.getName(), entry.getKey(), entry.getValue()));
			}
			// One file is sent as a PDF under its own file name.
			if (fileList.size() == 1) {
				File file = fileList.getFirst();
				return GeneralUtils.supplyWorkspaceFile(file, true, true)
						.as("application/pdf")
						.withHeader(CONTENT_DISPOSITION, GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
			}
			else {
				// Several files go into one ZIP named after the localized "user profile" text.
				// Entry order follows the HashMap and is not fixed.
				return GeneralUtils.supplyZipFile(fileList, true, true)
						.as("application/zip")
						.withHeader(CONTENT_DISPOSITION, GeneralUtils.getFilenameAsHtmlAttachement(
								BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.userProfile") + ".zip"));
			}
		} catch (IOException | PDFException | GeneralSecurityException e) {
			// All creation errors lead to one generic localized message without the exception
			// text.
			return redirect(redirectTo).flashing("error", messages.at("bank.printUserProfile.error"));
		}
	}
	
	/**
	 * Execute the actual protocol upgrade.
	 * 
	 * @param id die Id der Bank, deren Protokoll aktualisiert werden soll
	 * @param targetVersion gibt die neue Version an, z.B. H004
	 */
	public CompletionStage<Result> upgradeProtocolVersionGet(Http.Request request, int id, String targetVersion) {
		// The GET variant sends no hash form, so an upgrade from H002 or below changes only the
		// version.
		return CompletableFuture.supplyAsync(() -> upgradeProtocolVersionPost(request, id,
				targetVersion, false, messagesApi, formFactory, routes.Banks.index()), executionContext.current());
	}

	/**
	 * Execute the actual protocol downgrade.
	 *
	 * @param id die Id der Bank, deren Protokoll geändert werden soll
	 * @param targetVersion gibt die neue Version an, z.B. H004
	 */
	public CompletionStage<Result> downgradeProtocolVersionPost(Http.Request request, int id, String targetVersion) {
		// Runs the downgrade on the execution context, with the bank list as return target.
		return CompletableFuture.supplyAsync(() -> downgradeProtocolVersionPost(request, id,
				targetVersion, messagesApi, formFactory, routes.Banks.index()), executionContext.current());
	}

	/**
	 * Execute the actual protocol downgrade.
	 *
	 * @param id die Id der Bank, deren Protokoll geändert werden soll
	 * @param targetVersion gibt die neue Version an, z.B. H004
	 */
	protected static Result downgradeProtocolVersionPost(Http.Request request, int id, String targetVersion,
	                                                   MessagesApi messagesApi, FormFactory formFactory, Call redirect) {
		// Lowers the protocol version one step at a time in one transaction. After leaving H005 it
		// warns about fetch types that are still in BTF format, and then always runs an HTD
		// update.
		boolean inDetails = !redirect.equals(routes.Banks.index());
		Messages messages = messagesApi.preferred(request);
		User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));

		BankSettings bank = BankSettings.getById(id);

		// Darf der Benutzer die Bank bearbeiten?
		if (!canUserModifyBank(operatingUser, bank)) {
			return redirect(redirect).flashing("error", messages.at("bank.protocolversion.error.noAdmin"));
		}

		// Unlike the upgrade, warnings collected here do not stop the final HTD update.
		Map<String, String> flashMap = new HashMap<>();
		// Set when H005 was left. This turns on the fetch-type checks after the commit.
		boolean downgradedFromH005 = false;
		// Early returns close the transaction without a commit, so nothing is changed.
		try (Transaction t = DB.beginTransaction()) {

			AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());

			// Die Bank gehört zur User-Seite des Admins...
			BankUser bankUser = BankUser.findBankUser(bank, operatingUser);
			if (bankUser == null) {
				return redirect(redirect).flashing("warning", messages.at("bank.error.bankUserOnly"));
			}
			if (!BankUtils.isReady(bankUser)) {
				return redirect(redirect).flashing("warning", messages.at("bank.error.readyOnly"));
			}

			// The current version is read from the stored code before any change.
			ProtocolVersion currentVersion = ProtocolVersion.getInstance(bank.getProtocolVersion());
			final ProtocolVersion targetNewVersion = ProtocolVersion.getInstance(targetVersion);

			boolean protocolVersionChanged = false;

			// Von EBICS 3.0 auf 2.5 umstellen
			if ((currentVersion.compareTo(ProtocolVersion.H005) >= 0)
					&& (targetNewVersion.compareTo(ProtocolVersion.H005) < 0)) {
					// H005 always goes to H004 first. The next step may lower it to H003, so H005
					// to H003 ends at H003.
					bank.setProtocolVersion(ProtocolVersion.H004.getValue());
					protocolVersionChanged = true;
					downgradedFromH005 = true;
			}

			// Von EBICS 2.5 auf 2.4 umstellen
			if ((currentVersion.compareTo(ProtocolVersion.H004) >= 0)
					&& (targetNewVersion.compareTo(ProtocolVersion.H004) < 0)) {
				// From H004 or above to below H004 the bank moves to H003, whether it came from
				// H004 directly or from H005 through the step above.
				bank.setProtocolVersion(ProtocolVersion.H003.getValue());
				protocolVersionChanged = true;
			}

			// Saved and committed before logging and before the checks, so the change stays even
			// if the HTD fails later.
			bank.save();
			t.commit();

			// Logeinträge erzeugen...
			if (protocolVersionChanged) {
				// As with the upgrade, the log gets the old version value.
				logger.logEbicsVersionChanged(operatingUser, bank, currentVersion.getValue());
				Utils.addToFlash(flashMap, "success", messages.at("bank.protocolversion.downgrade.success",
						bank.getDisplayName(), targetNewVersion.getValue()));
			} else {
				// A target at or above the current version changes nothing. The warning names both
				// versions, and the method then ends with that redirect.
				Utils.addToFlash(flashMap, "warning", messages.at("bank.protocolversion.noUpdate",
						bank.getDisplayName(), currentVersion.getValue(), targetNewVersion.getValue()));
			}

		}
		// Only the noUpdate warning can be in the map here, so a real downgrade always goes on to
		// the checks and the HTD update.
		if (Utils.hasWarningFlash(flashMap) || Utils.hasErrorFlash(flashMap)) {
			return redirect(redirect).flashing(flashMap);
		} else {
			// Fetch types still in BTF format no longer fit below EBICS 3.0 and get warnings.
			// These warnings do not stop the HTD update below.
			if (downgradedFromH005) {
				// Auftragsarten auf Gültigkeit prüfen
				CMBank cmBank = CMBank.get(bank);
				// The checks mirror the upgrade but test the opposite way: a set fetch type is
				// flagged when it is a BTF string.
				String statementFetchType = cmBank.getStatementFetchType();
				if (statementFetchType != null && !statementFetchType.isEmpty() &&
						BTFTranslator.isBTFString(statementFetchType)) {
					String type = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatements");
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingOrderType", statementFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "statements");
					}
				}
				String adviceFetchType = cmBank.getAdviceFetchType();
				if (adviceFetchType != null && !adviceFetchType.isEmpty() &&
						BTFTranslator.isBTFString(adviceFetchType)) {
					String type = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.advices");
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingOrderType", adviceFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "statements");
					}
				}
				String creditAdvicesForSepaInstantCreditTransfersFetchType = cmBank.getCreditAdviceFetchType();
				if (creditAdvicesForSepaInstantCreditTransfersFetchType != null && !creditAdvicesForSepaInstantCreditTransfersFetchType.isEmpty() &&
						BTFTranslator.isBTFString(creditAdvicesForSepaInstantCreditTransfersFetchType)) {
					String type = de.garvovio.banking.mt940.Messages.getString(messages.lang().locale(), "CMBankPropertyPage.creditAdvicesForSepaInstantCreditTransfers");
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingOrderType", creditAdvicesForSepaInstantCreditTransfersFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "statements");
					}
				}
				String batchedTransactionFilesFetchType = cmBank.getC54FetchType();
				if (batchedTransactionFilesFetchType != null && !batchedTransactionFilesFetchType.isEmpty() &&
						BTFTranslator.isBTFString(batchedTransactionFilesFetchType)) {
					String type = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.batchedTransactionFiles");
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingOrderType", batchedTransactionFilesFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "statements");
					}
				}
				String bkaFetchType = cmBank.getBkaFetchType();
				if (bkaFetchType != null && !bkaFetchType.isEmpty() &&
						BTFTranslator.isBTFString(bkaFetchType)) {
					String type = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.pdfStatements");
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingOrderType", bkaFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "bka");
					}
				}
				String bkiFetchType = cmBank.getBkiFetchType();
				if (bkiFetchType != null && !bkiFetchType.isEmpty() &&
						BTFTranslator.isBTFString(bkiFetchType)) {
					String type = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.otherPdfDocuments");
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingOrderType", bkiFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "bka");
					}
				}


				// Notification fetch types are checked after the bank fetch types, so a failing
				// notification check sets the detail redirect last.
				NotificationSettings notificationsHandler = NotificationSettings.getForBank(bank);
				String notificationsSepaTransferFetchType = notificationsHandler.getFetchTypeForCreditNotifications();
				if (notificationsSepaTransferFetchType != null && !notificationsSepaTransferFetchType.isEmpty() &&
						BTFTranslator.isBTFString(notificationsSepaTransferFetchType)) {
					String type = messages.at(
							"bankdetails.notifications.notificationsFor",
							messages.at("bankdetails.notifications.sepaTransfers"));
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingOrderType", notificationsSepaTransferFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "notifications");
					}
				}
				String notificationsSepaInstantTransferFetchType = notificationsHandler.getFetchTypeForInstantNotifications();
				if (notificationsSepaInstantTransferFetchType != null && !notificationsSepaInstantTransferFetchType.isEmpty() &&
						BTFTranslator.isBTFString(notificationsSepaInstantTransferFetchType)) {
					String type = messages.at(
							"bankdetails.notifications.notificationsFor",
							messages.at("bankdetails.notifications.sepaInstantTransfers"));
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingOrderType", notificationsSepaInstantTransferFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "notifications");
					}
				}
				String notificationsSepaDebitFetchType = notificationsHandler.getFetchTypeForDebitNotifications();
				if (notificationsSepaDebitFetchType != null && !notificationsSepaDebitFetchType.isEmpty() &&
						BTFTranslator.isBTFString(notificationsSepaDebitFetchType)) {
					String type = messages.at(
							"bankdetails.notifications.notificationsFor",
							messages.at("bankdetails.notifications.sepaDebits"));
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingOrderType", notificationsSepaDebitFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "notifications");
					}
				}
				String notificationsSepaCallbackFetchType = notificationsHandler.getFetchTypeForCallbackNotifications();
				if (notificationsSepaCallbackFetchType != null && !notificationsSepaCallbackFetchType.isEmpty() &&
						BTFTranslator.isBTFString(notificationsSepaCallbackFetchType)) {
					String type = messages.at(
							"bankdetails.notifications.notificationsFor",
							messages.at("bankdetails.notifications.sepaCallbacks"));
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingOrderType", notificationsSepaCallbackFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "notifications");
					}
				}
				String notificationsSepaForeignFetchType = notificationsHandler.getFetchTypeForForeignNotifications();
				if (notificationsSepaForeignFetchType != null && !notificationsSepaForeignFetchType.isEmpty() &&
						BTFTranslator.isBTFString(notificationsSepaForeignFetchType)) {
					String type = messages.at(
							"bankdetails.notifications.notificationsFor",
							messages.at("bankdetails.notifications.sepaForeign"));
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingOrderType", notificationsSepaForeignFetchType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "notifications");
					}
				}
				String notificationsVopType = notificationsHandler.getFetchTypeForVopNotifications();
				if (notificationsVopType != null && !notificationsVopType.isEmpty() &&
						BTFTranslator.isBTFString(notificationsVopType)) {
					String type = messages.at(
							"bankdetails.notifications.notificationsFor",
							messages.at("bankdetails.notifications.vop"));
					Utils.addToFlash(flashMap, "warning",
							messages.at("bank.error.noMatchingOrderType", notificationsVopType, type));
					if (inDetails) {
						redirect = routes.BankDetails.index(bank.getBankId(), "notifications");
					}
				}
			}
			// Wir aktualisieren die Bankberechtigungen für alle BankUser dieses Benutzers
			// für diese Bank...
			return runHTDUpdate(request, operatingUser , messages, Collections.singletonList(id), flashMap, formFactory, redirect);
		}
	}

	private static void updateHPB(BankUser bankUser, AcceptHashesHandler acceptHashes) throws GeneralSecurityException, IOException, EbicsException {
		// The worker is created with the hash handler before the keys are cleared. The handler
		// collects digests if the downloaded keys do not match the expected ones.
		EbicsWorker w = EbicsUtil.getEbicsWorker(bankUser, DatabaseToken.getInstance(bankUser, null), acceptHashes);
		// All four bank keys are cleared only on the in-memory bank object, so the following key
		// request has no stored key to use. This method does not save anything.
		bankUser.getBank().setE001Key(null);
		bankUser.getBank().setE002Key(null);
		bankUser.getBank().setX001Key(null);
		bankUser.getBank().setX002Key(null);
		// Asking for the encryption key makes the session get the bank keys again, through HPB as
		// the call sites describe. A digest mismatch surfaces as DifferingKeyDigestException to
		// the callers.
		w.getEbicsSession().getBankEncrKey();
	}
	
	public CompletionStage<Result> upgradeProtocolVersionPost(Http.Request request, int id, String targetVersion) {
		// The POST variant reads the hash form, which upgrades from H002 or below need.
		return CompletableFuture.supplyAsync(() -> upgradeProtocolVersionPost(request, id, targetVersion,
				true, messagesApi, formFactory, routes.Banks.index()), executionContext.current());
	}

	/**
	 * Creates a new bank based on license settings.
	 */
	public Result createBankFromLicense(Http.Request request) {
		// No known bank is preset. The form is filled from the license instead.
		return createBank(request, null, true);
	}

	/**
	 * Builds the new-bank form. It can be filled from the known-bank catalogue and from license
	 * data, and every user of the operator's manageable tenants is ticked for assignment.
	 */
	private Result createBank(Http.Request request, String bankName, boolean fromLicense) {
		Messages messages = messagesApi.preferred(request);
		User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));

		// Checked before any form is built, as in saveNewBank.
		if (!canUserCreateBanks(operatingUser)) {
			return redirect(routes.Banks.index()).flashing("error", messages.at("bank.create.noadmin"));
		}
		NewBankForm bankForm = new NewBankForm();
		// A known-bank name pre-fills the connection data from the catalogue.
		if (bankName != null) {
			bankForm.fillFromKnownBank(bankName);
		}
		if (fromLicense) {
			try {
				// License data that cannot be read sends the user back to the list with a
				// localized HTML error.
				bankForm.fillFromLicenseInfo(operatingUser);
			} catch (IOException e) {
				return redirect(routes.Banks.index()).flashing("HTMLerror", Utils.getLocalizedMessage(e, messages));
			}
		}
		// INI starts right after saving only for non-local users. Local users get false here.
		bankForm.startIni = !operatingUser.isLocalUser();
		// Creating the default fetch schedule is preselected.
		bankForm.createFetchSchedule = true;
		// Admins get users of all tenants, others only users of the tenants they manage. Every one
		// of them is preselected.
		for (User u : User.getAllForTenants(operatingUser.getManageableTenants(), operatingUser.isAdmin())) {
			bankForm.users.put(u.getId(), true);
		}
		Form<NewBankForm> form = formFactory.form(NewBankForm.class).fill(bankForm);
		// The last argument picks the open tab. 0 is the first tab.
		return ok(newbank.render(form, false, request, messages, 0));
	}

    public CompletionStage<Result> saveNewBank(Http.Request request) {
    	// The whole save runs on the execution context: validation (possibly with an HEV query),
    	// storing the bank, an optional scheduler, and the INI redirect.
    	return CompletableFuture.supplyAsync(() -> {
	    	Messages messages = messagesApi.preferred(request);
			User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
			
			// Rights are checked again when saving, not only when the form is shown.
			if (!canUserCreateBanks(operatingUser)) {
	    		return redirect(routes.Banks.index()).flashing("error", messages.at("bank.create.noadmin"));
	    	}
			Map<String, String> flashMap = new HashMap<>();
	    	Form<NewBankForm> form = formFactory.form(NewBankForm.class).bindFromRequest(request);
			// The form's own validation runs only after binding succeeded, because form.get()
			// throws when there are errors.
			if (!form.hasErrors()) {
				form = form.get().validate(form, operatingUser, messages);
			}
			// Marks a failed HEV query during validation. The form is then shown again with the
			// tab of the second step open.
			boolean hasHevError = false;
			// An HEV failure is stored as errors under the key "hev_fetch_failed". It is treated
			// as a problem the user may choose to ignore, not as a hard error.
			if (!form.errors("hev_fetch_failed").isEmpty()) {
				hasHevError = true;
				// Da es hier ein Problem, aber kein Fehler ist, entfernen wir
				// diesen aus den Form-Errors...
				List<ValidationError> hevErrors = form.errors("hev_fetch_failed");
				// discardingErrors() is needed to read the ignore checkbox, because get() on a
				// form with errors throws.
				if (form.discardingErrors().get().ignoreHevError) {
					// Wir erzeugen eine Kopie der nicht-hev-Fehler
					List<ValidationError> remainingErrors = new ArrayList<>(form.errors());
					// Only the HEV errors are removed. All other validation errors are added back
					// one by one below.
					remainingErrors.removeAll(hevErrors);
					
					// Fehler löschen und nach und nach wieder anfügen
					form = form.discardingErrors();
					// Errors are added back in their original order, so with no other errors left
					// the form becomes valid.
					for (ValidationError error : remainingErrors) {
						form = form.withError(error);
					}
				} else {
					// Without the ignore choice, the first HEV message becomes a global error and
					// the protocol-version field is marked.
					form = form.withGlobalError(hevErrors.getFirst().message());
					// Marks the protocol-version field, so the user sees where to check the
					// version or choose to ignore the HEV failure.
					form = form.withError("protocolVersion", "bank.create.hevError");
				}
			}
			if (form.hasErrors()) {
				// Tab 1 is opened for HEV problems and tab 0 for all others.
				int openTab = hasHevError ? 1 : 0;
				return ok(newbank.render(form, hasHevError, request, messages, openTab));
			}
			
			// The bank is stored first. A failure while creating the scheduler afterwards leaves
			// the bank in place.
			BankSettings bank = form.get().storeBank(operatingUser);
			Utils.addToFlash(flashMap, "success", messages.at("bank.created"));
			
			// A default statement schedule is created for the new bank when the form asks for it.
			if (form.get().createFetchSchedule) {
				try {
					// The fields hold fixed values: year "-", days "2-6", hour "6", minute "00",
					// and no repeat interval. The task type is the statements pre-scheduler class
					// name, and no login user is set.
					Scheduler scheduler = new Scheduler();
					scheduler.setBank(bank);
					scheduler.setLoginUser(null);
					scheduler.setOrderOrFileType(StatementsPreScheduler.class.getName());
					scheduler.setYear("-");
					scheduler.setDays("2-6");
					scheduler.setHour("6");
					scheduler.setMinute("00");
					scheduler.setInterval(Scheduler.Interval.NONE);
					// The scheduler is saved before the admin log entry and the cluster update, so
					// both refer to a stored record.
					scheduler.save();
					new AdminLogger(BLLoggerAdmin.getLogger()).logSchedulerCreated(operatingUser, scheduler);
					
					// Den Cluster über den neuen Scheduler informieren
					clusterFetchScheduler.updateScheduler(scheduler);
					// Success is reported only after save, logging and the cluster update all
					// worked. Any exception becomes an HTML error flash instead.
					Utils.addToFlash(flashMap, "success",
							messages.at("fetchschedule.createdForBank"));
				} catch (Exception e) {
					// The failure is flashed as HTML with the localized exception text, and the
					// saved bank stays.
					Utils.addToFlash(flashMap, "HTMLerror", 
							messages.at("fetchschedule.error.cannotCreate", Utils.getLocalizedMessage(e, messages)));
				}
			}
			// Both conditions must hold: the operator's ID is in the users map and its value is
			// true.
			boolean isOperatorAssignedToBank = (form.get().users.containsKey(operatingUser.getId()) && form.get().users.get(operatingUser.getId()));
			// INI goes to the reIni page only when the operator has a link to the new bank.
			// Otherwise there would be no bank user to initialise.
			if (form.get().startIni && isOperatorAssignedToBank) {
				return redirect(routes.Banks.reIniGet(bank.getBankId())).flashing(flashMap);
			}
			return redirect(routes.Banks.index()).flashing(flashMap);
    	}, executionContext.current());
    }
    
    /**
     * Prüft das Passwort des Form auf Korrektheit.
     * @param form Die Form, in der sich das Passwort befindet
     * @param user der Benutzer des Passwort
     * @param locale die Locale für die Fehlermeldungen
     * @return das Form mit Passwort-Fehlern wenn das Passwort nicht korrekt ist, sonst das Form ohne die Passwort-Fehler
     */
	private static <T extends PasswordForm> Form<T> checkPassword(Form<T> form, User user, Locale locale) {
		// The password is checked only when the form has no other errors. A form that already has
		// errors comes back unchanged.
		if (!form.hasErrors()) { // Wenn in dieser Form kein Fehler ist, dann überprüfen wir das Passwort
			// Returns a form with password errors on failure. Callers read isUserLocked from it to
			// tell a locked account apart from a plain wrong password.
			form = form.get().checkPassword(form, user, PasswordForm.PasswordType.EBICS_PASSWORD, locale);
		}
		return form;
	}

    /**
     * Führt die Ermittlung der Protokollversion des angegebenen Systems (aus dem Formular)
     * durch und passt das Formular entsprechend an.
     * 
     * @param request die FormData-Anfrage
     * @return Die Schritt-2-Seite mit aktualisierter Protokollversion
     */
    public Result determineProtocolVersion(Http.Request request) {
		// Asks the entered server by HEV for its protocol versions and preselects the highest one
		// the client allows. Errors show the first step again, and success shows the second step
		// (tab 1).
		Messages messages = messagesApi.preferred(request);
		User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
		// Only users who may create banks may trigger an HEV query to any address.
		if (!canUserCreateBanks(operatingUser)) {
			return redirect(routes.Banks.index()).flashing("error", messages.at("bank.create.noadmin"));
		}
        // Bound without failing on errors. Only the url and hostId fields are read.
        Form<NewBankForm> form = formFactory.form(NewBankForm.class).bindFromRequest(request);
        URL url;
        EbicsHEVResponse hev = null;
        try {
        	// An absent URL gives null. A malformed one throws URISyntaxException,
        	// MalformedURLException or IllegalArgumentException, which all become a field error on
        	// url.
        	url = form.field("url").value().isPresent() ? new URI(form.field("url").value().get()).toURL() : null;
        	String hostId = form.field("hostId").value().isPresent() ? form.field("hostId").value().get() : null;
        	// An empty host ID is allowed. A non-empty one must match the EBICS 2.4 host ID
        	// pattern. An invalid ID only adds a field error, and the HEV query is still sent.
        	if (hostId != null && !hostId.isEmpty() && !StringUtils.check(hostId, RegularExpressions.EBICS_V24_HOST_ID)) {
        		form = form.withError("hostId", "bankdetails.hostid.invalid");
        	}
        	// A new HTTP engine per call. null means the server answered without usable version
        	// data.
        	hev = EbicsSession.getEbicsVersions(url, hostId, new EbicsHttpEngineImpl());
        	if (hev == null) {
        		form = form.withGlobalError("ini.protocolVersion.determine.error");
        	}
        } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
        	// All URL parsing failures get the same localized invalid-URL message on the url
        	// field.
        	form = form.withError("url", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.invalidUrl"));
		} catch (IOException | EbicsException e) {
			// EBICS errors are logged with their message only, I/O errors with the full stack
			// trace. Both end up as a global error.
			if (e instanceof EbicsException) {
				BLLoggerPlay.error("An error occurred checking the EBICS URL: " + e.getMessage());
			} else {
				BLLoggerPlay.error("An error occurred checking the EBICS URL!", e);
			}
			// The global message joins the generic determine error with the localized exception
			// text.
			form = form.withGlobalError(messages.at("ini.protocolVersion.determine.error") + ": " + Utils.getLocalizedMessage(e, messages));
		}
        // Any field or global error shows the first step again (tab 0). If only field errors
        // exist, a generic global message is added so the page shows an overview.
        if (form.hasErrors() || form.hasGlobalErrors()) {
        	if (!form.hasGlobalErrors()) {
        		form = form.withGlobalError("general.formerror");
        	}
        	return ok(newbank.render(form, false, request, messages, 0));
        }
        // Alle erlaubten Versionen sammeln, die der Server unterstützt
        List<String> supportedVersions = new ArrayList<>();
        // Only allowed versions (H004, H005) are offered, even when the server also speaks H003.
        Map<String, String> clientVersions = protocolVersionsMap(true);
        for (String version : clientVersions.keySet()) {
        	// hev cannot be null here, because a null hev added a global error and returned above.
        	if (hev != null && hev.can(ProtocolVersion.getInstance(version))) {
        		supportedVersions.add(version);
        	}
        }
        
        // Höchste Version finden als String-Sort
        String highestVersionString = supportedVersions.stream().sorted().reduce((s1, s2) -> s2).orElse(null);
        // No overlap between client and server versions is shown as a global error on the second
        // step.
        if (highestVersionString == null) {
        	form = form.withGlobalError("ini.protocolVersion.determine.error");
        }
        else {
        	// The highest version is chosen by string sort, which works because all codes share
        	// the "H" prefix and have the same length. For example ["H004", "H005"] gives "H005".
        	ProtocolVersion highestVersion = ProtocolVersion.getInstance(highestVersionString);

        	// Rohdaten kopieren, die neue Version einsetzen und die Form erneut binden.
        	Map<String, String> data = new HashMap<>(form.rawData());
        	// Only protocolVersion is replaced. All other raw input stays as the user entered it.
        	data.put("protocolVersion", highestVersion.getValue());
        	// Binding again makes the field show the chosen version and runs the form's binding
        	// rules once more. The view then renders the result on tab 1.
        	form = form.bind(messages.lang(), null, data);
        }
        return ok(newbank.render(form, false, request, messages, 1));
    }
    
    /**
     * Zeigt die Seite "Schritt 2" mit im wesentlichen bekannten Bankinformationen an.
     * @param bankName der Name der Bank, deren Informationen eingetragen werden sollen
     */
    public Result createBank(Http.Request request, String bankName) {
    	// bankName ist möglicherweise URL-kodiert
    	try {
    		// URL-decoded as UTF-8, so "+" becomes a space and percent escapes are resolved. For
    		// example "My+Bank%C3%A9" becomes "My Banké".
    		if (bankName != null) {
    			// Decoding errors are swallowed, so a badly encoded name is passed on unchanged.
    			bankName = URLDecoder.decode(bankName, StandardCharsets.UTF_8);
    		}
    	} catch (Exception e) {
    		// Dekodierfehler ignorieren
    	}
    	// Not from license data. The known bank's name fills the form instead.
    	return createBank(request, bankName, false);
    }

	/**
	 * Druckt ein HTD-Blatt für die ausgewählten Banken mit der ID IDs.
	 * Bank-IDs, die nicht zu einer existierenden Bank des Benutzers gehören
	 * oder für die sich der Benutzer nicht auf diese Bank bezieht, werden ignoriert.
	 */
	public CompletionStage<Result> printHTD(Http.Request request) {
		// Values taken on the request thread. The PDF and ZIP work runs on the execution context.
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// The selected IDs arrive in the text field and are parsed inside the async block.
		String bankIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request)
				.get().text;
		
		// The bank list is both the return target and the target for errors.
		return CompletableFuture.supplyAsync(() -> 
			printHTD(user, messages, GeneralUtils.getSelectionIds(bankIds), 
				routes.Banks.index()), executionContext.current());
	}
}

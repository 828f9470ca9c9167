/*
 * Acts as one EBICS subscriber (user, partner and bank at once) that downloads a
 * semicolon-separated customer and user list from an EBICS server and mirrors it into the local
 * database as tenants, bank settings, directory scanners, users and bank users. The form
 * constructor generates fresh keys; initialize then sends INI and HIA, writes the properties
 * config file with keys and state INITIALIZED, and prints the initialisation letter. The file
 * constructor rebuilds the same object from that file, including the bank key ids added by
 * setBankKeys. loadData, also reached through run, performs the sync in one transaction and on its
 * first success after initialization moves the stored state to DONE.
 */
package controllers.branding.geva;

import controllers.Setup;
import controllers.branding.geva.GevaEbicsUserLoader.SetupState;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.DirectoryScanner;
import de.garvovio.banking.database.vo.License;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.bcs.appetizer.HIALetter;
import de.garvovio.ebics.client.EbicsBank;
import de.garvovio.ebics.client.EbicsHttpEngineImpl;
import de.garvovio.ebics.client.EbicsPartner;
import de.garvovio.ebics.client.EbicsSession;
import de.garvovio.ebics.client.EbicsUser;
import de.garvovio.ebics.client.FileTransfer;
import de.garvovio.ebics.client.KeyManagement;
import de.garvovio.ebics.schema.orders.HPDResponseOrderData;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.response.InvalidOrderDataFormatException;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.security.jce.Provider;
import de.garvovio.util.HexTool;
import de.garvovio.zkasecurity.A006PrivateKey;
import de.garvovio.zkasecurity.E002PrivateKey;
import de.garvovio.zkasecurity.X002PrivateKey;

import io.ebean.Transaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import models.GevaSetupForm;

class GevaEbicsUser implements EbicsUser, EbicsPartner, EbicsBank, Runnable {

	/**
	 * Every bank gets one directory scanner per entry here: new banks get all four, existing banks
	 * get whichever are missing.
	 */
	private static final List<String> ORDER_TYPES_FOR_UPLOAD = Arrays.asList(new String[] { "CCT", "CDD", "AZV", "CCU" });

	/**
	 * Base folder for scanner directories, overridable by the system property;
	 * createDirectoryScanner appends the bank id and order type.
	 */
	private static final String DIRECTORY_PATH = System.getProperty("bl.geva.exportpath", "/srv/TRANSFER/interface/tmp");

	private final URL url;
	private final String hostId;
	private final String customerId;

	private final String userId;

	private final String orderType;

	private final int refreshInterval;

	private final File configFile;

	private final A006PrivateKey a006PrivateKey;

	private final E002PrivateKey e002PrivateKey;

	private final X002PrivateKey x002PrivateKey;

	/**
	 * Bank public keys stay null until setBankKeys runs or the key ids stored in the config file
	 * resolve in the database; the VO twins are the persisted entities assigned to newly created
	 * BankSettings.
	 */
	private RSAPublicKey encryptionKeyBank;

	private de.garvovio.banking.database.vo.RSAPublicKey encryptionKeyBankVO;

	private RSAPublicKey authenticationKeyBank;

	private de.garvovio.banking.database.vo.RSAPublicKey authenticationKeyBankVO;

	/**
	 * Passed unchanged to every user that loadData creates.
	 */
	private final byte[] encryptionKey;

	private final License license;

	/**
	 * START from the form constructor, read from STATE by the file constructor, INITIALIZED after
	 * initialize, DONE after the first successful loadData that follows.
	 */
	private SetupState setupState;

	/**
	 * Generates new keys (A006 with 2048 bits) and leaves the bank keys null, so initialize and
	 * setBankKeys must run before a sync. A malformed url string fails here with
	 * URISyntaxException or a MalformedURLException from toURL.
	 */
	GevaEbicsUser(GevaSetupForm p_gevaSetupForm, File p_configFile, License p_license, byte[] p_encryptionKey) throws GeneralSecurityException, IOException, URISyntaxException {
		setupState = SetupState.START;
		a006PrivateKey = new A006PrivateKey(2048, null);
		e002PrivateKey = new E002PrivateKey(p_gevaSetupForm.userId, null);
		x002PrivateKey = new X002PrivateKey(p_gevaSetupForm.userId, null);

		url = new URI(p_gevaSetupForm.url).toURL();
		hostId = p_gevaSetupForm.hostId;
		customerId = p_gevaSetupForm.customerId;
		userId = p_gevaSetupForm.userId;
		orderType = p_gevaSetupForm.orderType;
		refreshInterval = p_gevaSetupForm.refreshInterval;
		configFile = p_configFile;
		license = p_license;
		encryptionKey = p_encryptionKey;
	}

	/**
	 * Reloads the setup written by initialize. A missing REFRESH_INTERVAL fails in
	 * Integer.parseInt with NumberFormatException, and a missing or unknown STATE fails in
	 * SetupState.valueOf.
	 */
	public GevaEbicsUser(File p_configFile, byte[] p_encryptionKey) throws IOException, GeneralSecurityException, URISyntaxException {
		configFile = p_configFile;

		Properties prop = new Properties();
		try(InputStream in = Files.newInputStream(p_configFile.toPath())) {
			prop.load(in);
		}

		url = new URI(prop.getProperty("URL")).toURL();
		hostId = prop.getProperty("HOST_ID");
		customerId = prop.getProperty("CUSTOMER_ID");
		userId = prop.getProperty("USER_ID");

		// Private keys are stored as hex text of their PKCS bytes, the same form initialize
		// writes; E002 and X002 are rebuilt with the user id as in the form constructor.
		a006PrivateKey = A006PrivateKey.fromPKCS(HexTool.fromHex(prop.getProperty("A006")), null);
		e002PrivateKey = E002PrivateKey.fromPKCS(HexTool.fromHex(prop.getProperty("E002")), userId, null);
		x002PrivateKey = X002PrivateKey.fromPKCS(HexTool.fromHex(prop.getProperty("X002")), userId, null);

		// The bank key ids are optional because setBankKeys adds them to the file later; if an id
		// no longer resolves, the key stays null.
		if(prop.getProperty("BANK_ENCRYPTION_KEY") != null) {
			encryptionKeyBankVO = DB.find(de.garvovio.banking.database.vo.RSAPublicKey.class, Long.valueOf(prop.getProperty("BANK_ENCRYPTION_KEY")));
			if(encryptionKeyBankVO != null) {
				encryptionKeyBank = Provider.buildKey(encryptionKeyBankVO.getModulo(), encryptionKeyBankVO.getExponent());
			}
		}

		if(prop.getProperty("BANK_AUTHENTICATION_KEY") != null) {
			authenticationKeyBankVO = DB.find(de.garvovio.banking.database.vo.RSAPublicKey.class, Long.valueOf(prop.getProperty("BANK_AUTHENTICATION_KEY")));
			if(authenticationKeyBankVO != null) {
				authenticationKeyBank = Provider.buildKey(authenticationKeyBankVO.getModulo(), authenticationKeyBankVO.getExponent());
			}
		}

		orderType = prop.getProperty("ORDER_TYPE");
		refreshInterval = Integer.parseInt(prop.getProperty("REFRESH_INTERVAL"));
		setupState = SetupState.valueOf(prop.getProperty("STATE"));

		license = License.findById(prop.getProperty("LICENSE"));
		encryptionKey = p_encryptionKey;
	}

	/**
	 * Downloads the configured order type into memory, parses it, then reconciles the database;
	 * lines are read in full before any database write starts.
	 */
	public void loadData() throws IOException, EbicsException {
		EbicsHttpEngineImpl ebicsHttpEngine = new EbicsHttpEngineImpl();
		EbicsSession session = new EbicsSession(this, ebicsHttpEngine);
		FileTransfer ft = new FileTransfer(session);
		ByteArrayOutputStream memory = new ByteArrayOutputStream();
		ft.fetchFile(new OrderType(orderType), null, null, memory);

		Map<String, String> customerNames = new HashMap<>();
		Map<String, Set<String>> allUsers = new HashMap<>();

		// Each line needs at least three fields: customer id, customer name and user id, with
		// extra fields ignored; fewer fields throw ArrayIndexOutOfBoundsException before anything
		// is written. Example: "47;Foo;U1" and "47;Foo AG;U2" give customerNames {47=Foo AG} (last
		// name wins) and allUsers {47=[U1, U2]}.
		Scanner scanner = new Scanner(new ByteArrayInputStream(memory.toByteArray()));
		while(scanner.hasNext()) {
			String[] blocks = scanner.nextLine().split(";");

			String customerId = blocks[0];
			String customerName = blocks[1];
			customerNames.put(customerId, customerName);

			String userId = blocks[2];
			Set<String> users = allUsers.computeIfAbsent(customerId, k -> new HashSet<>());
			users.add(userId);
		}
		scanner.close();

		// All database changes share one transaction that commits only at the end; an exception
		// closes it uncommitted, although directories already created on disk remain.
		try(Transaction transaction = DB.beginTransaction()) {
			// Standard-Einstellungen für die Verwaltungs Anwendung
			DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, null);
			// Global defaults for the banking application, rewritten on every sync; a second store
			// follows for the transfer application.
			preferenceStore.setValue(PreferenceConstants.PASSWORD_CHANGE_IN_DAYS, 0);
			preferenceStore.setValue(PreferenceConstants.PASSWORD_CHECK_HISTORY, 12);
			preferenceStore.setValue(PreferenceConstants.PASSWORD_MIN_LENGTH, 10);
			preferenceStore.setValue(PreferenceConstants.PASSWORD_NEED_LETTER, true);
			preferenceStore.setValue(PreferenceConstants.PASSWORD_NEED_LOWER, true);
			preferenceStore.setValue(PreferenceConstants.PASSWORD_NEED_NUMBER, true);
			preferenceStore.setValue(PreferenceConstants.PASSWORD_NEED_SPECIAL, true);
			preferenceStore.setValue(PreferenceConstants.PASSWORD_NEED_UPPER, true);
			preferenceStore.setValue(PreferenceConstants.DS_CLEAN_UP, true);
			preferenceStore.setValue(PreferenceConstants.DS_CLEAN_REJECTED, true);
			preferenceStore.setValue(PreferenceConstants.DS_CLEAN_REJECTED_AGE, 180);
			preferenceStore.setValue(PreferenceConstants.DS_CLEAN_REJECTED_UNIT, 0);
			preferenceStore.setValue(PreferenceConstants.DS_CLEAN_SIGNED, true);
			preferenceStore.setValue(PreferenceConstants.DS_CLEAN_SIGNED_AGE, 180);
			preferenceStore.setValue(PreferenceConstants.DS_CLEAN_SIGNED_UNIT, 0);
			preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, null);
			preferenceStore.setValue(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_UP, true);
			preferenceStore.setValue(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_FILES, true);
			preferenceStore.setValue(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_AGE, 180);
			preferenceStore.setValue(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_UNIT, 0);
			preferenceStore.setValue(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_FILES, true);
			preferenceStore.setValue(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_AGE, 180);
			preferenceStore.setValue(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_UNIT, 0);
			preferenceStore.setValue(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_FILES, true);
			preferenceStore.setValue(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_AGE, 180);
			preferenceStore.setValue(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_UNIT, 0);
			preferenceStore.setValue(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL, true);
			preferenceStore.setValue(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_AGE, 180);
			preferenceStore.setValue(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_UNIT, 0);

			List<Tenant> allTenants = Tenant.getAllTenants();
			Set<Tenant> done = new HashSet<>();

			// A tenant belongs to a customer when its name starts with the customer id plus " - ",
			// and the first such tenant wins. Example: customer 47 matches "47 - Foo" but not "471
			// - Bar".
			for(String customerId : allUsers.keySet()) {
				Tenant found = null;
				BankSettings bank = null;
				String name = customerId + " - " + customerNames.get(customerId);

				for(Tenant tenant : allTenants) {
					if(!tenant.getName().startsWith(customerId + " - ")) {
						continue;
					}
					found = tenant;

					// Bank settings are looked up by URL, host id, customer id and tenant; if
					// several exist, the first is used.
					List<BankSettings> banks = BankSettings.findByCustomer(url.toExternalForm(), hostId, customerId, found);
					if(banks != null && !banks.isEmpty()) {
						bank = banks.getFirst();
					}

					// Keeps the tenant name in step with the downloaded customer name, e.g. "47 -
					// Foo" becomes "47 - Foo AG".
					if(!name.equals(found.getName())) {
						found.setName(name);
						found.save();
					}
					break;
				}

				if(found == null) {
					found = new Tenant();
					found.setName(name);
					found.save();
				}

				// A new bank takes whatever bank keys this object holds now, which are null if
				// setBankKeys never ran and the config file has no stored ids.
				if(bank == null) {
					bank = new BankSettings();
					bank.setCountryCode("DE");
					bank.setCustomerId(customerId);
					bank.setDisplayName(name);
					bank.setHostId(hostId);
					bank.setProtocolVersion(ProtocolVersion.H004.getValue());
					bank.setTenant(found);
					bank.setTransferSystem(false);
					bank.setUrl(url.toExternalForm());
					bank.setE002Key(encryptionKeyBankVO);
					bank.setX002Key(authenticationKeyBankVO);
					bank.save();

					for(String orderType : ORDER_TYPES_FOR_UPLOAD) {
						createDirectoryScanner(bank, orderType);
					}
				} else {
					if(!name.equals(bank.getDisplayName())) {
						bank.setDisplayName(name);
						bank.save();
					}

					// Only missing order types get a scanner: the labeled continue skips any type
					// that an existing scanner of this bank already has.
					List<DirectoryScanner> list = DirectoryScanner.findForBank(bank);
					nextOrderType: for(String orderType : ORDER_TYPES_FOR_UPLOAD) {
						for(DirectoryScanner directoryScanner : list) {
							if(directoryScanner.getOrderOrFileType().equals(orderType)) {
								continue nextOrderType;
							}
						}
						createDirectoryScanner(bank, orderType);
					}
				}
				// Tenants not collected here lose all their users after the loop.
				done.add(found);

				// Listed user ids matching an existing user name of this tenant only get their
				// settings refreshed; the rest are created together with a BankUser.
				List<User> users = User.getAllForTenants(Collections.singletonList(found), true);
				Set<User> userDone = new HashSet<>();
				nextUser: for(String userId : allUsers.get(customerId)) {
					for(User user : users) {
						if(user.getName().equals(userId)) {
							userDone.add(user);
							doUserSettings(user);
							continue nextUser;
						}
					}

					// New users are non-admin members of this tenant only, carrying the shared
					// encryption key and license.
					User user = new User();
					user.setName(userId);
					user.setTenants(Collections.singletonList(found));
					user.setEncryptionKey(encryptionKey);
					user.setAdmin(false);
					user.setWebLicense(license);

					user.save();

					// Links the new user to this customer's bank with 2048-bit key lengths,
					// signature version A006, no certificates and state NOT_USED.
					BankUser bankUser = new BankUser();
					bankUser.setBank(bank);
					bankUser.setDefaultUser(userId);
					bankUser.setState(BankUser.UserState.NOT_USED);
					bankUser.setUser(user);
					bankUser.setAuthKeyLength(2048);
					bankUser.setEncrKeyLength(2048);
					bankUser.setSigKeyLength(2048);
					bankUser.setSignatureVersion(SignatureVersion.A006.getValue());
					bankUser.setWithCerts(false);

					bankUser.save();

					doUserSettings(user);
				}

				// Users of this tenant absent from the downloaded list are deleted.
				users.removeAll(userDone);
				for(User user : users) {
					user.delete(Setup.DELETE_USER_NAME);
				}
			}

			// Users of every tenant without a customer in this download are deleted, though the
			// tenants themselves stay. An empty download therefore deletes the users of all
			// tenants.
			allTenants.removeAll(done);
			for(User user : User.getAllForTenants(allTenants, true)) {
				user.delete(Setup.DELETE_USER_NAME);
			}
			transaction.commit();
		}
		// The count is the number of distinct customer ids, not lines.
		BLLoggerPlay.info("Synchronized " + customerNames.size() + " customers with the EBICS server.");

		// Only the first successful sync after initialize rewrites the file; it reloads it first
		// so the bank key ids and all other entries survive, and changes STATE alone.
		if(setupState.equals(SetupState.INITIALIZED)) {
			Properties prop = new Properties();
			try(InputStream in = Files.newInputStream(configFile.toPath())) {
				prop.load(in);
			}
			prop.setProperty("STATE", SetupState.DONE.name());
			try(OutputStream out = Files.newOutputStream(configFile.toPath())) {
				prop.store(out, null);
			}
			setupState = SetupState.DONE;
		}
	}

	/**
	 * Builds the folder as base + "/" + bank id + "/" + order type, e.g. base + "/12/CCT", so the
	 * bank must already be saved and have its id. A failed mkdirs throws IOException, which aborts
	 * the whole sync transaction.
	 */
	private void createDirectoryScanner(BankSettings p_bank, String p_orderType) throws IOException {
		String suffix = "/" + p_bank.getBankId() + "/" + p_orderType;
		DirectoryScanner directoryScanner = new DirectoryScanner();
		directoryScanner.setBank(p_bank);
		directoryScanner.setDirectory(DIRECTORY_PATH + suffix);
		directoryScanner.setOrderOrFileType(p_orderType);
		directoryScanner.setRegEx("*");
		File dir = new File(directoryScanner.getDirectory());
		if(!dir.isDirectory()) {
			if(!dir.mkdirs()) {
				throw new IOException("Can not create directory: " + directoryScanner.getDirectory());
			}
		}
		DB.save(directoryScanner);
	}

	/**
	 * Per-user settings for the banking and payments applications, applied to every listed user on
	 * each sync, overwriting earlier values.
	 */
	private void doUserSettings(User p_user) {
		DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, p_user);
		preferenceStore.setValue(PreferenceConstants.ALLOW_AWV_RECORDING, false);
		preferenceStore.setValue(PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS, false);
		preferenceStore.setValue(PreferenceConstants.ALLOW_SETTINGS, false);
		preferenceStore.setValue(PreferenceConstants.SALARY_PERMISSIONS, PreferenceConstants.SALARY_PERMISSION.FULL.toString());
		preferenceStore.setValue(PreferenceConstants.DS_SHOW_SIGNATURES, true);

		preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, p_user);
		preferenceStore.setValue(de.garvovio.banking.payments.core.PreferenceConstants.NEW_PAGE_ON_PRINT, false);
	}

	// INI und HIA senden
	public void initialize(File iniFile) throws IOException, EbicsException {
		// INI carries the A006 public key, HIA the E002 and X002 public keys; the config file is
		// written only after both calls return without an exception.
		EbicsHttpEngineImpl ebicsHttpEngine = new EbicsHttpEngineImpl();
		EbicsSession session = new EbicsSession(this, ebicsHttpEngine);
		KeyManagement km = new KeyManagement(session);
		km.sendINI(getSignatureVersion(), a006PrivateKey.getPublicKey(), null);
		km.sendHIA(getEncrPubKey(), null, x002PrivateKey.getPublicKey(), null);

		// A new Properties object replaces the file content, so bank key ids written by an earlier
		// setBankKeys are not carried over.
		Properties prop = new Properties();
		prop.setProperty("URL", getURL().toExternalForm());
		prop.setProperty("HOST_ID", getHostId());
		prop.setProperty("CUSTOMER_ID", getPartnerID());
		prop.setProperty("USER_ID", getUserID());
		prop.setProperty("A006", HexTool.toHex(a006PrivateKey.toPKCS(null)));
		prop.setProperty("E002", HexTool.toHex(e002PrivateKey.toPKCS(null)));
		prop.setProperty("X002", HexTool.toHex(x002PrivateKey.toPKCS(null)));
		prop.setProperty("ORDER_TYPE", orderType);
		prop.setProperty("REFRESH_INTERVAL", String.valueOf(refreshInterval));
		prop.setProperty("STATE", SetupState.INITIALIZED.name());
		// Requires a license; null here throws NullPointerException after INI and HIA were already
		// sent.
		prop.setProperty("LICENSE", license.getId());
		try(OutputStream out = Files.newOutputStream(configFile.toPath())) {
			prop.store(out, null);
		}
		// The letter goes to iniFile in German, using the same public keys just sent.
		setupState = SetupState.INITIALIZED;

		// Brief schreiben
		HIALetter.printINIandHIA(Files.newOutputStream(iniFile.toPath()), "GEVA Sync", getHostId(), getPartnerID(), getUserID(), getSignatureVersion().getValue(), a006PrivateKey.getPublicKey(),
				EncryptionVersion.E002, getEncrPubKey(), AuthenticationVersion.X002, x002PrivateKey.getPublicKey(), new Date(), Locale.GERMAN);
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	public SetupState getState() {
		return setupState;
	}

	/**
	 * This object serves as its own partner and bank, so the session reads user, partner and bank
	 * data from the same fields.
	 */
	@Override
	public EbicsPartner getPartner() {
		return this;
	}

	@Override
	@SuppressWarnings("deprecation")
	public byte[] authenticate(byte[] digest) {
		// X002 signs authentication digests, while E002 decrypts transaction keys below.
		return x002PrivateKey.authenticate(digest);
	}

	@Override
	public byte[] decrypt(byte[] encryptedTransactionKey) throws IllegalBlockSizeException, BadPaddingException {
		return e002PrivateKey.decrypt(encryptedTransactionKey);
	}

	@Override
	public RSAPublicKey getEncrPubKey() {
		return e002PrivateKey.getPublicKey();
	}

	@Override
	public String getUserID() {
		return userId;
	}

	@Override
	public EbicsBank getBank() {
		return this;
	}

	@Override
	public String getPartnerID() {
		return customerId;
	}

	@Override
	public String nextOrderID(String p_orderId) {
		return null;
	}

	@Override
	public String getSecurityMedium() {
		return null;
	}

	@Override
	public SignatureVersion getSignatureVersion() {
		return SignatureVersion.A006;
	}

	/**
	 * Signs with the A006 key and ignores the certificate id, date and certificate arguments.
	 */
	@Override
	public byte[] sign(byte[] digest, String certID, Date cal, String certificate) {
		return a006PrivateKey.sign(digest, null);
	}

	@Override
	public URL getURL() {
		return url;
	}

	@Override
	public ProtocolVersion getProtocolVersion() {
		return ProtocolVersion.H004;
	}

	/**
	 * The same bank keys are returned for every protocol version; they may be null before
	 * setBankKeys has run.
	 */
	@Override
	public RSAPublicKey getEncrKey(ProtocolVersion p_protocolVersion) {
		return encryptionKeyBank;
	}

	@Override
	public RSAPublicKey getAuthKey(ProtocolVersion p_protocolVersion) {
		return authenticationKeyBank;
	}

	@Override
	public String getHostId() {
		return hostId;
	}

	/**
	 * Holds the bank keys in memory, stores each as a new RSAPublicKey entity, and writes their
	 * generated ids into the config file so the file constructor can reload them. A failing file
	 * write is only logged, leaving the keys in memory and database but not findable after a
	 * restart.
	 */
	@Override
	public void setBankKeys(ProtocolVersion p_protocolVersion, EncryptionPubKeyInfo p_encryptionKeyInfo, byte[] p_encryptionBytes, AuthenticationPubKeyInfo p_authenticationKeyInfo, byte[] p_authenticationBytes) throws InvalidOrderDataFormatException {
		encryptionKeyBank = p_encryptionKeyInfo.getPublicKey();
		encryptionKeyBankVO = new de.garvovio.banking.database.vo.RSAPublicKey();
		encryptionKeyBankVO.setModulo(p_encryptionKeyInfo.getPublicKey().getModulus().toByteArray());
		encryptionKeyBankVO.setExponent(p_encryptionKeyInfo.getPublicKey().getPublicExponent().toByteArray());
		encryptionKeyBankVO.save();

		authenticationKeyBank = p_authenticationKeyInfo.getPublicKey();
		authenticationKeyBankVO = new de.garvovio.banking.database.vo.RSAPublicKey();
		authenticationKeyBankVO.setModulo(p_authenticationKeyInfo.getPublicKey().getModulus().toByteArray());
		authenticationKeyBankVO.setExponent(p_authenticationKeyInfo.getPublicKey().getPublicExponent().toByteArray());
		authenticationKeyBankVO.save();

		Properties prop = new Properties();
		try {
			try(InputStream in = Files.newInputStream(configFile.toPath())) {
				prop.load(in);
			}

			prop.setProperty("BANK_AUTHENTICATION_KEY", authenticationKeyBankVO.getKeyId().toString());
			prop.setProperty("BANK_ENCRYPTION_KEY", encryptionKeyBankVO.getKeyId().toString());
			try(OutputStream out = Files.newOutputStream(configFile.toPath())) {
				prop.store(out, null);
			}
		} catch(IOException e) {
			BLLoggerPlay.error("Error saving the geva.properties file", e);
		}
	}

	@Override
	public void setBankParameters(Date p_timestamp, HPDResponseOrderData p_bankParameters) {}

	@Override
	public Date getTimestampBankParameters() {
		return null;
	}

	@Override
	public HPDResponseOrderData getBankParameters() {
		return null;
	}

	@Override
	public void run() {
		// Runs one sync; any exception is logged and not passed to the calling thread, so a failed
		// run leaves the state unchanged for the next one.
		try {
			loadData();
		} catch(Exception e) {
			BLLoggerPlay.error("Error fetching user-list from Sync-Server", e);
		}
	}
}

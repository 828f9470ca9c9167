package de.garvovio.banking.api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.util.BLLogger;
import de.garvovio.util.HexTool;
import de.garvovio.zkasecurity.KeyStore;
import de.garvovio.zkasecurity.PasswordCallback;

/**
 * Takes over bank accesses another installation sent to the licence server (see
 * {@link ExportMasterData}): each becomes a bank of the first of the given tenants with an access
 * of the operating user, unless only keys are imported or existing banks are replaced.
 */
public class ImportMasterData {

	private static final int ATTEMPTS = 3;
	private static final long RETRY_DELAY_SECONDS = 5;

	private final User user;
	private final PasswordCallback password;
	private final PasswordCallback keyPassword;
	private final List<Tenant> tenants;
	private final boolean importKeysOnly;
	private final boolean replaceExisting;
	private final BLLogger logger;

	/**
	 * @param password the user's password, which protects the imported keys
	 * @param keyPassword the password the keys were exported with; null for the same
	 * @param importKeysOnly whether only the keys of the user's existing accesses (same bank and user id) are updated
	 * @param replaceExisting whether a bank with the same address, host and customer id and the user's access to it are
	 *        updated instead of created anew
	 */
	public ImportMasterData(User user, File workspace, PasswordCallback password, PasswordCallback keyPassword,
			List<Tenant> tenants, boolean importKeysOnly, boolean replaceExisting, BLLogger logger) {
		this.user = user;
		this.password = password;
		this.keyPassword = keyPassword != null ? keyPassword : password;
		this.tenants = tenants;
		this.importKeysOnly = importKeysOnly;
		this.replaceExisting = replaceExisting;
		this.logger = logger;
	}

	/**
	 * Fetches the data, retrying a few times while the server has it not yet.
	 *
	 * @param syncNumber the synchronisation number
	 * @param keyHex the key the data is encrypted with (hex)
	 * @throws TimeoutException if the data could not be fetched
	 */
	public void readFromLicenseServerWithRetry(String syncNumber, String keyHex)
			throws IOException, GeneralSecurityException, SAXException, TimeoutException {
		if (keyHex == null) {
			throw new GeneralSecurityException("No synchronisation key");
		}
		byte[] encrypted = null;
		IOException last = null;
		for (int i = 0; i < ATTEMPTS && encrypted == null; i++) {
			try {
				encrypted = MasterDataTransfer.download(syncNumber);
			} catch (IOException e) {
				last = e;
				logger.logWarning("Master data " + syncNumber + " not available yet: " + e.getMessage());
				if (i < ATTEMPTS - 1) {
					try {
						TimeUnit.SECONDS.sleep(RETRY_DELAY_SECONDS);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}
		if (encrypted == null) {
			TimeoutException t = new TimeoutException("Master data " + syncNumber + " could not be fetched");
			t.initCause(last);
			throw t;
		}
		importXml(MasterDataTransfer.decrypt(encrypted, HexTool.fromHex(keyHex)));
	}

	private void importXml(byte[] xml) throws IOException, GeneralSecurityException, SAXException {
		NodeList banks;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			banks = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getElementsByTagName("bank");
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
		Tenant tenant = tenants == null || tenants.isEmpty() ? null : tenants.get(0);
		for (int i = 0; i < banks.getLength(); i++) {
			Element e = (Element) banks.item(i);
			List<BankSettings> existing = importKeysOnly || replaceExisting ? BankSettings.findByCustomer(e.getAttribute("url"),
					e.getAttribute("hostId"), e.getAttribute("customerId"), tenant) : List.of();
			BankSettings bank = existing.isEmpty() ? new BankSettings() : existing.getFirst();
			BankUser bankUser = existing.isEmpty() ? null : BankUser.findBankUser(bank, user);
			if (importKeysOnly && (bankUser == null || !e.getAttribute("userId").equals(bankUser.getDefaultUser()))) {
				continue;
			}
			if (!importKeysOnly) {
				bank.setDisplayName(e.getAttribute("name"));
				bank.setUrl(e.getAttribute("url"));
				bank.setHostId(e.getAttribute("hostId"));
				bank.setCustomerId(e.getAttribute("customerId"));
				bank.setProtocolVersion(e.getAttribute("protocolVersion"));
				if (e.hasAttribute("countryCode")) {
					bank.setCountryCode(e.getAttribute("countryCode"));
				}
				bank.setTenant(tenant);
				bank.save();
				if (bankUser == null) {
					bankUser = BankUser.createBankUser(bank, user);
				}
				bankUser.setDefaultUser(e.getAttribute("userId"));
			}
			if (e.hasAttribute("sigKey")) {
				byte[] key = KeyStore.decryptData(HexTool.fromHex(e.getAttribute("sigKey")), keyPassword.getPassword());
				bankUser.setSigKey(KeyStore.encryptData(key, password.getPassword()));
				bankUser.setSignatureVersion(e.getAttribute("signatureVersion"));
			}
			bankUser.save();
			logger.logInfo("Imported bank " + bank.getDisplayName() + " for user " + user.getName());
		}
	}
}

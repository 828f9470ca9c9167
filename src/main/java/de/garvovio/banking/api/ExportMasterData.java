package de.garvovio.banking.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.util.HexTool;
import de.garvovio.util.IProgressMonitorWrapper;
import de.garvovio.zkasecurity.KeyStore;
import de.garvovio.zkasecurity.PasswordCallback;

/**
 * Sends the bank accesses of a user to the licence server, to be taken over by another
 * installation or the app with the synchronisation number and key.
 */
public class ExportMasterData {

	private final List<BankUser> bankUsers;
	private final PasswordCallback password;
	private final PasswordCallback keyPassword;
	private byte[] synchronizationEncryptionKey;

	/**
	 * @param password the user's password, which opens his keys
	 * @param keyPassword the password the keys are exported with; null for the same
	 * @param tenants the tenants of the user (the bank accesses of other tenants are not sent)
	 */
	public ExportMasterData(List<BankUser> bankUsers, File workspace, PasswordCallback password, PasswordCallback keyPassword,
			List<Tenant> tenants) {
		this.bankUsers = bankUsers.stream()
				.filter(b -> tenants == null || b.getBank().getTenant() == null || tenants.contains(b.getBank().getTenant())).toList();
		this.password = password;
		this.keyPassword = keyPassword != null ? keyPassword : password;
	}

	/**
	 * @param withKeys whether the subscriber keys go along (re-encrypted with the export password)
	 * @return the synchronisation number
	 */
	public String sendToLicenseServer(String licenseId, boolean withKeys, IProgressMonitorWrapper monitor) throws GeneralSecurityException, IOException {
		monitor.beginTask("export", bankUsers.size() + 1);
		byte[] xml = toXml(withKeys, monitor);
		// the import page takes the key as 32 hex digits (AES-128)
		synchronizationEncryptionKey = Arrays.copyOf(EncryptData.createKey().getEncoded(), 16);
		String syncNumber = MasterDataTransfer.upload(licenseId, MasterDataTransfer.encrypt(xml, synchronizationEncryptionKey));
		monitor.done();
		return syncNumber;
	}

	/**
	 * @return the key the data was encrypted with, null before the upload
	 */
	public byte[] getSynchronizationEncryptionKey() {
		return synchronizationEncryptionKey;
	}

	private byte[] toXml(boolean withKeys, IProgressMonitorWrapper monitor) throws GeneralSecurityException, IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("masterData");
			doc.appendChild(root);
			for (BankUser bankUser : bankUsers) {
				BankSettings bank = bankUser.getBank();
				Element e = doc.createElement("bank");
				e.setAttribute("name", bank.getDisplayName());
				e.setAttribute("url", bank.getUrl());
				e.setAttribute("hostId", bank.getHostId());
				e.setAttribute("customerId", bank.getCustomerId());
				e.setAttribute("userId", bankUser.getDefaultUser());
				e.setAttribute("protocolVersion", bank.getProtocolVersion());
				if (bank.getCountryCode() != null) {
					e.setAttribute("countryCode", bank.getCountryCode());
				}
				if (withKeys && bankUser.getSigKey() != null) {
					byte[] key = KeyStore.decryptData(bankUser.getSigKey(), password.getPassword());
					e.setAttribute("sigKey", HexTool.toHex(KeyStore.encryptData(key, keyPassword.getPassword())));
					e.setAttribute("signatureVersion", bankUser.getSignatureVersion());
				}
				root.appendChild(e);
				monitor.worked(1);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException("Cannot write master data", e);
		}
	}
}

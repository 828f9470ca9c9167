package de.garvovio.banking.api;

import java.security.GeneralSecurityException;
import java.util.List;

import de.garvovio.banking.bank.DatabaseToken;
import de.garvovio.banking.bank.PropertiesKeys;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.ebics.client.KeyManagement;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.util.IProgressMonitorWrapper;
import de.garvovio.zkasecurity.PasswordCallback;

/**
 * Renews the keys of a subscriber, possibly with another signature version: new key pairs are
 * made, announced to the bank (order type HCS, signed with the current signature key) and then
 * stored in place of the old ones.
 */
public abstract class SignatureVersionChanger {

	private final BankUser bankUser;
	private final SignatureVersion signatureVersion;
	private final int signatureKeyLength;
	private final int encryptionKeyLength;
	private final int authenticationKeyLength;
	private final ProtocolVersion protocolVersion;

	private DatabaseToken newToken;

	public SignatureVersionChanger(BankUser bankUser, SignatureVersion signatureVersion, int signatureKeyLength,
			int encryptionKeyLength, int authenticationKeyLength, ProtocolVersion protocolVersion) {
		this.bankUser = bankUser;
		this.signatureVersion = signatureVersion;
		this.signatureKeyLength = signatureKeyLength;
		this.encryptionKeyLength = encryptionKeyLength;
		this.authenticationKeyLength = authenticationKeyLength;
		this.protocolVersion = protocolVersion;
	}

	/**
	 * @return the signature versions the bank's protocol version allows
	 */
	public static List<SignatureVersion> getSignatureVersions(BankSettings bank) {
		return new KeyUtil(ProtocolVersion.getInstance(bank.getProtocolVersion())).getAvailableSignatureVersions();
	}

	/**
	 * Adds a further signature to the key change order where the bank asks for one; called with
	 * the order data.
	 */
	protected abstract void addSignature(byte[] data, PasswordCallback passwordCallback);

	/**
	 * Makes the new keys.
	 *
	 * @param withCertificates whether the keys get self-signed certificates
	 */
	public void createNewKeys(IProgressMonitorWrapper monitor, EbicsWorker worker, boolean withCertificates) throws GeneralSecurityException {
		KeyUtil util = new KeyUtil(protocolVersion);
		monitor.beginTask("createNewKeys", 1);
		newToken = DatabaseToken.createNewToken(bankUser.getBank().getCustomerId(), bankUser.getDefaultUser(),
				PropertiesKeys.SignatureVersion.valueOf(signatureVersion.getValue()),
				Math.max(signatureKeyLength, util.getMinKeyLength(KeyUtil.KeyType.A006)),
				Math.max(encryptionKeyLength, util.getMinKeyLength(KeyUtil.KeyType.E002)),
				Math.max(authenticationKeyLength, util.getMinKeyLength(KeyUtil.KeyType.X002)), withCertificates, false,
				protocolVersion);
		monitor.worked(1);
		monitor.done();
	}

	/**
	 * Sends the new keys to the bank (order type HCS, signed with the current signature key, which
	 * the worker holds) and stores them, the signature key protected by the new password.
	 */
	public void changeSignatureVersion(PasswordCallback oldPassword, PasswordCallback newPassword, EbicsWorker worker) throws Exception {
		if (newToken == null) {
			throw new IllegalStateException("createNewKeys first");
		}
		byte[] orderData = new KeyManagement(worker.getEbicsSession()).sendHCS(signatureVersion, newToken.getSigPubKey(),
				newToken.getSigCerts(), newToken.getEncrPubKey(), newToken.getEncrCerts(), newToken.getAuthPubKey(),
				newToken.getAuthCerts());
		addSignature(orderData, oldPassword);
		newToken.saveTransportKeys(bankUser, null);
		newToken.saveSignatureKey(bankUser, newPassword.getPassword());
		newToken.saveLockUserSignature(bankUser);
		bankUser.setSignatureVersion(signatureVersion.getValue());
		bankUser.setSigKeyLength(newToken.getSigPubKey().getModulus().bitLength());
		bankUser.setEncrKeyLength(newToken.getEncrPubKey().getModulus().bitLength());
		bankUser.setAuthKeyLength(newToken.getAuthPubKey().getModulus().bitLength());
		bankUser.save();
	}
}

package de.garvovio.banking.api;

import java.util.ArrayList;
import java.util.List;

import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;

/**
 * The key rules of an EBICS protocol version: EBICS 3.0 (H005) takes signature keys of version
 * A005 or A006 only and RSA keys from 2048 bits; the versions before take A004 too and keys from
 * 1536 bits.
 */
public class KeyUtil {

	/**
	 * The kinds of keys a subscriber has.
	 */
	public enum KeyType {
		A006, E002, X002;
	}

	private final ProtocolVersion protocolVersion;

	public KeyUtil(ProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	private boolean isH005OrNewer() {
		return protocolVersion != null && protocolVersion.compareTo(ProtocolVersion.H004) > 0;
	}

	public int getMinKeyLength(KeyType keyType) {
		return isH005OrNewer() ? 2048 : 1536;
	}

	public List<SignatureVersion> getAvailableSignatureVersions() {
		List<SignatureVersion> result = new ArrayList<>();
		if (!isH005OrNewer()) {
			result.add(SignatureVersion.A004);
		}
		result.add(SignatureVersion.A005);
		result.add(SignatureVersion.A006);
		return result;
	}

	/**
	 * @return true if the bank user's keys don't fit the protocol version, so that new keys must
	 *         be created
	 */
	public static boolean newKeysRequired(BankUser bankUser, ProtocolVersion protocolVersion) {
		KeyUtil util = new KeyUtil(protocolVersion);
		SignatureVersion signatureVersion = SignatureVersion.getInstance(bankUser.getSignatureVersion());
		if (signatureVersion != null && !util.getAvailableSignatureVersions().contains(signatureVersion)) {
			return true;
		}
		return tooShort(bankUser.getSigKeyLength(), util.getMinKeyLength(KeyType.A006))
				|| tooShort(bankUser.getEncrKeyLength(), util.getMinKeyLength(KeyType.E002))
				|| tooShort(bankUser.getAuthKeyLength(), util.getMinKeyLength(KeyType.X002));
	}

	public static boolean newKeysRequired(BankUser bankUser, String protocolVersion) {
		return newKeysRequired(bankUser, ProtocolVersion.getInstance(protocolVersion));
	}

	private static boolean tooShort(Integer length, int min) {
		return length != null && length > 0 && length < min;
	}
}

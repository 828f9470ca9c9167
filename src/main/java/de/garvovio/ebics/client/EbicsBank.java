package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.orders.HPDResponseOrderData;
import de.garvovio.ebics.schema.response.InvalidOrderDataFormatException;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.net.URL;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

/**
 * A bank as the EBICS client sees it: where it is reached, its keys and its parameters.
 */
public interface EbicsBank {

	URL getURL();

	String getHostId();

	/**
	 * The protocol version the bank is addressed with.
	 */
	ProtocolVersion getProtocolVersion();

	/**
	 * The bank's encryption key for the protocol version; null if not known yet.
	 */
	RSAPublicKey getEncrKey(ProtocolVersion protocolVersion);

	/**
	 * The bank's authentication key for the protocol version; null if not known yet.
	 */
	RSAPublicKey getAuthKey(ProtocolVersion protocolVersion);

	/**
	 * Takes the keys the bank sent (HPB) with their hashes; throws if a hash differs from the one
	 * expected.
	 */
	void setBankKeys(ProtocolVersion protocolVersion, EncryptionPubKeyInfo encInfo, byte[] encrDigest,
			AuthenticationPubKeyInfo authInfo, byte[] authDigest) throws DifferingKeyDigestException, InvalidOrderDataFormatException;

	Date getTimestampBankParameters();

	HPDResponseOrderData getBankParameters();

	void setBankParameters(Date timestamp, HPDResponseOrderData bankParameters);
}

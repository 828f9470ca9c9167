package de.garvovio.security.jce;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * Builds RSA public keys from their numbers.
 */
public final class Provider {

	private Provider() {
	}

	public static RSAPublicKey buildKey(BigInteger modulus, BigInteger exponent) throws GeneralSecurityException {
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}

	/**
	 * @param modulus the modulus as unsigned big-endian bytes
	 * @param exponent the public exponent as unsigned big-endian bytes
	 */
	public static RSAPublicKey buildKey(byte[] modulus, byte[] exponent) throws GeneralSecurityException {
		return buildKey(new BigInteger(1, modulus), new BigInteger(1, exponent));
	}
}

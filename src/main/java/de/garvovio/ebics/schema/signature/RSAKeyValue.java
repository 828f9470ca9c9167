/*
 * Holds an RSA public key as modulus and exponent in unsigned big-endian bytes, and turns them
 * back into positive BigIntegers.
 */
package de.garvovio.ebics.schema.signature;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsElement;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * An RSA public key as modulus and exponent (ds:RSAKeyValue).
 */
public class RSAKeyValue extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private Base64Element modulus;
	private Base64Element exponent;

	protected RSAKeyValue() {
	}

	public RSAKeyValue(RSAPublicKey key) {
		modulus = new Base64Element(unsigned(key.getModulus()));
		exponent = new Base64Element(unsigned(key.getPublicExponent()));
	}

	private static byte[] unsigned(BigInteger i) {
		byte[] b = i.toByteArray();
		// toByteArray adds a leading zero sign byte when the top bit is set, so 128 gives {0x00,
		// 0x80} and dropping that byte leaves {0x80}. The length check keeps zero as {0}.
		if (b.length > 1 && b[0] == 0) {
			byte[] r = new byte[b.length - 1];
			System.arraycopy(b, 1, r, 0, r.length);
			return r;
		}
		return b;
	}

	public BigInteger getModulus() {
		// Signum 1 reads the bytes as positive, so {0x80} is 128 again, not -128.
		return new BigInteger(1, modulus.getValue());
	}

	public BigInteger getExponent() {
		return new BigInteger(1, exponent.getValue());
	}
}

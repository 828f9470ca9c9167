package de.garvovio.zkasecurity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import controllers.util.PasswordKeyEncryptionHandler;

class KeyStoreTest {

	private static final byte[] KEY = "the data key of the installation".getBytes(StandardCharsets.UTF_8);

	@Test
	void userKeyOpensOnlyWithItsPassword() throws Exception {
		byte[] encrypted = new PasswordKeyEncryptionHandler("secret".toCharArray()).encryptKey(KEY);

		assertArrayEquals(KEY, new PasswordKeyEncryptionHandler("secret".toCharArray()).decryptKey(encrypted));
		assertThrows(InvalidPasswordException.class,
				() -> new PasswordKeyEncryptionHandler("Secret".toCharArray()).decryptKey(encrypted));
	}

	@Test
	void alteredOrForeignDataIsRefused() throws Exception {
		byte[] encrypted = KeyStore.encryptData(KEY, "secret".toCharArray());
		encrypted[encrypted.length - 1] ^= 1;

		assertThrows(InvalidPasswordException.class, () -> KeyStore.decryptData(encrypted, "secret".toCharArray()));
		assertThrows(InvalidPasswordException.class, () -> KeyStore.decryptData(KEY, "secret".toCharArray()));
	}
}

package de.garvovio.banking.api;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import de.garvovio.banking.database.vo.ApplicationInfo;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.util.HexTool;
import de.garvovio.zkasecurity.InvalidPasswordException;

/**
 * Encryption of the files the application keeps in its workspace. There is one data key (AES-256)
 * for the installation, kept as application info DATA_ENC_KEY. Each user holds a copy of it,
 * encrypted with the user's password (marked with {@link #addEncryptionMarker}); a user's copy
 * brings the key into the database the first time the user logs in where none is there yet.
 * Whether new files are encrypted follows the setting ENCRYPT_DATA; files are read in whichever
 * form they have (encrypted files start with a header).
 */
public class EncryptData {

	/**
	 * Encrypts and decrypts a user's copy of the data key.
	 */
	public interface KeyEncryptionHandler {

		byte[] encryptKey(byte[] keyData) throws GeneralSecurityException, IOException;

		byte[] decryptKey(byte[] encryptedKeyData) throws GeneralSecurityException, IOException;
	}

	private static final byte[] KEY_MARKER = "GVKEY2:".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] FILE_HEADER = "GVENC001".getBytes(StandardCharsets.US_ASCII);
	private static final int IV_LENGTH = 16;
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKey key;
	private final boolean encrypt;

	private EncryptData(SecretKey key, boolean encrypt) {
		this.key = key;
		this.encrypt = encrypt;
	}

	/**
	 * @return the instance with the installation's data key that writes files as the setting
	 *         ENCRYPT_DATA says
	 */
	public static EncryptData getInstance() throws InvalidPasswordException, IOException {
		boolean encrypt = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, null)
				.getBoolean(PreferenceConstants.ENCRYPT_DATA);
		return getInstance(encrypt);
	}

	/**
	 * @param encrypt whether files written through the instance are encrypted
	 */
	public static EncryptData getInstance(Boolean encrypt) throws InvalidPasswordException, IOException {
		return new EncryptData(loadKey(), Boolean.TRUE.equals(encrypt));
	}

	/**
	 * @return a new random AES-256 key
	 */
	public static SecretKey createKey() throws GeneralSecurityException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256, RANDOM);
		return generator.generateKey();
	}

	/**
	 * Creates a new data key for the installation, replacing any stored one.
	 */
	public static EncryptData createEncryptionKey() throws GeneralSecurityException, IOException {
		storeKey(createKey().getEncoded());
		return getInstance();
	}

	/**
	 * Marks a user's copy of the data key as encrypted with the user's password.
	 */
	public static byte[] addEncryptionMarker(byte[] encryptedKey) {
		byte[] result = Arrays.copyOf(KEY_MARKER, KEY_MARKER.length + encryptedKey.length);
		System.arraycopy(encryptedKey, 0, result, KEY_MARKER.length, encryptedKey.length);
		return result;
	}

	/**
	 * @return the user's copy of the data key without the marker (unchanged if it has none or is null)
	 */
	public static byte[] removeEncryptionMarker(byte[] userKey) {
		return hasMarker(userKey) ? Arrays.copyOfRange(userKey, KEY_MARKER.length, userKey.length) : userKey;
	}

	/**
	 * Run when a user has given his password: brings the data key into the database from the
	 * user's copy if none is stored yet, gives a user without copy one, and puts a copy stored
	 * without marker into the marked form.
	 */
	public static void checkForEncryptionKeyMigration(User user, KeyEncryptionHandler handler) throws GeneralSecurityException, IOException {
		byte[] userKey = user.getEncryptionKey();
		SecretKey stored = loadKey();
		if (userKey == null || userKey.length == 0) {
			if (stored != null) {
				user.setEncryptionKey(new EncryptData(stored, false).copyKey(handler));
				user.save();
			}
			return;
		}
		boolean marked = hasMarker(userKey);
		if (stored != null && marked) {
			return;
		}
		byte[] rawKey = handler.decryptKey(removeEncryptionMarker(userKey));
		if (stored == null) {
			storeKey(rawKey);
		}
		if (!marked) {
			user.setEncryptionKey(addEncryptionMarker(handler.encryptKey(rawKey)));
			user.save();
		}
	}

	/**
	 * @return the data key encrypted by the handler, with marker, as stored for a user; a new data
	 *         key is made if the installation has none yet
	 */
	public byte[] copyKey(KeyEncryptionHandler handler) throws GeneralSecurityException, IOException {
		SecretKey k = key;
		if (k == null) {
			byte[] raw = createKey().getEncoded();
			storeKey(raw);
			k = new SecretKeySpec(raw, "AES");
		}
		return addEncryptionMarker(handler.encryptKey(k.getEncoded()));
	}

	/**
	 * Opens a file of the workspace for reading, decrypting it if it is encrypted.
	 *
	 * @throws InvalidPasswordException if the file is encrypted and the data key is not there yet
	 */
	public InputStream openInputStream(File file) throws InvalidPasswordException, IOException {
		BufferedInputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()));
		try {
			in.mark(FILE_HEADER.length);
			byte[] header = in.readNBytes(FILE_HEADER.length);
			if (!Arrays.equals(header, FILE_HEADER)) {
				in.reset();
				return in;
			}
			byte[] iv = in.readNBytes(IV_LENGTH);
			if (iv.length != IV_LENGTH) {
				throw new IOException("Encrypted file is truncated: " + file);
			}
			return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv));
		} catch (IOException | RuntimeException e) {
			in.close();
			throw e;
		}
	}

	/**
	 * Opens a file of the workspace for writing (replacing it), encrypted if this instance
	 * encrypts.
	 *
	 * @throws InvalidPasswordException if the file is to be encrypted and the data key is not there
	 *             yet
	 */
	public OutputStream openOutputStream(File file) throws InvalidPasswordException, IOException {
		if (!encrypt) {
			return Files.newOutputStream(file.toPath());
		}
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
		OutputStream out = Files.newOutputStream(file.toPath());
		try {
			out.write(FILE_HEADER);
			out.write(iv);
		} catch (IOException e) {
			out.close();
			throw e;
		}
		return new CipherOutputStream(out, cipher);
	}

	/**
	 * Rewrites the file in the form this instance writes (encrypted or plain).
	 *
	 * @param workspaceDir the workspace, whose tmp folder takes the new content first
	 */
	public void updateFile(File file, File workspaceDir) throws IOException, GeneralSecurityException {
		File tmpDir = new File(workspaceDir, "tmp");
		if (!tmpDir.isDirectory() && !tmpDir.mkdirs()) {
			throw new IOException("Cannot create " + tmpDir);
		}
		File tmp = File.createTempFile("enc", ".tmp", tmpDir);
		try {
			try (InputStream in = openInputStream(file); OutputStream out = openOutputStream(tmp)) {
				in.transferTo(out);
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(tmp.toPath());
		}
	}

	private Cipher cipher(int mode, byte[] iv) throws InvalidPasswordException, IOException {
		if (key == null) {
			throw new InvalidPasswordException("No data encryption key yet: a user has to log in first", null);
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException("Cipher " + CIPHER + " not available", e);
		}
	}

	private static boolean hasMarker(byte[] data) {
		return data != null && data.length >= KEY_MARKER.length
				&& Arrays.equals(Arrays.copyOf(data, KEY_MARKER.length), KEY_MARKER);
	}

	private static SecretKey loadKey() {
		ApplicationInfo info = ApplicationInfo.findByKey(ApplicationInfo.PropKey.DATA_ENC_KEY);
		if (info == null || info.getPropValue() == null || info.getPropValue().isEmpty()) {
			return null;
		}
		return new SecretKeySpec(HexTool.fromHex(info.getPropValue()), "AES");
	}

	private static void storeKey(byte[] rawKey) {
		ApplicationInfo info = ApplicationInfo.findByKey(ApplicationInfo.PropKey.DATA_ENC_KEY);
		if (info == null) {
			info = ApplicationInfo.createInstance(ApplicationInfo.PropKey.DATA_ENC_KEY, HexTool.toHex(rawKey));
		} else {
			info.setPropValue(HexTool.toHex(rawKey));
		}
		info.save();
	}
}

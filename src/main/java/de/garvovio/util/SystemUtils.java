package de.garvovio.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import de.garvovio.io.Streams;

/**
 * File and stream helpers.
 */
public final class SystemUtils {

	private SystemUtils() {
	}

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
				// nothing to do
			}
		}
	}

	/**
	 * @return the MD5 hash of the file's bytes as hex string
	 */
	public static String calculateMD5Hash(File file) throws IOException, NoSuchAlgorithmException {
		return calculateMD5Hash(Files.newInputStream(file.toPath()));
	}

	/**
	 * Reads the stream to its end and closes it.
	 *
	 * @return the MD5 hash of the bytes read as hex string
	 */
	public static String calculateMD5Hash(InputStream in) throws IOException, NoSuchAlgorithmException {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			return HexTool.toHex(md.digest());
		} finally {
			close(in);
		}
	}

	/**
	 * Writes the stream into the file (replacing it) and closes the input stream if asked to.
	 */
	public static void copyStream(InputStream in, File file, boolean closeInput) throws IOException {
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			Streams.copy(in, out, false);
		} finally {
			if (closeInput) {
				close(in);
			}
		}
	}

	/**
	 * @return true if the file is gone afterwards
	 */
	public static boolean deleteFile(File file) {
		return file == null || !file.exists() || file.delete();
	}

	/**
	 * Deletes the file, or the directory with all it contains.
	 *
	 * @return true if everything could be deleted
	 */
	public static boolean deleteRecursive(File file) {
		boolean ok = true;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				ok &= deleteRecursive(child);
			}
		}
		return deleteFile(file) && ok;
	}

	/**
	 * Moves the file, replacing the target; also works across file systems.
	 */
	public static void renameFile(File from, File to) throws IOException {
		Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}

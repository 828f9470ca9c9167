package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.util.BLLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes stored statement files out of the workspace: decrypted, one after the other into a
 * file, or as entries of a ZIP file.
 */
public final class StatementExporter {

	/** German EBCDIC, used by batched transaction files (DTAUS) of some banks. */
	private static final String EBCDIC = "IBM273";

	private StatementExporter() {
	}

	/**
	 * Writes the files one after the other into the target, after its old content when appending.
	 */
	public static void doExport(EncryptData encrypt, File target, boolean append, List<File> files, BLLogger logger) throws IOException {
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(target, append)) {
			for (File f : files) {
				try (InputStream in = open(encrypt, f)) {
					in.transferTo(out);
				}
			}
		}
		if (logger != null) {
			logger.logInfo(files.size() + " statement file(s) exported to " + target.getAbsolutePath());
		}
	}

	/**
	 * Writes the files as entries of a ZIP file, named like the stored files. When appending to an
	 * existing ZIP file, its entries are kept. Batched transaction files in EBCDIC are converted to
	 * ISO-8859-1 with convertEbcdicToAscii.
	 */
	public static void doZipExport(EncryptData encrypt, File zipFile, boolean append, List<File> files, boolean batchedTransactionFiles,
			boolean convertEbcdicToAscii, BLLogger logger) throws IOException {
		if (zipFile.getParentFile() != null) {
			zipFile.getParentFile().mkdirs();
		}
		File old = null;
		if (append && zipFile.exists() && zipFile.length() > 0) {
			old = File.createTempFile(zipFile.getName(), ".old", zipFile.getParentFile());
			Files.copy(zipFile.toPath(), old.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		Set<String> names = new HashSet<>();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			if (old != null) {
				try (ZipInputStream in = new ZipInputStream(Files.newInputStream(old.toPath()))) {
					ZipEntry e;
					while ((e = in.getNextEntry()) != null) {
						names.add(e.getName());
						zip.putNextEntry(new ZipEntry(e.getName()));
						in.transferTo(zip);
						zip.closeEntry();
					}
				}
			}
			for (File f : files) {
				String name = f.getName();
				for (int i = 1; names.contains(name); i++) {
					name = f.getName() + "_" + i;
				}
				names.add(name);
				byte[] data;
				try (InputStream in = open(encrypt, f)) {
					data = in.readAllBytes();
				}
				if (batchedTransactionFiles && convertEbcdicToAscii && isEbcdic(data)) {
					data = new String(data, Charset.forName(EBCDIC)).getBytes(StandardCharsets.ISO_8859_1);
				}
				zip.putNextEntry(new ZipEntry(name));
				zip.write(data);
				zip.closeEntry();
			}
		} finally {
			if (old != null) {
				old.delete();
			}
		}
		if (logger != null) {
			logger.logInfo(files.size() + " statement file(s) exported to " + zipFile.getAbsolutePath());
		}
	}

	private static InputStream open(EncryptData encrypt, File f) throws IOException {
		try {
			return encrypt.openInputStream(f);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Could not read " + f.getAbsolutePath(), e);
		}
	}

	/**
	 * A DTAUS file starts with the record length in digits; in EBCDIC digits are 0xF0 to 0xF9.
	 */
	static boolean isEbcdic(byte[] data) {
		return data.length > 0 && (data[0] & 0xFF) >= 0xF0 && (data[0] & 0xFF) <= 0xF9;
	}
}

package de.garvovio.banking.bank;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * A file of the workspace that holds a user's keys of one bank access as properties (hex values,
 * e.g. USERID_A006, USERID_E001, USERID_X001, E001_CERT, X001_CERT). Keys are kept in the database
 * today; keybags are read to move their keys there.
 */
public class Keybag {

	private final File file;
	private final Properties properties = new Properties();

	public Keybag(File file) throws IOException {
		this.file = file;
		if (file.exists()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				properties.load(in);
			}
		}
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Writes the properties back to the file.
	 */
	public void save() throws IOException {
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			properties.store(out, null);
		}
	}
}

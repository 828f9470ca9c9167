/*
 * Launches the packaged server through the install4j UnixLauncher: main sets two install4j system
 * properties and then passes a fixed main class name, a key, the property table from getProperties
 * and the command-line arguments to UnixLauncher.start.
 */
package install4j.play.core.server;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class ProdServerStart {

	/**
	 * This is a utility class, only has static methods.
	 */
	private ProdServerStart() {
	}

	public static void main(String[] args) {
		// Both properties are set before the start call, so they are already in place when it
		// runs.
		System.setProperty("install4j.launcherId", "23");
		System.setProperty("install4j.swt", "false");
		UnixLauncher.start("play.core.server.ProdServerStart", null, "bca35147", getProperties(), args);
	}

	/**
	 * Builds a new Properties object on each call. Every key except executablePath is a numeric
	 * string, and each value is stored as the literal text shown.
	 */
	private static Properties getProperties() {
		Properties p = new Properties();
		p.setProperty("10005", "0");
		p.setProperty("10011", "1");
		p.setProperty("102", "1");
		p.setProperty("103", "../logs/error.log+");
		p.setProperty("104", "0");
		p.setProperty("105", "../logs/output.log+");
		p.setProperty("106", "1");
		p.setProperty("125", "1");
		p.setProperty("148", "0");
		p.setProperty("158", "0");
		p.setProperty("162", "0");
		p.setProperty("164", "1");
		p.setProperty("169", "0");
		p.setProperty("executablePath", "bin/blbankingweb");



		return p;
	}
}

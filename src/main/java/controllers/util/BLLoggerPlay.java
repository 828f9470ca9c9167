/*
 * Writes to the Play logger named "application", both through static helpers and through a
 * singleton BLLogger whose methods delegate to those helpers.
 */
package controllers.util;

import de.garvovio.util.BLLogger;

import play.Logger;

public class BLLoggerPlay implements BLLogger {

	private static final Logger.ALogger playLogger = Logger.of("application");

	private static final BLLoggerPlay LOGGER = new BLLoggerPlay();

	public static BLLogger getLogger() {
		return LOGGER;
	}
	
	public static void debug(String message) {
		playLogger.debug(message);
	}

	public static void info(String message) {
		playLogger.info(message);
	}

	public static void warning(String message) {
		playLogger.warn(message);
	}

	/**
	 * The extra arguments are passed to warn as message parameters.
	 */
	public static void warning(String message, Object... paremtes) {
		playLogger.warn(message, paremtes);
	}

	public static void warning(String message, Throwable t) {
		// Appends the throwable's text to the message and also passes the throwable itself. A null
		// throwable produces the message followed by ": ".
		playLogger.warn(message + ": " + (t == null ? "" : t.toString()), t);
	}

	public static void error(String message) {
		playLogger.error(message);
	}

	public static void error(String message, Throwable t) {
		// Same message layout as warning(String, Throwable), at error level.
		playLogger.error(message + ": " + (t == null ? "" : t.toString()), t);
	}



	private BLLoggerPlay() {
	}


	@Override
	public void logInfo(String message) {
		BLLoggerPlay.info(message);
	}

	public void logWarning(String message) {
		BLLoggerPlay.warning(message);
	}

	@Override
	public void logWarning(String message, Throwable t) {
		BLLoggerPlay.warning(message, t);
	}

	@Override
	public void logError(String message) {
		BLLoggerPlay.error(message);		
	}


	@Override
	public void logError(String message, Throwable t) {
		BLLoggerPlay.error(message, t);		
	}

}

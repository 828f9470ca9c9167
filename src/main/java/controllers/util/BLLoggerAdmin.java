/*
 * Singleton BLLogger that writes every message to the Play logger named "admin".
 */
package controllers.util;

import de.garvovio.util.BLLogger;

import play.Logger;

public class BLLoggerAdmin implements BLLogger {

	/**
	 * The private constructor makes this the only instance.
	 */
	private static final BLLoggerAdmin LOGGER = new BLLoggerAdmin();
	private static final Logger.ALogger adminLogger = Logger.of("admin");

	public static BLLoggerAdmin getLogger() {
		return LOGGER;
	}
		
	private BLLoggerAdmin() {
	}


	@Override
	public void logInfo(String message) {
		adminLogger.info(message);
	}

	public void logWarning(String message) {
		adminLogger.warn(message);
	}

	@Override
	public void logWarning(String message, Throwable t) {
		adminLogger.warn(message, t);
	}

	@Override
	public void logError(String message) {
		adminLogger.error(message);		
	}


	@Override
	public void logError(String message, Throwable t) {
		adminLogger.error(message, t);		
	}

}

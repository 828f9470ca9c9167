package de.garvovio.util;

/**
 * Logging sink of the library: the application hands in an implementation that writes to its own
 * log (for example Play's application or admin logger).
 */
public interface BLLogger {

	void logInfo(String message);

	void logWarning(String message);

	void logWarning(String message, Throwable t);

	void logError(String message);

	void logError(String message, Throwable t);
}

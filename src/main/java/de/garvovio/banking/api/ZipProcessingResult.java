/*
 * Carries the outcome of processing a zip's entries: the total entry count, the number of
 * processed entries and a map from entry name to the exception it raised. evaluateResult turns
 * that outcome into log lines and, if any entry failed, a localized IOException; the dialog
 * methods build localized text for a user.
 */
package de.garvovio.banking.api;

import de.garvovio.util.BLLogger;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ZipProcessingResult {

  private final String processingName;
  private final int countEntries;
  private final int countProcessedEntries;
  /**
   * Keyed by entry name; hasErrors and evaluateResult call it without a null check, so a null map
   * makes them throw NullPointerException.
   */
  private Map<String, Exception> entryErrorMap;

  public ZipProcessingResult(final String processingName, final int countEntries, final int countProcessedEntries, final Map<String, Exception> entryErrorMap) {
    this.processingName = processingName;
    this.countEntries = countEntries;
    this.countProcessedEntries = countProcessedEntries;
    this.entryErrorMap = entryErrorMap;
  }

  public boolean hasProcessedEntries() {
    return this.countProcessedEntries > 0;
  }

  public boolean hasErrors() {
    return this.entryErrorMap.size() > 0;
  }

  public void evaluateResult(final BLLogger logger, final Locale locale) throws Exception {
    if (PreferenceUtil.logPerformance()) {
      logger.logInfo(this.processingName + ": Count entries = " + this.countEntries);
      logger.logInfo(this.processingName + ": Count processed entries = " + this.countProcessedEntries);
    }

    int countErrors = this.entryErrorMap.size();

    String firstErroneousEntry = null;
    Exception firstException = null;

    // Every failed entry is logged before anything is thrown, so the exception only summarizes.
    // "First" means first in the map's iteration order, which depends on the map type passed in.
    Set<String> keys = this.entryErrorMap.keySet();
    for (String entry : keys) {

      Exception e = this.entryErrorMap.get(entry);

      if (firstErroneousEntry == null) {
        firstErroneousEntry = entry;
        firstException = e;
      }

      logger.logError(this.processingName + ": Could not process entry '" + entry + "'" + e.getMessage());
    }

    // With no errors the method returns normally. One error names the failing entry; several give
    // the error count instead. For example, 3 failures in 10 entries format the message with 3, 10
    // and the first exception's message.
    if (countErrors == 1) {
      throw new IOException(MessageFormat.format(BankingApiMessages.getString(locale, "ZipProcessingResult.log.error"), firstErroneousEntry, this.countEntries, firstException.getMessage()), null);
    }
    else if (countErrors > 1) {
      throw new IOException(MessageFormat.format(BankingApiMessages.getString(locale, "ZipProcessingResult.log.errors"), countErrors, this.countEntries, firstException.getMessage()), null);
    }

  }

  public String getDialogTitle(final Locale locale) {
    return BankingApiMessages.getString(locale, "ZipProcessingResult.dialog.title");
  }

  public String getDialogMessage(final Locale locale) {
    // For 2 failures in 5 entries the message is formatted with 2 and 5; a zip with one entry or
    // none gets the argument-free message2.
    if (this.countEntries > 1) {
      return MessageFormat.format(BankingApiMessages.getString(locale, "ZipProcessingResult.dialog.message"), this.entryErrorMap.size(), this.countEntries);
    }
    else {
      return BankingApiMessages.getString(locale, "ZipProcessingResult.dialog.message2");
    }
  }
}

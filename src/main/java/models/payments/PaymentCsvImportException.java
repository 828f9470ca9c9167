/*
 * Exception that carries a message key and parameters. getMessage returns the bare key, and
 * getMessage(Messages) resolves the localized text from both.
 */
package models.payments;

import play.i18n.Messages;

public final class PaymentCsvImportException extends Exception
{
   private final String key;
   private final Object[] params;

   public PaymentCsvImportException(final String key, final Object... params)
   {
      this.key = key;
      this.params = params;
   }

   @Override
   public String getMessage()
   {
      return key;
   }

   public String getMessage(final Messages messages)
   {
      return messages.at(key, params);
   }
}

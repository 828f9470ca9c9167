package de.garvovio.banking.sepa.api;

import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.util.BLLogger;
import de.garvovio.util.IProgressMonitorWrapper;

import java.util.List;
import java.util.Locale;

/**
 * Moves the mandates of direct debits when the mandate administration is switched: on, the SEPA
 * recipients with a mandate id become mandates; off, the mandates become SEPA recipients again.
 */
public class MandateMigratorApi {

   private final User user;
   private final Locale locale;
   private final BLLogger logger;

   public MandateMigratorApi(User user, Locale locale, BLLogger logger) {
      this.user = user;
      this.locale = locale;
      this.logger = logger;
   }

   /**
    * @param useMandateAdministration the new value of the setting
    */
   public void run(IProgressMonitorWrapper monitor, boolean useMandateAdministration) {
      PaymentType from = useMandateAdministration ? PaymentType.SEPA : PaymentType.MANDATE;
      PaymentType to = useMandateAdministration ? PaymentType.MANDATE : PaymentType.SEPA;
      List<PaymentRecipient> recipients = PaymentRecipient.findRecipientsForPaymentType(from, user.getTenants());
      monitor.beginTask(SepaApiMessages.getString(locale, "MandateMigrator.task"), recipients.size());
      int moved = 0;
      for (PaymentRecipient recipient : recipients) {
         if (monitor.isCanceled()) {
            break;
         }
         String mandateId = recipient.getSepaMandateId();
         if (mandateId != null && !mandateId.trim().isEmpty()) {
            recipient.setPaymentType(to);
            recipient.save(user, false);
            moved++;
         }
         monitor.worked(1);
      }
      monitor.done();
      logger.logInfo("Moved " + moved + " recipients with mandates from " + from + " to " + to);
   }
}

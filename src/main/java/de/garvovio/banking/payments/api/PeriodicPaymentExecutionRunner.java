package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.HistoryLog;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.core.PreferenceConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Generates open payments from standing orders: every standing order whose next execution date
 * falls within the lead time (the setting of days a payment is generated before it is due) gets
 * an open payment for that date, and its schedule moves on to the next date.
 *
 * @param <H> the type of the payment data
 */
public abstract class PeriodicPaymentExecutionRunner<H> implements Runnable {

   /** the user the payments are generated for, null for all standing orders */
   protected final User user;

   protected PeriodicPaymentExecutionRunner(User user) {
      this.user = user;
   }

   /**
    * @return the payment data of the standing order, null if it can not be read
    */
   protected abstract H getPayment(PeriodicPayment payment);

   protected abstract void setExecutionDate(H payment, Date executionDate, PaymentProperties paymentProperties);

   protected abstract void updatePurpose(H payment, List<String> purpose);

   protected abstract void createOpenPayment(H payment, PeriodicPayment periodicPayment);

   /**
    * Called after an open payment was generated, to update the standing order if the payment
    * changed (e.g. a sequence type that moves on).
    */
   protected abstract H updatePaymentAfterGeneration(H payment, PeriodicPayment periodicPayment);

   protected abstract void finished(int countGeneratedPayments);

   @Override
   public void run() {
      int count = 0;
      Date limit = getLimit();
      List<PeriodicPayment> due = DB.find(PeriodicPayment.class).where().ne("version", HistoryLog.Version.HISTORIC)
            .isNotNull("nextExecutionDate").le("nextExecutionDate", new java.sql.Date(limit.getTime())).findList();
      for (PeriodicPayment periodicPayment : due) {
         if (user != null && periodicPayment.getCreatedUser() != null && !user.equals(periodicPayment.getCreatedUser())) {
            continue;
         }
         count += generateDuePayments(periodicPayment, limit);
      }
      finished(count);
   }

   /**
    * Generates the open payments of the standing order that are due now (within the lead time),
    * moving its schedule on past each of them.
    *
    * @return the number of generated payments
    */
   public int generatePayment(PeriodicPayment periodicPayment) {
      return generateDuePayments(periodicPayment, getLimit());
   }

   private int generateDuePayments(PeriodicPayment periodicPayment, Date limit) {
      int count = 0;
      while (periodicPayment.getNextExecutionDate() != null && !periodicPayment.getNextExecutionDate().after(limit)) {
         Date executionDate = periodicPayment.getNextExecutionDate();
         count += generatePayment(periodicPayment, executionDate);
         periodicPayment.setPreviousExecutionDate(periodicPayment.getNextExecutionDate());
         new ScheduleHandler(periodicPayment).calculateNextExecutionDate(executionDate);
         periodicPayment.save(periodicPayment.getCreatedUser(), false);
      }
      return count;
   }

   /**
    * Generates one open payment for the execution date; the schedule is not moved on.
    *
    * @return the number of generated payments (0 if the payment data can not be read)
    */
   public int generatePayment(PeriodicPayment periodicPayment, Date executionDate) {
      H payment = getPayment(periodicPayment);
      if (payment == null) {
         return 0;
      }
      setExecutionDate(payment, executionDate, PaymentProperties.findForBank(periodicPayment.getBank()));
      String purpose = GenericPurposeHandler.getGenericPurposeHandlerForPeriodicPayment(periodicPayment).evaluatePurposeForDate(executionDate);
      if (purpose != null) {
         updatePurpose(payment, new ArrayList<String>(Arrays.asList(purpose.split("\n"))));
      }
      createOpenPayment(payment, periodicPayment);
      updatePaymentAfterGeneration(payment, periodicPayment);
      return 1;
   }

   /**
    * @return the last day whose executions are generated now: today plus the lead time in working
    *         days
    */
   private Date getLimit() {
      int days = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getInt(PreferenceConstants.PERIODIC_PREFIX_IN_WORKING_DAYS);
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      for (int i = 0; i < days; i++) {
         cal.add(Calendar.DAY_OF_MONTH, 1);
         while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
         }
      }
      return cal.getTime();
   }
}

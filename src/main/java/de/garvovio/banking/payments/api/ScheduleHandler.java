package de.garvovio.banking.payments.api;

import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.PeriodicPayment.ExecutionInterval;

import java.util.Calendar;
import java.util.Date;

/**
 * The execution dates of a standing order: the first date fitted to its interval, the next date
 * after a day, the last date after a number of executions, and the number of executions.
 */
public class ScheduleHandler {

   private final PeriodicPayment payment;

   public ScheduleHandler(PeriodicPayment payment) {
      this.payment = payment;
   }

   /**
    * Moves the first execution date onto the interval: to the last day of the month, quarter or year
    * for the ultimo intervals; other intervals keep the date.
    *
    * @param executionCount the number of executions (not used for the first date)
    */
   public void calculateFirstExecutionDate(Integer executionCount) {
      if (payment.getFirstExecutionDate() == null) {
         return;
      }
      Calendar cal = calendar(payment.getFirstExecutionDate());
      switch (payment.getExecutionInterval()) {
         case MONTH_ULTIMO:
            toEndOfMonth(cal);
            break;
         case QUARTER_ULTIMO:
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, (cal.get(Calendar.MONTH) / 3) * 3 + 2);
            toEndOfMonth(cal);
            break;
         case YEAR_ULTIMO:
            cal.set(Calendar.MONTH, Calendar.DECEMBER);
            toEndOfMonth(cal);
            break;
         default:
            break;
      }
      payment.setFirstExecutionDate(new java.sql.Date(cal.getTimeInMillis()));
   }

   /**
    * Sets the next execution date: the first execution date of the schedule that lies after the
    * given day, none if that would be after the last execution date.
    */
   public void calculateNextExecutionDate(Date after) {
      if (payment.getFirstExecutionDate() == null) {
         return;
      }
      Date next = payment.getFirstExecutionDate();
      for (int n = 1; !next.after(after); n++) {
         next = getExecutionDate(n);
      }
      if (payment.getLastExecutionDate() != null && next.after(payment.getLastExecutionDate())) {
         payment.setNextExecutionDate(null);
      } else {
         payment.setNextExecutionDate(new java.sql.Date(next.getTime()));
      }
   }

   /**
    * Sets the last execution date to that of the given number of executions; none for 0 or less.
    */
   public void calculateLastExecutionDate(Integer executionCount) {
      if (executionCount == null || executionCount <= 0 || payment.getFirstExecutionDate() == null) {
         payment.setLastExecutionDate(null);
         return;
      }
      payment.setLastExecutionDate(new java.sql.Date(getExecutionDate(executionCount - 1).getTime()));
   }

   /**
    * @return the number of executions from the first to the last execution date, 0 if there is no
    *         last date (unlimited)
    */
   public int determineNumberOfExecutions() {
      if (payment.getFirstExecutionDate() == null || payment.getLastExecutionDate() == null
            || payment.getExecutionInterval() == null) {
         return 0;
      }
      int count = 0;
      for (Date date = payment.getFirstExecutionDate(); !date.after(payment.getLastExecutionDate()); date = getExecutionDate(count)) {
         count++;
         if (count > 100000) {
            break;
         }
      }
      return count;
   }

   /**
    * @return the date of the execution with the index (0 is the first execution)
    */
   private Date getExecutionDate(int index) {
      Calendar cal = calendar(payment.getFirstExecutionDate());
      ExecutionInterval interval = payment.getExecutionInterval();
      switch (interval) {
         case WEEKLY:
            cal.add(Calendar.WEEK_OF_YEAR, index);
            break;
         case TWO_WEEKS:
            cal.add(Calendar.WEEK_OF_YEAR, 2 * index);
            break;
         case MONTH_ULTIMO:
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, index);
            toEndOfMonth(cal);
            break;
         case QUARTER_ULTIMO:
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, 3 * index);
            toEndOfMonth(cal);
            break;
         case YEAR_ULTIMO:
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.YEAR, index);
            toEndOfMonth(cal);
            break;
         default:
            cal.add(Calendar.MONTH, months(interval) * index);
            break;
      }
      return cal.getTime();
   }

   private static int months(ExecutionInterval interval) {
      switch (interval) {
         case TWO_MONTHS:
            return 2;
         case THREE_MONTHS:
            return 3;
         case SIX_MONTHS:
            return 6;
         case YEAR:
            return 12;
         default:
            return 1;
      }
   }

   private static void toEndOfMonth(Calendar cal) {
      cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
   }

   private static Calendar calendar(Date date) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      return cal;
   }
}

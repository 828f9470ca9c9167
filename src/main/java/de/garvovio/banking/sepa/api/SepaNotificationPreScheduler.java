package de.garvovio.banking.sepa.api;

import de.garvovio.banking.database.vo.CmBank;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.transfer.api.NotificationSettings;
import de.garvovio.banking.transfer.api.PreScheduler;
import de.garvovio.bcs.core.YYMMDD;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Supplies the fetch types of the SEPA status reports (pain.002) and recall answers the
 * notification settings of the scheduler's bank switch on and its user may fetch. In fetch mode
 * NEW only new data is fetched; otherwise the fetch starts at the day of the last fetch, or
 * yesterday if there was none.
 */
public final class SepaNotificationPreScheduler implements PreScheduler {

   @Override
   public Set<String> getOrderOrFileTypes(Scheduler s) {
      NotificationSettings settings = NotificationSettings.getForBank(s.getBankUser().getBank());
      return new LinkedHashSet<>(settings.getFetchTypes(s.getBankUser(), false));
   }

   @Override
   public YYMMDD getFromDate(Scheduler s) {
      NotificationSettings settings = NotificationSettings.getForBank(s.getBankUser().getBank());
      if (CmBank.FetchMode.NEW.equals(settings.getFetchMode())) {
         return null;
      }
      YYMMDD last = settings.getLastFetchDate();
      if (last == null) {
         Calendar cal = Calendar.getInstance();
         cal.add(Calendar.DAY_OF_MONTH, -1);
         return new YYMMDD(cal.getTimeInMillis());
      }
      return last;
   }

   @Override
   public YYMMDD getToDate(Scheduler s) {
      return null;
   }

   @Override
   public void setLastFetchDate(Scheduler s, YYMMDD date) {
      NotificationSettings settings = NotificationSettings.getForBank(s.getBankUser().getBank());
      settings.setLastFetchDate(date);
      settings.save();
   }
}

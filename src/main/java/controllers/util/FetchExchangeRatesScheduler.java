package controllers.util;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.PaymentExchangeRate;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.payments.api.CurrencyUpdateRunner;
import de.garvovio.banking.payments.core.PreferenceConstants;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Runs the exchange-rate update unless the payments preference disables it. Failures go to the
 * handler and are not rethrown, so the scheduler thread keeps running.
 */
public final class FetchExchangeRatesScheduler implements Runnable {

    private final SchedulerThrowableHandler catcher;

    public FetchExchangeRatesScheduler(SchedulerThrowableHandler catcher) {
        this.catcher = catcher;
    }
    @Override
    public void run() {
        DatabasePreferenceStore prefs = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, null);
        if (prefs.getBoolean(PreferenceConstants.DISABLE_CURRENCY_UPDATE)) {
            return;
        }
        if (isDue()) {
            CurrencyUpdateRunner runner = new CurrencyUpdateRunner(BLLoggerPlay.getLogger());
            try {
                runner.run();
                // The runner can record a failure instead of throwing, so both the recorded
                // exception and a thrown one reach the handler.
                if (runner.getException() != null) {
                    catcher.handleThrowable(runner.getException());
                }
            } catch (Throwable t) {
                catcher.handleThrowable(t);
            }
        }
    }

    private boolean isDue() {
        Date latestExchangeDate = PaymentExchangeRate.getLatestExchangeRateDate();
        if (latestExchangeDate == null) {
            // There is not yet an exchange rate in the DB
            return true;
        }
        // Midnight is taken in CET, not in the server's default zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("CET"));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // For a run on Wednesday at 10:00 CET the threshold is Tuesday 00:00, so a rate dated
        // Monday makes the update due.
        cal.add(Calendar.DATE, -1);
        // Due if the latest rate is older than yesterday 00:00 CET
        if (latestExchangeDate.before(cal.getTime())) {
            return true;
        }
        // Otherwise due if no rate is dated today and the current time is after today 16:04 CET
        cal.add(Calendar.DATE, 1);
        boolean olderThanToday = latestExchangeDate.before(cal.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 16);
        cal.set(Calendar.MINUTE, 4);
        // With a rate dated yesterday, nothing is fetched before 16:04. After 16:04 runs keep
        // retrying until a rate dated today is stored.
        return olderThanToday && cal.getTime().before(new Date());
    }
}

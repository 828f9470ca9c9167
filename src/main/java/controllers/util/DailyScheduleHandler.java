package controllers.util;

import java.util.Calendar;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The handler for scheduling daily processes.
 * Exceptions from the processes will be written to the log files.
 */
public final class DailyScheduleHandler {

    private static final ScheduledExecutorService SCHEDULE_SERVICE = new ScheduledThreadPoolExecutor(1);
    private static SchedulerThrowableHandler throwableHandler = null;

    /**
     * Schedule a process to start daily at 0:00.
     *
     * @param runnable          The process to schedule.
     * @param startImmediately  Start the process immediately, once.
     */
    public static void schedule(final Runnable runnable, final boolean startImmediately) {
        schedule(runnable, startImmediately, 0, 0);
    }

    /**
     * Schedule a process to start daily at a given time.
     *
     * @param runnable          The process to schedule.
     * @param startImmediately  Start the process immediately, once.
     * @param hour              The hour at which the process will be started.
     * @param minute            The minute at which the process will be started.
     */
    public static void schedule(final Runnable runnable, final boolean startImmediately, final int hour, final int minute) {
        final long delay;
        if (startImmediately) {
            delay = 0L;
        } else {
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            final long now = System.currentTimeMillis();
            if (cal.getTimeInMillis() <= now) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }

            delay = cal.getTimeInMillis() - now;
        }
        SCHEDULE_SERVICE.schedule(() -> {
            try {
                runnable.run();
            } catch (final Throwable t) {
                reportThrowable(t);
            }
            schedule(runnable, false, hour, minute);
        }, delay, TimeUnit.MILLISECONDS);
    }

    public static SchedulerThrowableHandler getCatcher() {
        if (throwableHandler == null) {
            throwableHandler = DailyScheduleHandler::reportThrowable;
        }
        return throwableHandler;
    }

    private static void reportThrowable(final Throwable t) {
        BLLoggerPlay.error("Error occurred in scheduled process!", t);
    }

    private DailyScheduleHandler() { }
}

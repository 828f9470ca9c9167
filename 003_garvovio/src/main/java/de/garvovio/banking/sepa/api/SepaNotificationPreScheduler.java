package de.garvovio.banking.sepa.api;

/**
 * Marks the fetch schedules of SEPA status reports (pain.002): its name is the order or file type
 * of such a schedule, and the notifications it fetches are processed after the download.
 */
public final class SepaNotificationPreScheduler {

   private SepaNotificationPreScheduler() {
   }
}

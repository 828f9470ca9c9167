/*
 * A single process-wide instance collects download notices from any thread and keeps at most one
 * waiting per bank and transfer type pair. A consumer later empties it through
 * displayNotifications. The queue is concurrent, so polling and counting need no lock. The map of
 * pairs is guarded by the instance lock.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.BankSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadableNotificationHandler {

    private static final DownloadableNotificationHandler myInstance = new DownloadableNotificationHandler();
    private final Queue<DownloadableNotification> downloadableNotifications = new ConcurrentLinkedQueue<>();
    /**
     * Keys depend on BankSettings equals and hashCode. Sets are emptied but never removed, so one
     * entry stays for each bank ever seen.
     */
    private final Map<BankSettings, Set<String>> bankTransferTypesMap = new HashMap<>();

    private DownloadableNotificationHandler() {

    }

    public static DownloadableNotificationHandler getInstance() {
        return myInstance;
    }

    // Queues at most one pending notification per bank and transfer type
    public synchronized void add(DownloadableNotification notification) {
        BankSettings bank = notification.getBank();
        String transferType = notification.getTransferType();
        Set<String> transferTypes = bankTransferTypesMap.get(bank);
        if (transferTypes == null) {
            transferTypes = new HashSet<>();
            bankTransferTypesMap.put(bank, transferTypes);
        }
        // A duplicate pair is dropped silently, so the first notice wins until it has been
        // displayed.
        if (!transferTypes.contains(transferType)) {
            transferTypes.add(transferType);
            downloadableNotifications.add(notification);
        }
    }

    public void displayNotifications() {
        DownloadableNotification notification = downloadableNotifications.poll();
        while (notification != null) {
            // The pair is released only after display, so an add for it during display is still
            // dropped.
            notification.display();
            BankSettings bank = notification.getBank();
            String transferType = notification.getTransferType();
            synchronized (this) {
                Set<String> transferTypes = bankTransferTypesMap.get(bank);
                if (transferTypes != null) {
                    transferTypes.remove(transferType);
                }
            }
            notification = downloadableNotifications.poll();
        }
    }

    /**
     * ConcurrentLinkedQueue.size walks the whole queue, and the count can be stale while other
     * threads add or poll.
     */
    public int getCountNotifications() {
        return downloadableNotifications.size();
    }

}

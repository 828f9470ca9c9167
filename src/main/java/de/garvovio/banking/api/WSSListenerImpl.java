/*
 * Receives "downloadable" notices for one bank and hands each order type or business transaction
 * format (BTF) to the registered listeners. Banks on protocol H005 or newer are handled by BTF
 * plus the admin order types only, older ones by order type. Each specific listener sees the full
 * incoming list and removes what it claims; the general listener sees only what is still
 * unclaimed. Whatever remains is logged, and the notification listener is told once per notice.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.client.WSSListener;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.util.BLLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WSSListenerImpl implements WSSListener {

  private final BankSettings bank;
  private final Set<DownloadableListener> downloadableListeners;
  private final DownloadableListener generalDownloadableListener;
  private final DownloadableNotificationsListener downloadableNotificationListener;
  private final BLLogger logger;

  public WSSListenerImpl(BankSettings bank,
                         Set<DownloadableListener> downloadableListeners,
                         DownloadableListener generalDownloadableListener,
                         DownloadableNotificationsListener downloadableNotificationListener,
                         BLLogger logger) {
    this.bank = bank;
    this.downloadableListeners = downloadableListeners;
    this.generalDownloadableListener = generalDownloadableListener;
    this.downloadableNotificationListener = downloadableNotificationListener;
    this.logger = logger;
  }

  /**
   * Info messages are ignored.
   */
  @Override
  public void info(TimeStamp t, Map<String, String> infos) {

  }

  @Override
  public void downloadable(TimeStamp t, List<OrderType> ots, List<RestrictedServiceType> btfs) {
    if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
      handleDownloadableBTFsAndAdminOrderTypes(t, btfs, getAdminOrderTypes(ots));
    } else {
      handleDownloadableOrderTypes(t, ots);
    }
  }

  /**
   * Keeps only types in the admin fetch list; any other order type in an H005 notice is dropped
   * without logging.
   */
  private List<OrderType> getAdminOrderTypes(List<OrderType> ots) {
    List<OrderType> adminOrderTypes = new ArrayList<>();
    for (OrderType ot : ots) {
      if (OrderType.ADMIN30_FETCH_ORDER_TYPES.contains(ot)) {
        adminOrderTypes.add(ot);
      }
    }
    return adminOrderTypes;
  }

  /**
   * Each listener gets the original list, not the remaining set, so several may claim the same
   * type; only the general listener is limited to leftovers.
   */
  private void handleDownloadableOrderTypes(TimeStamp t, List<OrderType> ots) {
    Set<OrderType> unprocessedOrderTypes = new HashSet<>();
    unprocessedOrderTypes.addAll(ots);
    for (DownloadableListener listener : downloadableListeners) {
      unprocessedOrderTypes.removeAll(listener.downloadableOrderTypes(bank, t, ots));
    }
    if (generalDownloadableListener != null) {
      unprocessedOrderTypes.removeAll(generalDownloadableListener.downloadableOrderTypes(bank, t, unprocessedOrderTypes));
    }
    for (OrderType ot : unprocessedOrderTypes) {
      logDownloadable(logger, bank, t, ot.getValue());
    }
    // Called once after logging, regardless of how many types were claimed.
    downloadableNotificationListener.notificationsReceived();
  }

  /**
   * Applies the same claim-then-fallback scheme twice, first to BTFs and then to the admin order
   * types.
   */
  private void handleDownloadableBTFsAndAdminOrderTypes(TimeStamp t, List<RestrictedServiceType> btfs, List<OrderType> ots) {
    Set<RestrictedServiceType> unprocessedBTFs = new HashSet<>();
    unprocessedBTFs.addAll(btfs);
    for (DownloadableListener listener : downloadableListeners) {
      unprocessedBTFs.removeAll(listener.downloadableBTFs(bank, t, btfs));
    }
    if (generalDownloadableListener != null) {
      unprocessedBTFs.removeAll(generalDownloadableListener.downloadableBTFs(bank, t, unprocessedBTFs));
    }
    for (RestrictedServiceType btf : unprocessedBTFs) {
      logDownloadable(logger, bank, t, BTFTranslator.convertToString(btf));
    }
    Set<OrderType> unprocessedOrderTypes = new HashSet<>();
    unprocessedOrderTypes.addAll(ots);
    for (DownloadableListener listener : downloadableListeners) {
      unprocessedOrderTypes.removeAll(listener.downloadableOrderTypes(bank, t, ots));
    }
    if (generalDownloadableListener != null) {
      unprocessedOrderTypes.removeAll(generalDownloadableListener.downloadableOrderTypes(bank, t, unprocessedOrderTypes));
    }
    for (OrderType ot : unprocessedOrderTypes) {
      logDownloadable(logger, bank, t, ot.getValue());
    }
    downloadableNotificationListener.notificationsReceived();
  }

  public static void logDownloadable(BLLogger logger, BankSettings bank, TimeStamp t, String fetchType) {
    logDownloadable(logger, bank, t, fetchType, null);
  }

  /**
   * The timestamp part is left out when t is null, the extra info when additionalInfo is null.
   */
  public static void logDownloadable(BLLogger logger, BankSettings bank, TimeStamp t, String fetchType, String additionalInfo) {
    logger.logInfo("Downloadble - message from bank " + bank.getDisplayName() +
            (t != null ? " from " + t.getDate() : "") + " for fetch type " + fetchType +
            (additionalInfo != null ? (" Additional info: " + additionalInfo) : ""));
  }

  /**
   * Close events are ignored.
   */
  @Override
  public void closed(int closeCode, String reasonPhrase) {

  }

}

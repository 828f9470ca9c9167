/*
 * Supports verification-of-payee handling: it looks up stored verification notifications for the
 * recipients of SEPA payments, translates result code strings against the StatusCode enum, and
 * decides whether a user may send the verification order type for a bank. A lazily cached expiry
 * date, taken from a system property, controls whether an information message is shown at login.
 * Except for that cached date, every call works only on its arguments and database lookups.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.BankUserHtdInfo;
import de.garvovio.banking.database.vo.NotificationTrx;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.StatusCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VopUtil {

  private static Date VOP_INFO_EXPIRATION_DATE = null;

  /**
   * Queries once per payment with no de-duplication, so a recipient appearing twice contributes
   * its notifications twice, unlike the set-based overload.
   */
  public static List<NotificationTrx> getVopResults(List<SEPAPaymentData> payments, String resultCode) {
    List<NotificationTrx> allNotifications = new ArrayList<>();
    for (SEPAPaymentData p : payments) {
      String recipientName = p.getRecipient();
      String recipientIban = p.getRecipientIban();
      List<NotificationTrx> notifications = NotificationTrx.findVopNotifications(recipientIban, recipientName, resultCode);
      allNotifications.addAll(notifications);
    }
    return allNotifications;
  }

  public static List<NotificationTrx> getVopResults(List<SEPAPaymentData> payments, Set<String> resultCodes) {
    List<NotificationTrx> allNotifications = new ArrayList<>();
    HashSet<String> checkedRecipients = new HashSet<>();
    for (SEPAPaymentData p : payments) {
      String recipientName = p.getRecipient();
      String recipientIban = p.getRecipientIban();
      // Set.add returns false for a name and IBAN pair already seen, so each recipient is queried
      // once.
      if (checkedRecipients.add(recipientName + recipientIban)) {
        List<NotificationTrx> notifications = NotificationTrx.findVopNotifications(recipientIban, recipientName, resultCodes);
        allNotifications.addAll(notifications);
      }
    }
    return allNotifications;
  }

  /**
   * Stops at the first recipient with any notification; an empty payment list gives false.
   */
  public static boolean hasVopResults(List<SEPAPaymentData> payments, Set<String> resultCodes) {
    HashSet<String> checkedRecipients = new HashSet<>();
    for (SEPAPaymentData p : payments) {
      String recipientName = p.getRecipient();
      String recipientIban = p.getRecipientIban();
      if (checkedRecipients.add(recipientName + recipientIban)) {
        List<NotificationTrx> notifications = NotificationTrx.findVopNotifications(recipientIban, recipientName, resultCodes);
        if (notifications.size() > 0) {
          return true;
        }
      }
    }
    return false;
  }

  public static Set<String> getVopResultCodes() {
    Set<String> states = new HashSet<>();
    for (StatusCode.VopResultCodes vopResultCode : StatusCode.VopResultCodes.values()) {
      states.add(vopResultCode.name());
    }
    return states;
  }

  /**
   * Every result code name except PDNG, the pending code.
   */
  public static Set<String> getNonPendingVopResultCodes() {
    Set<String> states = new HashSet<>();
    for (StatusCode.VopResultCodes vopResultCode : StatusCode.VopResultCodes.values()) {
      if (!StatusCode.VopResultCodes.PDNG.equals(vopResultCode)) {
        states.add(vopResultCode.name());
      }
    }
    return states;
  }

  /**
   * These checks compare against the enum constant names; null or unknown codes give false.
   */
  public static boolean isFullMatch(String vopResultCode) {
    return StatusCode.VopResultCodes.RCVC.name().equals(vopResultCode);
  }

  public static boolean isCloseMatch(String vopResultCode) {
    return StatusCode.VopResultCodes.RVMC.name().equals(vopResultCode);
  }

  public static boolean isNoMatch(String vopResultCode) {
    return StatusCode.VopResultCodes.RVNM.name().equals(vopResultCode);
  }

  public static boolean isNotApplicable(String vopResultCode) {
    return StatusCode.VopResultCodes.RVNA.name().equals(vopResultCode);
  }

  public static boolean isPending(String vopResultCode) {
    return StatusCode.VopResultCodes.PDNG.name().equals(vopResultCode);
  }

  /**
   * A null type is refused before the bank user is looked up.
   */
  public static boolean hasVopPermission(User user, BankSettings bank, PaymentTransferType.PmtType pmtType) {
    if (pmtType == null) {
      return false;
    }
    return hasVopPermission(user, bank, Collections.singletonList(pmtType));
  }

  /**
   * Without HTD information for the bank user there is nothing to check and access is granted.
   * Otherwise only the first type supporting verification decides: its transfer type is checked as
   * an order type or as a file format, later types are ignored, and if none supports it the result
   * is false.
   */
  public static boolean hasVopPermission(User user, BankSettings bank, Collection<PaymentTransferType.PmtType> pmtTypes) {
    BankUser bankUser = BankUser.findBankUser(bank, user);
    if (BankUserHtdInfo.findForBankUser(bankUser) == null) {
      return true;
    }
    for (PaymentTransferType.PmtType pmtType : pmtTypes) {
      if (pmtType.supportsVop()) {
        String transferType = SendParameters.getTransferTypeVopByBank(bank, pmtType);
        if (Util.isOrderType(transferType)) {
          return UserPermission.hasPermissionForOrderType(bankUser, OrderType.TransferType.SEND, transferType);
        } else {
          return UserPermission.hasPermissionForFileFormat(bankUser, OrderType.TransferType.SEND, transferType);
        }
      }
    }
    return false;
  }

  /**
   * Parsed once and kept in the static field; a system property in a format other than yyyyMMdd
   * falls back to the built-in default.
   */
  private static Date getVopInfoExpirationDate() {
    if (VOP_INFO_EXPIRATION_DATE == null) {
      String defaultVopInfoExpirationDate = "20251201";
      String vopInfoExpirationDate = System.getProperty("vopInfoExpirationDate", defaultVopInfoExpirationDate);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
      try {
        VOP_INFO_EXPIRATION_DATE = sdf.parse(vopInfoExpirationDate);
      } catch (Exception ignored) {
        try {
          VOP_INFO_EXPIRATION_DATE = sdf.parse(defaultVopInfoExpirationDate);
        } catch (Exception e) {
          // the fixed default date always parses
        }
      }
    }
    return VOP_INFO_EXPIRATION_DATE;
  }

  /**
   * True while the current time is before the expiry date.
   */
  public static boolean showVopInfoOnLogin() {
    return (new Date()).before(getVopInfoExpirationDate());
  }
}

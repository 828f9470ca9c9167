/*
 * Matches bank bookings to sent payment orders by message id and marks the signed payments of a
 * matched order as booked. A caller first picks a candidate with findPossibleSendItem (or finds
 * bookings for a send with findPossibleBookings), then passes booking and send to
 * connectSignedPaymentsToBooking. That method links payments, saves the booking and moves the send
 * order's status according to how many of its signed payments are now booked. For collective
 * bookings it can also build a virtual statement with one child booking per signed payment, whose
 * running balances end at the parent's balance. Preferences read at call time switch parts of this
 * on or off.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.util.BLLogger;
import de.garvovio.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;

public class SignedPaymentsUtil {

  private static final String SEMICOLON = ";";

  /**
   * 86,400,000 ms; the int product fits, and it is then widened to long.
   */
  private static final long ONE_DAY = 24 * 60 * 60 * 1000;

  /**
   * Multiplying by the long ONE_DAY keeps this in long arithmetic: 30 days is 2,592,000,000 ms,
   * which would overflow an int.
   */
  private static final long THIRTY_DAYS = 30 * ONE_DAY;

  public static final String CREATE_SIGNED_PAYMENTS = "onlyAllSignedPayments";

  /**
   * Boolean.parseBoolean yields true only for "true" in any case, so any other stored value
   * disables linking; a missing preference enables it.
   */
  public static boolean connectPaymentsWithBooking() {
    Preference p = Preference.getPreference(Preference.ApplicationId.CM, "connectPaymentsWithBooking");
    if (p != null) {
      return Boolean.parseBoolean(p.getValue());
    } else {
      return true;
    }
  }

  public static boolean createVirtualStatements() {
    Preference p = Preference.getPreference(Preference.ApplicationId.CM, "createVirtualStatements");
    if (p != null) {
      return Boolean.parseBoolean(p.getValue());
    } else {
      return true;
    }
  }

  /**
   * Read from the PAYMENTS application rather than CM, and unlike the two switches above a missing
   * preference falls back to createSignedPaymentsDefault, which is false.
   */
  public static boolean createSignedPayments() {
    Preference p = Preference.getPreference(Preference.ApplicationId.PAYMENTS, CREATE_SIGNED_PAYMENTS);
    if (p != null) {
      return Boolean.parseBoolean(p.getValue());
    } else {
      return createSignedPaymentsDefault();
    }
  }

  public static boolean createSignedPaymentsDefault() {
    return false;
  }

  /**
   * Always true, so both lookups below use their bounded time windows whenever a date is
   * available.
   */
  public static boolean doTimeCheck() {
    return true;
  }

  /**
   * Returns a send order only when exactly one candidate is found; none or a null list gives null
   * silently, and several give null with a warning, so ambiguous ids are never linked.
   */
  public static Send findPossibleSendItem(CmBooking booking, String msgId, BLLogger logger) {
    List<Send> sendItems = getSendItems(booking, msgId, logger);
    if (sendItems != null) {
      int countSendItems = sendItems.size();
      if (countSendItems == 1) {
        return sendItems.get(0);
      } else if (countSendItems > 1) {
        logger.logWarning("Found " + countSendItems + " send orders with msgId '" + msgId + "' for a booking. No unique assignment possible!");
      }
    }
    return null;
  }

  /**
   * The window runs from thirty days before to one day after the booking date: a booking dated at
   * midnight of day D accepts sends from D-30 midnight up to D+1 midnight. Without a booking date
   * the search falls back to the message id alone, still limited to the bank of the booking's
   * account.
   */
  private static List<Send> getSendItems(CmBooking booking, String msgId, BLLogger logger) {
    if (doTimeCheck()) {
      Date bookingDate = booking.getBookingDate();
      if (bookingDate != null) {
        Timestamp oldestPossibleSendTime = new Timestamp(bookingDate.getTime() - THIRTY_DAYS);
        Timestamp newestPossibleSendTime = new Timestamp(bookingDate.getTime() + ONE_DAY);
        return Send.findByMessageId(booking.getAccount().getBank(), msgId, oldestPossibleSendTime, newestPossibleSendTime);
      } else {
        logger.logWarning("Booking with msgId '" + msgId + "' has no booking date. No time check possible!");
      }
    }
    return Send.findByMessageId(booking.getAccount().getBank(), msgId);

  }

  /**
   * The mirror of the send window: statement dates from one day before the send time to thirty
   * days after it.
   */
  public static List<CmBooking> findPossibleBookings(String msgId, Account account, long sendTime, BLLogger logger) {
    if (doTimeCheck()) {
      Date oldestPossibleStatementDate = new Date(sendTime - ONE_DAY);
      Date newestPossibleStatementDate = new Date(sendTime + THIRTY_DAYS);
      return CmBooking.findByMsgId(msgId, account, oldestPossibleStatementDate, newestPossibleStatementDate);
    } else {
      return CmBooking.findByMsgId(msgId, account);
    }
  }

  /**
   * Does nothing unless the booking carries a non-empty payment information id after a null-safe
   * trim. With an end-to-end id a single payment is matched and the booking is saved even if
   * nothing matched; without one, only bookings with a collective transaction code are handled,
   * matching every signed payment under that id.
   */
  public static void connectSignedPaymentsToBooking(CmBooking booking, Send sendItem, boolean createVirtualStatements) {
    String pmtInfId = StringUtils.checkNullAndTrim(booking.getPmtInfId());
    if (pmtInfId.length() > 0) {
      String endToEndId = StringUtils.checkNullAndTrim(booking.getEndToEndId());
      if (endToEndId.length() > 0) {
        int countPayments = SignedPayment.setBookingId(booking, sendItem, pmtInfId, endToEndId);
        if (countPayments > 0) {
          booking.setSignedPayments(Boolean.TRUE);
        }
        DB.update(booking);
      } else if (de.garvovio.format.swift.mt940.CMUtil.isCollectiveBooking(booking.getGvc())) {
        boolean hasSalaryPayments = sendItem.isWithSalaries();
        int countPayments = SignedPayment.setBookingId(booking, sendItem, pmtInfId);
        if (countPayments > 0) {
          booking.setSignedPayments(Boolean.TRUE);
          // Collective flag and virtual statement both require the preference flag and a send
          // without salary payments, so salary batches stay as one booking.
          if (createVirtualStatements && !hasSalaryPayments) {
            booking.setCollective(true);
          }
          DB.update(booking);
          if (createVirtualStatements && !hasSalaryPayments) {
            createVirtualStatement(sendItem, pmtInfId, booking);
          }
        }
      }
      // Status follows the counts: all signed payments booked gives ACCP for SEPA instant and ACSC
      // otherwise; some booked gives PBK unless the send is already PRJ; none booked leaves it
      // unchanged. This also runs when neither linking branch above applied.
      int countSignedPayments = SignedPayment.findCountBySend(sendItem);
      int countBookedSignedPayments = SignedPayment.findCountBookedBySend(sendItem);
      if (countBookedSignedPayments > 0) {
        if (countBookedSignedPayments == countSignedPayments) {
          if (PaymentTransferType.PmtType.SEPA_INSTANT_TRANSFER.equals(sendItem.getPmtType())) {
            sendItem.setSts("ACCP");
          } else {
            sendItem.setSts("ACSC");
          }
          DB.update(sendItem);
        } else if (!"PRJ".equals(sendItem.getSts())) {
          sendItem.setSts("PBK");
          DB.update(sendItem);
        }
      }
    }
  }

  /**
   * The statement is keyed per account by "sendId pmtInfId"; if it already exists nothing is
   * created, so repeated calls do not duplicate child bookings. The account is taken from the
   * first signed payment.
   */
  private static void createVirtualStatement(Send sendItem, String pmtInfId, CmBooking parentBooking) {
    List<SignedPayment> signedPayments = SignedPayment.findByPmtInfId(sendItem, pmtInfId);
    if (signedPayments != null && signedPayments.size() >= 1) {
      Account account = signedPayments.get(0).getAccount();
      String uniqueId = sendItem.getId() + " " + pmtInfId;
      CmStatement statement = CmStatement.findByAccountAndUniqueId(account, uniqueId);
      if (statement == null) {
        statement = CmStatement.createStatement(uniqueId, CmStatement.Type.LOGICAL_PAYMENT_FILE, account);
        statement.setCreationDate(new Timestamp(System.currentTimeMillis()));
        statement.setReference1(pmtInfId);
        statement.setOriginalFilename(createOrderInfo(sendItem));
        BigDecimal amount = parentBooking.getAmount();
        // The sign of the parent amount picks the debit or credit side; the count is the number of
        // signed payments, the sum is the parent amount.
        if (amount.signum() < 0) {
          statement.setSumDebit(amount);
          statement.setCountDebit(signedPayments.size());
        } else {
          statement.setSumCredit(amount);
          statement.setCountCredit(signedPayments.size());
        }
        statement.setCurrency(parentBooking.getCurrency());
        DB.save(statement);
        // Starting balance is the balance before the parent booking; each child adds its amount.
        // Example: parent balance 1000 with amount -300 starts at 1300, children of -100 and -200
        // end at 1200 and 1000.
        BigDecimal balance = parentBooking.getBalance().subtract(parentBooking.getAmount());
        for (SignedPayment signedPayment : signedPayments) {
          CmBooking booking = new CmBooking();
          booking.setAccount(account);
          booking.setStatement(statement);
          setBookingData(signedPayment, booking, parentBooking, balance);
          balance = balance.add(booking.getAmount());
          DB.save(booking);
        }
      }
    }
  }

  /**
   * Builds "id;originalSendType;orderNumber;pmtTypeOrdinal", null fields left empty, stored as the
   * statement's original filename and read back by getSendOrderName. A null payment type leaves
   * the last field empty, which getSendOrderName then cannot parse.
   */
  private static String createOrderInfo(Send sendItem) {
    StringBuilder sb = new StringBuilder();
    sb.append(sendItem.getId());
    sb.append(SEMICOLON);
    String transferType = sendItem.getOriginalSendType();
    if (transferType != null) {
      sb.append(transferType.trim());
    }
    sb.append(SEMICOLON);
    String orderNumber = sendItem.getOrderNumber();
    if (orderNumber != null) {
      sb.append(orderNumber.trim());
    }
    sb.append(SEMICOLON);
    PaymentTransferType.PmtType pmtType = sendItem.getPmtType();
    if (pmtType != null) {
      sb.append(pmtType.ordinal());
    }
    return sb.toString();
  }

  /**
   * Reverses createOrderInfo; a null string, a part count other than four, or a non-numeric or
   * out-of-range ordinal all yield "". Stored ordinals depend on the declaration order of PmtType.
   */
  public static String getSendOrderName(Locale locale, String orderInfoString) {
    if (orderInfoString != null) {
      // Empty parts are kept, so "42;;7;3" yields four parts with an empty send type.
      String[] parts = orderInfoString.split(SEMICOLON, -1);
      if (parts.length == 4) {
        String sendType = parts[1];
        String orderNumber = parts[2];
        try {
          int ordinal = Integer.parseInt(parts[3]);
          PaymentTransferType.PmtType pmtType = PaymentTransferType.PmtType.values()[ordinal];
          return PaymentTypeUtil.getSendOrderName(locale, pmtType, sendType, orderNumber);
        } catch (Exception e) {

        }
      }
    }
    return "";
  }

  /**
   * A child's sign follows the parent: the signed amount is negated when the parent amount is
   * negative. Dates are copied from the parent, and the balance passed in is the running balance
   * before this child.
   */
  private static void setBookingData(SignedPayment signedPayment, CmBooking booking, CmBooking parentBooking, BigDecimal balance) {
    booking.setParentBooking(parentBooking);
    booking.setCurrencyCode(signedPayment.getAmountCurrency());
    if (parentBooking.getAmount().signum() < 0) {
      booking.setAmount(signedPayment.getAmount().negate());
    } else {
      booking.setAmount(signedPayment.getAmount());
    }
    boolean isDirectDebit = !signedPayment.isCredit();
    booking.setDebit(isDirectDebit);
    booking.setCounterParty(signedPayment.getRecipient());
    booking.setPurposeOverview(signedPayment.getPurpose());
    booking.setPurpose(signedPayment.getPurpose());
    booking.setPmtInfId(signedPayment.getPmtInfId());
    booking.setEndToEndId(signedPayment.getReference());
    SEPAPaymentData paymentData = getSEPAPaymentData(signedPayment);
    if (paymentData != null) {
      booking.setLocalParty(paymentData.getOriginator());
      booking.setLocalPartyAccountNumber(paymentData.getOriginatorIban());
      booking.setLocalPartyBankCode(paymentData.getOriginatorBic());
      booking.setUltimateLocalParty(paymentData.getUltimateOriginator());
      // Creditor id and mandate reference apply only to payments that are not credits.
      if (isDirectDebit) {
        booking.setLocalPartyCreditorId(paymentData.getCreditorId());
        booking.setCounterPartyMandateReference(paymentData.getMandateId());
      }
      booking.setCounterPartyAccountNumber(paymentData.getRecipientIban());
      booking.setCounterPartyBankCode(paymentData.getRecipientBic());
      booking.setUltimateCounterParty(paymentData.getUltimateRecipient());
      booking.setPurposeCode(paymentData.getPurposeCode());
    }
    booking.setValueDate(parentBooking.getValueDate());
    booking.setBookingDate(parentBooking.getBookingDate());
    booking.setBalance(balance.add(booking.getAmount()));
  }

  /**
   * Parses the stored payment bytes as pain.001 or pain.008 by format type; other formats or any
   * parsing exception give null, leaving the SEPA party fields of the child unset.
   */
  private static SEPAPaymentData getSEPAPaymentData(SignedPayment signedPayment) {
    try {
      if (PaymentTransferType.FormatType.pain001.equals(signedPayment.getPmtType().getFormatType())) {
        return GeneralSEPAExtractor.getPaymentFromCCT(new ByteArrayInputStream(signedPayment.getPaymentData()));
      } else if (PaymentTransferType.FormatType.pain008.equals(signedPayment.getPmtType().getFormatType())) {
        return GeneralSEPAExtractor.getDebitPayment(new ByteArrayInputStream(signedPayment.getPaymentData()));
      } else {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
  }
}

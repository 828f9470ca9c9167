/*
 * Matches an incoming pain.002 status report (a Notification) to the Send order it answers, and
 * copies the report's status codes onto that order and its signed payments. findSEPASendOrder
 * finds the order by original message id, then may narrow it by control sum, message type and send
 * time. setAdditionalStates then writes group, payment-info and transaction level statuses in one
 * database transaction, with separate fields for VOP reports. An older report overwrites a status
 * only when that status is final (booked or rejected) or no newer report is stored. The remaining
 * static helpers classify status codes, build display text and collect the distinct states of a
 * report.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.NotificationPmtInf;
import de.garvovio.banking.database.vo.NotificationTrx;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.transfer.gui.PreferenceConstants;
import de.garvovio.format.sepa.StatusCode;
import de.garvovio.util.BLLogger;

import io.ebean.Transaction;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class SEPANotificationUtil {

    /**
     * Tolerance for a send order stamped after the report that answers it.
     */
    private static final long ONE_DAY = 1000L * 60L * 60L * 24L;
    /**
     * Oldest a send order may be, measured back from the report's fetch time, to still match.
     */
    private static final long THIRTY_DAYS = 1000L * 60L * 60L * 24L * 30L;

    /**
     * Codes stored on a Send when every transaction in the report shares one status but the report
     * does not cover all of the order's signed payments.
     */
    private static final String PARTIAL_BOOKED = "PBK";
    private static final String PARTIAL_REJECTED = "PRJ";

    private static final String ACCP = "ACCP";
    private static final String ACSC = "ACSC";
    private static final String ACSP = "ACSP";
    private static final String PART = "PART";
    private static final String PDNG = "PDNG";
    private static final String RJCT = "RJCT";

    /**
     * The five codes that hasVopResult accepts as a VOP outcome.
     */
    private static final String VOP_MATCH = "RCVC";
    private static final String VOP_NO_MATCH = "RVNM";
    private static final String VOP_CLOSE_MATCH = "RVMC";
    private static final String VOP_NOT_APPLICABLE = "RVNA";
    private static final String VOP_HAS_MISMATCHES = "RVCM";

    /**
     * Returns null when OrgnlMsgId is missing, when no order of the report's bank has that message
     * id, or when the optional checks leave no candidate.
     */
    public static Send findSEPASendOrder(Notification notification, BLLogger logger) {
        if (notification.getOrgnlMsgId() != null) {
            String originalMessageId = notification.getOrgnlMsgId();
            Timestamp messageCreationDate = notification.getFetched();
            List<Send> sendVOs = Send.findByMessageId(notification.getBank(), originalMessageId);
            if (!sendVOs.isEmpty()) {
                // When several orders share a message id, those whose amount differs from the
                // report's original control sum are dropped; orders with no amount stay. Example:
                // orders of 100.00 and 250.00 with control sum 250.00 leave only the second.
                if (sendVOs.size() > 1) {
                    if (notification.getOrgnlCtrlSum() != null) {
                        Iterator<Send> it = sendVOs.iterator();
                        while (it.hasNext()) {
                            Send send = it.next();
                            if (send.getAmount() != null && send.getAmount().compareTo(notification.getOrgnlCtrlSum()) != 0) {
                                it.remove();
                            }
                        }
                    }
                    if (sendVOs.size() > 1) {
                        logger.logWarning("Found " + sendVOs.size() + " send orders" + " with msgId '" + originalMessageId + "' for the pain.002-message from " + messageCreationDate);
                    }
                }
                boolean doAdditionalCheck = (new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, null)).getBoolean(PreferenceConstants.DO_ADDITIONAL_PAIN002_CHECK);
                // Without the extra check the first remaining candidate is returned as is, or null
                // if the control-sum filter removed them all, and send times are not compared.
                if (!doAdditionalCheck) return sendVOs.isEmpty() ? null : sendVOs.get(0);
                String orglMsgNmId = notification.getOrgnlMsgNmId();
                // Only the first eight characters of the message name id and of each order's
                // scheme are compared; a shorter or null scheme never matches, and an empty result
                // makes the time loop below find nothing.
                if (orglMsgNmId != null && orglMsgNmId.length() >= 8) {
                    String originalMessageType = orglMsgNmId.substring(0, 8);
                    sendVOs = checkMessageType(originalMessageType, sendVOs);
                    if (sendVOs.size() != 1) {
                        logger.logWarning("Found " + sendVOs.size() + " send orders" + " with msgId '" + originalMessageId + "', msgType '" + originalMessageType + "' for the pain.002-message from " + messageCreationDate);
                    }
                } else {
                    logger.logWarning("pain.002-message from " + messageCreationDate + " is invalid. orglMsgNmId is missing." + " MessageType is not checked !");
                }
                long reportCreationTime = messageCreationDate.getTime();
                long closestNegativeDelay = 0L;
                Send closestSendInFuture = null;
                // delay is report time minus send time, so a positive value means the order went
                // out before the report. The first candidate in list order within thirty days is
                // returned, not the nearest one. Example: report on day 10 and send on day 3 gives
                // seven days, so that order is returned at once.
                for (Send send : sendVOs) {
                    long delay = reportCreationTime - send.getSent().getTime();
                    // An order sent after the report is kept aside; when several are, the last one
                    // in list order is kept.
                    if (delay < 0L) {
                        closestNegativeDelay = delay;
                        closestSendInFuture = send;
                        continue;
                    }
                    if (delay <= THIRTY_DAYS) {
                        return send;
                    }
                    logger.logWarning("Found send order with msgId " + originalMessageId + " for the pain.002-message from " + messageCreationDate + ", but its send time " + send.getSent() + " is too far in the past!");
                }
                // Example: a send 20 hours after the report has delay -20 h and is accepted; one
                // two days later is refused and the method ends with null.
                if (closestSendInFuture != null) {
                    // A send up to one day after the report is still accepted, with a warning.
                    if (Math.abs(closestNegativeDelay) <= ONE_DAY) {
                        logger.logWarning("Found send order with msgId " + originalMessageId + " for the pain.002-message from " + messageCreationDate + " with a send time " + closestSendInFuture.getSent() + " that is not too far in the future!");
                        return closestSendInFuture;
                    }
                    logger.logWarning("Found send order with msgId " + originalMessageId + " for the pain.002-message from " + messageCreationDate + ", but its send time " + closestSendInFuture.getSent() + " is too far in the future!");
                }
                logger.logWarning("No send order with msgId " + originalMessageId + " has a send time that fits to the pain.002-message from " + messageCreationDate);
            } else {
                logger.logWarning("Found no send order with msgId " + originalMessageId + " for the pain.002-message from " + messageCreationDate);
            }
        } else {
            logger.logError("pain.002-message from " + notification.getFetched() + " is invalid. OrgnlMsgId is missing !");
        }
        return null;
    }

    /**
     * Builds a new list, so the caller's list is left unchanged.
     */
    private static List<Send> checkMessageType(String messageType, List<Send> originalVOs) {
        List<Send> fittingVOs = new ArrayList<Send>();
        for (Send send : originalVOs) {
            String scheme = send.getScheme();
            if (scheme != null && scheme.length() >= 8 && messageType.equals(scheme.substring(0, 8))) fittingVOs.add(send);
        }
        return fittingVOs;
    }

    /**
     * All writes happen inside one transaction that is committed only at the end; if an exception
     * escapes, try-with-resources closes the transaction without a commit.
     */
    public static void setAdditionalStates(Notification notification, Send send, BLLogger logger) {
        Timestamp creationDate = notification.getFetched();
        String grpSts = notification.getGrpSts();
        try (Transaction t = DB.beginTransaction()) {
            boolean isInstantPaymentOrder = SendUtil.isInstantPaymentOrder(send);
            // An empty group status, or PART, counts as no group status; details then come from
            // the payment-info or transaction level.
            boolean hasGrpSts = (grpSts != null && !grpSts.isEmpty() && !grpSts.equals("PART"));
            boolean isVopResult = (notification.getType() == Notification.Type.Pain002Vop);
            List<Notification> notifications;
            // For a VOP report the group status is handed to every signed payment of the order
            // before any of the level checks below.
            if (isVopResult) {
                notifications = Notification.findPain002VopNotifications(send, true);
                SignedPayment.setVopStatusCode(grpSts, send);
            } else {
                notifications = Notification.findPain002Notifications(send, true);
            }
            int countNotifications = (notifications != null) ? notifications.size() : 0;
            // This report counts as newest when at most one report is found or its fetch time is
            // not before that of the list's first entry. Example: first entry fetched at 10:00 and
            // this one at 09:00 gives false, so the order's own status is left as it is.
            boolean isNewestNotification = (countNotifications <= 1 || !creationDate.before(notifications.get(0).getFetched()));
            // Only the newest report sets the order's status: the group code if present, otherwise
            // PART.
            if (isNewestNotification)
                if (hasGrpSts) {
                    if (isVopResult) {
                        send.setVopSts(grpSts);
                    } else {
                        send.setSts(grpSts);
                    }
                    send.save();
                } else if (isVopResult) {
                    send.setVopSts("PART");
                    send.save();
                } else {
                    send.setSts("PART");
                    send.save();
                }
            List<NotificationPmtInf> pmtInfs = NotificationPmtInf.find(notification);
            int countPmtInfs = pmtInfs.size();
            List<SignedPayment> signedPayments = SignedPayment.findBySend(send);
            // Without signed payments nothing more is written, but the order's status change above
            // is still committed.
            if (signedPayments.size() > 0) {
                // signed payments keyed by "pmtInfId - reference"
                HashMap<String, List<SignedPayment>> map = new HashMap<String, List<SignedPayment>>();
                for (SignedPayment p : signedPayments) {
                    String s = p.getPmtInfId() + " - " + p.getReference();
                    map.computeIfAbsent(s, k -> new ArrayList<>()).add(p);
                }
                if (countPmtInfs > 0) {
                    Set<String> allTrxStatusCodes = new HashSet<String>();
                    int countTrxInReport = 0;
                    for (NotificationPmtInf pmtInf : pmtInfs) {
                        String pmtInfId = pmtInf.getOrgnlPmtInfId();
                        String pmtInfSts = pmtInf.getPmtInfSts();
                        boolean hasPmtInfSts = (pmtInfSts != null && !pmtInfSts.isEmpty() && !pmtInfSts.equals("PART"));
                        List<NotificationTrx> trxs = NotificationTrx.find(pmtInf);
                        if (trxs.size() > 0) {
                            Set<String> trxStatusCodes = new HashSet<String>();
                            for (NotificationTrx trx : trxs) {
                                String trxSts = trx.getTxSts();
                                String endToEndId = trx.getOrgnlEndToEndId();
                                String status = null;
                                String statusReasonInfo = null;
                                // The status falls back from transaction to payment-info to group
                                // level; only transaction-level codes are collected for the order
                                // summary below.
                                boolean hasTrxSts = (trxSts != null && !trxSts.isEmpty());
                                if (hasTrxSts) {
                                    trxStatusCodes.add(trxSts);
                                    status = trxSts;
                                    statusReasonInfo = trx.getStatusReasonInfo();
                                } else if (hasPmtInfSts) {
                                    status = pmtInfSts;
                                } else if (hasGrpSts) {
                                    status = grpSts;
                                }
                                if (status != null) {
                                    List<SignedPayment> list = map.get(pmtInfId + " - " + endToEndId);
                                    if (list != null && list.size() == 1) {
                                        SignedPayment signedPayment = list.get(0);
                                        // The transaction row is linked to the order and payment
                                        // and saved even when the status below is not applied.
                                        trx.setSend(send);
                                        trx.setSignedPayment(signedPayment);
                                        DB.save(trx);
                                        // A final status always applies; a non-final one only from
                                        // the newest report overall or for this payment. Example:
                                        // an older report with RJCT still applies, an older PDNG
                                        // does not once a newer report exists for the payment.
                                        if (isFinalStatus(isInstantPaymentOrder, status) || isNewestNotification || isNewestNotification(creationDate, signedPayment, isVopResult)) {
                                            if (isVopResult) {
                                                signedPayment.setVopSts(status);
                                            } else {
                                                signedPayment.setSts(status);
                                                if (statusReasonInfo != null) signedPayment.setStatusReasonInfo(statusReasonInfo);
                                            }
                                            DB.save(signedPayment);
                                        }
                                    }
                                    continue;
                                }
                                // Reached only when transaction, payment-info and group status are
                                // all missing for this transaction.
                                logger.logError("SEPA notification with ID = " + notification.getId() + " is invalid. StatusCode is missing on all levels.");
                            }
                            allTrxStatusCodes.addAll(trxStatusCodes);
                            // Every transaction entry counts toward the total compared below,
                            // including those without a status.
                            countTrxInReport += trxs.size();
                            continue;
                        }
                        // A payment-info block without transaction entries sets its status on
                        // every payment of the order with that payment-info id.
                        String status = null;
                        if (hasPmtInfSts) {
                            status = pmtInfSts;
                        } else if (hasGrpSts) {
                            status = grpSts;
                        }
                        if (status != null) {
                            boolean isFinalStatus = isFinalStatus(isInstantPaymentOrder, status);
                            if (isFinalStatus || isNewestNotification) {
                                if (isVopResult) {
                                    SignedPayment.setVopStatusCode(status, send, pmtInfId);
                                    continue;
                                }
                                SignedPayment.setStatusCode(status, send, pmtInfId);
                                continue;
                            }
                            // An older report with a non-final status updates only payments for
                            // which no newer report is stored.
                            for (SignedPayment s : signedPayments) {
                                if (pmtInfId.equals(s.getPmtInfId()) && isNewestNotification(creationDate, s, isVopResult)) {
                                    if (isVopResult) {
                                        s.setVopSts(status);
                                    } else {
                                        s.setSts(status);
                                    }
                                    DB.save(s);
                                }
                            }
                        }
                    }
                    // When the newest report gives one transaction status throughout, the order
                    // takes that code if the report covers as many transactions as the order has
                    // signed payments. Otherwise RJCT becomes PRJ and a booked code becomes PBK;
                    // any other code leaves the order's status as set earlier. Example: three
                    // payments, two entries both RJCT, gives PRJ.
                    if (isNewestNotification && allTrxStatusCodes.size() == 1) {
                        String uniqueTrxSts = allTrxStatusCodes.iterator().next();
                        int originalCount = signedPayments.size();
                        if (originalCount == countTrxInReport) {
                            if (isVopResult) {
                                send.setVopSts(uniqueTrxSts);
                            } else {
                                send.setSts(uniqueTrxSts);
                            }
                            send.save();
                        } else if (isStatusCodeRejected(uniqueTrxSts)) {
                            send.setSts("PRJ");
                            send.save();
                        } else if (isStatusCodeBooked(isInstantPaymentOrder, uniqueTrxSts)) {
                            send.setSts("PBK");
                            send.save();
                        }
                    }
                } else if (hasGrpSts) {
                    if (isVopResult) {
                        SignedPayment.setVopStatusCode(grpSts, send);
                    } else if (isFinalStatus(isInstantPaymentOrder, grpSts) || isNewestNotification) {
                        SignedPayment.setStatusCode(grpSts, send);
                    } else {
                        for (SignedPayment signedPayment : signedPayments) {
                            if (isNewestNotification(creationDate, signedPayment, isVopResult)) {
                                signedPayment.setSts(grpSts);
                                DB.save(signedPayment);
                            }
                        }
                    }
                } else {
                    logger.logError("SEPA notification with ID = " + notification.getId() + " is invalid. StatusCode is missing on group level.");
                }
            }
            // Commit only after every save above, so the order and its payments are stored
            // together.
            t.commit();
        }
    }

    /**
     * True when no report of the same kind is stored for the payment, or this report was fetched
     * no earlier than the newest one; equal times count as newest.
     */
    private static boolean isNewestNotification(Timestamp creationDate, SignedPayment signedPayment, boolean isVopResult) {
        Notification newestNotification = isVopResult ? Notification.findNewestPain002VopNotification(signedPayment) : Notification.findNewestPain002Notification(signedPayment);
        if (newestNotification != null) return !creationDate.before(newestNotification.getFetched());
        return true;
    }

    private static boolean isFinalStatus(boolean isInstantPaymentOrder, String statusCode) {
        return (isStatusCodeBooked(isInstantPaymentOrder, statusCode) || isStatusCodeRejected(statusCode));
    }

    /**
     * For instant orders ACCP counts as booked, otherwise only ACSC does; ACSC on an instant order
     * therefore gives false.
     */
    public static boolean isStatusCodeBooked(boolean isInstantPaymentOrder, String statusCode) {
        if (isInstantPaymentOrder) return "ACCP".equals(statusCode);
        return "ACSC".equals(statusCode);
    }

    public static boolean isPartiallyBooked(String statusCode) {
        return "PBK".equals(statusCode);
    }

    public static boolean isStatusCodeBookingInPreparation(String statusCode) {
        return "ACSP".equals(statusCode);
    }

    public static boolean isStatusCodePending(String statusCode) {
        return "PDNG".equals(statusCode);
    }

    public static boolean isStatusCodeRejected(String statusCode) {
        return "RJCT".equals(statusCode);
    }

    public static boolean isPartiallyRejected(String statusCode) {
        return "PRJ".equals(statusCode);
    }

    public static boolean hasVopResult(String statusCode) {
        return ("RCVC".equals(statusCode) || "RVNM".equals(statusCode) || "RVMC".equals(statusCode) || "RVNA".equals(statusCode) || "RVCM".equals(statusCode));
    }

    /**
     * True only when the order has at least one report and all of them are VOP reports.
     */
    public static boolean hasOnlyVopNotifications(Send send) {
        return (Notification.getNotificationCount(send) == Notification.getVopNotificationCount(send) && Notification.getVopNotificationCount(send) > 0);
    }

    /**
     * Returns null for an empty status, localized text for the two partial codes, and otherwise
     * the short description with the code in parentheses, e.g. "text (RJCT)"; when no description
     * differs from the code, the bare code is returned.
     */
    public static String getStatusCodeText(Send send, Locale locale) {
        String sts = send.getSts();
        if (sts == null || sts.isEmpty()) return null;
        if ("PBK".equals(sts)) return BankingApiMessages.getString(locale, "SendUtil.state.bookedPartially");
        if ("PRJ".equals(sts)) return BankingApiMessages.getString(locale, "SendUtil.state.rejectedPartially");
        String statusCodeText = StatusCode.getShortDescription(sts, getContext(send.getPmtType()), null, locale);
        if (statusCodeText != null && !statusCodeText.equals(sts)) return statusCodeText + " (" + sts + ")";
        return sts;
    }

    /**
     * Only the instant transfer type selects the instant context; any other type, including null,
     * uses the plain SEPA one.
     */
    private static StatusCode.StatusCodeContext getContext(PaymentTransferType.PmtType pmtType) {
        if (PaymentTransferType.PmtType.SEPA_INSTANT_TRANSFER.equals(pmtType)) return StatusCode.StatusCodeContext.SCT_INST;
        return StatusCode.StatusCodeContext.SEPA;
    }

    /**
     * The TreeSet returns distinct payment-info states in sorted order, skipping null and empty
     * ones.
     */
    public static Set<String> findPmtInfStates(Notification notification) {
        Set<String> states = new TreeSet<String>();
        for (NotificationPmtInf pmtInf : NotificationPmtInf.find(notification)) {
            String state = pmtInf.getPmtInfSts();
            if (state != null && state.length() > 0) states.add(state);
        }
        return states;
    }

    /**
     * Gathers the distinct transaction states across every payment-info block of the report,
     * sorted and without null or empty entries.
     */
    public static Set<String> findTrxStates(Notification notification) {
        Set<String> states = new TreeSet<String>();
        for (NotificationPmtInf pmtInf : NotificationPmtInf.find(notification)) {
            for (NotificationTrx trx : NotificationTrx.find(pmtInf)) {
                String state = trx.getTxSts();
                if (state != null && state.length() > 0) states.add(state);
            }
        }
        return states;
    }
}

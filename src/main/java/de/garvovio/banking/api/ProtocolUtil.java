package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.HacEntry;
import de.garvovio.banking.database.vo.PtkEntry;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.BTF;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.format.iso20022.pain00200103.HAC30Entry;
import de.garvovio.format.ptk2.Action;
import de.garvovio.format.ptk2.Result;

import io.ebean.Query;

import java.sql.Timestamp;
import java.util.List;

/**
 * Utilities for the evaluation of EBICS protocols.
 */
public class ProtocolUtil {
    // one day tolerance regarding sent time and HAC and PTK entries
    private static final long ONE_DAY = 24l * 60l * 60l * 1000l;
    // 30 days tolerance regarding DS order details sent time and HAC and PTK entries
    private static final long THIRTY_DAYS = ONE_DAY * 30;

    private static Timestamp getMinTime(Timestamp sendTime) {
        return new Timestamp(sendTime.getTime() - ONE_DAY);
    }

    /**
     * For DsOrderDetails the window spans 60 days around the submission date. THIRTY_DAYS is
     * 2,592,000,000 ms, above int range. The long literals in ONE_DAY keep the product from
     * overflowing.
     */
    private static Timestamp getMinTimeDS(Timestamp sendTime) {
        return new Timestamp(sendTime.getTime() - THIRTY_DAYS);
    }

    /**
     * The upper bound is 30 days ahead for every caller. A Send with sent time day 1 10:00 is
     * therefore matched from day 0 10:00 to day 31 10:00.
     */
    private static Timestamp getMaxTime(Timestamp sendTime) {
        return new Timestamp(sendTime.getTime() + THIRTY_DAYS);
    }
    
    /**
     * Checks whether the protocol contains HAC entries for a specific dsOrderDetails.
     * 
     * @param dsOrderDetails  a dsOrderDetails
     * @return True, if the protocol contains HAC entries for the dsOrderDetails.
     */
    public static boolean hasHacEntries(DsOrderDetails dsOrderDetails) {
        return hasHacEntries(dsOrderDetails.getBank(), dsOrderDetails.getFileType(), dsOrderDetails.getOrderId(), dsOrderDetails.getSubmissionDate());
    }
    
    /**
     * Checks whether the protocol contains HAC entries for a specific order.
     * 
     * @param bank  the bank
     * @param generalizedOrderType  order type or file type
     * @param orderNumber  the order number
     * @param sendTime  the send time
     * @return True, if the protocol contains HAC entries for the order.
     */
    private static boolean hasHacEntries(BankSettings bank, String generalizedOrderType, String orderNumber, Timestamp sendTime) {
        // The count uses the one-day lower bound and no customer id filter. Its window is narrower
        // than the 30-day-back one used by getHacEntries(DsOrderDetails).
        if (Util.isOrderType(generalizedOrderType))
            return HacEntry.countByOrderType(bank, generalizedOrderType, orderNumber, getMinTime(sendTime), getMaxTime(sendTime)) > 0;
        else
            return HacEntry.countByFileType(bank, generalizedOrderType, orderNumber, getMinTime(sendTime), getMaxTime(sendTime)) > 0;
    }

    /**
     * Fetches the HAC entries that match a particular order.
     * 
     * @param send  a Send
     * @return The protocol entries.
     */
    public static Query<HacEntry> getHacEntries(Send send) {
        // A Send is first matched by its original send type. The lookup is repeated with the BTF
        // string only when that yields no rows, the type is an order type and a BTF is set. That
        // retry can then take the file-type fallback. findCount() runs an extra count query
        // against the database.
        Query<HacEntry> query = getHacEntries(send.getBank(), send.getBank().getCustomerId(), send.getOriginalSendType(), send.getOrderNumber(), send.getSent(), false);
        if (query.findCount() == 0 && Util.isOrderType(send.getOriginalSendType()) && send.getBTF() != null)
            query = getHacEntries(send.getBank(), send.getBank().getCustomerId(), send.getBTF(), send.getOrderNumber(), send.getSent(), false);
        return query;
    }
    
    /**
     * Fetches the HAC entries that match a particular order.
     * 
     * @param dsOrderDetails  dsOrderDetails
     * @return The protocol entries.
     */
    public static Query<HacEntry> getHacEntries(DsOrderDetails dsOrderDetails) {
        return getHacEntries(dsOrderDetails.getBank(), dsOrderDetails.getCustomerId(), dsOrderDetails.getFileType(), dsOrderDetails.getOrderId(), dsOrderDetails.getSubmissionDate(), true);
    }

    /**
     * Fetches the HAC entries that match a particular order.
     * 
     * @param bank  order bank
     * @param customerId  the customer id
     * @param generalizedOrderType  order type or file type
     * @param orderNumber  the order number
     * @param sendTime  the send time
     * @param forDsOrderDetails  True if the order is a DsOrderDetails
     * @return The protocol entries.
     */
    private static Query<HacEntry> getHacEntries(BankSettings bank, String customerId, String generalizedOrderType, String orderNumber, Timestamp sendTime, boolean forDsOrderDetails) {
        // The lower bound depends on the record kind: one day back for a Send, 30 days back for a
        // DsOrderDetails. The upper bound is always 30 days ahead.
        Timestamp minTime = forDsOrderDetails ? getMinTimeDS(sendTime) : getMinTime(sendTime);
        Timestamp maxTime = getMaxTime(sendTime);
        if (Util.isOrderType(generalizedOrderType)) {
            return HacEntry.queryByOrderType(bank, customerId, generalizedOrderType, orderNumber, minTime, maxTime);
        } else {
            Query<HacEntry> originalQuery = HacEntry.queryByFileType(bank, customerId, generalizedOrderType, orderNumber, minTime, maxTime);
            // A file type with no rows is retried in reduced BTF form. The retry is returned even
            // if it is also empty. The original query is returned when the string is not a BTF or
            // the reduction leaves it unchanged.
            if (originalQuery.findCount() == 0) {
                BTF btf = BTF.fromString(generalizedOrderType);
                if (btf != null) {
                    reduceMsgElements(btf);
                    String reducedBtf = btf.toString();
                    if (!reducedBtf.equals(generalizedOrderType)) {
                        return HacEntry.queryByFileType(bank, customerId, reducedBtf, orderNumber, minTime, maxTime);
                    }
                }
            }
            return originalQuery;
        }
    }

    /**
     * Fetches the HAC entries that match a particular dsOrderDetails and have an action.
     * 
     * @param dsOrderDetails  a dsOrderDetails
     * @param action  the HAC action
     * @return The protocol entries.
     */
    public static Query<HacEntry> getHacEntries(DsOrderDetails dsOrderDetails, Integer action) {
        return getHacEntries(dsOrderDetails.getBank(), dsOrderDetails.getCustomerId(), dsOrderDetails.getFileType(), dsOrderDetails.getOrderId(), dsOrderDetails.getSubmissionDate(), action, true);
    } 
    
    /**
     * Fetches the HAC entries that match a particular order and have an action.
     * 
     * @param bank  order bank
     * @param customerId  the customer id
     * @param generalizedOrderType  order type or file type
     * @param orderNumber  the order number
     * @param sendTime  the send time
     * @param action  the HAC action
     * @param forDsOrderDetails  True if the order is a DsOrderDetails
     * @return The protocol entries.
     */
    private static Query<HacEntry> getHacEntries(BankSettings bank, String customerId, String generalizedOrderType, String orderNumber, Timestamp sendTime, Integer action, boolean forDsOrderDetails) {
        Timestamp minTime = forDsOrderDetails ? getMinTimeDS(sendTime) : getMinTime(sendTime);
        Timestamp maxTime = getMaxTime(sendTime);
        if (Util.isOrderType(generalizedOrderType)) {
            return HacEntry.queryByOrderTypeAndAction(bank, customerId, generalizedOrderType, action, orderNumber, minTime, maxTime);
        } else {
            Query<HacEntry> originalQuery =  HacEntry.queryByFileTypeAndAction(bank, customerId, generalizedOrderType, action, orderNumber, minTime, maxTime);
            if (originalQuery.findCount() == 0) {
                BTF btf = BTF.fromString(generalizedOrderType);
                if (btf != null) {
                    reduceMsgElements(btf);
                    String reducedBtf = btf.toString();
                    if (!reducedBtf.equals(generalizedOrderType)) {
                        return HacEntry.queryByFileTypeAndAction(bank, customerId, reducedBtf, action, orderNumber, minTime, maxTime);
                    }
                }
            }
            return originalQuery;
        }        
    }
    
    /**
     * Mutates the given BTF. A message name "a:b" becomes "a", while a colon at position 0 or no
     * colon keeps the name. Variant, version and format are cleared, so only the name and the
     * fields not touched here remain to match.
     */
    private static void reduceMsgElements(BTF btf) {
        String msgName = btf.getMsgName();
        int firstPos = msgName.indexOf(":");
        if (firstPos > 0) {
            msgName = msgName.substring(0, firstPos);
            btf.setMsgName(msgName);
        }
        btf.setMsgVariant(null);
        btf.setMsgVersion(null);
        btf.setMsgFormat(null);
    }

    /**
     * Checks whether the protocol contains PTK entries for a specific order.
     * 
     * @param dsOrderDetails  a dsOrderDetails
     * @return True, if the protocol contains PTK entries for the order.
     */
    public static boolean hasPtkEntries(DsOrderDetails dsOrderDetails) {
        return hasPtkEntries(dsOrderDetails.getBank(), dsOrderDetails.getFileType(), dsOrderDetails.getOrderId(), dsOrderDetails.getSubmissionDate());
    }
    
    /**
     * Checks whether the protocol contains PTK entries for a specific order.
     * 
     * @param bank  the bank
     * @param generalizedOrderType  order type or file type
     * @param orderNumber  the order number
     * @param sendTime  the send time
     * @return True, if the protocol contains PTK entries for the order.
     */
    private static boolean hasPtkEntries(BankSettings bank, String generalizedOrderType, String orderNumber, Timestamp sendTime) {
        // PTK entries are always counted by order type, also when a file type is passed. The
        // window starts one day before the given time.
        return PtkEntry.countByOrderType(bank, generalizedOrderType, orderNumber, getMinTime(sendTime), getMaxTime(sendTime)) > 0;
    }

    /**
     * Fetches the PTK entries that match a particular order.
     * 
     * @param send  a Send
     * @return The protocol entries.
     */
    public static Query<PtkEntry> getPtkEntries(Send send) {
     return getPtkEntries(send.getBank(), send.getOriginalSendType(), send.getOrderNumber(), send.getSent());
    }
    
    /**
     * Fetches the PTK entries that match a particular order.
     * 
     * @param dsOrderDetails  dsOrderDetails
     * @return The protocol entries.
     */
    public static Query<PtkEntry> getPtkEntries(DsOrderDetails dsOrderDetails) {
     // DsOrderDetails also use the one-day lower bound here, not 30 days.
     return getPtkEntries(dsOrderDetails.getBank(), dsOrderDetails.getFileType(), dsOrderDetails.getOrderId(), dsOrderDetails.getSubmissionDate());
    }
    
    /**
     * Fetches the PTK entries that match a particular order.
     * 
     * @param bank  the bank
     * @param generalizedOrderType  order type or file type
     * @param orderNumber  the order number
     * @param sendTime  the send time
     * @return The protocol entries.
     */
    private static Query<PtkEntry> getPtkEntries(BankSettings bank, String generalizedOrderType, String orderNumber, Timestamp sendTime) {
        return PtkEntry.queryByOrderType(bank, generalizedOrderType, orderNumber, getMinTime(sendTime), getMaxTime(sendTime));
    }
    
    /**
     * Fetches the HAC entries that match a particular order
     * containing additional information of some 
     * relevant HAC actions.
     * 
     * @param send  a Send
     * @return The protocol entries.
     */
    public static List<HacEntry> findHacEntriesWithTicket(Send send) {
        // Only the three final HAC actions count as entries with a ticket.
        return findHacEntriesWithAdditionalInfo(send.getBank(), send.getOriginalSendType(), send.getOrderNumber(), send.getSent(),
                HAC30Entry.Action.ORDER_HAC_FINAL_NEG.ordinal(),
                HAC30Entry.Action.ORDER_HAC_FINAL_POS.ordinal(),
                HAC30Entry.Action.ORDER_HAC_FINAL.ordinal()
        );
    }
    
    /**
     * Fetches the HAC entries that match a particular order
     * containing additional information of some 
     * relevant HAC actions.
     * 
     * @param bank  the bank
     * @param generalizedOrderType  order type or file type
     * @param orderNumber  the order number
     * @param sendTime  the send time
     * @param actions  the relevant HAC actions
     * @return The protocol entries.
     */
    private static List<HacEntry> findHacEntriesWithAdditionalInfo(BankSettings bank, String generalizedOrderType, String orderNumber, Timestamp sendTime, Integer... actions) {
        if (Util.isOrderType(generalizedOrderType)) {
            return HacEntry.findEntriesWithAdditionalInfoByOrderType(bank, generalizedOrderType, orderNumber, getMinTime(sendTime), getMaxTime(sendTime), actions);
        } else {
            return HacEntry.findEntriesWithAdditionalInfoByFileType(bank, generalizedOrderType, orderNumber, getMinTime(sendTime), getMaxTime(sendTime), actions);
        }
    }

    /**
     * Fetches the PTK entries that match a particular order
     * and have one of some relevant PTK actions.
     * 
     * @param send  a Send
     * @return The protocol entries.
     */
    public static List<PtkEntry> findPtkEntriesWithTicket(Send send) {
        // Seven PTK actions are accepted, within one day before to 30 days after the sent time.
        return PtkEntry.findByAction(send.getBank(), send.getOrderType(), send.getOrderNumber(), getMinTime(send.getSent()), getMaxTime(send.getSent()),
                Action.ACCOUNT_CHECK.getId(),
                Action.DISPLAY_CONTENT.getId(),
                Action.DS_FINISH.getId(),
                Action.ORDER_EXPIRATION.getId(),
                Action.SIGNATURE_CHECK.getId(),
                Action.SEND_FILE.getId(),
                Action.SEND_FILE_AND_SIGNATURE.getId()
        );
    }

    /**
     * Returns the first matching time found, or null. For an order type the checks run in this
     * order: a positive final HAC entry; a PTK DS finish with DS_FINISH_OK; and, only if the Send
     * is FINISHED_OK, a PTK signature check with SIGNATURES_OK. Only the first entry of each list
     * is inspected.
     */
    public static Timestamp getAcceptanceTime(Send send) {
        BankSettings bank = send.getBank();
        String generalizedOrderType = send.getOriginalSendType();
        String orderNumber = send.getOrderNumber();
        Send.State state = send.getState();
        Timestamp minTime = getMinTime(send.getSent());
        Timestamp maxTime = getMaxTime(send.getSent());
        if (Util.isOrderType(generalizedOrderType)) {
            List<HacEntry> hacEntries = HacEntry.findEntriesWithAdditionalInfoByOrderType(bank, generalizedOrderType, orderNumber, minTime, maxTime, HAC30Entry.Action.ORDER_HAC_FINAL_POS.ordinal());
            if (hacEntries.size() > 0)
                return hacEntries.get(0).getHacTime();
            List<PtkEntry> ptkEntries = PtkEntry.findByAction(bank, generalizedOrderType, orderNumber, minTime, maxTime, Action.DS_FINISH.getId());
            if (ptkEntries.size() > 0) {
                PtkEntry ptkEntry =  ptkEntries.get(0);
                if (Result.DS_FINISH_OK.getId() == ptkEntry.getResult().intValue()) {
                    return ptkEntry.getPtkTime();
                }
            }
            if (Send.State.FINISHED_OK.equals(state)) {
                ptkEntries = PtkEntry.findByAction(send.getBank(), send.getOrderType(), send.getOrderNumber(), minTime, maxTime, Action.SIGNATURE_CHECK.getId());
                if (ptkEntries.size() > 0) {
                    PtkEntry ptkEntry =  ptkEntries.get(0);
                    if (Result.SIGNATURES_OK.getId() == ptkEntry.getResult().intValue()) {
                        return ptkEntry.getPtkTime();
                    }
                }
            }
            return null;
        } else {
            // For a file type, a plain ORDER_HAC_FINAL entry counts only when the Send is already
            // FINISHED_OK. Otherwise only a positive final entry counts.
            List<HacEntry> hacEntries = HacEntry.findEntriesWithAdditionalInfoByFileType(bank, generalizedOrderType, orderNumber, minTime, maxTime, HAC30Entry.Action.ORDER_HAC_FINAL.ordinal());
            if (hacEntries.size() > 0 && Send.State.FINISHED_OK.equals(state))
                return hacEntries.get(0).getHacTime();
            hacEntries = HacEntry.findEntriesWithAdditionalInfoByFileType(bank, generalizedOrderType, orderNumber, minTime, maxTime, HAC30Entry.Action.ORDER_HAC_FINAL_POS.ordinal());
            if (hacEntries.size() > 0)
                return hacEntries.get(0).getHacTime();
            return null;
        }
    }
    
    public static void updateOrderStateByHac(Send sendItem) {
        // Rebuilds the state from scratch: the state is reset to null and saved, then every entry
        // is replayed in list order. Each transition depends on the current state, so the outcome
        // depends on that order. With no entries, the state is left untouched.
        List<HacEntry> hacEntries = getHacEntries(sendItem).findList();
        if (hacEntries != null && hacEntries.size() > 0) {
            Send.State oldState = sendItem.getState();
            sendItem.setState(null); // order state is initial
            sendItem.save();

            // updateOrderState saves after each entry, so intermediate states are persisted too.
            for (HacEntry vo : hacEntries) {
                HAC30Entry hac30Entry = toHAC(vo);
                updateOrderState(sendItem, hac30Entry);
            }
            
            Send.State newState = sendItem.getState();
            Util.logger.logInfo("Send order " + PaymentTypeUtil.getOrderIdentification(sendItem) + " state was updated from " + oldState + " to " + newState);
        }
    }
    
    public static void updateOrderStateByHac(DsOrderDetails dsOrderDetails) {
        // The same rebuild for a DsOrderDetails. The query window is computed from the submission
        // date before the loop may change it.
        List<HacEntry> hacEntries = getHacEntries(dsOrderDetails).findList();
        if (hacEntries != null && hacEntries.size() > 0) {
            DsOrderDetails.State oldState = dsOrderDetails.getState();
            Timestamp oldSubmissionDate = dsOrderDetails.getSubmissionDate();
            dsOrderDetails.setState(null); // order state is initial
            dsOrderDetails.save();
        
            for (HacEntry vo : hacEntries) {
                ProtocolListenerDS.determineStateFromHacEntry(dsOrderDetails, vo);
                // The time of a FILE_UPLOAD entry becomes the submission date. With several such
                // entries, the last one in the list wins.
                if (vo.getAction() != null && vo.getAction().intValue() == HAC30Entry.Action.FILE_UPLOAD.ordinal()) {
                    if (dsOrderDetails.getSubmissionDate() == null || dsOrderDetails.getSubmissionDate().compareTo(vo.getHacTime()) != 0) {
                        dsOrderDetails.setSubmissionDate(vo.getHacTime());
                    }
                }
            }
            dsOrderDetails.save();
            Util.logger.logInfo("DsOrderDetails " + dsOrderDetails.getFileType() + " " + dsOrderDetails.getOrderId()+ " Updated state from " + oldState + " to " + dsOrderDetails.getState() + ". Updated submission date from " + oldSubmissionDate + " to " +dsOrderDetails.getSubmissionDate() );
        }
        
    }

    /**
     * Sets the state of the fetched HAC entries to the according status in a sendItem bean.
     * 
     * @param sendItem  a Send
     * @param hac  a HAC entry according to which the state of the sendItem should be updated
     */
    public static void updateOrderState(Send sendItem, HAC30Entry hac) {
        // The error code is set only for reason codes that map to a known ReasonCode. An unmapped
        // code leaves the previous error code in place.
        HAC30Entry.ReasonCode reasonCode = null;
        if (hac.getRsn() != null) {
            reasonCode = HAC30Entry.ReasonCode.getByIsoCode(hac.getRsn());
        }
        if (reasonCode != null) {
            sendItem.setErrorCode(hac.getRsn());
        }
        
        // already sent
        if (hac.getAction() == HAC30Entry.Action.FILE_UPLOAD || hac.getAction() == HAC30Entry.Action.ES_UPLOAD) {
            if (reasonCode == HAC30Entry.ReasonCode.TRANSMISSION_SUCCESSFUL) {
                // Confirmation only advances from null, SENT or NOT_CONFIRMED, so later states are
                // never moved back.
                if (sendItem.getState() == null || sendItem.getState() == Send.State.SENT || sendItem.getState() == Send.State.NOT_CONFIRMED) {
                    sendItem.setState(Send.State.CONFIRMED);
                }                
            } else {
                // Any non-successful upload reason sets FINISHED_ERROR regardless of the current
                // state.
                if (!isReferentialOrderType(hac.getOrderType()))
                    // don't change any state for a referential order
                    sendItem.setState(Send.State.FINISHED_ERROR);
            }
        // signature verification may have failed because signature is still missing 
        } else if (hac.getAction() == HAC30Entry.Action.ES_VERIFICATION && reasonCode == HAC30Entry.ReasonCode.DATA_SIGN_REQUESTED) {
            sendItem.setState(Send.State.SIGNATURE_STILL_MISSING);
        // sending order to VEU is completed
        } else if (hac.getAction() == HAC30Entry.Action.VEU_FORWARDING) {
            if (reasonCode == HAC30Entry.ReasonCode.TRANSFER_ORDER) {
                if (sendItem.getState() == null || sendItem.getState() == Send.State.SENT || sendItem.getState() == Send.State.CONFIRMED || sendItem.getState() == Send.State.SIGNATURE_STILL_MISSING) {
                    sendItem.setState(Send.State.WAITING_IN_DS); // requires verification by another user (VEU)
                }
            } else {
                sendItem.setState(Send.State.FINISHED_ERROR);
            }
        } else if (hac.getAction() == HAC30Entry.Action.VEU_VERIFICATION_END && reasonCode == HAC30Entry.ReasonCode.ORDER_FORWARDED_FOR_POSTPROCESSING) {
            // Order was forwarded from VEU
            if (sendItem.getState() == null || sendItem.getState() == Send.State.SENT || sendItem.getState() == Send.State.CONFIRMED || sendItem.getState() == Send.State.WAITING_IN_DS || sendItem.getState() == Send.State.SIGNATURE_STILL_MISSING) {
                sendItem.setState(Send.State.FINISHED_OK);
            }
        // Canceled by user from VEU
        } else if (hac.getAction() == HAC30Entry.Action.VEU_CANCEL_ORDER && reasonCode== HAC30Entry.ReasonCode.ORDER_CANCELLED) {
            // FINISHED_ERROR takes precedence over a cancellation. CANCELED in turn blocks both
            // final HAC actions below.
            if (sendItem.getState() != Send.State.FINISHED_ERROR) {
                sendItem.setState(Send.State.CANCELED);
            }
        // If action is ORDER_HAC_FINAL_POS, the order is finished regardless of more detailed actions
        } else if (hac.getAction() == HAC30Entry.Action.ORDER_HAC_FINAL_POS) {
            if (sendItem.getState() != Send.State.CANCELED) {
                sendItem.setState(Send.State.FINISHED_OK);
            }
        } else if (hac.getAction() == HAC30Entry.Action.ORDER_HAC_FINAL_NEG) {
            if (sendItem.getState() != Send.State.CANCELED) {
                sendItem.setState(Send.State.FINISHED_ERROR);
            }
        // order is prohibited by bank
        } else if (hac.getAction() == HAC30Entry.Action.ES_VERIFICATION && reasonCode== HAC30Entry.ReasonCode.NOT_ALLOWED_PAYMENT) {
            sendItem.setState(Send.State.FINISHED_ERROR);
        } else if (hac.getAction() == HAC30Entry.Action.ORDER_HAC_FINAL) {
            if (sendItem.getState() == null || sendItem.getState() == Send.State.SENT || sendItem.getState() == Send.State.CONFIRMED || sendItem.getState() == Send.State.WAITING_IN_DS || sendItem.getState() == Send.State.SIGNATURE_STILL_MISSING ) {
                // Re-reads all HAC entries of the order, not only those replayed so far. The order
                // becomes FINISHED_OK only if every entry is ORDER_HAC_FINAL or a success per
                // HAC30Entry.isSuccess. A single other entry makes it FINISHED_ERROR, and each
                // such entry is logged. If no entries are found, the state is left unchanged.
                List<HacEntry> entries = getHacEntries(sendItem).findList();
                if (entries != null && entries.size() > 0) {
                    boolean allOK = true;
                    for (HacEntry entry : entries) {
                        Integer action = entry.getAction();
                        if (HAC30Entry.Action.ORDER_HAC_FINAL.ordinal() == action.intValue() || HAC30Entry.isSuccess(action.intValue(), entry.getReason()))
                            continue;
                        allOK = false;
                        Util.logger.logWarning("Send order " + PaymentTypeUtil.getOrderIdentification(sendItem) + " was set to state FINISHED_ERROR because of HAC entry " + HAC30Entry.getSymbolicActionName(action.intValue()) + " with reason " + entry.getReason());
                    }
                    if (allOK)
                        sendItem.setState(Send.State.FINISHED_OK);
                    else 
                        sendItem.setState(Send.State.FINISHED_ERROR);
                }
            }
        }
        // Saved on every call, even when no branch changed the state.
        sendItem.save();
    }
    /**
     * A null order type returns false.
     */
    public static boolean isReferentialOrderType(String orderType) {
        return "HVE".equals(orderType) || "HVS".equals(orderType);
    }
    
    public static HAC30Entry toHAC(HacEntry vo) {
        BTF btf = null;
        String fileFormat = vo.getFileType();
        // Exactly one of fileFormat and btf is passed on. A BTF string is converted and the raw
        // format dropped; otherwise btf stays null.
        if (BTFTranslator.isBTFString(fileFormat)) {
            btf = BTFTranslator.convertFromStringToBTF(fileFormat);
            fileFormat = null;
        }
        // The stored action is an ordinal of HAC30Entry.Action. A null action, or one outside
        // values(), throws.
        HAC30Entry hac30Entry = new HAC30Entry(vo.getBank().getHostId(), HAC30Entry.Action.values()[vo.getAction().intValue()], vo.getCustomerId(), vo.getUserId(), vo.getOrderType(), vo.getOrderNumber(),
                vo.getReason(), fileFormat, btf, TimeStamp.toString(vo.getHacTime()), vo.getAdditionalInformation());
        return hac30Entry;
    }
    
}

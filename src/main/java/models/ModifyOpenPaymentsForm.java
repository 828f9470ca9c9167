/*
 * Applies one set of edits to many open payments at once: a new originator account, a new
 * originator, a text replacement in the purpose and a new execution date, each switched on by its
 * own flag. getOriginators supplies the choices for the originator selection. validate resolves
 * the chosen account and originator ids into originatorAccountVO and originatorVO and checks them.
 * modify reads those cached objects, so validate must run on the same instance before modify.
 * modify works inside one database transaction, saves only the payments it actually changed and
 * returns their count.
 */
package models;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.PermissionsLoader;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.BankOrderPayment;

import io.ebean.Transaction;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import models.payments.PaymentException;
import models.payments.PaymentHandler;

import play.data.Form;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * {@link Form} for editing open payments in batch operations.
 */
@SuppressWarnings("serial")
public final class ModifyOpenPaymentsForm {
    public String paymentIds;

    public boolean modifyOriginatorAccount;
    public Integer originatorAccount;

    public boolean modifyOriginator;
    public Integer originator;

    public boolean modifyPurpose;
    public String replacePurpose;
    public String byPurpose;

    public boolean modifyExecutionDate;
    public Date executionDate = new Date();

    /**
     * Filled by validate and read by modify; if still null when modify runs, each payment only
     * gets a warning and its account is left as it was.
     */
    private Account originatorAccountVO;
    private PaymentOriginator originatorVO;



    /**
     * Builds the originator choices as pairs of id string and label "name - PAYMENTTYPE", with the
     * label passed through Utils.addZWNJ, covering originators of four payment types across all
     * tenants of the user.
     */
    public static Seq<Tuple2<String,String>> getOriginators(String username) {
        User user = User.getUser(username);

        List<Tuple2<String,String>> result = new ArrayList<>();

        List<PaymentType> paymentTypes = new ArrayList<>();
        paymentTypes.add(PaymentType.DTAZV);
        paymentTypes.add(PaymentType.SEPA);
        paymentTypes.add(PaymentType.MANDATE);
        paymentTypes.add(PaymentType.MT101);

        // Originators come from every tenant the user belongs to, not from one chosen tenant.
        for (PaymentOriginator paymentOriginator : PaymentOriginator.findOriginatorsForPaymentTypes(paymentTypes, user.getTenants())) {
            String originatorName = paymentOriginator.getName() + " - " + paymentOriginator.getPaymentType().name();
            result.add(Scala.Tuple(String.valueOf(paymentOriginator.getId()),
                    Utils.addZWNJ(originatorName)));
        }

        // entries without a name are sorted last
        result.sort((o1, o2) -> {
            // A null pair or null label sorts after every named entry, and two such entries
            // compare equal; e.g. labels "B", null, "A" end up as "A", "B", null.
            if (o1 == null || o1._2 == null) {
                if (o2 == null || o2._2 == null) {
                    return 0;
                }
                return 1;
            }
            if (o2 == null || o2._2 == null) {
                return -1;
            }
            return o1._2.compareTo(o2._2);
        });
        return Scala.toSeq(result);
    }

    /**
     * Each enabled change is checked independently; disabled changes are not checked at all.
     */
    public Form<ModifyOpenPaymentsForm> validate(Form<ModifyOpenPaymentsForm> form, User user) {
        if (modifyOriginatorAccount) {
            // With a null id the cached account keeps its previous value, which is null on a fresh
            // form, so the field is flagged invalid.
            if (originatorAccount != null)
                originatorAccountVO = Account.findById(originatorAccount);

            if (originatorAccountVO == null)
                form = form.withError("originatorAccount", "error.invalid");
            else {
                PermissionsLoader permissionsLoader = new PermissionsLoader(user);

                // Validation checks only that the account is among all accounts the user may see;
                // the per-payment permission for order and file type is checked later in modify.
                if (!permissionsLoader.loadAccounts(null, null).contains(originatorAccountVO))
                    form = form.withError("originatorAccount", "payment.error.nopermissionfororiginatoraccount");
            }
        }

        if (modifyOriginator) {
            if (originator != null)
                originatorVO = PaymentOriginator.findById(originator, user);

            if (originatorVO == null)
                form = form.withError("originator", "error.invalid");
        }

        if (modifyExecutionDate) {
            // Cutoff is the start of today in the default time zone: a date earlier today is
            // accepted, while yesterday 23:59 fails; the error is attached to "date", not to
            // executionDate.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (executionDate == null || executionDate.before(cal.getTime()))
                form = form.withError("date", "error.invalid");
        }
        return form;
    }

    public int modify(List<BankOrderPayment<PaymentHandler<?>>> payments, User user) throws PaymentException {
        // try-with-resources closes the transaction; if anything throws before commit, the changes
        // of the whole batch are not committed.
        try (Transaction t = DB.beginTransaction()) {
            // Caches PaymentProperties per bank so each bank is looked up at most once per batch.
            Map<BankSettings,PaymentProperties> paymentPropertiesMap = new HashMap<BankSettings,PaymentProperties>();
            PermissionsLoader permissionsLoader = new PermissionsLoader(user);
            int count = 0;
            for (BankOrderPayment<PaymentHandler<?>> p : payments) {
                boolean modified = false;

                BankSettings bank = p.getOpenPayment().getBank();
                PaymentProperties paymentProperties = paymentPropertiesMap.get(bank);
                if (paymentProperties == null) {
                    paymentProperties = PaymentProperties.findForBank(bank);
                    paymentPropertiesMap.put(bank, paymentProperties);
                }

                if (modifyOriginatorAccount) {
                    if (originatorAccountVO == null)
                        BLLoggerPlay.warning("Failed to set originator account, no originator account set!");
                    else {
                        // A payment whose order or file type the user may not use with this
                        // account is skipped with a warning, and the batch goes on.
                        if (!permissionsLoader.hasPermissionForAccount(originatorAccountVO, p.getOpenPayment().getOrderType(), p.getOpenPayment().getFileTypeOrBTF())) {
                            BLLoggerPlay.warning(
                                    "Failed to set originator account to open payment with ID " + p.getOpenPayment().getId() + ", no permission for account " + originatorAccount + "!");
                        } else if (!p.getPaymentData().setOriginatorAccount(originatorAccountVO)) {
                            BLLoggerPlay.warning(
                                    "Failed to set originator account to open payment with ID " + p.getOpenPayment().getId() + ", originator account cannot be used for payment type!");
                        } else {
                            // The change is logged only when the account id really differs, but
                            // the account is assigned either way.
                            if (Utils.fieldValueChanged(p.getOpenPayment().getAccount().getId(), originatorAccount))
                                Logger.logOpenPaymentModified(user, p.getOpenPayment(), Logger.PaymentField.ORIGINATOR_ACCOUNT, p.getOpenPayment().getAccount().getName(), originatorAccountVO.getName());

                            // The payment moves to the account's bank, and bank and
                            // paymentProperties are refreshed so the execution-date step and
                            // buildPaymentData below use the new bank.
                            p.getOpenPayment().setBank(originatorAccountVO.getBank());
                            p.getOpenPayment().setAccount(originatorAccountVO);
                            bank = p.getOpenPayment().getBank();
                            paymentProperties = paymentPropertiesMap.get(bank);
                            if (paymentProperties == null) {
                                paymentProperties = PaymentProperties.findForBank(bank);
                                paymentPropertiesMap.put(bank, paymentProperties);
                            }
                            modified = true;
                        }
                    }
                }

                if (modifyOriginator) {
                    if (originatorVO == null)
                        BLLoggerPlay.warning("Failed to set originator, no originator set!");
                    else {
                        String oldOriginator = p.getOpenPayment().getOriginator();
                        // The payment counts as modified only if setOriginator succeeded and the
                        // originator name actually differs.
                        boolean changed = p.getPaymentData().setOriginator(originatorVO);
                        if (changed && Utils.fieldValueChanged(oldOriginator, originatorVO.getName())) {
                            Logger.logOpenPaymentModified(user, p.getOpenPayment(), Logger.PaymentField.ORIGINATOR, oldOriginator, originatorVO.getName());
                            modified = true;
                        }

                        if (!changed) {
                            BLLoggerPlay.warning("Failed to set originator to open payment with ID " + p.getOpenPayment().getId() + ", originator cannot be used for payment type!");
                        }
                    }
                }

                if (modifyPurpose) {
                    // Null search or replacement text becomes empty; this changes the fields
                    // themselves, so it holds for every later payment in the batch.
                    if(replacePurpose == null)
                        replacePurpose = "";
                    if(byPurpose == null)
                        byPurpose = "";

                    String oldPurpose = p.getOpenPayment().getPurpose();
                    boolean changed = false;
                    // A PatternSyntaxException is caught here, so a bad search pattern only logs a
                    // warning and leaves changed false instead of stopping the batch.
                    try {
                        changed = p.getPaymentData().replaceInPurpose(replacePurpose, byPurpose);
                    } catch (PatternSyntaxException e) {
                        BLLoggerPlay.warning("Error trying to replace payment purpose: " + e.getDescription());
                    }
                    String newPurpose = p.getPaymentData().getPurpose();

                    if (changed && Utils.fieldValueChanged(oldPurpose, newPurpose)) {
                        Logger.logOpenPaymentModified(user, p.getOpenPayment(), Logger.PaymentField.PURPOSE, oldPurpose, newPurpose);
                        // The new purpose is copied onto the open payment only when it changed and
                        // really differs.
                        p.getOpenPayment().setPurpose(p.getPaymentData().getPurpose());
                        modified = true;
                    }
                    if (!changed) {
                        BLLoggerPlay.warning("Nothing to update in purpose of payment with ID " + p.getOpenPayment().getId());
                    }

                }

                if (modifyExecutionDate) {
                    if (executionDate != null) {
                        Timestamp oldExecutionDate = p.getOpenPayment().getExecutionDate();
                        // The stored date is read back from the payment data after
                        // setEarliestExecutionDate, rather than taken from executionDate, so
                        // whatever date the payment data settles on for this bank is the one
                        // saved.
                        p.getPaymentData().setEarliestExecutionDate(executionDate, bank, paymentProperties);

                        Timestamp newExecutionDate = new Timestamp(p.getPaymentData().getExecutionDate().getTime());
                        // The log shows both dates in the medium date format of the default
                        // locale.
                        if (Utils.fieldValueChanged(new Date(oldExecutionDate.getTime()), new Date(newExecutionDate.getTime())))
                            Logger.logOpenPaymentModified(user, p.getOpenPayment(), Logger.PaymentField.EXECUTION_DATE,
                                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(oldExecutionDate.getTime())),
                                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(newExecutionDate.getTime())));

                        p.getOpenPayment().setExecutionDate(newExecutionDate);
                        // Once a date is set, the payment is saved even if the date did not
                        // change.
                        modified = true;
                    } else {
                        BLLoggerPlay.warning("Failed to set execution date in open payment, no execution date specified!");
                    }
                }

                if (modified) {
                    // Payment data is rebuilt for the payment's current bank before saving.
                    p.getOpenPayment().setPaymentData(p.getPaymentData().buildPaymentData(bank));
                    // Each changed payment is saved with false as the second argument.
                    p.getOpenPayment().save(user, false);
                    count++;
                }
            }

            // Commit happens once, after all payments; payments that got only warnings are not
            // counted.
            t.commit();

            return count;
        }
    }

}

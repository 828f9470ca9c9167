/*
 * Moves a user's selected payments of one kind (open, periodic, signed or templates) into a
 * payment folder in two steps. validate resolves the target folder and loads the selected payments
 * through permission-checked queries. It keeps both in private fields and writes any problem into
 * the flash map under "error". store reads those fields, so it must run after validate on the same
 * instance; it reassigns folders in one database transaction and puts a "success" message with the
 * moved count into the flash map.
 */
package models;

import controllers.OpenPayments;
import controllers.PaymentTemplates;
import controllers.PeriodicPayments;
import controllers.SignedPayments;
import controllers.util.GeneralUtils;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import io.ebean.Transaction;

import java.util.List;
import java.util.Map;

import models.payments.PaymentContextType;

import play.i18n.Messages;

public final class MovePaymentToFolderForm {

    /**
     * A comma separated list of payment IDs
     */
    public String paymentIds;
    /**
     * ID of the targeted folder, -2 indicates the default folder
     */
    public Integer folderId;
    /**
     * The type of the selected payments and target folder
     */
    public PaymentContextType paymentContextType;
    /**
     * Resolved target folder, set by validate. It stays null when the folder ID could not be
     * resolved, and then store does nothing.
     */
    private PaymentFolder folder;
    /**
     * validate loads only the list that matches paymentContextType; the others stay null. A list
     * is set back to null when a tenant mismatch is found, and store treats that as nothing to
     * move.
     */
    private List<OpenPayment> payments;
    private List<PeriodicPayment> periodicPayments;
    private List<SignedPayment> signedPayments;
    private List<PaymentTemplate> paymentTemplates;

    /**
     * Stops at the first problem, leaves one "error" entry in the flash map and returns without
     * throwing. Callers learn of failure through that map, not through a return value.
     */
    public void validate(Map<String, String> flashMap, Messages messages, User user) {
        // Find the folder and check for errors
        if (folderId == -2) {
            folder = PaymentFolder.NULL_FOLDER;
        } else if (folderId >= 0) {
            folder = PaymentFolder.findById(folderId, user);
        } else {
            folder = null;
        }

        if (folder == null) {
            flashMap.put("error", messages.at("payment.error.unknownfolder"));
            return;
        }

        // Find the payments and check for errors
        List<Integer> paymentIdsList = GeneralUtils.getSelectionIds(paymentIds);
        // Stays 0 when the ID list is empty or no case below matches the context type; both lead
        // to the no-payments error.
        int numberOfPaymentsFound = 0;
        if (! paymentIdsList.isEmpty()) {
            switch (paymentContextType) {
                case OPEN_PAYMENT:
                    // The in-clause runs on a query that already filters by the user's
                    // permissions, so IDs the user may not see are dropped without being reported.
                    // For example, IDs 3 and 7 with only 3 visible give one payment.
                    payments = OpenPayments.getQueryCheckPermission(user).where().in("id", paymentIdsList).findList();
                    numberOfPaymentsFound = payments.size();
                    break;
                case PERIODIC_PAYMENT:
                    periodicPayments = PeriodicPayments.getQueryCheckPermission(user).where().in("id", paymentIdsList).findList();
                    numberOfPaymentsFound = periodicPayments.size();
                    break;
                case PAYMENT_TEMPLATE:
                    paymentTemplates = PaymentTemplates.getQueryCheckPermission(user).where().in("id", paymentIdsList).findList();
                    numberOfPaymentsFound = paymentTemplates.size();
                    break;
                case SIGNED_PAYMENT:
                    signedPayments = SignedPayments.getQueryCheckPermission(user).where().in("id", paymentIdsList).findList();
                    numberOfPaymentsFound = signedPayments.size();
                    break;
                default:
            }
        }
        if (numberOfPaymentsFound == 0) {
            flashMap.put("error", messages.at("payment.error.nopaymentsselected"));
            return;
        }

        // Check if the tenants match
        Tenant folderTenant = folder.getTenant();
        // A payment passes when its account's bank tenant equals the folder tenant. A folder with
        // no tenant accepts payments of any tenant through the continue below.
        switch (paymentContextType) {
            case OPEN_PAYMENT:
                for (OpenPayment payment : payments) {
                    Tenant paymentTenant = payment.getAccount().getBank().getTenant();
                    if (!paymentTenant.equals(folderTenant)) {
                        if (folderTenant == null) {
                            // The folder is in the default folder of all tenants
                            continue;
                        }
                        // The count passed to the message is the size of the whole loaded list,
                        // not the number of mismatching payments. Clearing the list makes a later
                        // store call return without saving.
                        flashMap.put("error", messages.at("openpayments.error.failedtomovepayments.wrongtenant", payments.size()));
                        payments = null;
                        return;
                    }
                }
                break;
            case PERIODIC_PAYMENT:
                for (PeriodicPayment payment : periodicPayments) {
                    Tenant paymentTenant = payment.getAccount().getBank().getTenant();
                    if (!paymentTenant.equals(folderTenant)) {
                        if (folderTenant == null) {
                            // The folder is in the default folder of all tenants
                            continue;
                        }
                        flashMap.put("error", messages.at("openpayments.error.failedtomovepayments.wrongtenant", periodicPayments.size()));
                        periodicPayments = null;
                        return;
                    }
                }
                break;
            case PAYMENT_TEMPLATE:
                for (PaymentTemplate payment : paymentTemplates) {
                    Tenant paymentTenant = payment.getAccount().getBank().getTenant();
                    if (!paymentTenant.equals(folderTenant)) {
                        if (folderTenant == null) {
                            // The folder is in the default folder of all tenants
                            continue;
                        }
                        flashMap.put("error", messages.at("openpayments.error.failedtomovepayments.wrongtenant", paymentTemplates.size()));
                        paymentTemplates = null;
                        return;
                    }
                }
                break;
            case SIGNED_PAYMENT:
                for (SignedPayment payment : signedPayments) {
                    Tenant paymentTenant = payment.getAccount().getBank().getTenant();
                    if (!paymentTenant.equals(folderTenant)) {
                        if (folderTenant == null) {
                            // The folder is in the default folder of all tenants
                            continue;
                        }
                        flashMap.put("error", messages.at("openpayments.error.failedtomovepayments.wrongtenant", signedPayments.size()));
                        signedPayments = null;
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Returns without a message when validate failed at the folder or cleared the loaded list, so
     * calling it after that kind of failure writes nothing.
     */
    public void store(Map<String, String> flashMap, Messages messages, User user) {
        if (folder == null || (payments == null && periodicPayments == null && signedPayments == null && paymentTemplates == null)) {
            return;
        }
        // All saves share one transaction. If any save throws, commit is never reached, and
        // closing the transaction discards the earlier changes.
        try (Transaction t = DB.beginTransaction()) {
            int counter = 0;
            switch (paymentContextType) {
                case OPEN_PAYMENT:
                    for (OpenPayment payment : payments) {
                        // Open and periodic payments are skipped and not counted when the user is
                        // not linked to their bank as a bank user; templates and signed payments
                        // have no such check.
                        if (BankUser.findBankUser(payment.getBank(), user) == null) {
                            continue;
                        }
                        Tenant folderTenant = folder.getTenant();
                        // The folder is reassigned only when it has no tenant or its tenant
                        // matches the payment's. The payment is saved and counted either way.
                        if (folderTenant == null || folderTenant.equals(payment.getAccount().getBank().getTenant())) {
                            // the folder is global, in the default folder of the current tenant or in the default folder of the matching tenant
                            payment.setFolder(folder);
                        }
                        payment.save(user, false);
                        counter++;
                    }
                    break;
                case PERIODIC_PAYMENT:
                    for (PeriodicPayment payment : periodicPayments) {
                        if (BankUser.findBankUser(payment.getBank(), user) == null) {
                            continue;
                        }
                        Tenant folderTenant = folder.getTenant();
                        if (folderTenant == null || folderTenant.equals(payment.getAccount().getBank().getTenant())) {
                            // the folder is global, in the default folder of the current tenant or in the default folder of the matching tenant
                            payment.setFolder(folder);
                        }
                        payment.save(user, false);
                        counter++;
                    }
                    break;
                case PAYMENT_TEMPLATE:
                    for (PaymentTemplate payment : paymentTemplates) {
                        Tenant folderTenant = folder.getTenant();
                        if (folderTenant == null || folderTenant.equals(payment.getAccount().getBank().getTenant())) {
                            // the folder is global, in the default folder of the current tenant or in the default folder of the matching tenant
                            payment.setFolder(folder);
                        }
                        payment.save();
                        counter++;
                    }
                    break;
                case SIGNED_PAYMENT:
                    for (SignedPayment payment : signedPayments) {
                        Tenant folderTenant = folder.getTenant();
                        if (folderTenant == null || folderTenant.equals(payment.getAccount().getBank().getTenant())) {
                            // the folder is global, in the default folder of the current tenant or in the default folder of the matching tenant
                            payment.setFolder(folder);
                        }
                        payment.save();
                        counter++;
                    }
                    break;
            }

            // An identity comparison with the shared constant picks the default-folder message,
            // which takes no folder name argument.
            if (folder == PaymentFolder.NULL_FOLDER) {
                flashMap.put("success", messages.at("payment.movedtodefaultfolder", counter));
            } else {
                flashMap.put("success", messages.at("payment.movedtofolder", counter, folder.getName()));
            }
            // Commits only after every loaded payment of the chosen type has been processed.
            t.commit();
        }
    }
}

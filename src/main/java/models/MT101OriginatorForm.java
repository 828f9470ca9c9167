/*
 * Edits an MT101 payment originator. The constructor reads name, address lines, BICs, tenant and
 * default account through MT101OriginatorData. validate normalizes the text fields, resolves the
 * tenant and checks every field. store writes back only the fields enabled for the editing user,
 * saves, and then logs changes to name, tenant and default account. validate has to run before
 * store, because store uses the tenant resolved there. getAllBics supplies the BIC choices.
 */
package models;

import controllers.util.TenantUtils;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt101.api.MT101OriginatorData;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import play.data.Form;
import play.i18n.Messages;

import views.Utils;

public final class MT101OriginatorForm extends OriginatorForm {

    public String name2;
    public String street;
    public String town;
    public String senderBic;
    public String receiverBic;

    /**
     * Collects the BICs of the accounts of all active banks of the user. The set drops duplicates
     * shared between banks.
     */
    public static List<String> getAllBics(User u) {
        Set<String> set = new HashSet<String>();
        for (BankUser bu : BankUser.findActiveBanksForUser(u)) {
            set.addAll(Account.findBicsForBank(bu.getBank()));
        }

        // Null and empty entries are removed before sorting, which also keeps a null from breaking
        // the string comparison in sort.
        set.remove(null);
        set.remove("");

        List<String> result = new ArrayList<String>(set);
        Collections.sort(result);

        return result;
    }


    public MT101OriginatorForm() {
        super();
    }

    /**
     * The checked IOException from reading the originator is rethrown unchecked. The originator
     * data must carry a tenant, since its id is read without a null check.
     */
    public MT101OriginatorForm(PaymentOriginator paymentOriginator) {
        MT101OriginatorData originator = new MT101OriginatorData();
        try {
            originator.setPaymentOriginator(paymentOriginator);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        name = originator.getName();
        tenantId = originator.getTenant().getId();
        name2 = originator.getName2();
        street = originator.getStreet();
        town = originator.getTown();
        senderBic = originator.getSenderBic();
        receiverBic = originator.getReceiverBic();

        // defaultAccountId is only set when an account is present; otherwise it keeps its initial
        // value.
        if (paymentOriginator.getDefaultAccount() != null) {
            defaultAccountId = paymentOriginator.getDefaultAccount().getId();
        }
    }

    @Override
    public Form<? extends OriginatorForm> validate(Form<? extends OriginatorForm> form, User currentUser, Messages messages, PaymentOriginator editedOriginator) {
        // The four text fields are converted before any check and before the early returns, so
        // later checks and store see the converted values.
        name = Mt101PaymentForm.convertToMt101StringFormat(name, 35);
        name2 = Mt101PaymentForm.convertToMt101StringFormat(name2, 35);
        street = Mt101PaymentForm.convertToMt101StringFormat(street, 35);
        town = Mt101PaymentForm.convertToMt101StringFormat(town, 35);

        // A tenant or account error returns at once, so errors in the other fields are not
        // reported together with it.
        String tenantError = TenantUtils.checkTenantId(tenantId, currentUser);
        if (tenantError != null) {
            return form.withError("tenantId", tenantError);
        } else {
            tenant = TenantUtils.getTenantByIdAndUser(tenantId, currentUser);
        }

        String accountError = checkAccountId(currentUser);
        if (accountError != null) {
            return form.withError("defaultAccountId", accountError);
        }

        if (name == null || name.length() == 0) {
            form = form.withError("name", "error.required");
        } else if (!RegularExpressions.SWIFT.matches(name)) {
            form = form.withError("name", "error.invalid");
        } else {
            // A name is a duplicate when another MT101 originator of the same tenant has it. It is
            // not a duplicate when that originator is the one being edited, matched by id. New
            // originators, with a null edited originator or null id, conflict with any match.
            PaymentOriginator existingOriginator = PaymentOriginator.findOriginatorByName(PaymentType.MT101, name, tenant);
            if (existingOriginator != null && (editedOriginator == null
                    || editedOriginator.getId() == null
                    || !editedOriginator.getId().equals(existingOriginator.getId()))) {
                form = form.withError("name", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.nameAlreadyExists"));
            }
        }

        // name2, street and town are optional and checked against the SWIFT pattern only when
        // non-empty.
        if (name2 != null && name2.length() > 0 && !RegularExpressions.SWIFT.matches(name2)) {
            form = form.withError("name2", "error.invalid");
        }
        if (street != null && street.length() > 0 && !RegularExpressions.SWIFT.matches(street)) {
            form = form.withError("street", "error.invalid");
        }
        if (town != null && town.length() > 0 && !RegularExpressions.SWIFT.matches(town)) {
            form = form.withError("town", "error.invalid");
        }

        // Both BICs are required and must match the BIC pattern.
        if (senderBic == null || senderBic.length() == 0) {
            form = form.withError("senderBic", "error.required");
        } else if (!RegularExpressions.BIC.matches(senderBic)) {
            form = form.withError("senderBic", "error.invalid");
        }

        if (receiverBic == null || receiverBic.length() == 0) {
            form = form.withError("receiverBic", "error.required");
        } else if (!RegularExpressions.BIC.matches(receiverBic)) {
            form = form.withError("receiverBic", "error.invalid");
        }

        return form;
    }

    @Override
    public void store(PaymentOriginator originator, User editingUser) throws IOException {
        MT101OriginatorData originatorData = new MT101OriginatorData();
        originatorData.setPaymentOriginator(originator);
        // Change flags are only raised for existing originators, so creating one writes no
        // modification log entries.
        boolean isNewOriginator = originator.getId() == null;

        String oldName = originatorData.getName();
        boolean nameChanged = false;
        // Fields not enabled for the editing user keep their stored values.
        if (isFieldEnabled("name", editingUser)) {
            nameChanged = !isNewOriginator && Utils.fieldValueChanged(oldName, name);
            originatorData.setName(name);
        }
        if (isFieldEnabled("name2", editingUser)) {
            originatorData.setName2(name2);
        }
        if (isFieldEnabled("street", editingUser)) {
            originatorData.setStreet(street);
        }
        if (isFieldEnabled("town", editingUser)) {
            originatorData.setTown(town);
        }
        if (isFieldEnabled("senderBic", editingUser)) {
            originatorData.setSenderBic(senderBic);
        }
        if (isFieldEnabled("receiverBic", editingUser)) {
            originatorData.setReceiverBic(receiverBic);
        }

        Tenant oldTenant = originatorData.getTenant();
        boolean tenantChanged = false;
        if (isFieldEnabled("tenantId", editingUser)) {
            // Tenants are compared by id; two nulls count as unchanged, and one null side counts
            // as a change.
            tenantChanged = !isNewOriginator && ((tenant == null && oldTenant != null)
                    || (tenant != null && oldTenant == null)
                    || (tenant != null && !tenant.getId().equals(oldTenant.getId())));
            originatorData.setTenant(tenant);
        }

        Account oldAccount = originatorData.getDefaultAccount();
        boolean accountChanged = false;
        if (isFieldEnabled("defaultAccountId", editingUser)) {
            // Same rule as for the tenant: accounts are compared by id, with exactly one null side
            // counting as a change.
            accountChanged = !isNewOriginator && ((defaultAccount == null && oldAccount != null)
                    || (defaultAccount != null && oldAccount == null)
                    || (defaultAccount != null && !defaultAccount.getId().equals(oldAccount.getId())));
            originatorData.setDefaultAccount(defaultAccount);
        }

        // Saving happens before logging, so a failed save throws before any modification is
        // logged.
        originatorData.save();

        if (nameChanged) {
            Logger.logOriginatorModified(editingUser, originator, Logger.OriginatorField.NAME, oldName, name);
        }
        if (tenantChanged) {
            // Logged values have the form "name (id)", or null when no tenant or account was set.
            Logger.logOriginatorModified(editingUser, originator, Logger.OriginatorField.TENANT_ID,
                    oldTenant == null ? null : (oldTenant.getName() + " (" + oldTenant.getId() + ")"),
                    tenant == null ? null : (tenant.getName() + " (" + tenant.getId() + ")"));
        }
        if (accountChanged) {
            Logger.logOriginatorModified(editingUser, originator, Logger.OriginatorField.DEFAULT_ACCOUNT,
                    oldAccount == null ? null : (oldAccount.getName() + " (" + oldAccount.getId() + ")"),
                    defaultAccount == null ? null : (defaultAccount.getName() + " (" + defaultAccount.getId() + ")"));
        }
    }

}

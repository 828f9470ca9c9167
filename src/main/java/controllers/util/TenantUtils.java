/*
 * Tenant helpers for controllers: validating and resolving a requested tenant id against the
 * user's tenants, building tenant select options, reporting what a tenant deletion would remove,
 * deleting a tenant, and moving a bank to another tenant. The admin flag in the lookup and option
 * methods switches between the user's manageable tenants and their ordinary tenants.
 * prepareDeleteQuestion and prepareDeleteCheckForEmptyUsers count the same kinds of dependants
 * that deleteTenant removes, so the user can confirm first. deleteTenant runs in one transaction.
 * moveBankToTenant re-creates or reuses name-matched folders, value groups, conversions and
 * exports in the target tenant before switching the bank's tenant.
 */
package controllers.util;

import controllers.Setup;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AutomaticExport;
import de.garvovio.banking.database.vo.AwzelDikaEntry;
import de.garvovio.banking.database.vo.AwzelDirInvEntry;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.AwzelExport;
import de.garvovio.banking.database.vo.AwzelParticipantCompany;
import de.garvovio.banking.database.vo.AwzelParticipantContactPerson;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.CmValueGroup;
import de.garvovio.banking.database.vo.Conversion;
import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.ExportFile;
import de.garvovio.banking.database.vo.LoginSession;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.Yubikey;
import de.garvovio.banking.mt940.api.CmCleanUp;

import io.ebean.Transaction;
import io.ebean.Update;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import models.banks.BankDeleteHandler;
import models.payments.PaymentHandler;

import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

public class TenantUtils {

    /**
     * Option value for the entry that stands for all tenants;
     * getManagedTenantOptionsIncludingAllTenants puts it first in the list.
     */
    public static final String USE_ALL_TENANTS = "-1";

    /**
     * Option value for the entry that keeps the current tenant; it is only added when the caller
     * asks for the zero option.
     */
    public static final String KEEP_CURRENT_TENANT = "0";

    /**
     * Checks the tenantId and returns null if all checks are passing.
     * Returns a translation key otherwise.
     */
    public static String checkTenantId(Integer tenantId, User currentUser) {
        return checkTenantId(tenantId, currentUser, false);
    }

    /**
     * Checks the tenantId and returns null if all checks are passing.
     * Returns a translation key otherwise.
     *
     * @param admin if true the manageableTenants are resolved
     */
    public static String checkTenantId(Integer tenantId, User currentUser, boolean admin) {
        // With an explicit id, permission is checked by Tenant.findById, and a null result means
        // the user may not use that tenant.
        if (tenantId != null) {
            Tenant tenant = Tenant.findById(tenantId, currentUser, admin);
            if (tenant == null) {
                return "tenants.noPermission";
            }

        } else {
            // Without an id the tenant can only be implied, so a choice is required once the user
            // has two or more tenants; with zero or one tenant the check passes and null is
            // returned.
            int listSize = admin ? currentUser.getManageableTenants().size() : currentUser.getTenants().size();
            if (listSize > 1) {
                return "error.required";
            }
        }
        return null;
    }

    /**
     * Return the Tenant for the given tenantId, or the user's only tenant if
     * no id is given.
     */
    public static Tenant getTenantByIdAndUser(Integer tenantId, User currentUser) {
        return getTenantByIdAndUser(tenantId, currentUser, false);
    }

    /**
     * Return the Tenant for the given tenantId, or the user's only tenant if
     * no id is given.
     *
     * @param admin if true the manageableTenants are resolved
     */
    public static Tenant getTenantByIdAndUser(Integer tenantId, User currentUser, boolean admin) {
        // Mirrors checkTenantId: an explicit id goes through the permission-aware lookup, and a
        // missing id resolves only when exactly one tenant is available in the chosen list. Two or
        // more tenants, or none, give null.
        if (tenantId != null) {
            return Tenant.findById(tenantId, currentUser, admin);
        } else if (admin && currentUser.getManageableTenants().size() == 1) {
            return currentUser.getManageableTenants().get(0);
        } else if (!admin && currentUser.getTenants().size() == 1) {
            return currentUser.getTenants().get(0);
        } else {
            return null;
        }
    }

    /**
     * Return a sequence of &lt;optionValue, optionText&gt; strings suitable to
     * create a select tag which allows the user to select a tenant.
     */
    public static Seq<Tuple2<String, String>> getTenantOptions(User currentUser, boolean admin, List<Tenant> tenants, boolean withZeroOption,
            Messages messages) {
        // Converts the Java list to a Scala Seq for use by the view templates.
        return Scala.toSeq(getInternalTenantOptions(currentUser, admin, tenants, withZeroOption, messages));

    }

    /**
     * Builds the mutable option list that both public option methods share; it returns an
     * ArrayList so callers may still insert entries.
     */
    private static List<Tuple2<String, String>> getInternalTenantOptions(User currentUser, boolean admin, List<Tenant> tenants, boolean withZeroOption,
            Messages messages) {
        ArrayList<Tuple2<String, String>> options = new ArrayList<>();

        if (withZeroOption) {
            // The keep-current entry goes first, before any tenant entries.
            options.add(new Tuple2<>(KEEP_CURRENT_TENANT, messages.at("tenants.select.keepCurrent")));
        }
        // A caller-supplied list takes precedence; only when it is null are the user's own tenants
        // (manageable ones for admins) used.
        if (tenants == null) {
            tenants = admin ? currentUser.getManageableTenants() : currentUser.getTenants();
        }
        for (Tenant t : tenants) {
            // The option value is the tenant id as a string and the label is the tenant name after
            // Utils.addZWNJ.
            options.add(new Tuple2<>(t.getId().toString(), Utils.addZWNJ(t.getName())));
        }
        return options;
    }

    /**
     * Return a sequence of &lt;optionValue, optionText&gt; strings suitable to
     * create a select tag which allows the user to select a tenant, starting
     * with an option for all tenants.
     */
    public static Seq<Tuple2<String, String>> getManagedTenantOptionsIncludingAllTenants(User currentUser, boolean admin,
            List<Tenant> manageableTenants, Messages messages) {
        return getManagedTenantOptionsIncludingAllTenants(currentUser, admin, manageableTenants, false, messages);
    }

    /**
     * Return a sequence of &lt;optionValue, optionText&gt; strings suitable to
     * create a select tag which allows the user to select a tenant, starting
     * with an option for all tenants.
     */
    public static Seq<Tuple2<String, String>> getManagedTenantOptionsIncludingAllTenants(User currentUser, boolean admin, List<Tenant> manageableTenants,
            boolean includeZeroOption, Messages messages) {
        List<Tuple2<String, String>> options = getInternalTenantOptions(currentUser, admin, manageableTenants, includeZeroOption, messages);
        // Inserted at index 0 after the list is built, so the order is all tenants, then keep
        // current (if requested), then the tenants, e.g. "-1", "0", "3", "7".
        options.add(0, new Tuple2<>(USE_ALL_TENANTS, messages.at("general.allTenants")));
        return Scala.toSeq(options);
    }

    /**
     * Finds the tenant for the given bank settings or payments, falling back
     * to the user's first tenant.
     */
    public static Tenant findTenantForConverterFormat(BankSettings bank, List<PaymentHandler<?>> payments, User currentUser) {
        // An explicit bank decides the tenant directly and the payments are not looked at.
        if (bank != null) {
            return bank.getTenant();
        } else {
            // Returns the tenant of the first originator account found, trying each payment
            // against every bank visible to the user, payment by payment; later payments are
            // ignored once one matches.
            for (PaymentHandler<?> payment : payments) {
                for (BankSettings b : BankSettings.findBanksForUser(currentUser)) {
                    Account originatorAccount = payment.getOriginatorAccount(b);
                    if (originatorAccount != null) {
                        return originatorAccount.getBank().getTenant();
                    }
                }
            }
            // Fallback when no payment resolves to an account; this expects the user to have at
            // least one tenant, since get(0) on an empty list throws.
            return currentUser.getTenants().get(0);
        }
    }

    /**
     * Collects the users for whom this tenant is their only one; these are the users deleteTenant
     * removes entirely rather than just unlinking.
     */
    public static List<User> prepareDeleteCheckForEmptyUsers(Tenant tenant) {
        List<User> result = new ArrayList<>();
        //collect users which can only access the given tenant
        for (User user : tenant.getUsers()) {
            if (user.getTenants().size() == 1) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * Builds one localized line per kind of dependent data the deletion would remove, each with
     * its count; kinds with a count of zero add no line, so an empty result means nothing else is
     * affected.
     */
    public static List<String> prepareDeleteQuestion(Tenant tenant, Messages messages) {
        List<String> result = new ArrayList<>();
        int number = DB.find(BankSettings.class).where().eq("tenant", tenant).findCount();
        if (number > 0) {
            result.add(messages.at("tenants.delete.dependencies.banks", number));
        }
        number = prepareDeleteCheckForEmptyUsers(tenant).size();
        if (number > 0) {
            result.add(messages.at("tenants.delete.dependencies.users", number));
        }
        number = DB.find(PaymentRecipient.class).where().eq("tenant", tenant).findCount();
        if (number > 0) {
            result.add(messages.at("tenants.delete.dependencies.recipients", number));
        }
        number = DB.find(PaymentOriginator.class).where().eq("tenant", tenant).findCount();
        if (number > 0) {
            result.add(messages.at("tenants.delete.dependencies.originators", number));
        }
        number = DB.find(AutomaticExport.class).where().eq("tenant", tenant).findCount();
        if (number > 0) {
            result.add(messages.at("tenants.delete.dependencies.automaticexports", number));
        }
        // Export files are counted through their accounts' bank tenant rather than a direct tenant
        // column.
        number = DB.find(ExportFile.class).where().eq("accounts.bank.tenant", tenant).findCount();
        if (number > 0) {
            result.add(messages.at("tenants.delete.dependencies.exportedFiles", number));
        }
        number = DB.find(Conversion.class).where().eq("tenant", tenant).findCount();
        if (number > 0) {
            result.add(messages.at("tenants.delete.dependencies.conversions", number));
        }
        number = DB.find(AwzelEntry.class).where().eq("tenant", tenant).findCount();
        if (number > 0) {
            result.add(messages.at("tenants.delete.dependencies.awv", number));
        }
        // Contact persons have no tenant of their own, so their companies are loaded first and the
        // persons counted by company.
        List<AwzelParticipantCompany> companies = DB.find(AwzelParticipantCompany.class).where().eq("tenant", tenant).findList();
        // Skipping the query for an empty company list avoids an IN with no values; in that case
        // no participants line is added.
        if (!companies.isEmpty()) {
            number = DB.find(AwzelParticipantContactPerson.class).where().in("company", companies).findCount();
            if (number > 0) {
                result.add(messages.at("tenants.delete.dependencies.awvparticipants", number));
            }
        }
        return result;
    }

    /**
     * Removes the tenant and everything tied to it inside one transaction; if any step throws
     * before commit, closing the transaction in the try-with-resources leaves nothing committed.
     */
    public static void deleteTenant(Tenant tenant, User user) {
        //delete bank and all associated Payments
        try (Transaction t = DB.beginTransaction()) {

            AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());

            // Banks go first through BankDeleteHandler, which takes the user performing the
            // deletion; each deletion is logged before the transaction commits.
            List<BankSettings> banksToDelete = BankSettings.findBanksForTenants(Collections.singletonList(tenant));
            BankDeleteHandler.deleteBanks(banksToDelete, user);
            banksToDelete.forEach(b -> logger.logBankDeleted(user, b));

            //delete ConverterFormats
            Update<?> delete = DB.createUpdate(ConverterFormat.class, "DELETE FROM ConverterFormat WHERE tenant=:tenant");
            // Every raw delete below binds the tenant's id to the named parameter :tenant.
            delete.set("tenant", tenant.getId());
            delete.execute();

            //delete PaymentFolders
            delete = DB.createUpdate(PaymentFolder.class, "DELETE FROM PaymentFolder WHERE tenant=:tenant");
            delete.set("tenant", tenant.getId());
            delete.execute();

            //delete PaymentRecipients
            delete = DB.createUpdate(PaymentRecipient.class, "DELETE FROM PaymentRecipient WHERE tenant=:tenant");
            delete.set("tenant", tenant.getId());
            delete.execute();

            //delete PaymentOriginator
            delete = DB.createUpdate(PaymentOriginator.class, "DELETE FROM PaymentOriginator WHERE tenant=:tenant");
            delete.set("tenant", tenant.getId());
            delete.execute();

            //delete CmValueGroups
            delete = DB.createUpdate(CmValueGroup.class, "DELETE FROM CmValueGroup WHERE tenant=:tenant");
            delete.set("tenant", tenant.getId());
            delete.execute();

            //delete CmFolders
            delete = DB.createUpdate(CmFolder.class, "DELETE FROM CmFolder WHERE tenant=:tenant");
            delete.set("tenant", tenant.getId());
            delete.execute();

            //delete ExportFiles
            HashSet<Integer> ids = new HashSet<>();
            for (ExportFile ef : DB.find(ExportFile.class).where().eq("exports.tenant", tenant).findList()) {
                ids.add(ef.getId());
            }
            for (Integer i : ids) {
                // Each file is reloaded by id and handed to CmCleanUp.delete instead of a bulk
                // delete statement.
                CmCleanUp.delete(DB.find(ExportFile.class, i));
            }

            //delete AutomaticExports
            delete = DB.createUpdate(AutomaticExport.class, "DELETE FROM AutomaticExport WHERE tenant=:tenant");
            delete.set("tenant", tenant.getId());
            delete.execute();

            //delete Conversion
            delete = DB.createUpdate(Conversion.class, "DELETE FROM Conversion WHERE tenant=:tenant");
            delete.set("tenant", tenant.getId());
            delete.execute();

            //delete AwzelExports
            delete = DB.createUpdate(AwzelExport.class, "DELETE FROM AwzelExport WHERE tenant=:tenant");
            delete.set("tenant", tenant.getId());
            delete.execute();

            //delete participants
            delete = DB.createUpdate(AwzelParticipantContactPerson.class,
                    "DELETE FROM AwzelParticipantContactPerson WHERE company in (SELECT id FROM awv_company WHERE tenant_id=:tenant)");
            delete.set("tenant", tenant.getId());
            delete.execute();
            delete = DB.createUpdate(AwzelParticipantCompany.class, "DELETE FROM AwzelParticipantCompany WHERE tenant=:tenant");
            delete.set("tenant", tenant.getId());
            delete.execute();

            //delete AwzelEntry
            delete = DB.createUpdate(AwzelDikaEntry.class, "DELETE FROM AwzelDikaEntry WHERE abstractEntry in (SELECT id from awv_entry WHERE tenant_id=:tenant)");
            delete.set("tenant", tenant.getId());
            delete.execute();
            delete = DB.createUpdate(AwzelDirInvEntry.class, "DELETE FROM AwzelDirInvEntry WHERE abstractEntry in (SELECT id from awv_entry WHERE tenant_id=:tenant)");
            delete.set("tenant", tenant.getId());
            delete.execute();
            delete = DB.createUpdate(AwzelEntry.class, "DELETE FROM AwzelEntry WHERE tenant=:tenant");
            delete.set("tenant", tenant.getId());
            delete.execute();

            Preference.deleteByTenant(tenant);

            //remove tenant from users' managed tenants
            for (User u : DB.find(User.class).where().in("managedTenants", tenant).findList()) {
                u.getManagedTenants().remove(tenant);
                u.save();
            }

            //delete Users if last Tenant
            for (User u : DB.find(User.class).setIncludeSoftDeletes().where().in("tenants", tenant).findList()) {
                // A user whose only tenant is this one is deleted along with their login sessions
                // and Yubikeys; anyone else just loses this tenant from their list.
                if (u.getTenants().size() == 1) {
                    LoginSession.deleteByUser(u);
                    u.delete(Setup.DELETE_USER_NAME);
                    int nDeleted = Yubikey.deleteByUser(u);
                    // The Yubikey removal is logged only when at least one key was actually
                    // deleted.
                    if (nDeleted > 0) {
                        logger.logDeletedAllYubikeysForUser(user, u);
                    }
                    logger.logUserDeleted(user, u);
                } else {
                    u.getTenants().remove(tenant);
                    u.save();
                    logger.logTenantDroppedUser(user, u, tenant);
                }
            }

            //delete tenant
            DB.delete(tenant);

            t.commit();

            // Logged after commit, so a tenant deletion is only recorded once it has been stored.
            logger.logTenantDeleted(user, tenant);
        }
    }

    /**
     * Moves a bank including accounts and payments to the given tenant.
     * <p>
     * Folders will be copied if no other folder with that name exists in the
     * target tenant.
     */
    public static void moveBankToTenant(BankSettings bank, Tenant newTenant, User currentUser) {

        //BankPayments
        Map<String, PaymentFolder> tenantPaymentFolders = new HashMap<>();
        // Only payments whose folder belongs to another tenant are re-pointed; payments without a
        // folder or already in the target tenant are left alone.
        for (OpenPayment openPayment : DB.find(OpenPayment.class).where().isNotNull("folder").eq("bank", bank).ne("folder.tenant", newTenant).findList()) {
            // Open and periodic payments share the same name-to-folder cache, so a folder name
            // appearing in both maps to a single target folder.
            openPayment.setFolder(getFolder(tenantPaymentFolders, newTenant, openPayment.getFolder().getName()));
            DB.update(openPayment);
        }
        for (PeriodicPayment periodicPayment : DB.find(PeriodicPayment.class).where().isNotNull("folder").eq("bank", bank).ne("folder.tenant", newTenant).findList()) {
            periodicPayment.setFolder(getFolder(tenantPaymentFolders, newTenant, periodicPayment.getFolder().getName()));
            DB.update(periodicPayment);
        }

        // Per-call caches from name to target-tenant object, so each name is looked up or created
        // at most once while the bank's accounts are processed.
        Map<String, CmFolder> tenantCmFolders = new HashMap<>();
        Map<String, CmValueGroup> tenantCmValueGroups = new HashMap<>();
        for (Account account : Account.findAccountsForBank(bank)) {
            // Folders
            if (account.getFolder() != null && !account.getFolder().getTenant().equals(newTenant)) {
                CmFolder cmFolder = tenantCmFolders.get(account.getFolder().getName());
                if (cmFolder == null) {
                    cmFolder = CmFolder.findByName(account.getFolder().getName(), newTenant);
                    if (cmFolder == null) {
                        cmFolder = new CmFolder();
                        cmFolder.setTenant(newTenant);
                        cmFolder.setName(account.getFolder().getName());
                        DB.save(cmFolder);
                    }
                    tenantCmFolders.put(account.getFolder().getName(), cmFolder);
                }
                account.setFolder(cmFolder);
            }
            // Value Groups
            List<CmValueGroup> addedValueGroups = new ArrayList<>();
            Iterator<CmValueGroup> valueGroupsIterator = account.getValueGroups().iterator();
            while (valueGroupsIterator.hasNext()) {
                // iterator needed to avoid ConcurrentModificationException
                CmValueGroup sourceCmValueGroup = valueGroupsIterator.next();
                // Groups already in the target tenant stay; every other group is removed and its
                // same-named target-tenant group is queued for adding, e.g. groups {A of old
                // tenant, B of new tenant} become {B, A of new tenant}.
                if (!sourceCmValueGroup.getTenant().equals(newTenant)) {
                    CmValueGroup targetCmValueGroup = tenantCmValueGroups.get(sourceCmValueGroup.getName());
                    if (targetCmValueGroup == null) {
                        targetCmValueGroup = CmValueGroup.findByName(sourceCmValueGroup.getName(), newTenant);
                        if (targetCmValueGroup == null) {
                            targetCmValueGroup = new CmValueGroup();
                            targetCmValueGroup.setTenant(newTenant);
                            targetCmValueGroup.setName(sourceCmValueGroup.getName());
                            DB.save(targetCmValueGroup);
                        }
                        tenantCmValueGroups.put(sourceCmValueGroup.getName(), targetCmValueGroup);
                    }
                    addedValueGroups.add(targetCmValueGroup);
                    valueGroupsIterator.remove();
                }
            }
            account.getValueGroups().addAll(addedValueGroups);
            // Saved once per account, after both the folder and the value groups are updated.
            account.save();
        }
        //copy automatic exports that contain accounts of the bank
        for (AutomaticExport automaticExport : DB.find(AutomaticExport.class).where().eq("tenant", bank.getTenant()).findList()) {
            boolean copyExport = false;
            for (Account account : automaticExport.getAccounts()) {
                if (account.getBank().equals(bank)) {
                    copyExport = true;
                    break;
                }
            }
            if (copyExport) {
                AutomaticExport newAutomaticExport = new AutomaticExport();
                newAutomaticExport.setTenant(newTenant);
                newAutomaticExport.setType(automaticExport.getType());
                newAutomaticExport.setName(automaticExport.getName());
                newAutomaticExport.setActivated(automaticExport.isActivated());
                newAutomaticExport.setConvertToPdf(automaticExport.isConvertToPdf());
                String directory;
                // With no configured export path the original directory is kept; otherwise the
                // copy gets a per-tenant subdirectory, e.g. path "/exports" and tenant id 7 give
                // "/exports/7" in absolute form.
                if (Setup.AUTOMATIC_EXPORT_PATH == null || Setup.AUTOMATIC_EXPORT_PATH.length() == 0) {
                    directory = automaticExport.getDirectory();
                } else {
                    directory = new File(Setup.AUTOMATIC_EXPORT_PATH, newTenant.getId().toString()).getAbsolutePath();
                }
                newAutomaticExport.setDirectory(directory);
                newAutomaticExport.setPattern(automaticExport.getPattern());
                newAutomaticExport.setAccounts(new ArrayList<>());
                for (Account account : automaticExport.getAccounts()) {
                    if (account.getBank().equals(bank)) {
                        newAutomaticExport.getAccounts().add(account);
                    }
                }
                if (automaticExport.getConversion() != null) {
                    // The conversion is matched by name in the target tenant and copied field by
                    // field only when no match exists, so repeated moves reuse an earlier copy.
                    Conversion conversion = Conversion.byName(automaticExport.getConversion().getName(), newTenant);
                    if (conversion == null) {
                        conversion = new Conversion();
                        conversion.setTenant(newTenant);
                        conversion.setName(automaticExport.getConversion().getName());
                        conversion.setType(automaticExport.getConversion().getType());
                        conversion.setIncludeHeader(automaticExport.getConversion().isIncludeHeader());
                        conversion.setFieldSeparator(automaticExport.getConversion().getFieldSeparator());
                        conversion.setTextSeparator(automaticExport.getConversion().getTextSeparator());
                        conversion.setDateFormat(automaticExport.getConversion().getDateFormat());
                        conversion.setNumberFormat(automaticExport.getConversion().getNumberFormat());
                        conversion.setFields(automaticExport.getConversion().getFields());
                        conversion.save();
                    }
                    newAutomaticExport.setConversion(conversion);
                }
                newAutomaticExport.save();
            }
        }
        //increase tenant rights to contain source and dest tenant
        for (BankUser bankUser : DB.find(BankUser.class).where().eq("bank", bank).findList()) {
            if (!bankUser.getUser().getTenants().contains(newTenant)) {
                bankUser.getUser().getTenants().add(newTenant);
                if (bankUser.getUser().getManagedTenants().contains(bank.getTenant())) {
                    bankUser.getUser().getManagedTenants().add(newTenant);
                }
                bankUser.getUser().save();
            }
        }

        // The old tenant is read before the bank is reassigned because the log entry needs it.
        Tenant oldTenant = bank.getTenant();
        bank.setTenant(newTenant);
        bank.save();

        //log
        AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
        logger.logBankMovedToTenant(currentUser, bank, oldTenant);
    }

    /**
     * Returns the target tenant's payment folder named folderName, using the cache first, then the
     * database, and otherwise creating and saving a new one; the result is cached under its name.
     */
    private static PaymentFolder getFolder(Map<String, PaymentFolder> tenantFolders, Tenant newTenant, String folderName) {
        PaymentFolder result = tenantFolders.get(folderName);
        if (result == null) {
            result = PaymentFolder.findByName(folderName, newTenant);
            if (result == null) {
                result = new PaymentFolder();
                result.setTenant(newTenant);
                result.setName(folderName);
                DB.save(result);
            }
            tenantFolders.put(result.getName(), result);
        }
        return result;
    }

    /**
     * Private so the class is only used through its static methods.
     */
    private TenantUtils() {
    }

}

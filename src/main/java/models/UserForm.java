/*
 * Backs the user create/edit screen: the form binds its public fields, `fill` loads them from a
 * stored user, `getDefaults` seeds them from preference defaults, and the static helpers feed the
 * page with field states, role options and a Base64 JSON block of URLs. `validate` checks the
 * bound values, adds errors to the Play `Form`, fixes the final user name and turns the bank,
 * subscriber-ID and account choices into pending add/remove collections. `store` then writes the
 * user, those pending changes and the banking preferences in one database transaction, commits,
 * and writes admin log entries afterwards. Because `store` reads what `validate` left behind in
 * the private fields, `validate` must run on the same instance before `store`.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.Users;
import controllers.branding.Branding;
import controllers.routes;
import controllers.util.BLLoggerAdmin;
import controllers.util.PasswordKeyEncryptionHandler;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.PasswordRequirement;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AccountPermission;
import de.garvovio.banking.database.vo.ApOverwrite;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.License;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.util.StringUtils;
import de.garvovio.validation.RegularExpressions;

import io.ebean.Expr;
import io.ebean.ExpressionList;
import io.ebean.Transaction;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import play.data.Form;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Mutable form bean: Play binds the public fields from the request, while `nameWithSuffix` and the
 * seven pending collections below are instance state passed from `validate` to `store`.
 */
public final class UserForm {

    /**
     * Amount limit per account id, taken from the form. `fill` puts a value here only for accounts
     * that already have an `ApOverwrite`. `handleBanksAndAccounts` uses a missing key as a null
     * limit.
     */
    public Map<Integer, BigDecimal> accountLimits = new HashMap<Integer, BigDecimal>();

    /**
     * Returns Base64 of an ASCII JSON object holding edit/action URLs for the given user and the
     * bank ids of that user's bank users with active EBICS keys. A null user gives the encoding of
     * an empty object.
     */
    public static String loadJsParameters(User user) {
        ObjectNode resultJson = Json.newObject();
        if (user != null) {
            resultJson.put("getEditModeUrl", routes.Users.editMode(user.getId(), "TAB").toString());
            resultJson.put("getUpdateLicenseUrl", routes.Users.updateLicense(user.getId(), "TAB").toString());
            resultJson.put("getResetUserPasswordUrl", routes.Users.resetUser(true, "TAB").toString());
            resultJson.put("getLockLoginUrl", routes.Users.lockLogin(true, "TAB").toString());
            resultJson.put("getUnlockLoginUrl", routes.Users.resetErrorCounter(user.getId(), true, "TAB").toString());
            resultJson.put("getEditUrl", routes.Users.edit(user.getId(), "TAB").toString());

            // Lists only banks whose `BankUser` has active keys. Each id is written as a string,
            // so bank 7 appears as {"bankId":"7"}.
            ArrayNode usersNode = resultJson.putArray("activeBankUsersWithKeys");
            for (BankUser bankUser : BankUser.findBanksForUser(user)) {
                if (bankUser.hasActiveEBICSKeys()) {
                    ObjectNode bankNode = usersNode.addObject();
                    bankNode.put("bankId", String.valueOf(bankUser.getBank().getBankId()));
                }
            }
        }
        // `asciiStringify` escapes every non-ASCII character, so encoding with US_ASCII loses
        // nothing before the Base64 step.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Decides whether a form field is editable for the editor `user` on the user being edited,
     * where a null or id-less `userEdited` means a new user. Field names not listed here, such as
     * "password" and "licenseCode", are always enabled. `user` must be non-null, since every named
     * branch calls methods on it.
     */
    public static boolean isFieldEnabled(String fieldName, User user, User userEdited, List<Tenant> tenants, boolean editMode) {
        // Compares ids rather than objects, so a separately loaded copy of the same user still
        // counts as the editor themselves.
        boolean selectedUserIsCurrentUser = userEdited != null && Objects.equals(user.getId(), userEdited.getId());
        boolean isNewUser = userEdited == null || userEdited.getId() == null;

        if ("name".equals(fieldName)) {
            // The name is editable when the user is new, when the editor is an admin in edit mode,
            // or when the branding allows tenant-admin username updates and the form is in edit
            // mode.
            return (isNewUser) || (user.isAdmin() && editMode) || (Branding.getBranding().allowTenantAdminUsernameUpdate() && editMode);
        } else if ("localUser".equals(fieldName)) {
            if (!isNewUser) {
                // For an existing user, the user-count limit is checked for the editor and for
                // each tenant the edited user already belongs to. For a new user, the check uses
                // the tenants passed in instead.
                return !Users.isNumberOfUsersExceeded(user) && !Users.isNumberOfUsersExceededForAny(userEdited.getTenants());
            } else {
                return !Users.isNumberOfUsersExceeded(user) && !Users.isNumberOfUsersExceededForAny(tenants);
            }
        } else if ("isAdmin".equals(fieldName)) {
            // Only admins may toggle the admin flag, and never on their own account, so an admin
            // cannot change their own admin status through this form.
            return user.isAdmin() && (editMode || isNewUser) && !selectedUserIsCurrentUser;
        } else if ("toBeImported".equals(fieldName)) {
            // The import flag can only be changed on an existing user in edit mode.
            return editMode && !isNewUser;
        } else if ("isTenantAdmin".equals(fieldName)) {
            // Tenant-admin editing also needs the branding to run tenants with a bank.
            return editMode && user.isAdminOrTenantAdmin() && Branding.getBranding().doTenantsWithBank();
        }

        return true;
    }

    /**
     * Role constants; their ordinals become the option values in `getSelectableRoles`, so
     * reordering the constants changes the submitted `roleId` values.
     */
    public enum SANTANDER_ROLES {
        BANK_ADMIN,
        HOTLINE_USER,
        CUSTOMER_MANAGER
    };

    /**
     * Builds select options as (value, label) pairs. The value is the role ordinal as a string and
     * the label is looked up from a message key made of a fixed prefix plus the constant name.
     */
    public static Seq<Tuple2<String, String>> getSelectableRoles(Messages messages, boolean includeEmpty) {
        List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();

        if (includeEmpty) {
            // The "-1" value matches the default of `roleId`, so a form with no chosen role
            // preselects this empty entry.
            result.add(Scala.Tuple("-1", ""));
        }

        for (SANTANDER_ROLES role : SANTANDER_ROLES.values()) {
            // The second constant yields value "1", and so on in declaration order.
            result.add(Scala.Tuple("" + role.ordinal(), messages.at("santander.role." + role.name())));
        }

        return Scala.toSeq(result);
    }

    public enum Tab {
        GENERAL("tabgeneral"),
        PERMISSIONS("tabpermissions"),
        BANKS("tabbanks"),
        ACCOUNTS("tabaccounts");

        public final String label;

        private Tab(String label) {
            this.label = label;
        }
    }

    public String name;
    /**
     * Defaults to -1, the value of the optional empty option in `getSelectableRoles`.
     */
    public int roleId = -1;
    public boolean isAdmin;
    public boolean isTenantAdmin;
    public boolean toBeImported;
    public boolean localUser;
    public String licenseCode;

    public boolean banking_allowViewAccountStatements;
    public boolean banking_allowDeleteStatements;
    public boolean banking_allowEditBankSettings;
    public boolean banking_allowFetchFiles;
    public boolean banking_allowSendFiles;
    public boolean banking_allowVEU;
    public boolean banking_allowNotifications;
    public boolean banking_allowPaymentRecording;
    public boolean banking_allowAWVRecording;
    public boolean banking_allowFolderFiles;
    public boolean banking_allowBanksAndAccounts;
    public boolean banking_allowSettings;
    public boolean banking_allowSynchronisation;
    /**
     * Held as a string rather than a flag. Both `fill` and `store` treat null or empty as "not
     * set".
     */
    public String banking_salaryPermissions;
    public boolean banking_confirmRecipientPermission;
    public boolean banking_allowUserCreation;
    public boolean banking_allowTenantCreation;

    /**
     * Both are optional for an existing user; an empty password keeps the current key (see
     * `validate` and `store`).
     */
    public String password;
    public String confirmPassword;


    /**
     * Bank id to checkbox state. Only `Boolean.TRUE` counts as selected in
     * `handleBanksAndAccounts`, so a missing key means "not selected".
     */
    public Map<Integer, Boolean> banks = new HashMap<>();
    /**
     * Bank id to the subscriber ID typed for that bank. `fill` stores "" when there is none.
     */
    public Map<Integer, String> subscriberIDs = new HashMap<>();
    /**
     * Account id to one of "default", "true" or "false". Any other value, or no entry at all, is
     * handled as "false" by `handleBanksAndAccounts`.
     */
    public Map<Integer, String> accounts = new HashMap<>();

    /**
     * Joins tenant ids with commas and no trailing separator: ids 3 and 5 give "3,5", and an empty
     * collection gives "".
     */
    public static String getIdsFromTenants(Collection<Tenant> tenants) {
        StringBuilder sb = new StringBuilder();
        boolean appending = false;

        for (Tenant tenant : tenants) {
            if (appending) {
                sb.append(',');
            }

            sb.append(tenant.getId());
            appending = true;
        }

        return sb.toString();
    }

    /**
     * Form for a new user: every banking flag comes from its preference default, and the other
     * fields keep their Java defaults.
     */
    public static UserForm getDefaults() {
        UserForm result = new UserForm();

        // `Boolean.parseBoolean` yields true only for "true" in any letter case; any other default
        // text, including null, gives false.
        result.banking_allowAWVRecording = Boolean.parseBoolean(PreferenceConstants.ALLOW_AWV_RECORDING.getDefaultValue());
        result.banking_allowBanksAndAccounts = Boolean.parseBoolean(PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS.getDefaultValue());
        result.banking_allowDeleteStatements = Boolean.parseBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS.getDefaultValue());
        result.banking_allowEditBankSettings = Boolean.parseBoolean(PreferenceConstants.ALLOW_EDIT_BANK_SETTINGS.getDefaultValue());
        result.banking_allowFetchFiles = Boolean.parseBoolean(PreferenceConstants.ALLOW_FETCH_FILES.getDefaultValue());
        result.banking_allowNotifications = Boolean.parseBoolean(PreferenceConstants.ALLOW_NOTIFICATIONS.getDefaultValue());
        result.banking_allowFolderFiles = Boolean.parseBoolean(PreferenceConstants.ALLOW_FOLDER_FILES.getDefaultValue());
        result.banking_allowPaymentRecording = Boolean.parseBoolean(PreferenceConstants.ALLOW_PAYMENT_RECORDING.getDefaultValue());
        result.banking_allowSendFiles = Boolean.parseBoolean(PreferenceConstants.ALLOW_SEND_FILES.getDefaultValue());
        result.banking_allowSettings = Boolean.parseBoolean(PreferenceConstants.ALLOW_SETTINGS.getDefaultValue());
        result.banking_allowSynchronisation = Boolean.parseBoolean(PreferenceConstants.ALLOW_SYNCHRONISATION.getDefaultValue());
        result.banking_allowTenantCreation = Boolean.parseBoolean(PreferenceConstants.ALLOW_TENANT_CREATION.getDefaultValue());
        result.banking_allowUserCreation = Boolean.parseBoolean(PreferenceConstants.ALLOW_USER_CREATION.getDefaultValue());
        result.banking_allowVEU = Boolean.parseBoolean(PreferenceConstants.ALLOW_VEU.getDefaultValue());
        result.banking_allowViewAccountStatements = Boolean.parseBoolean(PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS.getDefaultValue());
        result.banking_confirmRecipientPermission = Boolean.parseBoolean(PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION.getDefaultValue());
        // Salary permissions stay a string, copied from the default unparsed.
        result.banking_salaryPermissions = PreferenceConstants.SALARY_PERMISSIONS.getDefaultValue();

        return result;
    }

    /**
     * Loads a form from a stored user: account fields, banking preferences from the user's banking
     * preference store, and per-bank and per-account selections for every bank of the user's
     * tenants.
     */
    public static UserForm fill(User user) {
        UserForm result = new UserForm();
        result.name = user.getName();
        result.isAdmin = user.isAdmin();
        // `fill` never loads the tenant-admin flag; it is always shown unchecked.
        result.isTenantAdmin = false;
        result.localUser = user.isLocalUser();
        result.toBeImported = user.isToBeImported();

        // `licenseCode` holds the web license id and stays null when the user has none.
        if (user.getWebLicense() != null) {
            result.licenseCode = user.getWebLicense().getId();
        }

        // `getBoolean`/`getString` read the user's stored value under the banking application id,
        // which is the same store that `store` writes to.
        DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
        result.banking_allowViewAccountStatements = preferenceStore.getBoolean(PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS);
        result.banking_allowFetchFiles = preferenceStore.getBoolean(PreferenceConstants.ALLOW_FETCH_FILES);
        result.banking_allowSendFiles = preferenceStore.getBoolean(PreferenceConstants.ALLOW_SEND_FILES);
        result.banking_allowVEU = preferenceStore.getBoolean(PreferenceConstants.ALLOW_VEU);
        result.banking_allowNotifications = preferenceStore.getBoolean(PreferenceConstants.ALLOW_NOTIFICATIONS);
        result.banking_allowPaymentRecording = preferenceStore.getBoolean(PreferenceConstants.ALLOW_PAYMENT_RECORDING);
        result.banking_allowAWVRecording = preferenceStore.getBoolean(PreferenceConstants.ALLOW_AWV_RECORDING);
        result.banking_allowFolderFiles = preferenceStore.getBoolean(PreferenceConstants.ALLOW_FOLDER_FILES);
        result.banking_allowSettings = preferenceStore.getBoolean(PreferenceConstants.ALLOW_SETTINGS);
        result.banking_allowBanksAndAccounts = preferenceStore.getBoolean(PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS);
        result.banking_allowSynchronisation = preferenceStore.getBoolean(PreferenceConstants.ALLOW_SYNCHRONISATION);
        result.banking_salaryPermissions = preferenceStore.getString(PreferenceConstants.SALARY_PERMISSIONS);

        // An empty stored salary value falls back to the preference default, so the form always
        // shows some choice.
        if ((result.banking_salaryPermissions == null) || (result.banking_salaryPermissions.length() == 0)) {
            result.banking_salaryPermissions = PreferenceConstants.SALARY_PERMISSIONS.getDefaultValue();
        }

        result.banking_confirmRecipientPermission = preferenceStore.getBoolean(PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION);
        result.banking_allowUserCreation = preferenceStore.getBoolean(PreferenceConstants.ALLOW_USER_CREATION);
        result.banking_allowTenantCreation = preferenceStore.getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION);
        result.banking_allowDeleteStatements = preferenceStore.getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS);
        result.banking_allowEditBankSettings = preferenceStore.getBoolean(PreferenceConstants.ALLOW_EDIT_BANK_SETTINGS);

        // fill banking permission stuff
        for (BankSettings bank : BankSettings.findBanksForTenants(user.getTenants())) {
            // `bankUser` is null when the user is not attached to this bank. The finders below are
            // still called with that null.
            BankUser bankUser = BankUser.findBankUser(bank, user);
            int bankID = bank.getBankId();

            // The checkbox is ticked exactly when a `BankUser` row exists for this bank.
            result.banks.put(bankID, (bankUser != null));
            // Uses "" rather than null so the text field renders empty and
            // `handleBanksAndAccounts` compares against an empty value.
            result.subscriberIDs.put(bankID, ((bankUser != null) && (bankUser.getDefaultUser() != null)) ? bankUser.getDefaultUser() : "");

            // Every account of the bank gets an entry in `accounts`, even when the user has no
            // `BankUser` there.
            for (Account account : Account.findAccountsForBank(bank)) {
                ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account);

                if (apOverwrite == null) {
                    // Without an overwrite, an HTD account of a non-local user shows "default",
                    // which means no explicit override. Any other account shows whether an
                    // explicit permission exists.
                    if ((account.getType() == Account.Type.HTD) && !user.isLocalUser()) {
                        result.accounts.put(account.getId(), "default");
                    } else {
                        AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);
                        result.accounts.put(account.getId(), String.valueOf(accountPermission != null));
                    }
                } else {
                    // With an overwrite, the option is the explicit permission state and never
                    // "default", and the stored limit is shown too.
                    AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);
                    result.accounts.put(account.getId(), String.valueOf(accountPermission != null));
                    result.accountLimits.put(account.getId(), apOverwrite.getAmountLimit());
                }
            }
        }

        return result;
    }

    /**
     * Final user name chosen in `validate` and written by `store`; it stays null until `validate`
     * runs.
     */
    private String nameWithSuffix = null;

    /**
     * Adds field and global errors to `form` and returns the updated form, since Play forms are
     * immutable and each `withError` returns a new instance. `selectedUser` is null for a new
     * user. Each check runs even after earlier errors, and it always ends by rebuilding the
     * pending bank and account changes.
     */
    public Form<UserForm> validate(Form<UserForm> form, User loggedInUser, User selectedUser, List<Tenant> tenants, Locale locale) {
        boolean newUser = (selectedUser == null);

        // Only a new user must supply a password; for an existing user an empty password means
        // "keep the current one".
        if (newUser && ((password == null) || (password.length() == 0))) {
            form = form.withError("password", "error.required");
        } else if ((password != null) && (password.length() > 0) && !password.equals(confirmPassword)) {
            form = form.withError("password", BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching"));
            form = form.withError("confirmPassword", BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching"));
        } else if ((password != null) && (password.length() > 0)) {
            // A non-null result is the localized message for the first failed password rule, and
            // null means the password passes.
            String check = PasswordRequirement.getRequirement().check(password.toCharArray(), null, locale);

            if (check != null) {
                form = form.withError("password", check);
            }
        }

        // The branding suffix is appended only at creation. With name "abc" and suffix "_t", a new
        // user becomes "abc_t", while an existing user keeps the name exactly as typed.
        if (newUser) {
            String nameSuffix = Branding.getBranding().getUsernameSuffix().orElse("");
            this.nameWithSuffix = name + nameSuffix;
        } else
        {
            this.nameWithSuffix = name;
        }

        // valid the name if the current user have the right to modify it
        if (isFieldEnabled("name", loggedInUser, selectedUser, tenants, true)) {
            // Tests `name`, not `nameWithSuffix`, because concatenating a null name with the
            // suffix would produce non-empty text.
            if ((name == null) || (name.length() == 0)) {
                form = form.withError("name", "error.required");
            } else if (nameWithSuffix.length() > 255) {
                // The error argument is the number of excess characters: a 260-character name with
                // suffix reports 5.
                form = form.withError("name", "error.tooLong", Collections.singletonList(nameWithSuffix.length() - 255));
            } else {
                // Looks up an existing user with the exact final name, suffix included.
                User collidingUser = User.getUser(nameWithSuffix);

                // A match is a conflict for a new user, or for an existing user when it is a
                // different account. Keeping one's own name is allowed.
                if ((collidingUser != null) && (newUser || !collidingUser.getId().equals(selectedUser.getId()))) {
                    form = form.withError("name", BankingApiMessages.getString(locale, "GeneralMessages.nameAlreadyExists"));
                } else if (nameWithSuffix.toUpperCase().contains("<SCRIPT")) {
                    form = form.withError("name", BankingApiMessages.getString(locale, "GeneralMessages.nameInvalid"));
                }
            }
        }

        // assert that this is not the only admin user
        if (!isAdmin) {
            // Runs only when the form marks the user as non-admin, and counts admins who would
            // remain after saving.
            ExpressionList<User> expr = DB.find(User.class).where().eq("admin", true);

            if (!newUser) {
                // Excludes the edited user: if that user is the only admin, the count drops to 0
                // and demoting them is refused. For a new non-admin user every existing admin
                // counts.
                expr = expr.not(Expr.eq("id", selectedUser.getId()));
            }

            // A global error, because it is not tied to one field.
            if (expr.findCount() == 0) {
                form = form.withGlobalError("users.noadmins");
            }
        }

        // Assert that the local user property has not been changed after the user creation.
        if (!localUser) {
            // The local flag is fixed once a user exists: unticking it on a local user or ticking
            // it on a bank user both give a global error.
            if (!newUser && selectedUser.isLocalUser()) {
                form = form.withGlobalError("users.settobankuser");
            }
        } else if (!newUser && !selectedUser.isLocalUser()) {
            form = form.withGlobalError("users.settolocale");
        }

        // Runs last and unconditionally, so the pending collections are rebuilt on every call,
        // even when earlier checks already failed.
        form = handleBanksAndAccounts(form, selectedUser, tenants);

        return form;
    }

    /**
     * Persists the validated form onto `user` (which has a null id when new), using the pending
     * collections and `nameWithSuffix` from the preceding `validate`. All writes share one
     * transaction. `license` is assigned only when the user has none.
     */
    public void store(User loggedInUser, User user, License license, List<Tenant> tenants) throws GeneralSecurityException, IOException {
        // If anything throws before `commit`, closing the try-with-resources transaction rolls
        // back every write made here.
        try (Transaction t = DB.beginTransaction()) {
            boolean newUser = (user.getId() == null);
            boolean nameChanged = false;
            String oldName = user.getName();

            // The same field checks as the screen decide which values are taken. `isFieldEnabled`
            // is called with editMode true, so for a new user (null id) the name is always
            // written.
            if (isFieldEnabled("name", loggedInUser, user, tenants, true)) {
                nameChanged = !Objects.equals(oldName, nameWithSuffix);
                user.setName(nameWithSuffix);
            }

            boolean adminChanged = false;
            // `oldIsAdmin` is boxed, so the comparison with the primitive form value is by value.
            if (isFieldEnabled("isAdmin", loggedInUser, user, tenants, true)) {
                Boolean oldIsAdmin = user.isAdmin();
                adminChanged = !Objects.equals(oldIsAdmin, isAdmin);
                user.setAdmin(isAdmin);
            }

            // Tenant-admin status is only granted at creation: the new user manages the same
            // tenants the logged-in user can manage.
            if (newUser && isFieldEnabled("isTenantAdmin", loggedInUser, user, tenants, true) && isTenantAdmin) {
                user.setManagedTenants(loggedInUser.getManageableTenants());
            }

            // Keep the local user property of an existing user if it may not be changed.
            if (!isFieldEnabled("localUser", loggedInUser, user, tenants, true) && (user.getId() != null)) {
                // Replaces the form value with the stored state, since DUMMY is the medium given
                // to local users below. This way a disabled field cannot flip the user's type.
                localUser = (user.getSecurityMedium() == User.SecurityMedium.DUMMY);
            }

            // A new user gets DUMMY if local, IMPORT if marked for import, otherwise SOFTWARE.
            if (user.getId() == null) {
                if (localUser) {
                    user.setSecurityMedium(User.SecurityMedium.DUMMY);
                } else if (toBeImported) {
                    user.setSecurityMedium(User.SecurityMedium.IMPORT);
                } else {
                    user.setSecurityMedium(User.SecurityMedium.SOFTWARE);
                }
            } else if (!toBeImported && user.isToBeImported()) {
                // An existing user leaves the import state only when the flag is cleared. Their
                // medium becomes DUMMY or SOFTWARE, and otherwise it stays unchanged.
                if (localUser) {
                    user.setSecurityMedium(User.SecurityMedium.DUMMY);
                } else {
                    user.setSecurityMedium(User.SecurityMedium.SOFTWARE);
                }
            }

            // "password" and "licenseCode" are not listed in isFieldEnabled and are therefore
            // always enabled. A null or empty password keeps the existing encryption key.
            if (isFieldEnabled("password", loggedInUser, user, tenants, true) && (password != null) && (password.length() > 0)) {
                // The encryption key is replaced by a copy made through a handler built from the
                // new password.
                user.setEncryptionKey(EncryptData.getInstance().copyKey(new PasswordKeyEncryptionHandler(password.toCharArray())));
            }

            // The license is assigned only when the user has none yet; an existing license is
            // never replaced here.
            if (isFieldEnabled("licenseCode", loggedInUser, user, tenants, true) && (user.getWebLicense() == null)) {
                user.setWebLicense(license);
            }

            // Null tenants leave the user's current tenant set unchanged.
            if (tenants != null) {
                user.setTenants(tenants);
            }

            // Saved before the bank-related writes below, so they refer to an already persisted
            // user, which matters for a new one.
            user.save();

            if ((password != null) && (password.length() > 0)) {
                // Records the password with the password-requirement component after the user is
                // saved, only when a new password was given.
                PasswordRequirement.getRequirement().saveUsage(user, password.toCharArray(), null);
            }

            // Each added bank gets a new `BankUser` plus one `UserPermission` for every send order
            // type of that bank.
            if (banksToAdd != null) {
                for (BankSettings bank : banksToAdd) {
                    // Created before the account-permission and overwrite loops, which look up
                    // this `BankUser` for pending items that do not have one yet.
                    BankUser bankUser = BankUser.createBankUser(bank, user);

                    for (OrderType o : OrderType.findSendOrderTypesForBank(bank)) {
                        UserPermission userPermission = new UserPermission();
                        userPermission.setBankUser(bankUser);
                        userPermission.setOrderType(o);
                        userPermission.save();
                    }
                }
            }

            // A bank that was unticked deletes the user's `BankUser` for it if one still exists.
            if (banksToRemove != null) {
                for (BankSettings bank : banksToRemove) {
                    BankUser bankUser = BankUser.findBankUser(bank, user);

                    if (bankUser != null) {
                        bankUser.delete();
                    }
                }
            }

            // A null value means "clear the subscriber ID", and a non-null value is the new,
            // already validated ID.
            if (subscriberIDsToChange != null) {
                for (BankSettings bank : subscriberIDsToChange.keySet()) {
                    BankUser bankUser = BankUser.findBankUser(bank, user);

                    if (bankUser != null) {
                        String newSubscriberID = subscriberIDsToChange.get(bank);

                        // Clearing only happens when the bank user is not in CREATED, READY or
                        // KEY_CHANGE_REQUIRED. In those states the request is ignored and the
                        // stored ID stays.
                        if (newSubscriberID == null) {
                            BankUser.UserState bankUserState = bankUser.getState();

                            if ((bankUserState != BankUser.UserState.CREATED) &&
                                (bankUserState != BankUser.UserState.READY) &&
                                (bankUserState != BankUser.UserState.KEY_CHANGE_REQUIRED))
                            {
                                bankUser.setDefaultUser(null);
                                bankUser.save();
                            }
                        } else {
                            // A new ID goes through `BankUtils.updateBankUser` instead of a plain
                            // setter.
                            BankUtils.updateBankUser(bankUser, newSubscriberID, BLLoggerAdmin.getLogger());
                        }
                    }
                }
            }

            // Pending permissions may carry a null or unsaved `BankUser` because the bank was only
            // added in this save. The row created above is looked up and attached before saving.
            if (accountPermissionsToAdd != null) {
                for (BankSettings bank : accountPermissionsToAdd.keySet()) {
                    for (AccountPermission accountPermission : accountPermissionsToAdd.get(bank)) {
                        if ((accountPermission.getBankUser() == null) || (accountPermission.getBankUser().getId() == null)) {
                            accountPermission.setBankUser(BankUser.findBankUser(bank, user));
                        }

                        accountPermission.save();
                    }
                }
            }

            // Removals run after additions, using entities loaded during `validate`.
            if (accountPermissionsToRemove != null) {
                for (AccountPermission accountPermission : accountPermissionsToRemove) {
                    accountPermission.delete();
                }
            }

            // Same attach-then-save rule as for account permissions, for overwrites built with a
            // missing `BankUser`.
            if (apOverwriteToSave != null) {
                for (BankSettings bank : apOverwriteToSave.keySet()) {
                    for (ApOverwrite apOverwrite : apOverwriteToSave.get(bank)) {
                        if ((apOverwrite.getBankUser() == null) || (apOverwrite.getBankUser().getId() == null)) {
                            apOverwrite.setBankUser(BankUser.findBankUser(bank, user));
                        }

                        apOverwrite.save();
                    }
                }
            }

            if (apOverwriteToRemove != null) {
                for (ApOverwrite apOverwrite : apOverwriteToRemove) {
                    apOverwrite.delete();
                }
            }

            // save the banking permissions
            boolean allowViewAccountsChanged = false;
            // Each flag records whether one stored preference changed, and decides below whether a
            // permission log entry is written.
            boolean allowFetchFilesChanged = false;
            boolean allowSendFilesChanged = false;
            boolean allowEdsChanged = false;
            boolean allowNotificationsChanged = false;
            boolean allowPaymentRecordingChanged = false;
            boolean allowAwvRecordingChanged = false;
            boolean allowFolderFilesChanged = false;
            boolean allowSettingsChanged = false;
            boolean allowBanksAndAccountsChanged = false;
            boolean allowSyncChanged = false;
            boolean allowSalaryChanged = false;
            boolean allowConfirmRecipientsChanged = false;
            boolean allowUserCreationChanged = false;
            boolean allowTenantCreationChanged = false;
            boolean allowDeleteStatementsChanged = false;
            boolean allowEditBankSettingsChanged = false;

            // Preferences are written only when the logged-in user is an admin or tenant admin.
            // For other editors the form's banking flags are ignored and nothing is logged for
            // them.
            if (loggedInUser.isAdminOrTenantAdmin()) {
                DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
                // Each pair reads the stored value before overwriting it, so the flag compares the
                // previous value with the new one.
                allowViewAccountsChanged = !Objects.equals(banking_allowViewAccountStatements, preferenceStore.getBoolean(PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS));
                preferenceStore.setValue(PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS, banking_allowViewAccountStatements);
                allowFetchFilesChanged = !Objects.equals(banking_allowFetchFiles, preferenceStore.getBoolean(PreferenceConstants.ALLOW_FETCH_FILES));
                preferenceStore.setValue(PreferenceConstants.ALLOW_FETCH_FILES, banking_allowFetchFiles);
                allowSendFilesChanged = !Objects.equals(banking_allowSendFiles, preferenceStore.getBoolean(PreferenceConstants.ALLOW_SEND_FILES));
                preferenceStore.setValue(PreferenceConstants.ALLOW_SEND_FILES, banking_allowSendFiles);
                allowEdsChanged = !Objects.equals(banking_allowVEU, preferenceStore.getBoolean(PreferenceConstants.ALLOW_VEU));
                preferenceStore.setValue(PreferenceConstants.ALLOW_VEU, banking_allowVEU);
                allowNotificationsChanged = !Objects.equals(banking_allowNotifications, preferenceStore.getBoolean(PreferenceConstants.ALLOW_NOTIFICATIONS));
                preferenceStore.setValue(PreferenceConstants.ALLOW_NOTIFICATIONS, banking_allowNotifications);
                allowPaymentRecordingChanged = !Objects.equals(banking_allowPaymentRecording, preferenceStore.getBoolean(PreferenceConstants.ALLOW_PAYMENT_RECORDING));
                preferenceStore.setValue(PreferenceConstants.ALLOW_PAYMENT_RECORDING, banking_allowPaymentRecording);
                allowAwvRecordingChanged = !Objects.equals(banking_allowAWVRecording, preferenceStore.getBoolean(PreferenceConstants.ALLOW_AWV_RECORDING));
                preferenceStore.setValue(PreferenceConstants.ALLOW_AWV_RECORDING, banking_allowAWVRecording);
                allowFolderFilesChanged = !Objects.equals(banking_allowFolderFiles, preferenceStore.getBoolean(PreferenceConstants.ALLOW_FOLDER_FILES));
                preferenceStore.setValue(PreferenceConstants.ALLOW_FOLDER_FILES, banking_allowFolderFiles);
                allowBanksAndAccountsChanged = !Objects.equals(banking_allowBanksAndAccounts, preferenceStore.getBoolean(PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS));
                preferenceStore.setValue(PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS, banking_allowBanksAndAccounts);

                // The settings permission is read and written only when the branding shows the
                // settings menu preference. Otherwise its stored value is left alone.
                if (Branding.getBranding().showSettingsMenuPref()) {
                    allowSettingsChanged = !Objects.equals(banking_allowSettings, preferenceStore.getBoolean(PreferenceConstants.ALLOW_SETTINGS));
                    preferenceStore.setValue(PreferenceConstants.ALLOW_SETTINGS, banking_allowSettings);
                }

                allowSyncChanged = !Objects.equals(banking_allowSynchronisation, preferenceStore.getBoolean(PreferenceConstants.ALLOW_SYNCHRONISATION));
                preferenceStore.setValue(PreferenceConstants.ALLOW_SYNCHRONISATION, banking_allowSynchronisation);

                // An empty salary value leaves the stored one unchanged instead of clearing it.
                if ((banking_salaryPermissions != null) && (banking_salaryPermissions.length() > 0)) {
                    String oldAllowViewAccounts = preferenceStore.getString(PreferenceConstants.SALARY_PERMISSIONS);
                    allowSalaryChanged = !Objects.equals(oldAllowViewAccounts, banking_salaryPermissions);
                    preferenceStore.setValue(PreferenceConstants.SALARY_PERMISSIONS, banking_salaryPermissions);
                }

                allowConfirmRecipientsChanged = !Objects.equals(banking_confirmRecipientPermission, preferenceStore.getBoolean(PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION));
                preferenceStore.setValue(PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION, banking_confirmRecipientPermission);
                allowUserCreationChanged = !Objects.equals(banking_allowUserCreation, preferenceStore.getBoolean(PreferenceConstants.ALLOW_USER_CREATION));
                preferenceStore.setValue(PreferenceConstants.ALLOW_USER_CREATION, banking_allowUserCreation);
                allowTenantCreationChanged = !Objects.equals(banking_allowTenantCreation, preferenceStore.getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION));
                preferenceStore.setValue(PreferenceConstants.ALLOW_TENANT_CREATION, banking_allowTenantCreation);
                allowDeleteStatementsChanged = !Objects.equals(banking_allowDeleteStatements, preferenceStore.getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS));
                preferenceStore.setValue(PreferenceConstants.ALLOW_DELETE_STATMENTS, banking_allowDeleteStatements);
                allowEditBankSettingsChanged = !Objects.equals(banking_allowEditBankSettings, preferenceStore.getBoolean(PreferenceConstants.ALLOW_EDIT_BANK_SETTINGS));
                preferenceStore.setValue(PreferenceConstants.ALLOW_EDIT_BANK_SETTINGS, banking_allowEditBankSettings);
            }

            // log the changes
            t.commit();

            // Logging runs after `commit`, so entries describe changes that were actually stored.
            AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());

            // A new user gets one creation entry and no detail entries.
            if (newUser) {
                logger.logUserCreated(loggedInUser, user);
            } else {
                // Set by any detail entry below; if none was written, a single generic "modified"
                // entry is logged instead.
                boolean detailsLogged = false;

                if (nameChanged) {
                    logger.logUserRenamed(loggedInUser, user, oldName);
                    detailsLogged = true;
                }

                if (adminChanged) {
                    logger.logUserChangedAdminPrivileges(loggedInUser, user);
                    detailsLogged = true;
                }

                // These loops iterate `banksToAdd`, `banksToRemove` and `subscriberIDsToChange`
                // without null checks, so `validate` must have run on this instance first.
                for (BankSettings bankToAdd : banksToAdd) {
                    logger.logBankAddedUser(loggedInUser, user, bankToAdd);
                    detailsLogged = true;
                }

                for (BankSettings bankToRemove : banksToRemove) {
                    logger.logBankRemovedUser(loggedInUser, user, bankToRemove);
                    detailsLogged = true;
                }

                if (allowViewAccountsChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "view accounts", banking_allowViewAccountStatements);
                    detailsLogged = true;
                }

                if (allowFetchFilesChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "fetch files", banking_allowFetchFiles);
                    detailsLogged = true;
                }

                if (allowSendFilesChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "send files", banking_allowSendFiles);
                    detailsLogged = true;
                }

                if (allowEdsChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "access the VEU/EDS", banking_allowVEU);
                    detailsLogged = true;
                }

                if (allowNotificationsChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "access the notifications", banking_allowNotifications);
                    detailsLogged = true;
                }

                if (allowPaymentRecordingChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "record payments", banking_allowPaymentRecording);
                    detailsLogged = true;
                }

                if (allowAwvRecordingChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "record AWV payments", banking_allowAWVRecording);
                    detailsLogged = true;
                }

                if (allowFolderFilesChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "see and send files from watched directories", banking_allowFolderFiles);
                    detailsLogged = true;
                }

                if (allowSettingsChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "modify preference settings", banking_allowSettings);
                    detailsLogged = true;
                }

                if (allowBanksAndAccountsChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "see banks and accounts in settings", banking_allowBanksAndAccounts);
                    detailsLogged = true;
                }

                if (allowSyncChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "perform synchronisation with iOS/Android app", banking_allowSynchronisation);
                    detailsLogged = true;
                }

                if (allowSalaryChanged) {
                    logger.logUserChangedSalaryPermission(loggedInUser, user, banking_salaryPermissions);
                    detailsLogged = true;
                }

                if (allowConfirmRecipientsChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "confirm recipients in four-eyes principle", banking_confirmRecipientPermission);
                    detailsLogged = true;
                }

                if (allowUserCreationChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "create users and modify or delete admins", banking_allowUserCreation);
                    detailsLogged = true;
                }

                if (allowTenantCreationChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "create or delete tenants", banking_allowTenantCreation);
                    detailsLogged = true;
                }

                if (allowDeleteStatementsChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "delete statements", banking_allowDeleteStatements);
                    detailsLogged = true;
                }

                if (allowEditBankSettingsChanged) {
                    logger.logUserChangedPermission(loggedInUser, user, "edit bank settings", banking_allowEditBankSettings);
                    detailsLogged = true;
                }

                // The logged value is null when a subscriber ID was requested to be cleared,
                // including the case where the bank user's state blocked the clearing.
                for (Map.Entry<BankSettings, String> entry : subscriberIDsToChange.entrySet()) {
                    logger.logUserChangedDefaultUser(loggedInUser, user, entry.getKey(), entry.getValue());
                    detailsLogged = true;
                }

                if (!detailsLogged) {
                    logger.logUserModified(loggedInUser, user);
                }
            }
        }
    }

    /**
     * Pending changes collected by `handleBanksAndAccounts` and applied by `store`, kept as sets
     * and maps so the same bank or entity is recorded once.
     */
    private Set<BankSettings> banksToAdd;
    private Set<BankSettings> banksToRemove;
    /**
     * Bank to new subscriber ID, where null means clear.
     */
    private Map<BankSettings, String> subscriberIDsToChange;
    /**
     * Overwrites to create or update, grouped by bank so `store` can attach the bank user if it is
     * missing.
     */
    private Map<BankSettings, Set<ApOverwrite>> apOverwriteToSave;
    private Set<ApOverwrite> apOverwriteToRemove;
    /**
     * New permissions grouped by bank for the same reason.
     */
    private Map<BankSettings, Set<AccountPermission>> accountPermissionsToAdd;
    private Set<AccountPermission> accountPermissionsToRemove;

    /**
     * Compares the form's bank, subscriber-ID and account choices with the stored state of `user`
     * (null for a new user) and fills the pending collections. Its only form error is an invalid
     * subscriber ID.
     */
    private Form<UserForm> handleBanksAndAccounts(Form<UserForm> form, User user, List<Tenant> tenants) {
        // Each call starts from empty collections, so validating twice does not carry over earlier
        // results.
        banksToAdd = new HashSet<BankSettings>();
        banksToRemove = new HashSet<BankSettings>();
        subscriberIDsToChange = new HashMap<BankSettings, String>();
        apOverwriteToSave = new HashMap<BankSettings, Set<ApOverwrite>>();
        apOverwriteToRemove = new HashSet<ApOverwrite>();
        accountPermissionsToAdd = new HashMap<BankSettings, Set<AccountPermission>>();
        accountPermissionsToRemove = new HashSet<AccountPermission>();

        // Uses the tenants from the form when given; otherwise the user's current tenants, which
        // needs a non-null `user`.
        for (BankSettings bank : BankSettings.findBanksForTenants((tenants != null) ? tenants : user.getTenants())) {
            BankUser bankUser = BankUser.findBankUser(bank, user);

            // A ticked bank keeps or gets a `BankUser`; the `else if` at the end handles unticked
            // banks.
            if (Boolean.TRUE.equals(banks.get(bank.getBankId()))) {
                // Adds the bank when the user is new or has no `BankUser` there yet. A bank the
                // user already has is not added again.
                if ((user == null) || (user.getId() == null) || (bankUser == null)) {
                    // banks to add
                    banksToAdd.add(bank);
                }

                // Both IDs go through the same `checkNullAndTrim` normalisation, so formatting
                // differences removed by it do not count as a change.
                String newSubscriberID = StringUtils.checkNullAndTrim(subscriberIDs.getOrDefault(bank.getBankId(), ""));
                boolean newSubscriberIDEmpty = newSubscriberID.isEmpty();
                String oldSubscriberID = StringUtils.checkNullAndTrim((bankUser != null) ? bankUser.getDefaultUser() : "");
                boolean oldSubscriberIDEmpty = oldSubscriberID.isEmpty();
                // When nothing changed, no check runs, so an existing stored ID is never
                // re-validated.
                boolean subscriberIDChanged = !Objects.equals(newSubscriberID, oldSubscriberID);

                // subscriber IDs
                if (subscriberIDChanged) {
                    // A non-empty new ID must match the EBICS V2.4 user-ID pattern; otherwise the
                    // error is attached to that bank's indexed field.
                    if (!newSubscriberIDEmpty && !StringUtils.check(newSubscriberID, RegularExpressions.EBICS_V24_USER_ID)) {
                        form = form.withError("subscriberIDs[" + bank.getBankId() + "]", "general.error.invalidCharacters");
                    } else if (newSubscriberIDEmpty && !oldSubscriberIDEmpty) {
                        // Going from "ABC" to "" records null, which `store` treats as a clear
                        // request.
                        subscriberIDsToChange.put(bank, null);
                    } else if (!newSubscriberIDEmpty) {
                        // A valid new ID is recorded. An empty ID replacing an empty one never
                        // reaches here, because it was not a change.
                        subscriberIDsToChange.put(bank, newSubscriberID);
                    }
                }

                // account permissions and HTD account permissions
                for (Account account : Account.findAccountsForBank(bank)) {
                    // A null option for an account missing from the form falls through to the
                    // "disable" branch, since `Boolean.parseBoolean(null)` is false.
                    String accountPermissionOption = accounts.get(account.getId());
                    // A null limit means no limit was entered for this account.
                    BigDecimal accountLimit = accountLimits.get(account.getId());
                    // "default" is only meaningful for an HTD account of a non-local user. For a
                    // new user (null `user`) the form's local flag decides.
                    boolean defaultSettingPossible = account.isHTDAccount() && ((user == null && !localUser) || (user != null && !user.isLocalUser()));

                    // If default is chosen but in the current state default setting is not possible.
                    if (!defaultSettingPossible && "default".equals(accountPermissionOption)) {
                        // The account is no HTD account or the user is or will be a local user, so no default
                        // setting applies. In that case the account gets allowed.
                        accountPermissionOption = "true";
                    }

                    // Going back to "default" undoes the overwrite: the explicit permission is
                    // restored to the state saved in `previousEnabled`, and the overwrite is
                    // deleted.
                    if ("default".equals(accountPermissionOption)) {
                        // no overwrite for this account
                        // => remove all existing settings there
                        ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account);

                        if (apOverwrite != null) {
                            AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);

                            // The overwrite remembered an earlier permission that is now missing,
                            // so one is recreated.
                            if (apOverwrite.isPreviousEnabled() && (accountPermission == null)) {
                                accountPermission = new AccountPermission();
                                accountPermission.setBankUser(bankUser);
                                accountPermission.setAccount(account);

                                Set<AccountPermission> accountPermissions = accountPermissionsToAdd.computeIfAbsent(bank, (k) -> new HashSet<AccountPermission>());
                                accountPermissions.add(accountPermission);
                            } else if (!apOverwrite.isPreviousEnabled() && (accountPermission != null)) {
                                // There was no permission before the overwrite, so the one that
                                // now exists is removed.
                                accountPermissionsToRemove.add(accountPermission);
                            }

                            // With no existing overwrite the account is already at its default, so
                            // nothing is queued.
                            apOverwriteToRemove.add(apOverwrite);
                        }
                    } else if (Boolean.parseBoolean(accountPermissionOption)) {
                        // simple overwrite
                        // => enable the accounts by default.
                        if (account.getType() == Account.Type.HTD) {
                            // This is a HTD-Account.
                            AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);
                            // An allowed HTD account needs both an overwrite row and an explicit
                            // permission.
                            ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account);

                            if (apOverwrite == null) {
                                // No overwrite found. Need to create one.
                                // Remember if there was an explicit account permission before.
                                apOverwrite = new ApOverwrite();
                                apOverwrite.setBankUser(bankUser);
                                apOverwrite.setAccount(account);
                                // `previousEnabled` keeps whether a permission existed before this
                                // overwrite, so a later "default" can restore that state.
                                apOverwrite.setPreviousEnabled(accountPermission != null);
                                apOverwrite.setAmountLimit(accountLimit);

                                Set<ApOverwrite> apOverwrites = apOverwriteToSave.computeIfAbsent(bank, (k) -> new HashSet<ApOverwrite>());
                                apOverwrites.add(apOverwrite);
                            } else if ((apOverwrite.getAmountLimit() == null) && (accountLimit != null) || (apOverwrite.getAmountLimit() != null) && !apOverwrite.getAmountLimit().equals(accountLimit)) {
                                // Overwrite found. Just update the limit.
                                apOverwrite.setAmountLimit(accountLimit);

                                // An existing overwrite is only re-saved when its limit changed.
                                // `BigDecimal.equals` also compares scale, so 10.0 and 10.00 count
                                // as a change.
                                Set<ApOverwrite> apOverwrites = apOverwriteToSave.computeIfAbsent(bank, (k) -> new HashSet<ApOverwrite>());
                                apOverwrites.add(apOverwrite);
                            }

                            // Missing permissions are created; an existing one is left alone.
                            if (accountPermission == null) {
                                accountPermission = new AccountPermission();
                                accountPermission.setBankUser(bankUser);
                                accountPermission.setAccount(account);

                                Set<AccountPermission> accountPermissions = accountPermissionsToAdd.computeIfAbsent(bank, (k) -> new HashSet<AccountPermission>());
                                accountPermissions.add(accountPermission);
                            }
                        } else {
                            // create explicit account permission
                            AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);

                            // For a non-HTD account "true" simply ensures an explicit permission
                            // exists.
                            if (accountPermission == null) {
                                accountPermission = new AccountPermission();
                                accountPermission.setBankUser(bankUser);
                                accountPermission.setAccount(account);

                                Set<AccountPermission> accountPermissions = accountPermissionsToAdd.computeIfAbsent(bank, (k) -> new HashSet<AccountPermission>());
                                accountPermissions.add(accountPermission);
                            }

                            // A non-HTD account only gets an overwrite to carry a limit; without a
                            // limit none is created.
                            ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account);

                            if ((apOverwrite == null) && (accountLimit != null)) {
                                apOverwrite = new ApOverwrite();
                                apOverwrite.setBankUser(bankUser);
                                apOverwrite.setAccount(account);
                                // The id test separates a permission loaded from the database from
                                // the one just built above, which has not been saved yet.
                                apOverwrite.setPreviousEnabled(accountPermission.getId() != null);
                                apOverwrite.setAmountLimit(accountLimit);

                                Set<ApOverwrite> apOverwrites = apOverwriteToSave.computeIfAbsent(bank, (k) -> new HashSet<ApOverwrite>());
                                apOverwrites.add(apOverwrite);
                            } else if ((apOverwrite != null) && ((apOverwrite.getAmountLimit() == null) && (accountLimit != null) || (apOverwrite.getAmountLimit() != null) && !apOverwrite.getAmountLimit().equals(accountLimit))) {
                                apOverwrite.setAmountLimit(accountLimit);

                                Set<ApOverwrite> apOverwrites = apOverwriteToSave.computeIfAbsent(bank, (k) -> new HashSet<ApOverwrite>());
                                apOverwrites.add(apOverwrite);
                            }
                        }
                    } else {
                        // overwrite but disabled
                        // => disable the account.
                        if (account.getType() == Account.Type.HTD) {
                            // This is a HTD-Account.
                            AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);
                            // A disabled HTD account keeps an overwrite so "disabled" differs from
                            // "default". A new one records the earlier permission state and the
                            // limit, while an existing one is left unchanged.
                            ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account);

                            if (apOverwrite == null) {
                                // No overwrite found. Need to create one.
                                // Remember if there was an explicit account permission before.
                                apOverwrite = new ApOverwrite();
                                apOverwrite.setBankUser(bankUser);
                                apOverwrite.setAccount(account);
                                apOverwrite.setPreviousEnabled(accountPermission != null);
                                apOverwrite.setAmountLimit(accountLimit);

                                Set<ApOverwrite> apOverwrites = apOverwriteToSave.computeIfAbsent(bank, (k) -> new HashSet<ApOverwrite>());
                                apOverwrites.add(apOverwrite);
                            }

                            // The explicit permission is removed in every case, so the account
                            // ends up disabled.
                            if (accountPermission != null) {
                                accountPermissionsToRemove.add(accountPermission);
                            }
                        } else {
                            // A disabled non-HTD account loses both its permission and any
                            // overwrite, which leaves no trace of the account for this user.
                            AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);

                            if (accountPermission != null) {
                                accountPermissionsToRemove.add(accountPermission);
                            }

                            // remove overwrites for NON-HTD accounts
                            ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account);

                            if (apOverwrite != null) {
                                apOverwriteToRemove.add(apOverwrite);
                            }
                        }
                    }
                }
            } else if ((user != null) && (user.getId() != null) && (bankUser != null)) {
                // An unticked bank is queued for removal only when the stored user actually has a
                // `BankUser` there.
                banksToRemove.add(bank);
            }
        }

        // Returns the form with any subscriber-ID errors; the pending collections stay on this
        // instance for `store`.
        return form;
    }

}

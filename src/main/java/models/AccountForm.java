/*
 * Backs the account create/edit form: it carries an account's editable values between the database
 * entity and the bound Play form, and checks and applies them. The constructor copies an existing
 * Account into the fields. `validate` trims the input, checks bank data and amounts, and stores
 * `bankSettings` plus the permission changes to apply. `save` then writes every field
 * `isFieldEnabled` allows, logs what changed and applies those permission changes in one
 * transaction, so it depends on `validate` having run first on the same instance. Static helpers
 * decide field and tab visibility, build the Base64 JSON for the page script and list payment
 * originators for select boxes.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.Accounts;
import controllers.branding.Branding;
import controllers.routes;

import de.garvovio.account.Result;
import de.garvovio.banking.api.BLZCache;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AccountPermission;
import de.garvovio.banking.database.vo.ApOverwrite;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.banking.mt940.api.EclipseFreeHelper;
import de.garvovio.banking.mt940.api.ValueBalanceCalculator;
import de.garvovio.banking.payments.api.BicLoader;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.StringUtils;
import de.garvovio.validation.RegularExpressions;

import io.ebean.Transaction;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Public mutable fields are bound by Play's form binding, so their names must match the form's
 * input names; the private fields below are working state passed from validate to save.
 */
public final class AccountForm {

    /**
     * Id of the chosen BankSettings; validate resolves it into bankSettings and requires a bank
     * user of the operator for it.
     */
    @Constraints.Required
    public Integer bank;
    public String name;
    public String defaultName; //only for display
    public String description;
    public String accountHolder;
    public String accountHolderHTD;
    /**
     * Holds the German account number for DOMESTIC accounts and the national one otherwise;
     * validate strips spaces and leading zeros from it.
     */
    public String accountNumber;
    /**
     * Holds the German or the national bank code depending on the account type, matching
     * accountNumber.
     */
    public String bankCode;
    public String iban;
    public String bic;
    public String currency;
    public BigDecimal creditLimit;
    public BigDecimal investmentAmount;
    public String infoText;
    public BigDecimal balance;
    public Date balanceDate;
    public String statementFormat;
    public String adviceFormat;
    public Integer folderId;
    /**
     * When true, validate requires both virtualBalance and virtualStartDate.
     */
    public boolean useVirtualBalances;
    public BigDecimal virtualBalance;
    public Date virtualStartDate;
    public boolean ignoreAccountInfo;
    /**
     * Inverse of the cash-management type: save turns a CM account into MANUAL when this is true,
     * and a non-HTD account into CASH_MANAGEMENT when it is false.
     */
    public boolean allowPaymentRecording;
    public PaymentOriginator sepaOriginator;
    public PaymentOriginator dtazvOriginator;
    public PaymentOriginator mt101Originator;
    /**
     * Positive ids select an originator; null or non-positive ids (the "-1" option from
     * loadOriginators) clear it when an existing account is saved.
     */
    public Integer sepaOriginatorId;
    public Integer dtazvOriginatorId;
    public Integer mt101OriginatorId;

    /**
     * Resolved from bank in validate and reused by save as the bank of a new account and as the
     * fallback bank for overwrite entries.
     */
    private BankSettings bankSettings;
    /**
     * Bank users who get a new AccountPermission in save; filled by validate only for existing
     * accounts edited by admins or tenant admins.
     */
    private List<BankUser> permittedBankUsers;
    /**
     * Bank users whose AccountPermission save deletes; filled under the same conditions as
     * permittedBankUsers.
     */
    private List<BankUser> bannedBankUsers;

    /**
     * Decides per field name whether the operator may edit it: bank only on new accounts, name for
     * admins or when the tenant preference allows renaming, holder, limits, folder, virtual
     * balance and info settings for admins only, bank data only when editable and not cash
     * management. For example, "iban" on an existing HTD account gives false because isEditable is
     * false. Any other name falls back to isEditable. operator must be non-null for the name and
     * admin-only cases.
     */
    public static boolean isFieldEnabled(String fieldName, User operator, Account account) {
        boolean newAccount = account == null || account.getId() == null;
        boolean isCMAccount = account != null && account.isCMAccount();
        boolean canAccountInfoBeModified = isEditable(account);

        if ("bank".equals(fieldName)) {
            return newAccount;
        } else if ("name".equals(fieldName)) {
            //special role condition for changing the account name
            Tenant tenant = account != null && account.getBank() != null ? account.getBank().getTenant() : null;
            // The tenant is null when there is no account or it has no bank, so the renaming
            // preference is then read without a tenant.
            DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.CM, operator,
                    tenant);
            return operator.isAdminOrTenantAdmin() || pref.getBoolean(CmPreferenceConstants.ALLOW_ACCOUNT_RENAMING_FOR_NONADMINS);
        } else if ("accountHolder".equals(fieldName) || "creditLimit".equals(fieldName) || "investmentAmount".equals(fieldName)
                || "infoText".equals(fieldName) || "folderId".equals(fieldName) || "useVirtualBalances".equals(fieldName)
                || "virtualBalance".equals(fieldName) || "virtualStartDate".equals(fieldName) || "ignoreAccountInfo".equals(fieldName)) {
            // These fields depend only on the operator's role, not on the account's type.
            return operator.isAdminOrTenantAdmin();
        } else if ("currency".equals(fieldName) || "description".equals(fieldName)
                || "accountNumber".equals(fieldName) || "bankCode".equals(fieldName) || "iban".equals(fieldName)
                || "bic".equals(fieldName)) {
            //neither HTD nor cash management accounts can have their bank data edited here
            return canAccountInfoBeModified && !isCMAccount;
        } else if ("bankUsers".equals(fieldName)) {
            // The permissions map can always be submitted; validate applies its own role check
            // before using it.
            return true;
        } else {
            // Covers, for example, allowPaymentRecording: enabled for new, manual and CM accounts,
            // disabled for existing HTD accounts.
            return canAccountInfoBeModified;
        }
    }

    /**
     * returns whether an account can be edited.
     */
    public static boolean isEditable(Account account) {
        boolean newAccount = account == null || account.getId() == null;
        boolean isHTDAccount = account != null && account.isHTDAccount();

        return newAccount || !isHTDAccount;
    }

    public static boolean showUserPermissionsTab(User forOperator) {
        return forOperator.isAdmin() || forOperator.isTenantAdmin();
    }

    /**
     * returns the name of the tab which has to be opened in the edit panel depending in which edit context the edit call is
     * called from.
     * 
     * @param editContext
     *            The edit context that the account has to be shown in.
     * @return Resource string for the tab where the edit panel should start in.
     */
    public static String getTabNameForEditContext(Accounts.EditContext editContext) {
        // Both cash management contexts open the "tabcm" tab; every other context opens
        // "tabgeneral".
        switch (editContext) {
            case CM:
            case CM_DETAILS:
                return "tabcm";
            default:
                return "tabgeneral";
        }
    }

    /**
     * Defaults for a new account: EUR currency, today as virtual start date and payment recording
     * allowed, so a new account starts out manual.
     */
    public static AccountForm getEmptyForm() {
        AccountForm account = new AccountForm();
        account.currency = "EUR";
        account.virtualStartDate = new Date();
        account.allowPaymentRecording = true;
        return account;
    }

    /**
     * Builds a JSON object for the page script and returns it as Base64 text. With showUsers, each
     * bank becomes an entry such as {"id":5,"users":"7,9"}, and allUsers lists every user of the
     * operator's tenants as ids joined by commas. It also adds route URLs for bank code and BIC
     * search and for the edit and cancel buttons.
     */
    @SuppressWarnings("resource")
    public static String loadJsParameters(User user, int accountID, Accounts.EditContext context, Accounts.AccountType accountType,
            boolean showUsers) {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("accountType", accountType.name());

        if (showUsers) {
            ArrayNode banksNode = resultJson.putArray("banks");
            Map<Integer, List<Integer>> bankUsers = Accounts.getBankUsers(user);
            StringBuilder builder = new StringBuilder();
            for (Integer bankId : bankUsers.keySet()) {
                ObjectNode bankNode = banksNode.addObject();
                bankNode.put("id", bankId);
                // Clearing the shared builder for each bank keeps one bank's user list out of the
                // next.
                builder.setLength(0);
                for (Integer userId : bankUsers.get(bankId)) {
                    if (builder.length() > 0) {
                        builder.append(',');
                    }
                    builder.append(userId);
                }
                bankNode.put("users", builder.toString());
            }
            // The builder is cleared again before collecting all users. Because allUsers is
            // rewritten in every pass, it ends up holding the full list, and the key is missing
            // when there are no users.
            builder.setLength(0);
            for (User userToAdd : User.getAllForTenants(user.getTenants(), true)) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(userToAdd.getId());
                resultJson.put("allUsers", builder.toString());
            }
        }

        resultJson.put("findBlzsLink", controllers.routes.Payments.findGermanBankcodes("SEARCH").toString());
        resultJson.put("findBicsLink", controllers.routes.Payments.findBics("SEARCH", BicLoader.Service.Sct.name()).toString());
        // The BIC-from-IBAN URL is added only when the branding enables that autofill.
        if (Branding.getBranding().autofillBICFromIBAN()) {
            resultJson.put("bicFromIbanUrl", controllers.routes.OpenPayments.getBicFromIban("SEARCH")
                    .toString());
        }
        resultJson.put("getEditButtonUrl", controllers.routes.Accounts.edit(accountID, context.name(), "TAB")
                .toString());
        resultJson.put("getCancelEditButtonUrl",
                controllers.routes.Accounts.view(accountID, context.name(), "TAB").toString());

        // asciiStringify escapes non-ASCII characters, so encoding the JSON as US-ASCII keeps all
        // of it before Base64.
        return Base64.getEncoder().encodeToString(
                Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Maps a bank user id to "true", "false" or "default"; the constructor fills it for display
     * and validate reads the submitted copy from the bound form.
     */
    public Map<Integer, String> bankUsers = new HashMap<Integer, String>();
    /**
     * HTD overwrites to create, keyed by bank user, with the permission that user had during
     * validate (null if none).
     */
    private HashMap<BankUser, AccountPermission> addAccountPermissionOverwrite;
    /**
     * Existing overwrites to delete when a bank user is set back to "default".
     */
    private Set<ApOverwrite> removeAccountPermissionOverwrite;

    /**
     * No-argument constructor needed by form binding and getEmptyForm.
     */
    public AccountForm() {}

    /**
     * Fills the form from a stored account for display. account and its bank must be non-null,
     * because the bank id is read unguarded.
     */
    public AccountForm(Account account, Accounts.AccountType accountType) {
        this.bank = account.getBank().getBankId();
        this.name = account.getName();
        this.defaultName = Account.getCmDisplayName(account);
        this.description = account.getDescription();
        this.accountHolder = account.getAccountHolder();
        this.accountHolderHTD = account.getAccountHolderHTD();
        // DOMESTIC accounts show German account number and bank code; every other type shows the
        // national values.
        if (accountType == Accounts.AccountType.DOMESTIC) {
            this.accountNumber = account.getGermanAccountNumber();
            this.bankCode = account.getGermanBankCode();
        } else {
            this.accountNumber = account.getNationalAccountNumber();
            this.bankCode = account.getNationalBankCode();
        }
        // The IBAN is formatted with IbanUtil for display; validate later strips the spaces again.
        this.iban = IbanUtil.formatIBAN(account.getIban());
        this.bic = account.getBic();
        this.currency = account.getCurrency();
        CMBank cmBank = CMBank.get(account.getBank());
        this.creditLimit = account.getCreditLimit();
        this.investmentAmount = account.getInvestmentAmount();
        this.infoText = account.getInfoText();

        // last balance
        CmStatement stmt = CmStatement.findNewestStatement(account, (java.sql.Date) null);
        this.balance = EclipseFreeHelper.getClosingBalance(stmt);
        if (stmt != null) {
            this.balanceDate = stmt.getClosingDate();
        }
        // The CAMT formats are shown as "camt.053" and "camt.052"; every other format is shown by
        // its enum name.
        if (cmBank.getStatementFormat().equals(CMBank.StatementFormat.CAMT053)) {
            statementFormat = "camt.053";
        } else {
            statementFormat = cmBank.getStatementFormat().name();
        }
        if (cmBank.getAdviceFormat().equals(CMBank.AdviceFormat.CAMT052)) {
            adviceFormat = "camt.052";
        } else {
            adviceFormat = cmBank.getAdviceFormat().name();
        }
        if (account.getFolder() != null) {
            folderId = account.getFolder().getId();
        }
        this.useVirtualBalances = account.getUseVirtualBalances();
        this.virtualBalance = account.getVirtualStartBalance();
        // A missing virtual start date defaults to today, so the date field is never empty for an
        // existing account.
        if (account.getVirtualStartDate() != null) {
            this.virtualStartDate = account.getVirtualStartDate();
        } else {
            this.virtualStartDate = new Date();
        }
        this.ignoreAccountInfo = account.getIgnoreAccountInformation();
        // Payment recording is shown as allowed for every account that is not cash management.
        this.allowPaymentRecording = !account.isCMAccount();
        // Per bank user of the account's bank: "default" when the account is HTD, no overwrite
        // exists, and the bank user has no user or a non-local one. Otherwise the value is "true"
        // or "false" depending on whether a permission exists. For example, a local user with a
        // permission gets "true".
        for (BankUser bankUser : BankUser.findAllBankUsersForBank(account.getBank())) {
            ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bankUser, account);
            if (apOverwrite == null && account.getType() == Account.Type.HTD
                    && (bankUser.getUser() == null || !bankUser.getUser().isLocalUser())) {
                this.bankUsers.put(bankUser.getId(), "default");
            } else {
                AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);
                this.bankUsers.put(bankUser.getId(), String.valueOf(accountPermission != null));
            }
        }
        if (account.getSepaOriginator() != null) {
            this.sepaOriginator = account.getSepaOriginator();
            this.sepaOriginatorId = account.getSepaOriginator().getId();
        }
        if (account.getDtazvOriginator() != null) {
            this.dtazvOriginator = account.getDtazvOriginator();
            this.dtazvOriginatorId = account.getDtazvOriginator().getId();
        }
        if (account.getMt101Originator() != null) {
            this.mt101Originator = account.getMt101Originator();
            this.mt101OriginatorId = account.getMt101Originator().getId();
        }
    }

    /**
     * Checks the bound values and adds errors to the returned form instead of throwing. It also
     * changes the fields as a side effect: strings are trimmed, capped or nulled, bankSettings and
     * originators are resolved and the permission change sets are rebuilt. Callers must use the
     * returned form, since Play forms are immutable and each withError returns a new one.
     */
    public Form<AccountForm> validate(Form<AccountForm> form, Account account, Accounts.AccountType accountType, User user,
            Messages messages, boolean newAccount) {

        // Names are trimmed and capped at 50 characters; a blank name becomes null, which save
        // stores as no name.
        name = checkString(name, 50, false);

        bankSettings = BankSettings.getById(bank);
        BankUser bankUser = null;
        // Bank data is checked only for new or MANUAL accounts; HTD and cash management accounts
        // skip straight to the amount and folder checks.
        if (account == null || account.getType() == Account.Type.MANUAL) {
            // Moving an existing manual account to another bank returns at once with only this
            // error, so none of the later checks run.
            if (!newAccount && bankSettings != null && account != null && !bankSettings.equals(account.getBank())) {
                return form.withError("bank", messages.at("accounts.error.bankchange"));
            }
            if (bankSettings != null) {
                bankUser = BankUser.findBankUser(bankSettings, user);
            }
            // The bank is reported missing either when no BankSettings exists for the id or when
            // the operator has no bank user there.
            if (bankUser == null) {
                form = form.withError("bank", messages.at("error.required"));
            }

            description = checkString(description, 256, false);
            accountHolder = checkString(accountHolder, 256, false);

            // Currency must be exactly three characters when given; null is allowed.
            if (currency != null && currency.length() != 3) {
                form = form.withError("currency", messages.at("error.invalid"));
            }

            DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
            // This payments preference relaxes both the German account number check and the BIC
            // lookup below.
            boolean allowInvalidBankConnection = pref.getBoolean(PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION);

            // Spaces are removed, the value is trimmed and leading zeros are stripped, so " 00
            // 1234 " becomes "1234".
            accountNumber = StringUtils.removeLeadingChars(checkString(accountNumber, -1, true), '0');
            bankCode = checkString(bankCode, -1, true);
            iban = checkString(iban, -1, true);
            bic = checkString(bic, -1, true);
            // Because && binds tighter than ||, this reads: (no account number, or DOMESTIC
            // without bank code) and no IBAN. A domestic entry with a number but neither bank code
            // nor IBAN therefore fails here.
            if (((accountNumber == null) || (accountNumber.length() == 0) || accountType == Accounts.AccountType.DOMESTIC &&
                    ((bankCode == null) || (bankCode.length() == 0))) &&
                    ((iban == null) || (iban.length() == 0))) {
                form = form.withError("accountNumber", messages.at("accounts.insufficientparameters." +
                        accountType.name().toLowerCase()));
            }
            Account existingAccount;
            if (accountType == Accounts.AccountType.DOMESTIC) {
                if ((accountNumber != null) && (accountNumber.length() > 0) && (!RegularExpressions.GERMAN_ACCOUNT_NUMBER
                        .matches(accountNumber))) {
                    form = form.withError("accountNumber", messages.at("error.invalid"));
                }
                if ((bankCode != null) && (bankCode.length() > 0) && (
                        !RegularExpressions.GERMAN_BANK_CODE.matches(bankCode))) {
                    form = form.withError("bankCode", messages.at("error.invalid"));
                }
                // Runs only while there are no errors so far. A missing bank code counts as an
                // invalid connection, as does a number that BLZCache reports INVALID for the code.
                if ((!form.hasErrors()) && (!allowInvalidBankConnection) && ((accountNumber != null) &&
                        (accountNumber.length() > 0)) && (
                                (bankCode == null) ||
                                        (bankCode.length() == 0) ||
                                        (BLZCache.checkAccountNumber(bankCode, accountNumber) == Result.INVALID))
                ) {
                    form = form.withError("accountNumber",
                            messages.at("payment.error.invalidbankconnection"));
                }
                // The duplicate lookup needs both code and number and no earlier errors; otherwise
                // no existing account is assumed.
                if ((!form.hasErrors()) && (bankCode != null) && (bankCode.length() > 0) && (accountNumber != null) && (
                        accountNumber.length() > 0)) {
                    existingAccount = Account.findGermanAccount(bankSettings, bankCode, accountNumber, currency);
                } else {
                    existingAccount = null;
                }
            } else {
                // Non-domestic accounts require a number of at most 40 characters and allow a bank
                // code of at most 30, or none.
                if ((accountNumber == null) || (accountNumber.isEmpty())) {
                    form = form.withError("accountNumber", messages.at("error.required"));
                } else if (accountNumber.length() > 40) {
                    form = form.withError("accountNumber", messages.at("error.invalid"));
                }
                if ((bankCode != null) && (bankCode.length() > 30)) {
                    form = form.withError("bankCode", messages.at("error.invalid"));
                }
                // Unlike the domestic branch, the lookup also runs with a null bank code.
                if ((!form.hasErrors())) {
                    existingAccount = Account.findNationalAccount(bankSettings, bankCode, accountNumber, currency);
                } else {
                    existingAccount = null;
                }
            }
            // Any match is a duplicate for a new account; for an existing account only a match
            // with a different id counts.
            if ((account == null && existingAccount != null) || (
                    account != null && existingAccount != null &&
                            !account.getId().equals(existingAccount.getId()))) {
                form = form.withError("accountNumber",
                        BankingApiMessages.getString(messages.lang().locale(),
                                "GeneralMessages.duplicatedAccountNumber"));
                // If the duplicate is a cash management account, a flash warning carries a link to
                // its cash management tab.
                if (existingAccount.isCMAccount()) {
                    Integer id = existingAccount.getId();
                    if (id != null) {
                        // provide a link if possible
                        String href = controllers.routes.Accounts
                                .edit(id, Accounts.EditContext.ACCOUNT_LIST.name(), "tabcm").toString();
                        form = form.withError("flashwarning",
                                messages.at("payment.error.cmaccountexists", href));
                    }
                }
            }
            // The checksum error and the duplicate check below are independent, so an invalid IBAN
            // is still searched for duplicates.
            if ((iban != null) && (iban.length() > 0) && (!IbanUtil.checkIban(iban))) {
                form = form.withError("iban", messages.at("error.invalid"));
            }
            if ((iban != null) && (iban.length() > 0)) {
                existingAccount = Account.findAccountByIban(bankSettings, iban, currency);
                if ((account == null && existingAccount != null) || (
                        account != null && existingAccount != null &&
                                !account.getId().equals(existingAccount.getId()))) {
                    form = form.withError("iban",
                            BankingApiMessages.getString(messages.lang().locale(),
                                    "GeneralMessages.duplicatedIBAN"));
                    // The flash warning is added only if the account number check did not already
                    // add one.
                    if (existingAccount.isCMAccount() && !form.error("flashwarning").isPresent()) {
                        Integer id = existingAccount.getId();
                        if (id != null) {
                            // provide a link if possible
                            String href = controllers.routes.Accounts
                                    .edit(id, Accounts.EditContext.ACCOUNT_LIST.name(), "tabcm").toString();
                            form = form.withError("flashwarning",
                                    messages.at("payment.error.cmaccountexists", href));
                        }
                    }
                }
            }
            // A BIC must match the pattern and, unless the preference allows invalid connections,
            // must be known to BicLoader.
            if ((bic != null) && (bic.length() > 0) &&
                    ((!RegularExpressions.BIC.matches(bic)) ||
                            ((!allowInvalidBankConnection) && (BicLoader.getInstance().getBankName(bic) == null)))) {
                form = form.withError("bic", messages.at("error.invalid"));
            }
        }

        // Zero is valid; only negative credit limits and investment amounts are rejected.
        if ((creditLimit != null) && (creditLimit.compareTo(BigDecimal.ZERO) < 0)) {
            form = form.withError("creditLimit", messages.at("error.invalid"));
        }
        if ((investmentAmount != null) && (investmentAmount.compareTo(BigDecimal.ZERO) < 0)) {
            form = form.withError("investmentAmount", messages.at("error.invalid"));
        }
        // The folder is looked up with the operator, so a folder id the lookup does not return for
        // this user is rejected.
        if (folderId != null) {
            CmFolder folder = CmFolder.findById(folderId, user);
            if (folder == null) {
                form = form.withError("folderId", messages.at("error.invalid"));
            }
        }
        if (useVirtualBalances) {
            if (virtualBalance == null) {
                form = form.withError("virtualBalance", messages.at("error.required"));
            }
            if (virtualStartDate == null) {
                form = form.withError("virtualStartDate", messages.at("error.required"));
            }
        }

        // Fresh collections on each call, so validating twice does not pile up permission changes.
        permittedBankUsers = new ArrayList<BankUser>();
        bannedBankUsers = new ArrayList<BankUser>();
        addAccountPermissionOverwrite = new HashMap<BankUser, AccountPermission>();
        removeAccountPermissionOverwrite = new HashSet<ApOverwrite>();
        // Permission changes are computed only for existing accounts, only without validation
        // errors and only for admins and tenant admins. The bank users come from the bank chosen in the form.
        if (!form.hasErrors() && user.isAdminOrTenantAdmin() && account != null) {
            for (BankUser bUser : BankUser.findAllBankUsersForBank(bankSettings)) {
                // Reads the submitted map from the bound form value, not this instance's map.
                String accountPermissionOption = form.get().bankUsers.get(bUser.getId());

                ApOverwrite apOverwrite = ApOverwrite.findByBankAndAccount(bUser, account);
                final AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bUser,
                        account);

                // "default" is possible only on HTD accounts for non-local bank users; when the
                // bank user has no user, the operator's locality decides instead.
                boolean defaultSettingPossible = account.isHTDAccount() &&
                        (bUser.getUser() == null && !user.isLocalUser() ||
                                bUser.getUser() != null && !bUser.getUser().isLocalUser());
                if (!defaultSettingPossible &&
                        "default".equals(accountPermissionOption)) {
                    // "default" is only meaningful for HTD accounts of non-local users; otherwise treat it as enabled
                    accountPermissionOption = "true";
                }

                // Going back to "default" deletes the overwrite and restores its recorded state.
                // For example, previousEnabled true with no current permission adds the user to
                // permittedBankUsers; previousEnabled false with a current permission bans them.
                if ("default".equals(accountPermissionOption)) {
                    if (apOverwrite != null) {
                        if (apOverwrite.isPreviousEnabled() && accountPermission == null) {
                            permittedBankUsers.add(bUser);
                        } else if (!apOverwrite.isPreviousEnabled() && accountPermission != null) {
                            bannedBankUsers.add(bUser);
                        }
                        removeAccountPermissionOverwrite.add(apOverwrite);
                    }
                } else if (Boolean.TRUE.equals(Boolean.valueOf(accountPermissionOption))) {
                    // On HTD accounts the first manual change records an overwrite holding the
                    // current permission, so "default" can restore it later.
                    if (account.getType() == Account.Type.HTD && apOverwrite == null) {
                        addAccountPermissionOverwrite.put(bUser, accountPermission);
                    }
                    // Only users without a permission are added, so existing permissions are not
                    // created twice.
                    if (accountPermission == null) {
                        permittedBankUsers.add(bUser);
                    }
                } else {
                    // Disabling on an HTD account also records an overwrite when none exists; on
                    // other types the permission is simply banned.
                    if (account.getType() == Account.Type.HTD) {
                        if (apOverwrite == null) {
                            addAccountPermissionOverwrite.put(bUser, accountPermission);
                        }
                        if (accountPermission != null) {
                            bannedBankUsers.add(bUser);
                        }
                    } else if (accountPermission != null) {
                        bannedBankUsers.add(bUser);
                    }
                }
            }
        }

        // Originators are resolved only for existing accounts without errors, through a lookup
        // scoped to the operator; non-positive ids leave the current values.
        if (!form.hasErrors() && account != null) {
            if (sepaOriginatorId != null && sepaOriginatorId > 0) {
                sepaOriginator = PaymentOriginator.findById(sepaOriginatorId, user);
            }
            if (dtazvOriginatorId != null && dtazvOriginatorId > 0) {
                dtazvOriginator = PaymentOriginator.findById(dtazvOriginatorId, user);
            }
            if (mt101OriginatorId != null && mt101OriginatorId > 0) {
                mt101Originator = PaymentOriginator.findById(mt101OriginatorId, user);
            }
        }

        return form;
    }

    /**
     * Applies the validated values to account, logs changes, recalculates virtual balances and
     * writes permission changes inside one transaction. Call validate first on this instance,
     * because bankSettings and the permission collections come from there. Since the transaction
     * is opened with try-with-resources, an exception before commit closes it without committing.
     */
    public void save(Account account, Accounts.AccountType accountType, boolean newAccount, User user) {
        try (Transaction transaction = DB.beginTransaction()) {

            // Old and new values of changed fields, collected only for existing accounts and
            // logged after the save.
            Map<Logger.AccountField, String[]> modifiedFields = new HashMap<Logger.AccountField, String[]>();
            // Blank names are stored as null.
            if (isFieldEnabled("name", user, account)) {
                if (!newAccount && !Objects.equals(account.getName(), name)) {
                    modifiedFields.put(Logger.AccountField.NAME, new String[] { account.getName(), name });
                }
                if (name != null && name.trim().length() > 0) {
                    account.setName(name);
                } else {
                    account.setName(null);
                }
            }
            // Uses the stored type, which may still change further down when allowPaymentRecording
            // converts the account; bank data is written only for MANUAL accounts.
            if (account.getType() == Account.Type.MANUAL) {
                if (newAccount) {
                    // Only new accounts receive the bank chosen in the form; validate rejects a
                    // bank change for existing ones.
                    account.setBank(bankSettings);
                }
                if (isFieldEnabled("description", user, account)) {
                    account.setDescription(description);
                }
                if (accountType == Accounts.AccountType.DOMESTIC) {
                    if (isFieldEnabled("accountNumber", user, account)) {
                        if (!newAccount && !Objects.equals(account.getGermanAccountNumber(), accountNumber)) {
                            modifiedFields.put(Logger.AccountField.ACCOUNT_NUMBER,
                                    new String[] { account.getGermanAccountNumber(), accountNumber });
                        }
                        account.setGermanAccountNumber(accountNumber);
                    }
                    if (isFieldEnabled("bankCode", user, account)) {
                        if (!newAccount && !Objects.equals(account.getGermanBankCode(), bankCode)) {
                            modifiedFields.put(Logger.AccountField.BANK_CODE,
                                    new String[] { account.getGermanBankCode(), bankCode });
                        }
                        account.setGermanBankCode(bankCode);
                    }
                } else {
                    if (isFieldEnabled("accountNumber", user, account)) {
                        if (!newAccount && !Objects.equals(account.getNationalAccountNumber(), accountNumber)) {
                            modifiedFields.put(Logger.AccountField.ACCOUNT_NUMBER,
                                    new String[] { account.getNationalAccountNumber(), accountNumber });
                        }
                        account.setNationalAccountNumber(accountNumber);
                    }
                    if (isFieldEnabled("bankCode", user, account)) {
                        if (!newAccount && !Objects.equals(account.getNationalBankCode(), bankCode)) {
                            modifiedFields.put(Logger.AccountField.BANK_CODE,
                                    new String[] { account.getNationalBankCode(), bankCode });
                        }
                        account.setNationalBankCode(bankCode);
                    }
                }
                if (isFieldEnabled("iban", user, account)) {
                    if (!newAccount && !Objects.equals(account.getIban(), iban)) {
                        modifiedFields.put(Logger.AccountField.IBAN, new String[] { account.getIban(), iban });
                    }
                    account.setIban(iban);
                }
                if (isFieldEnabled("bic", user, account)) {
                    if (!newAccount && !Objects.equals(account.getBic(), bic)) {
                        modifiedFields.put(Logger.AccountField.BIC, new String[] { account.getBic(), bic });
                    }
                    account.setBic(bic);
                }
                if (isFieldEnabled("currency", user, account)) {
                    if (!newAccount && !Objects.equals(account.getCurrency(), currency)) {
                        modifiedFields.put(Logger.AccountField.CURRENCY, new String[] { account.getCurrency(), currency });
                    }
                    account.setCurrency(currency);
                }
            }
            if (isFieldEnabled("accountHolder", user, account)) {
                if (!newAccount && !Objects.equals(account.getAccountHolder(), accountHolder)) {
                    modifiedFields.put(Logger.AccountField.ACCOUNT_HOLDER,
                            new String[] { account.getAccountHolder(), accountHolder });
                }
                account.setAccountHolder(accountHolder);
            }
            // Objects.equals on BigDecimal compares scale too, so changing 100 to 100.00 is logged
            // as a modification.
            if (isFieldEnabled("creditLimit", user, account)) {
                if (!newAccount && !Objects.equals(account.getCreditLimit(), creditLimit)) {
                    modifiedFields.put(Logger.AccountField.CREDIT_LIMIT,
                            new String[] { String.valueOf(account.getCreditLimit()), String.valueOf(creditLimit) });
                }
                account.setCreditLimit(creditLimit);
            }
            if (isFieldEnabled("investmentAmount", user, account)) {
                if (!newAccount && !Objects.equals(account.getInvestmentAmount(), investmentAmount)) {
                    modifiedFields.put(Logger.AccountField.INVESTMENT_AMOUNT,
                            new String[] { String.valueOf(account.getInvestmentAmount()),
                                    String.valueOf(investmentAmount) });
                }
                account.setInvestmentAmount(investmentAmount);
            }
            if (isFieldEnabled("infoText", user, account)) {
                account.setInfoText(infoText);
            }
            // sets the virtual balance settings for the account;
            // if vbRecalculate is true, the virtual balance has to be recalculated.
            boolean vbRecalculate = isFieldEnabled("useVirtualBalances", user, account)
                    && account.setVirtualBalance(useVirtualBalances, virtualBalance,
                    virtualStartDate == null ? null : new java.sql.Date(virtualStartDate.getTime()));
            if (isFieldEnabled("ignoreAccountInfo", user, account)) {
                account.setIgnoreAccountInformation(ignoreAccountInfo);
            }
            // Runs after the bank-data block, so a type change here affects bank data only on the
            // next save; HTD accounts keep their type when recording is disallowed.
            if (isFieldEnabled("allowPaymentRecording", user, account)) {
                if (allowPaymentRecording && account.isCMAccount()) {
                    account.setType(Account.Type.MANUAL);
                } else if (!allowPaymentRecording && !account.isHTDAccount()) {
                    account.setType(Account.Type.CASH_MANAGEMENT);
                }
            }
            // The folder is looked up again with the operator; a null folderId removes the account
            // from any folder.
            if (isFieldEnabled("folderId", user, account)) {
                if (folderId != null) {
                    CmFolder cmFolder = CmFolder.findById(folderId, user);
                    account.setFolder(cmFolder);
                } else {
                    account.setFolder(null);
                }
            }
            // sets the payment originator properties of account only if account is not a new one.
            // null or non-positive Id values for originators
            // -> this leads to null values for the matching originator properties.
            if (!newAccount) {
                // Unlike validate, null or non-positive ids set the originator to null here, which
                // clears it on the account.
                if (sepaOriginatorId != null && sepaOriginatorId > 0) {
                    sepaOriginator = PaymentOriginator.findById(sepaOriginatorId, user);
                } else {
                    sepaOriginator = null;
                }
                if (dtazvOriginatorId != null && dtazvOriginatorId > 0) {
                    dtazvOriginator = PaymentOriginator.findById(dtazvOriginatorId, user);
                } else {
                    dtazvOriginator = null;
                }
                if (mt101OriginatorId != null && mt101OriginatorId > 0) {
                    mt101Originator = PaymentOriginator.findById(mt101OriginatorId, user);
                } else {
                    mt101Originator = null;
                }
                account.setSepaOriginator(sepaOriginator);
                account.setDtazvOriginator(dtazvOriginator);
                account.setMt101Originator(mt101Originator);
            }

            // <save to db>===============================
            account.save();

            // Logging
            if (newAccount) {
                // New accounts get one creation entry instead of per-field entries.
                Logger.logAccountCreated(user, account);
            } else {
                // One log entry per changed field, with the old and new value.
                for (Map.Entry<Logger.AccountField, String[]> entry : modifiedFields.entrySet()) {
                    Logger.logAccountModified(user, account, entry.getKey(), entry.getValue()[0],
                            entry.getValue()[1]);
                }
            }
            // recalculate VirtualBalance if necessary ================
            if (vbRecalculate) {
                // Runs after the account is saved, so the recalculation sees the new virtual
                // balance settings within the same transaction.
                ValueBalanceCalculator.recalculate(account);
            }
            // </save to db>===============================

            if (newAccount) {
                //manual accounts are automatically assigned to the bank users that has created the account:
                AccountPermission accountPermission = new AccountPermission();
                // A new account is granted to the creator's bank user at the account's bank.
                accountPermission.setAccount(account);
                accountPermission.setBankUser(BankUser.findBankUser(account.getBank(), user));
                accountPermission.save();
            } else {
                // save the bank accounts permission for HTD accounts:
                // delete all manual AccountPermissions from apOverwrite table
                if (removeAccountPermissionOverwrite != null) {
                    // Order matters: restored overwrites are removed first, new overwrites added,
                    // then banned permissions deleted and new ones created.
                    for (ApOverwrite apOverwrite : removeAccountPermissionOverwrite) {
                        apOverwrite.delete();
                    }
                }

                if (addAccountPermissionOverwrite != null) {
                    //save the necessary apOverwrites
                    for (Map.Entry<BankUser, AccountPermission> entry : addAccountPermissionOverwrite.entrySet()) {
                        ApOverwrite apOverwrite = new ApOverwrite();
                        apOverwrite.setBankUser(entry.getKey());
                        apOverwrite.setAccount(account);
                        // previousEnabled records whether a permission existed during validate,
                        // which is the state a later "default" restores.
                        apOverwrite.setPreviousEnabled(entry.getValue() != null);
                        // fall back to the operator's bank user
                        if (apOverwrite.getBankUser() == null || apOverwrite.getBankUser().getId() == null) {
                            // When the map key has no persisted bank user, the operator's bank
                            // user at the form's bank is used instead.
                            apOverwrite.setBankUser(BankUser.findBankUser(bankSettings, user));
                        }
                        apOverwrite.save();
                    }
                }

                // delete the necessary accountPermissions
                if (bannedBankUsers != null) {
                    for (BankUser bankUser : bannedBankUsers) {
                        // The permission is looked up again and deleted only if it still exists.
                        AccountPermission accountPermission = AccountPermission
                                .findAccountPermissionForBank(bankUser, account);
                        if (accountPermission != null) {
                            accountPermission.delete();
                        }
                    }
                }

                // save the necessary accountPermissions
                if (permittedBankUsers != null) {
                    for (BankUser bankUser : permittedBankUsers) {
                        // Each permitted bank user gets a new AccountPermission for this account.
                        AccountPermission accountPermission = new AccountPermission();
                        accountPermission.setAccount(account);
                        accountPermission.setBankUser(bankUser);
                        accountPermission.save();
                    }
                }
            }
            // Nothing above is persisted until this commit succeeds.
            transaction.commit();
        }
    }

    /**
     * Normalizes text input. null stays null, spaces are removed on request, the value is trimmed,
     * and empty results become null. A non-positive maxLength means no cap. For example, "  Main
     * account  " with 50 becomes "Main account", and "DE12 3456" with removeSpaces becomes
     * "DE123456".
     */
    private String checkString(String s, int maxLength, boolean removeSpaces) {
        if (s == null) {
            return null;
        }
        if (removeSpaces) {
            // Only plain spaces are removed here; tabs and other whitespace are left to trim at
            // the ends.
            s = s.replaceAll(" ", "");
        }
        s = s.trim();
        if (s.length() == 0) {
            return null;
        } else {
            if ((maxLength > 0) && (s.length() > maxLength)) {
                return s.substring(0, maxLength);
            } else {
                return s;
            }
        }
    }

    /**
     * Builds the select options for one payment type and tenant as id/name pairs, sorted by name.
     * The "-1" entry has an empty name, so it sorts first.
     */
    private static Seq<Tuple2<String, String>> loadOriginators(Tenant tenant, PaymentType type) {
        List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
        // "-1" is non-positive, so choosing this option makes validate and save treat the
        // originator as unset.
        result.add(Scala.Tuple("-1", ""));
        for (PaymentOriginator paymentOriginator : PaymentOriginator.findOriginatorsForPaymentType(type,
                Collections.singletonList(tenant))) {
            result.add(Scala.Tuple(paymentOriginator.getId().toString(), paymentOriginator.getName()));
        }
        Collections.sort(result, (o1, o2) -> {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            } else {
                return o1._2.compareTo(o2._2);
            }
        });
        return Scala.toSeq(result);
    }

    /**
     * SEPA originator options for the tenant.
     */
    public static Seq<Tuple2<String, String>> loadSEPAOriginators(Tenant tenant) {
        return loadOriginators(tenant, PaymentType.SEPA);
    }

    /**
     * DTAZV originator options for the tenant.
     */
    public static Seq<Tuple2<String, String>> loadDTAZVOriginators(Tenant tenant) {
        return loadOriginators(tenant, PaymentType.DTAZV);
    }

    /**
     * MT101 originator options for the tenant.
     */
    public static Seq<Tuple2<String, String>> loadMT101Originators(Tenant tenant) {
        return loadOriginators(tenant, PaymentType.MT101);
    }

}

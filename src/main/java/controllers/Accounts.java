/*
 * Serves the account pages of the settings area: a sortable, filterable, paged list, create and
 * edit forms, IBAN and BIC lookup, and deletion in two steps. List state is kept per user.
 * SortingHandler holds the sort column, direction, page and selected tenant, and SimpleTextFilter
 * holds the text filter. The sort, page, tenant and filter actions only store that state and
 * redirect to index, which rebuilds the query from it. Deleting shows a confirmation page from
 * deleteAccountsQuestion first, and its submitted id list then reaches delete. The public static
 * helpers give views display strings and per-bank user lists.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerAdmin;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.account.iban.SEPABankConnection;
import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BLZCache;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.SimpleTextFilter;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.StringUtils;

import io.ebean.Query;
import io.ebean.Transaction;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AccountForm;
import models.SimpleTextForm;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;

/**
 * Every action needs an authenticated user, and each one reads that user's name from the request
 * attribute Security.USERNAME.
 */
@Security.Authenticated(AuthenticatorFor.BanksAndAccounts.class)
public class Accounts extends Controller {
    
    /**
     * Injected once by the constructor. It builds AccountForm and SimpleTextForm instances for
     * binding and filling.
     */
    private final FormFactory formFactory;

    /**
     * Gives the messages for the request's preferred language, used for flash texts, form errors
     * and the localized strings passed to views.
     */
    private final MessagesApi messagesApi;
    
    /**
     * Chooses between the domestic and foreign layouts and titles. Actions receive it as a string
     * and convert it with valueOf, so an unknown name throws IllegalArgumentException.
     */
    public enum AccountType {
        DOMESTIC, FOREIGN
    }
    
    /**
     * Tells where an edit was started from. AccountForm.getTabNameForEditContext turns it into the
     * default tab, and it is passed back to the edit view so links keep their context.
     */
    public enum EditContext {
        ACCOUNT_LIST, CM, CM_DETAILS
    }
    
    /**
     * Returns the first non-empty number in a fixed order: the formatted IBAN, then the German,
     * French and national numbers, otherwise an empty string. An account with both an IBAN and a
     * German number therefore shows only the IBAN.
     */
    public static String getAccountNumber(Account account) {
        if(account.getIban() != null && !account.getIban().isEmpty())
            return IbanUtil.formatIBAN(account.getIban());
        else if(account.getGermanAccountNumber() != null && !account.getGermanAccountNumber().isEmpty())
            return account.getGermanAccountNumber();
        else if(account.getFrenchAccountNumber() != null && !account.getFrenchAccountNumber().isEmpty())
            return account.getFrenchAccountNumber();
        else if(account.getNationalAccountNumber() != null && !account.getNationalAccountNumber().isEmpty())
            return account.getNationalAccountNumber();
        else 
            return "";
    }
    
    /**
     * Same idea for the bank code: BIC, then German bank code, then French bank and branch codes
     * joined as "bank/branch", which is used only when both are non-empty. The national code is
     * returned whenever it is non-null.
     */
    public static String getBankCode(Account account) {
        if(account.getBic() != null && !account.getBic().isEmpty())
            return account.getBic();
        else if(account.getGermanBankCode() != null && !account.getGermanBankCode().isEmpty())
            return account.getGermanBankCode();
        else if(account.getFrenchBankCode() != null && !account.getFrenchBankCode().isEmpty()
                && account.getFrenchBranchCode() != null && !account.getFrenchBranchCode().isEmpty())
            return account.getFrenchBankCode() + '/' + account.getFrenchBranchCode();
        else if(account.getNationalBankCode() != null)
            return account.getNationalBankCode();
        else 
            return "";
    }
    
    /**
     * Gives the localized page title for a new account. A null type matches neither branch and
     * yields null.
     */
    public static String getNewTitle(Messages messages, AccountType accountType) {
        if(accountType == AccountType.DOMESTIC)
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.newGermanAccount");
        else if(accountType == AccountType.FOREIGN)
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.newForeignAccount");
        else return null;
    }
    
    /**
     * Gives the lead text shown under the new-account title, chosen by type in the same way as
     * getNewTitle.
     */
    public static String getNewLead(Messages messages, AccountType accountType) {
        if(accountType == AccountType.DOMESTIC)
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.newGermanAccountLead");
        else if(accountType == AccountType.FOREIGN)
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.newForeignAccountLead");
        else return null;
    }
    
    /**
     * Checks the stored account first, so HTD and CM accounts get their own title whatever type is
     * passed. Only if neither flag is set, or the id finds no account, does the DOMESTIC/FOREIGN
     * choice apply.
     */
    public static String getEditTitle(Messages messages, AccountType accountType, Integer id) {
        Account account = DB.find(Account.class, id);
        if(account != null && account.isHTDAccount())
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editHTDAccount");
        else if(account != null && account.isCMAccount())
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editCMAccount");
        else if(accountType == AccountType.DOMESTIC)
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editGermanAccount");
        else if(accountType == AccountType.FOREIGN)
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editForeignAccount");
        else return null;
    }
    
    /**
     * Lead text for the edit page, with the same order of checks as getEditTitle: HTD, then CM,
     * then the account type.
     */
    public static String getEditLead(Messages messages, AccountType accountType, Integer id) {
        Account account = DB.find(Account.class, id);
        if(account != null && account.isHTDAccount())
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editHTDAccountLead");
        else if(account != null && account.isCMAccount())
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editCMAccountLead");
        else if(accountType == AccountType.DOMESTIC)
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editGermanAccountLead");
        else if(accountType == AccountType.FOREIGN)
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.editForeignAccountLead");
        else return null;
    }
    
    /**
     * Maps each bank id of the user's tenants to the ids of users that have a BankUser row for
     * that bank. A bank with no such rows maps to an empty list. One BankUser query runs per bank.
     */
    public static Map<Integer, List<Integer>> getBankUsers(User user) {
        Map<Integer, List<Integer>> result = new HashMap<>();
        for(BankSettings bank : BankSettings.findBanksForTenants(user.getTenants())) {
            List<Integer> userList = new ArrayList<>();
            for(BankUser bankUser : DB.find(BankUser.class).where().eq("bank", bank).findList()) {
                userList.add(bankUser.getUser().getId());
            }
            result.put(bank.getBankId(), userList);
        }
        return result;
    }

    /**
     * Play's dependency injection supplies both collaborators. The controller itself stores no
     * per-request state.
     */
    @Inject
    public Accounts(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /**
     * Builds the list query. It starts from the payment accounts visible to the user, then narrows
     * by tenant and filter text, then replaces any ordering with the one for the stored sort
     * column.
     */
    private Query<Account> query(User user, SortingHandler sorting, SimpleTextFilter filter, Tenant tenant) {
        Query<Account> query = Account.queryForPaymentAccounts(user);
        // A null tenant means all tenants of the user, so no tenant condition is added.
        if(tenant != null)
            query = query.where().eq("bank.tenant", tenant).query();
        // The second argument to getFilterExpression is false here. The filter text is applied
        // only while the filter is marked active, so stored but inactive text has no effect.
        if(filter.isFilterActive()) {
            query.where(Account.getFilterExpression(filter.getFilterText(), false));
        }
        
        final String[] sortColumnNames;
        // Columns map to entity properties. Column 3 sorts on all account-number fields and column
        // 4 on all bank-code fields, following the fallback order of getAccountNumber and
        // getBankCode. Column 6 and any unknown number fall through to the default.
        if(sorting.getSortingColumn() == 1) {
            sortColumnNames = new String[]{"name"};
        } else if(sorting.getSortingColumn() == 2) {
            sortColumnNames = new String[]{"description"};
        } else if(sorting.getSortingColumn() == 3) {
            sortColumnNames = new String[]{"iban","germanAccountNumber","frenchAccountNumber","nationalAccountNumber"};
        } else if(sorting.getSortingColumn() == 4) {
            sortColumnNames = new String[]{"bic","germanBankCode","frenchBankCode","frenchBranchCode","nationalBankCode"};
        } else if(sorting.getSortingColumn() == 5) {
            sortColumnNames = new String[]{"currency"};
        } else if(sorting.getSortingColumn() == 7) {
            sortColumnNames = new String[]{"bank.tenant"};
        } else {
            // Default order: bank display name, then account name, then the account-number fields.
            // For example, two accounts of the same bank sort by name.
            sortColumnNames = new String[]{"bank.displayName","name","iban","germanAccountNumber","frenchAccountNumber","nationalAccountNumber"};
        }
        // Without this reset the columns added below would be appended to the order set by
        // queryForPaymentAccounts.
        query.orderBy(null); // clear order by from query
        // One direction is used for every column in the list, so a descending sort reverses all
        // tie-breakers as well.
        for(String sortColumnName : sortColumnNames) {
            if(sorting.isSortingAscending())
                query.orderBy().asc(sortColumnName);
            else
                query.orderBy().desc(sortColumnName);
        }
        return query;
    }
    
    /**
     * Stores the chosen tenant id as a string, or null when none is given, under the TENANT
     * property of the account table's sorting. The redirect lets index apply it.
     */
    public Result index_tenant(Http.Request request, Integer tenant) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.ACCOUNT)
                .setProperty("TENANT", tenant != null ? String.valueOf(tenant) : null);
        return redirect(routes.Accounts.index());
    }
    
    /**
     * Renders the list. It restores tenant, sorting and filter from the user's stored state,
     * builds the query, lets SortingHandler compute paging on it, and loads the rows.
     */
    public Result index(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
    	SortingHandler sorting = new SortingHandler(user, Sorting.Table.ACCOUNT);
        SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.ACCOUNTS);
        
        Tenant tenant = null;
        try {
            // Reads TENANT with "-1" as the default. A value that is not an integer raises
            // NumberFormatException, which is swallowed so tenant stays null and no tenant
            // condition is applied.
            int tenantId = Integer.parseInt(sorting.getProperty("TENANT", "-1"));
            tenant = Tenant.findById(tenantId, user, false);
        } catch(NumberFormatException e) {
        } 
        
        // Sorting and filtering must be on the query before computeForQuery, so that the page is
        // computed on the final query.
        Query<Account> query = query(user, sorting, filter, tenant);
        sorting.computeForQuery(query);
        
        SimpleTextForm simpleTextForm = new SimpleTextForm();
        simpleTextForm.text = filter.getFilterText();
        Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).fill(simpleTextForm);
        // The view gets the filter text only while the filter is active. The form above is filled
        // with the stored text either way, so it stays visible for editing.
        final String filterText = filter.isFilterActive() ? filter.getFilterText() : null;

        final List<Account> list;
        // A failing load is handed to GeneralUtils.handleLoadOverviewFailed with this table and
        // the index route, which builds the response instead of a page render.
        try {
            list = query.findList();
        }
        catch (PersistenceException e)
        {
            return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.ACCOUNT, routes.Accounts.index());
        }
        return ok(views.html.settings.accounts.render(list, sorting, filterForm, filterText, tenant, request, messages));
    }
    
    /**
     * Stores the new sort column and direction and redirects, so a reload of index does not
     * resubmit the change.
     */
    public Result indexSort(Http.Request request, int sort, boolean ascending) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.ACCOUNT).updateSort(sort, ascending);
        return redirect(routes.Accounts.index());
    }

    /**
     * Stores page number and size for this table, then index reads them back through
     * computeForQuery.
     */
    public Result indexWithPage(Http.Request request, int pageNumber, int pageSize) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        new SortingHandler(user, Sorting.Table.ACCOUNT).updatePage(pageNumber, pageSize);
        return redirect(routes.Accounts.index());
    }
    
    /**
     * Updates the saved text filter. If active is true, a non-empty submitted text turns the
     * filter on and an empty or missing one clears and disables it. If active is false, the filter
     * is switched off but its text is kept.
     */
    public Result indexWithFilter(Http.Request request, boolean active) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.ACCOUNTS);
        
        if(active) {
            Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            String filterText = filterForm.get().text;
            // An empty string counts as no filter, so submitting a blank field behaves like
            // clearing it.
            if(filterText != null && !filterText.isEmpty()) {
                filter.setFilterText(filterText);
                filter.setFilterActive(true);
            } else {
                filter.setFilterText(null);
                filter.setFilterActive(false);
            }
        } else {
            // The stored text is not touched here, so index still shows the previous text in the
            // filter field.
            filter.setFilterActive(false);
        }
        // The change is saved before redirecting, because index reloads the filter from storage
        // rather than from this request.
        filter.save();
        
        return redirect(routes.Accounts.index());
    }
    
    /**
     * Deletes the accounts whose ids are in the submitted text field. Deletion and logging run in
     * one transaction, and the results are reported as flash messages.
     */
    public Result delete(Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final String accountIds = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        int nDeleted = 0;
        int nDowngradedToCM = 0;
        // The commit comes only after the loop. An exception on any account skips the commit, and
        // try-with-resources then closes the transaction.
        try(Transaction t = DB.beginTransaction()) {
            for (Account ac : getSelectedAccounts(accountIds)) {
                // HTD accounts are left out without counting. For example, with three ids of which
                // one is HTD, at most two are deleted or counted.
                if(ac.isHTDAccount()) // do not delete HTD accounts
                    continue;
                final BankUser bankUser = BankUser.findBankUser(ac.getBank(), user);
                // The user needs a BankUser entry for the account's bank. Accounts without one are
                // skipped and appear in neither count.
                if(bankUser == null) // no rights on the account's bank
                    continue;
                // The deletion is logged before Account.delete runs, while the account data still
                // exists.
                if(Account.canBeDeleted(ac)) {
                    Logger.logAccountDeleted(user, ac);
                    Account.delete(ac);
                    nDeleted++;
                } else {
                    // Accounts that fail canBeDeleted are only counted here. The count is reported
                    // under the accounts.setToCM message.
                    nDowngradedToCM++;
                }
            }
            t.commit();
        }
        Messages messages = messagesApi.preferred(request);
        Map<String, String> flashMap = new HashMap<>();
        String message = messages.at("accounts.deleted", nDeleted);
        // A run that deleted nothing is flashed as a warning, otherwise as success. The count goes
        // into both texts.
        if(nDeleted == 0) {
            Utils.addToFlash(flashMap, "warning", message);
        } else {
            Utils.addToFlash(flashMap, "success", message);
        }
        // This message is added only when at least one account failed canBeDeleted, so the page
        // can show it together with the delete count.
        if(nDowngradedToCM > 0) {
            Utils.addToFlash(flashMap, "success", messages.at("accounts.setToCM", nDowngradedToCM));
        }
        return redirect(routes.Accounts.index()).flashing(flashMap);
    }
    
    /**
     * Confirmation for a single account from its detail page. The work runs through
     * CompletableFuture.supplyAsync on the common pool.
     */
    public CompletionStage<Result> deleteSingleAccountQuestion(Http.Request request, Integer id) {
    	return CompletableFuture.supplyAsync(() -> deleteAccountsQuestion(request, id, messagesApi, formFactory));
    }
    
    /**
     * Confirmation for a list selection. Passing null makes deleteAccountsQuestion read the ids
     * from the submitted form.
     */
    public CompletionStage<Result> deleteQuestion(Http.Request request) {
        return CompletableFuture.supplyAsync(() -> deleteAccountsQuestion(request, null, messagesApi, formFactory));
    }
    
    /**
     * Builds the confirmation page. The id comes either from the bankId argument (detail view) or
     * from the form text (list view). Each id is resolved against the user's access, and the page
     * shows what each account still has.
     */
    public static Result deleteAccountsQuestion(Http.Request request, Integer bankId, MessagesApi messagesApi, FormFactory formFactory) {
    	String ids;
    	boolean inDetails;
    	Messages messages = messagesApi.preferred(request);
    	final User user = User.getUser(request.attrs().get(Security.USERNAME));
    	// A given id makes the page a detail-view confirmation, which the view receives as
    	// inDetails.
    	if(bankId != null) {
    		ids = String.valueOf(bankId);
    		inDetails = true;
        } else {
        	ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        	inDetails = false;
        }
    	
    	List<Account> banksToBeDeleted = new ArrayList<>();
        Map<String, String> flashMap = new HashMap<>();
        // The third argument is true for non-admins, so admins can resolve accounts that regular
        // users could not. Ids that resolve to nothing are dropped.
        for(Integer id : GeneralUtils.getSelectionIds(ids)) {
            final Account b = Account.findAccountByIdAndUser(id, user, !user.isAdmin());
            if(b != null && !b.isHTDAccount()) // do not delete HTD accounts
                banksToBeDeleted.add(b);
        }
        // If nothing is left, for example when all ids are HTD or not found, the user is
        // redirected to the banks overview with a warning.
        if(banksToBeDeleted.isEmpty()) {
            Utils.addToFlash(flashMap, "warning", messages.at("bank.delete.error.nothingToDelete"));
            return redirect(routes.Banks.index()).flashing(flashMap);
        }
        
        // The view gets the list and, for each account, its warning lines, keyed by the Account
        // object.
        Map<Account, List<String>> bankInfo = new HashMap<>();
        for(Account b : banksToBeDeleted) {
            List<String> info = prepareDeleteQuestion(b, messages.lang().toLocale());
            bankInfo.put(b, info);
        }
        return ok(views.html.settings.deleteAccountQuestion.render(banksToBeDeleted, bankInfo, inDetails, flashMap, request, messages));
    }
    
    /**
     * Counts open payments, periodic payments and payment templates for the account. Each non-zero
     * count adds one localized line with the number filled in by MessageFormat. An account with
     * none gets an empty list.
     */
    private static List<String> prepareDeleteQuestion(Account account, Locale locale) {
        List<String> result = new ArrayList<>();
        int open = OpenPayment.countByAccount(account);
        int periodic = PeriodicPayment.countByAccount(account);
        int template = PaymentTemplate.countByAccount(account);
        if(open > 0)
            result.add(MessageFormat.format(BankingApiMessages.getString(locale, "GeneralMessages.countOpenPayments"), open));
        if(periodic > 0)
            result.add(MessageFormat.format(BankingApiMessages.getString(locale, "GeneralMessages.countPeriodicPayments"), periodic));
        if(template > 0)
            result.add(MessageFormat.format(BankingApiMessages.getString(locale, "GeneralMessages.countPaymentTemplates"), template));
        return result;
    }
    
    /**
     * Shows an empty new-account form. The type string must be an AccountType name, and the
     * permissions tab depends on the user.
     */
    public Result create(Http.Request request, String type) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        return ok(views.html.settings.newaccount.render(formFactory.form(AccountForm.class).fill(AccountForm.getEmptyForm()), AccountType.valueOf(type), AccountForm.showUserPermissionsTab(user), request, messagesApi.preferred(request)));
    }
    
    /**
     * Looks up IBAN and BIC from the submitted bank code and account number, then re-renders the
     * same new or edit form with the values filled in. Missing input or a failed lookup re-renders
     * with a global error instead.
     */
    public Result calculateIban(Http.Request request, String type, boolean newAccount, int id, String context) {
        final Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        final boolean showUserPermissionsTab = AccountForm.showUserPermissionsTab(user);
        EditContext editContext = EditContext.valueOf(context);
        String tab = AccountForm.getTabNameForEditContext(editContext);
        Form<AccountForm> form = formFactory.form(AccountForm.class).bindFromRequest(request);
        String bankCode = form.field("bankCode").value().orElse(null);
        String accountNumber = form.field("accountNumber").value().orElse(null);
        // Both fields must be present and non-empty. The form is re-rendered in the same mode, and
        // edit mode is forced on so the user can correct the input.
        if(bankCode == null || bankCode.isEmpty() || accountNumber == null || accountNumber.isEmpty()) {
            if(newAccount)
                return ok(views.html.settings.newaccount.render(form.withGlobalError(messages.at("accounts.calculateIban.missingValues")), AccountType.valueOf(type), showUserPermissionsTab, request, messages));
            else
                return ok(views.html.settings.editaccount.render(form.withGlobalError(messages.at("accounts.calculateIban.missingValues")), AccountType.valueOf(type), editContext, id, showUserPermissionsTab, true, tab, request, messages));
        }
        // A null result means BLZCache found no connection for this pair, which is reported as
        // failed.
        SEPABankConnection sepaBankConnection = BLZCache.getSEPABankConnection(bankCode, accountNumber);
        if(sepaBankConnection == null) {
            if(newAccount)
                return ok(views.html.settings.newaccount.render(form.withGlobalError(messages.at("accounts.calculateIban.failed")), AccountType.valueOf(type), showUserPermissionsTab, request, messages));
            else
                return ok(views.html.settings.editaccount.render(form.withGlobalError(messages.at("accounts.calculateIban.failed")), AccountType.valueOf(type), editContext, id, showUserPermissionsTab, true, tab, request, messages));            
        }
        if(form.hasErrors() && !form.hasGlobalErrors())
            form.withGlobalError(messages.at("general.formerror"));
        // rebind the form with the calculated values
        Map<String, String> data = new HashMap<>(form.rawData());
        data.put("bankCode", bankCode);
        data.put("accountNumber", accountNumber);
        data.put("iban", sepaBankConnection.getIban());
        data.put("bic", sepaBankConnection.getBic());
        // Binding the changed raw data again puts the looked-up IBAN and BIC into the field values
        // the view shows, next to the rest of the submitted input.
        form = form.bind(messages.lang(), null, data);
        if(newAccount)
            return ok(views.html.settings.newaccount.render(form, AccountType.valueOf(type), showUserPermissionsTab, request, messages));
        else
            return ok(views.html.settings.editaccount.render(form, AccountType.valueOf(type), editContext, id, showUserPermissionsTab, true, tab, request, messages));
    }
    
    /**
     * Works like calculateIban, except that a German IBAN can stand in for missing bank code and
     * account number.
     */
    public Result calculateBic(Http.Request request, String type, boolean newAccount, int id, String context) {
        final Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        final boolean showUserPermissionsTab = AccountForm.showUserPermissionsTab(user);
        EditContext editContext = EditContext.valueOf(context);
        String tab = AccountForm.getTabNameForEditContext(editContext);
        Form<AccountForm> form = formFactory.form(AccountForm.class).bindFromRequest(request);
        String bankCode = form.field("bankCode").value().orElse(null);
        String accountNumber = form.field("accountNumber").value().orElse(null);
        String iban = form.field("iban").value().orElse(null);
        // Whitespace is removed so a formatted IBAN, typed in groups of four, passes the length
        // check below.
        iban = StringUtils.removeAllWhitespace(iban);
        if(bankCode == null || bankCode.isEmpty() || accountNumber == null || accountNumber.isEmpty()) {
            // Used only for a 22-character IBAN starting with DE. Any other IBAN with bank code or
            // account number missing gets the missingValues error.
            if(iban != null && iban.length() == 22 && iban.startsWith("DE")) {
                // Splits the German IBAN at fixed positions. For "DE89370400440532013000",
                // characters 4 to 11 give bank code "37040044" and the rest gives account number
                // "0532013000".
                accountNumber = iban.substring(12);
                bankCode = iban.substring(4, 12);
            } else {
                if(newAccount)
                    return ok(views.html.settings.newaccount.render(form.withGlobalError(messages.at("accounts.calculateBic.missingValues")), AccountType.valueOf(type), showUserPermissionsTab, request, messages));
                else
                    return ok(views.html.settings.editaccount.render(form.withGlobalError(messages.at("accounts.calculateBic.missingValues")), AccountType.valueOf(type), editContext, id, showUserPermissionsTab, true, tab, request, messages));
            }
        }
        // The bank code and account number used here are either the submitted ones or those taken
        // from the IBAN above.
        SEPABankConnection sepaBankConnection = BLZCache.getSEPABankConnection(bankCode, accountNumber);
        if(sepaBankConnection == null) {
            if(newAccount)
                return ok(views.html.settings.newaccount.render(form.withGlobalError(messages.at("accounts.calculateBic.failed")), AccountType.valueOf(type), showUserPermissionsTab, request, messages));
            else
                return ok(views.html.settings.editaccount.render(form.withGlobalError(messages.at("accounts.calculateBic.failed")), AccountType.valueOf(type), editContext, id, showUserPermissionsTab, true, tab, request, messages));            
        }
        if(form.hasErrors() && !form.hasGlobalErrors())
            form.withGlobalError(messages.at("general.formerror"));
        // rebind the form with the calculated values
        Map<String, String> data = new HashMap<>(form.rawData());
        data.put("bankCode", bankCode);
        data.put("accountNumber", accountNumber);
        data.put("iban", sepaBankConnection.getIban());
        data.put("bic", sepaBankConnection.getBic());
        form = form.bind(messages.lang(), null, data);
        if(newAccount)
            return ok(views.html.settings.newaccount.render(form, AccountType.valueOf(type), showUserPermissionsTab, request, messages));
        else
            return ok(views.html.settings.editaccount.render(form, AccountType.valueOf(type), editContext, id, showUserPermissionsTab, true, tab, request, messages));
        
    }
    
    /**
     * Creates an account. It binds the form, runs deeper validation only when binding succeeded,
     * then either re-renders with errors or saves a new Account and redirects to the list.
     */
    public Result saveNew(Http.Request request, String type) {
        final Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        boolean showUserPermissionsTab = AccountForm.showUserPermissionsTab(user);
        AccountType accountType = AccountType.valueOf(type);
        Form<AccountForm> form = formFactory.form(AccountForm.class).bindFromRequest(request);
        if(!form.hasErrors()) // only do deep validation if there are no binding errors
            form = form.get().validate(form, null, accountType, user, messages, true);
        // A general error text is added only when validation left field errors without any global
        // one, so a message from validate is not shown twice.
        if(form.hasErrors()) {
            if(!form.hasGlobalErrors())
                return ok(views.html.settings.newaccount.render(form.withGlobalError(messages.at("general.formerror")), accountType, showUserPermissionsTab, request, messages));
            else
                return ok(views.html.settings.newaccount.render(form, accountType, showUserPermissionsTab, request, messages));
        } else {
        	// The form writes its values into a fresh Account. The true flag matches the one given
        	// to validate for a new account.
        	form.get().save(new Account(), accountType, true, user);
            return redirect(routes.Accounts.index()).flashing("success", messages.at("accounts.created"));
        }
    }
    
    /**
     * Builds parameters for page scripts: a JSON object with the localized selected-accounts text
     * formatted with 999.
     */
    public static String loadJsParameters(Messages messages) {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("selectedAccounts", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.countSelectedAccounts", 999));
        // asciiStringify escapes non-ASCII characters, so US-ASCII encoding loses nothing. The
        // Base64 output is then plain ASCII.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }
    
    /**
     * Read-only view. It differs from edit only in the mode flag passed to the shared renderer.
     */
    public Result view(Http.Request request, Integer id, String context, String tab) {
        return editWithMode(request, id, context, tab, false);
    }
    
    public Result edit(Http.Request request, Integer id, String context, String tab) {
        return editWithMode(request, id, context, tab, true);
    }
    
    /**
     * Loads the account within the user's access rules and fills the edit form. A null tab falls
     * back to the context's default tab. An account that is not found redirects to the list with
     * an error.
     */
    private Result editWithMode(Http.Request request, Integer id, String context, String tab, boolean inEditMode) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        final EditContext editContext = EditContext.valueOf(context);
        boolean showUserPermissionsTab = AccountForm.showUserPermissionsTab(user);
        Account account = Account.findAccountByIdAndUser(id, user, !user.isAdmin());
        // use default tab if not set by parameter
        if(tab == null)
            tab = AccountForm.getTabNameForEditContext(editContext);
        // Null covers both a missing account and one the user may not see. Both give the same
        // nopermission message.
        if(account != null) {
        	final AccountType type;
        	// The type is derived from stored data rather than taken from the request: any
        	// national account number makes the account FOREIGN, otherwise it is DOMESTIC.
        	if(account.getNationalAccountNumber() != null && !account.getNationalAccountNumber().isEmpty())
        		type = AccountType.FOREIGN;
        	else
        		type = AccountType.DOMESTIC;
        	Form<AccountForm> form = formFactory.form(AccountForm.class).fill(new AccountForm(account, type));
        	return ok(views.html.settings.editaccount.render(form, type, editContext, id, showUserPermissionsTab, inEditMode, tab, request, messages));
        } else {
            return redirect(routes.Accounts.index()).flashing("error", messages.at("accounts.nopermission"));
        }
    }
    
    /**
     * Saves changes to an existing account. The account must be resolvable for the user and the
     * user must also have a BankUser entry for its bank. Otherwise the response redirects to the
     * view with a notfound error.
     */
    public Result update(Http.Request request, Integer id, String type, String context) {
        final Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Account account = Account.findAccountByIdAndUser(id, user, !user.isAdmin());
        boolean showUserPermissionsTab = AccountForm.showUserPermissionsTab(user);
        EditContext editContext = EditContext.valueOf(context);
        String tab = AccountForm.getTabNameForEditContext(editContext);
        
        if(account != null && BankUser.findBankUser(account.getBank(), user) != null) {
            final AccountType accountType = AccountType.valueOf(type);
            
            Form<AccountForm> form = formFactory.form(AccountForm.class).bindFromRequest(request);
            if(!form.hasErrors()) // only do deep validation if there are no binding errors
                form = form.get().validate(form, account, accountType, user, messages, false);
            if(form.hasErrors()) {
                return ok(views.html.settings.editaccount.render(form, accountType, editContext, id, showUserPermissionsTab, false, tab, request, messages))
                        .flashing("error", messages.at("accounts.", form.errors().size()));
            } else {
            	// The form values are written into the loaded account. After saving, the change is
            	// logged by account id through the admin logger.
            	form.get().save(account, accountType, false, user);
                new AdminLogger(BLLoggerAdmin.getLogger()).logAccountModified(user, account.getId());
                return redirect(routes.Accounts.view(id, context, tab)).flashing("success", messages.at("accounts.updated"));
            }
        }
        // Reached only when the account or the bank access is missing. Successful and invalid
        // submissions return earlier.
        return redirect(routes.Accounts.view(id, context, tab)).flashing("error", messages.at("accounts.notfound"));
    }
    
    /**
     * Get all existing {@link Account}s for the given selection of ids.
     */
    private List<Account> getSelectedAccounts(String selection) {
        // An empty or absent selection yields a new empty list without a database query.
        List<Integer> ids = GeneralUtils.getSelectionIds(selection);
        if(ids.isEmpty()) {
            return new ArrayList<Account>(0);
        } else if(ids.size() == 1) {
            ArrayList<Account> result = new ArrayList<Account>(1);
            // A single id is loaded by primary key, and an id with no account gives an empty list.
            Account bank = DB.find(Account.class, ids.getFirst());
            if(bank != null)
                result.add(bank);
            return result;
        } else {
            // Several ids are loaded in one IN query. Ids without an account are simply missing
            // from the result. No user check happens here, so callers such as delete check access
            // per account.
            return DB.find(Account.class).where().in("id", ids).findList();
        }
    }

}

/*
 * Marks newly arrived statements and pages for the bank users who want new statements highlighted,
 * and removes check entries for obsolete advices, all in one database transaction. The six
 * reporter hooks all lead to checkNewStatements, which does nothing when the doCheckNewStatements
 * flag is off or the mode is MIGRATE. Otherwise it passes the inherited newStatements and newPages
 * to markNewStatements, limited to active bank users. markNewStatements shares one preference
 * cache across all of its getUsersToSetStatementsCheckedFor calls, so each user's preference is
 * read at most once per call.
 */
package controllers.cm;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmCheck;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.CmReporter;
import de.garvovio.banking.mt940.api.CmReporterApi;
import de.garvovio.banking.mt940.api.ValueBalanceCalculator;
import de.garvovio.banking.mt940.report.api.StatementBookingReportHandler;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.util.BLLogger;

import io.ebean.Transaction;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CmCheckReporter extends CmReporterApi {
    
    /**
     * Starts true. When set to false through setDoCheckNewStatements, every hook below returns
     * without touching the database.
     */
    private boolean doCheckNewStatements = true;
    
    public static void markNewStatements(Collection<CmStatement> newStatements, Collection<CmPage> newPages, boolean onlyForActiveUsers) {
        // All changes are committed together at the end. An exception before the commit line
        // leaves the whole batch uncommitted when the transaction closes.
        try (Transaction transaction = DB.beginTransaction()) {
            // Caches each user's highlight preference for the duration of this call. A user who
            // belongs to the banks of ten new statements has the preference store read only once.
            final Map<User, Boolean> userHighlightsNewStatements = new HashMap<>();
            // A set, so the obsolete-advice cleanup runs once per account even when several
            // statements or pages belong to it.
            final Set<Account> accounts = new HashSet<>();
            // A null collection is skipped, so callers may pass null for either argument.
            if (newStatements != null) {
                for (final CmStatement statement : newStatements) {
                    for (final User user : getUsersToSetStatementsCheckedFor(statement.getAccount().getBank(), userHighlightsNewStatements, onlyForActiveUsers)) {
                        CmCheck.setChecked(user, statement, true);
                    }
                    accounts.add(statement.getAccount());
                }
            }
            if (newPages != null) {
                for (final CmPage page : newPages) {
                    // A page's bank is reached through its statement and account.
                    for (final User user : getUsersToSetStatementsCheckedFor(page.getStatement().getAccount().getBank(), userHighlightsNewStatements, onlyForActiveUsers)) {
                        CmCheck.setChecked(user, page, true);
                    }
                    accounts.add(page.getStatement().getAccount());
                }
            }
            for (final Account account : accounts) {
                // Asks ValueBalanceCalculator for obsolete advice ids based on the account's
                // newest statement, with null as the second lookup argument. It then deletes the
                // check entries for each of those ids.
                for (final Integer obsoleteAdviceId : ValueBalanceCalculator.getObsoleteAdviceIds(account, CmStatement.findNewestStatement(account, null))) {
                    CmCheck.deleteByStatement(obsoleteAdviceId);
                }
            }
            transaction.commit();
        }
    }

    /**
     * Returns the users of the bank whose HIGHLIGHT_NEW_STATEMENTS preference is anything other
     * than "NONE". An unset preference also counts as highlighting, because "NONE".equals(null) is
     * false. Preferences are looked up through the shared map and added to it as needed.
     */
    private static Set<User> getUsersToSetStatementsCheckedFor(BankSettings bankSettings, Map<User, Boolean> userHighlightsNewStatements, boolean onlyForActiveUsers) {
        // When onlyForActiveUsers is true, only active bank users are considered; otherwise all
        // bank users of the bank are.
        final List<BankUser> bankUsers = onlyForActiveUsers ? BankUser.findActiveBankUsersForBank(bankSettings) : BankUser.findAllBankUsersForBank(bankSettings);
        final Set<User> result = new HashSet<>();
        for (final BankUser bankUser : bankUsers) {
            if (!userHighlightsNewStatements.containsKey(bankUser.getUser())) {
                final DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, bankUser.getUser());
                userHighlightsNewStatements.put(bankUser.getUser(), !"NONE".equals(store.getString(CmPreferenceConstants.HIGHLIGHT_NEW_STATEMENTS)));
            }
            // The key was put just above if it was missing, so the unboxed value is never null
            // here.
            if (userHighlightsNewStatements.get(bankUser.getUser())) {
                result.add(bankUser.getUser());
            }
        }
        return result;
    }
    
    public CmCheckReporter(CmReporter.Mode mode, BLLogger logger, EncryptData encrypt, User user, List<StatementBookingReportHandler> reportHandlers) {
        super(mode, logger, encrypt, user, reportHandlers);
    }
    
    public CmCheckReporter(CmReporter.Mode mode, String format, BLLogger logger, EncryptData encrypt, User user, List<StatementBookingReportHandler> reportHandlers) {
        super(mode, format, logger, encrypt, user, reportHandlers);
    }

    private void checkNewStatements() {
        if (!doCheckNewStatements) {
            return;
        }
        // MIGRATE runs never mark anything, even with the flag on.
        if (!CmReporter.Mode.MIGRATE.equals(mode)) {
            CmCheckReporter.markNewStatements(newStatements, newPages, true);
        }
    }
    
    /**
     * This and the following five hooks (fetched or imported statements, advices and DTI files)
     * all apply the same marking logic.
     */
    protected void newStatementsFetched() {
        checkNewStatements();
    }
    
    protected void newStatementsImported() {
        checkNewStatements();
    }
    
    protected void newAdvicesFetched() {
        checkNewStatements();
    }
    
    protected void newAdvicesImported() {
        checkNewStatements();
    }

    protected void newDtiFilesFetched() {
        checkNewStatements();
    }

    protected void newDtiFilesImported() {
        checkNewStatements();
    }
    
    public boolean isDoCheckNewStatements() {
        return doCheckNewStatements;
    }
    
    public void setDoCheckNewStatements(boolean doCheckNewStatements) {
        this.doCheckNewStatements = doCheckNewStatements;
    }

}

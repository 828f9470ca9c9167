/*
 * Builds one shared logger that writes messages tagged with the user and the account, limited to
 * the accounts named in the CM_LOGGER database preference. createCmLogger reads that preference:
 * the value "ALL_ACCOUNTS" covers every account, and any other value is read as a comma-separated
 * list of account ids. getCmLogger returns whatever instance was last created, or null if none has
 * been. Before logging, callers use contains to ask whether an account is covered. The log methods
 * themselves log every call without checking.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.util.BLLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class CmLogger {

    /**
     * Set only by createCmLogger. It stays null until a preference value produces a logger, and
     * each later successful call replaces it.
     */
    private static CmLogger myInstance;

    private final BLLogger logger;

    private final User user;

    /**
     * Null stands for all accounts; contains and the constructor's startup logging both treat null
     * that way.
     */
    private final Set<Account> accounts;

    private CmLogger(BLLogger logger, Set<Account> accounts, User user) {
        this.logger = logger;
        this.accounts = accounts;
        this.user = user;

        if (this.accounts == null) {
            this.logger.logInfo("Created CmLogger for ALL accounts for user " + user.getName());
        } else {
            this.logger.logInfo("Created CmLogger for " + accounts.size() + " accounts for user " + user.getName());
            for (Account account : accounts) {
                this.logger.logInfo(getAccountInfo(account).toString());
            }
        }
    }

    public boolean contains(Account account) {
        // Returns true for every account when the set is null, otherwise only for accounts that
        // compare equal to a set member.
        return (accounts == null) || accounts.contains(account);
    }

    private StringBuilder getAccountInfo(Account account) {
        // Builds a prefix such as "CmLogger. User 'u' Account with id=7 name='n'
        // cmIdentification=... type=...   ", ending in three spaces. Each log method appends its
        // message to this prefix.
        return new StringBuilder("CmLogger. User '" + user.getName() + "' Account with id=").append(account.getId()).append(" name='").append(account.getName()).append("' cmIdentification=")
                .append(account.getCmIdentification()).append(" type=" + account.getType()).append("   ");
    }

    public void logInfo(Account account, String message) {
        logger.logInfo(getAccountInfo(account).append(message).toString());
    }

    public void logWarning(Account account, String message) {
        logger.logWarning(getAccountInfo(account).append(message).toString());
    }

    public void logWarning(Account account, String message, Throwable t) {
        logger.logWarning(getAccountInfo(account).append(message).toString(), t);
    }

    public void logError(Account account, String message) {
        logger.logError(getAccountInfo(account).append(message).toString());
    }

    public void logError(Account account, String message, Throwable t) {
        logger.logError(getAccountInfo(account).append(message).toString(), t);
    }

    public static void createCmLogger(BLLogger logger, User user) {
        String prefValue = new DatabasePreferenceStore(Preference.ApplicationId.CM, null).getString(CmPreferenceConstants.CM_LOGGER);
        if (prefValue != null) {
            if ("ALL_ACCOUNTS".equals(prefValue)) {
                myInstance = new CmLogger(logger, null, user);
            } else {
                // An unparsable token is logged as an error and skipped, while an id that finds no
                // account is skipped silently. For example, "12,abc,40" keeps accounts 12 and 40
                // if both exist.
                StringTokenizer st = new StringTokenizer(prefValue, ",");
                Set<Account> accounts = new HashSet<Account>();
                while (st.hasMoreTokens()) {
                    try {
                        int accountId = Integer.parseInt(st.nextToken());
                        Account account = Account.findById(accountId);
                        if (account != null) {
                            accounts.add(account);
                        }
                    } catch (Exception e) {
                        logger.logError("getCmLogger: Unexpected accountId in " + prefValue, e);
                    }
                }
                // If no account was found, nothing is assigned, so an earlier instance (or null)
                // remains in place.
                if (accounts.size() > 0) {
                    myInstance = new CmLogger(logger, accounts, user);
                } else {
                    logger.logError("getCmLogger: No accounts found, no logger instance created.");
                }
            }
        }
    }

    public static CmLogger getCmLogger() {
        return myInstance;
    }

}

/*
 * Imports DTAZV payment records from a stream and hands each accepted transaction to a subclass,
 * which creates the payment. readFrom first loads the user's German accounts into the inherited
 * accounts field. It then reads payments one by one and splits each into single-transaction
 * payments. It maps the originator account to a bank, either directly or through a replacement
 * account chosen by the subclass. Transactions with an unknown originator or recipient, or without
 * permission for the account or order type, are skipped. Each skip is recorded as an ignored
 * payment with a localized reason, plus a log line.
 */
package de.garvovio.banking.dta.api;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.PermissionsLoader;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PaymentImportHandler;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.format.dta.DTAReader;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.dta.DTAZVTransaction;
import de.garvovio.util.BLLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class DtazvImportHandler extends PaymentImportHandler {

    /**
     * Creates a new instance.
     * 
     * @param logger
     *            logger for logging info, error and warning messages
     */
    public DtazvImportHandler(BLLogger logger) {
        super(logger, Locale.getDefault());
    }

    /**
     * Creates a new instance.
     * 
     * @param logger
     *            logger for logging info, error and warning messages
     * @param locale
     *            locale for loading translations
     */
    public DtazvImportHandler(BLLogger logger, Locale locale) {
        super(logger, locale);
    }

    /**
     * Reads the DTAZV records from the stream and creates the payments.
     * 
     * @param inputStream
     *            stream containing DTAZV records
     * @param bankSettings
     *            the bank used for loading the accounts and checking permissions
     * @param pmtType
     *            the payment transfer type
     * @param user
     *            the user to which account the DTAZV is to be imported.
     * @throws IOException
     *             if the DTA stream could not be read
     */
    public void readFrom(InputStream inputStream, BankSettings bankSettings, PaymentTransferType.PmtType pmtType, User user) throws IOException {
        // Accounts are loaded before reading because getBank searches them. German accounts are
        // requested since getBank compares bank code and account number.
        accounts = loadAccounts(user, bankSettings, pmtType, PermissionsLoader.AccountType.GERMAN);
        // Read once per import. When true, the recipient existence checks below are skipped for
        // every transaction.
        boolean allowUnrestrictedRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(user);
        DTAReader reader = new DTAReader(inputStream);
        DTAZVPayment payment = null;
        do {
            // A null result means no further payment is in the stream and ends the import.
            payment = DTAZVPayment.readFrom(reader);
            if (payment == null) {
                break;
            }
            // split DTAZVPayment into 1 Payment-entry-DTAZVPayments
            List<DTAZVTransaction> transactions = new ArrayList<DTAZVTransaction>(payment.getTransactions());
            for (DTAZVTransaction transaction : transactions) {
                // The same payment object is reused and holds exactly one transaction before each
                // createPayment call. For example, a payment with three transactions leads to up
                // to three calls that share the same header data.
                payment.getTransactions().clear();
                payment.getTransactions().add(transaction);
                // getBank may rewrite the transaction's bank code, account and currency to those
                // of a replacement account. The permission lookup below then uses the replacement
                // values.
                BankSettings bank = getBank(transaction, accounts);
                if (bank == null) {
                    addIgnoredPayment(BankingApiMessages.getString(locale, "GeneralMessages.unknownOriginatorAccount",
                            payment.getBlz() + "/" + transaction.getAccount()));
                    logger.logInfo("Did not find originator account " + payment.getBlz() + "/" + transaction.getAccount()
                            + ", payment is ignored in DTAZV import!");
                } else {
                    // The preference is read per transaction from the tenant of the matched bank,
                    // so transactions in one import can differ in whether permissions are checked.
                    boolean doPermissionCheck = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user, bank.getTenant())
                            .getBoolean(PreferenceConstants.CHECK_PERMISSION_FOR_PAYMENT_RECORDING);
                    if (!allowUnrestrictedRecipientRecording) {
                        // A cheque transaction must have a known cheque recipient. If it does, it
                        // still has to pass the general recipient check below.
                        if (DtazvApi.isChequePaymentType(Byte.toString(transaction.getPaymentType()))
                                && !DtazvApi.chequeRecipientExists(transaction.getRecipient(), bank.getTenant())) {
                            addIgnoredPayment(BankingApiMessages.getString(locale, "GeneralMessages.unknownRecipient",
                                    transaction.getRecipient()));
                            logger.logInfo("Ignored DTAZV payment as the recipient " + transaction.getRecipient() + "is unknown!");
                            continue;
                        }
                        // getIban strips a leading slash before the lookup.
                        if (!DtazvApi.recipientExists(transaction.getRecipient(), getIban(transaction), transaction.getBic(), bank.getTenant())) {
                            addIgnoredPayment(BankingApiMessages.getString(locale, "GeneralMessages.unknownRecipient",
                                    transaction.getRecipient()));
                            logger.logInfo("Ignored DTAZV payment as the recipient " + transaction.getRecipient() + "is unknown!");
                            continue;
                        }
                    }
                    // The check uses the bankSettings argument rather than the bank matched by
                    // getBank. It is skipped entirely when that argument is null.
                    if (doPermissionCheck && bankSettings != null) {
                        Account originatorAccount = Account.findGermanAccount(bankSettings, String.valueOf(transaction.getBlz()), String
                                .valueOf(transaction.getAccount()), transaction.getAccountCurrency());
                        String orderType;
                        // H005 and newer protocols identify the order by BTF, and older ones by
                        // order type. The chosen string is both checked and named in the skip
                        // message.
                        if (BankUtils.isProtocolH005OrNewer(bankSettings.getProtocolVersion())) {
                            orderType = SendParameters.getBTF(bankSettings, pmtType);
                        } else {
                            orderType = SendParameters.getOrderType(bankSettings, pmtType);
                        }
                        // A missing originator account counts as no permission. Otherwise the
                        // transaction passes only if the user holds the order type for that
                        // account.
                        if ((originatorAccount == null)
                                || new PermissionsLoader(user).getAccountOrderTypes(originatorAccount, new String[] { orderType }).isEmpty()) {
                            logger.logInfo("No permission for originator account " + payment.getBlz() + "/" + transaction.getAccount()
                                    + " or for order type " + orderType);
                            addIgnoredPayment(BankingApiMessages.getString(locale, "GeneralMessages.noPermissionForAccountOrOrderType",
                                    orderType, payment.getBlz() + "/" + transaction.getAccount()));
                            continue;
                        }
                    }
                    // Reached only after all checks pass. The payment here contains just the
                    // current transaction.
                    createPayment(bank, pmtType, payment);
                }
            }
        } while (payment != null);
    }

    /**
     * Called once per accepted transaction, with the payment reduced to that single transaction
     * and the bank matched for its originator account.
     */
    protected abstract void createPayment(BankSettings bankSettings, PaymentTransferType.PmtType pmtType, DTAZVPayment payment);

    /**
     * Consulted by getBank only when no loaded account matches the transaction's bank code and
     * account number. A non-null result must carry a numeric German bank code and account number,
     * because getBank parses both.
     */
    protected abstract Account checkForReplaceAccount(List<Account> accounts, int blz, long accountNumber);

    protected abstract void handleException(Exception ex);

    /**
     * searches all BankSettings-objects for an originating account and returns the BankSettings-object with the account
     * 
     * @param tx
     *            the transaction with the originator account
     * @param accounts
     *            the accounts to search
     * @return the bank of the matching or replacing account, or null if none is found
     */
    private BankSettings getBank(DTAZVTransaction tx, List<Account> accounts) {
        for (Account account : accounts) {
            // Accounts with an empty German account number or bank code are skipped. The rest are
            // compared numerically, so leading zeros do not matter: "0012345" matches account
            // 12345.
            if (account.getGermanAccountNumber() != null && account.getGermanAccountNumber().length() > 0
                    && account.getGermanBankCode() != null && account.getGermanBankCode().length() > 0
                    && Long.parseLong(account.getGermanAccountNumber()) == tx.getAccount()
                    && Integer.parseInt(account.getGermanBankCode()) == tx.getBlz()) {
                // The first matching account wins, and any later account with the same numbers is
                // not considered.
                return account.getBank();
            }
        }
        Account replaceAccount = checkForReplaceAccount(accounts, tx.getBlz(), tx.getAccount());
        if (replaceAccount != null) {
            // The transaction is changed in place, so the payment handed to createPayment carries
            // the replacement account's bank code, number and currency.
            tx.setBlz(Integer.parseInt(replaceAccount.getGermanBankCode()));
            tx.setAccount(Long.parseLong(replaceAccount.getGermanAccountNumber()));
            tx.setAccountCurrency(replaceAccount.getCurrency());
            return replaceAccount.getBank();
        }
        return null;
    }

    /**
     * returns the IBAN without a leading "/"
     * 
     * @param transaction
     *            the transaction
     * @return the IBAN, or null if there is none
     */
    private String getIban(DTAZVTransaction transaction) {
        // Example: "/ABC123" becomes "ABC123". An empty IBAN is returned unchanged, and a null
        // transaction or IBAN gives null.
        if (transaction != null && transaction.getIban() != null) {
            if (!transaction.getIban().isEmpty() && transaction.getIban().charAt(0) == '/') {
                return transaction.getIban().substring(1);
            }
            return transaction.getIban();
        }
        return null;
    }

}

/*
 * Imports MT101 payments. readFrom first loads the user's accounts for the bank and payment type,
 * then parses the stream into logical files and visits each payment. A payment's ordering account
 * is looked up among those accounts. Failing that, the subclass may name a replacement, whose IBAN
 * or account number and BIC are written into the payment. Payments still without an account are
 * logged and added as ignored. The others go to createPayment with the bank of their account.
 */
package de.garvovio.banking.mt101.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.PermissionsLoader;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PaymentImportHandler;
import de.garvovio.format.swift.ParseException;
import de.garvovio.format.swift.mt101.MT101Extractor;
import de.garvovio.format.swift.mt101.MT101LogicalFile;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.util.BLLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Imports payments from MT101 files: each payment whose ordering account is an account of the
 * user is passed to {@link #createPayment}; the others are noted as ignored.
 */
public abstract class MT101PaymentImportHandler extends PaymentImportHandler {

   public MT101PaymentImportHandler(BLLogger logger, Locale locale) {
      super(logger, locale);
   }

   protected abstract void createPayment(BankSettings bankSettings, PaymentTransferType.PmtType pmtType, MT101PaymentData payment);

   /**
    * @return an account to use instead of the unknown ordering account, null for none
    */
   protected abstract Account checkForReplaceAccount(List<Account> accounts, String bic, String accountNumber);

   /**
    * Reads the MT101 file and imports its payments.
    *
    * @throws IOException if the file can not be read or is no MT101 file
    */
   public void readFrom(InputStream in, BankSettings bank, PaymentTransferType.PmtType pmtType, User user) throws IOException {
      // Must run before the loop: findAccount reads this accounts field.
      accounts = loadAccounts(user, bank, pmtType, PermissionsLoader.AccountType.IBAN_OR_NAT_ACC_NUMBER_AND_BIC);
      List<MT101LogicalFile> logicalFiles;
      try {
         // A parse failure is rethrown as IOException with the same message and the cause.
         logicalFiles = new MT101Extractor().getLogicalFiles(in);
      } catch (ParseException e) {
         throw new IOException(e.getMessage(), e);
      }
      for (MT101LogicalFile logicalFile : logicalFiles) {
         for (MT101PaymentData payment : logicalFile.getPayments()) {
            Account account = findAccount(payment);
            if (account == null) {
               account = checkForReplaceAccount(accounts, payment.getOriginatorBic(), payment.getOriginatorAccount());
               if (account != null) {
                  // The replacement's IBAN is preferred, falling back to its national number. The
                  // BIC is overwritten too, so createPayment sees the replacement's data.
                  payment.setOriginatorAccount(account.getIban() != null ? account.getIban() : account.getNationalAccountNumber());
                  payment.setOriginatorBic(account.getBic());
               }
            }
            if (account == null) {
               logger.logInfo("Originator account not found: " + payment.getOriginatorAccount());
               // The message names the payment's own account, since no replacement was written.
               addIgnoredPayment(BankingApiMessages.getString(locale, "GeneralMessages.unknownOriginatorAccount", payment.getOriginatorAccount()));
               continue;
            }
            // Uses the bank of the matched account, not the bank passed to readFrom.
            createPayment(account.getBank(), pmtType, payment);
         }
      }
   }

   /**
    * Removes spaces from the payment's account, e.g. "DE12 3456" → "DE123456", and returns the
    * first account that matches. An IBAN match is enough. A national-number match also needs the
    * payment's BIC to be null or equal to the account's BIC. Returns null when there are no
    * accounts or no ordering account.
    */
   private Account findAccount(MT101PaymentData payment) {
      if (accounts == null || payment.getOriginatorAccount() == null) {
         return null;
      }
      String number = payment.getOriginatorAccount().replace(" ", "");
      for (Account account : accounts) {
         if (number.equals(account.getIban()) || (number.equals(account.getNationalAccountNumber())
               && (payment.getOriginatorBic() == null || payment.getOriginatorBic().equals(account.getBic())))) {
            return account;
         }
      }
      return null;
   }
}

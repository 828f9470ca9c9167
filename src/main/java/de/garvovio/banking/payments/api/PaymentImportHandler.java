package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.PermissionsLoader;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.util.BLLogger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Base of the imports of payment files: the originator accounts the user may use and the count of
 * the payments that were left out.
 */
public abstract class PaymentImportHandler {

   protected final BLLogger logger;
   protected final Locale locale;
   /** whether the recipients of the payments are imported as well */
   protected final boolean importRecipient;
   /** the accounts the payments may be paid from */
   protected List<Account> accounts;

   private final List<String> ignoredPayments = new ArrayList<String>();

   protected PaymentImportHandler(BLLogger logger, Locale locale) {
      this(logger, locale, true);
   }

   protected PaymentImportHandler(BLLogger logger, Locale locale, boolean importRecipient) {
      this.logger = logger;
      this.locale = locale != null ? locale : Locale.getDefault();
      this.importRecipient = importRecipient;
   }

   /**
    * Notes a payment of the file that is not imported.
    *
    * @param message why the payment is left out
    */
   protected void addIgnoredPayment(String message) {
      ignoredPayments.add(message);
   }

   /**
    * Loads the accounts of the user that may send payments of the type: the accounts with the
    * permission for the order type (or BTF) of the payment type at the bank, or at any of the
    * user's banks if no bank is given.
    */
   protected List<Account> loadAccounts(User user, BankSettings bank, PaymentTransferType.PmtType pmtType,
         PermissionsLoader.AccountType accountType) {
      List<BankSettings> banks = new ArrayList<BankSettings>();
      if (bank != null) {
         banks.add(bank);
      } else {
         banks.addAll(BankSettings.findBanksForUser(user));
      }
      Set<Account> result = new LinkedHashSet<Account>();
      PermissionsLoader loader = new PermissionsLoader(user);
      for (BankSettings b : banks) {
         Set<String> orderTypes = new LinkedHashSet<String>();
         String orderType = SendParameters.getOrderType(b, pmtType);
         if (orderType != null) {
            orderTypes.add(orderType);
         }
         String btf = SendParameters.getBTF(b, pmtType);
         if (btf != null) {
            orderTypes.add(btf);
         }
         if (orderTypes.isEmpty()) {
            continue;
         }
         for (Account account : loader.loadAccounts(orderTypes.toArray(new String[0]), accountType)) {
            if (account.getBank() != null && account.getBank().equals(b)) {
               result.add(account);
            }
         }
      }
      return new ArrayList<Account>(result);
   }
}

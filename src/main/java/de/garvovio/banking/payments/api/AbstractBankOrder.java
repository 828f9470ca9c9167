package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.DisplayMessageAndDigest;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.util.PaymentUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An order that is to be sent to a bank: the bank, the order type (or BTF), the payment type and
 * the size of the order file. The display message (what the signer sees and signs) is created
 * once, on first use.
 */
public abstract class AbstractBankOrder {

   protected final BankSettings bank;
   protected String orderType;
   private final PaymentTransferType.PmtType pmtType;
   private final long orderFileSize;
   private DisplayMessageAndDigest displayMessage;

   protected AbstractBankOrder(BankSettings bank, String orderType, long orderFileSize) {
      this.bank = bank;
      this.orderType = orderType;
      this.pmtType = SendParameters.getPmtType(bank, orderType);
      this.orderFileSize = orderFileSize;
   }

   /**
    * An order for payments of a type; the order type (or the BTF for EBICS 3.0 banks) is the one
    * the bank uses for that payment type.
    */
   protected AbstractBankOrder(BankSettings bank, PaymentTransferType.PmtType pmtType, long orderFileSize) {
      this.bank = bank;
      this.pmtType = pmtType;
      this.orderType = BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()) ? SendParameters.getBTF(bank, pmtType)
            : SendParameters.getOrderType(bank, pmtType);
      this.orderFileSize = orderFileSize;
   }

   /**
    * Creates an empty file for the data of an order in the temporary directory.
    *
    * @param bankKey a unique key of the bank
    * @param orderType the order type
    * @param suffix the file name suffix, null for ".tmp"
    */
   public static File createOrderFile(String bankKey, String orderType, String suffix) throws IOException {
      String prefix = ("order_" + bankKey + "_" + orderType + "_").replaceAll("[^A-Za-z0-9_.-]", "_");
      File file = File.createTempFile(prefix, suffix);
      file.deleteOnExit();
      return file;
   }

   /**
    * The extension of a file of an order: "xml" for SEPA (pain.001, pain.008) and other ISO 20022
    * orders, "dta" for DTAZV, "txt" for MT101, "zip" for zipped orders, else "dat".
    *
    * @param fileType the order type, file format or BTF of the order
    */
   public static String getFileExtension(String fileType) {
      if (fileType == null || fileType.isEmpty()) {
         return "dat";
      }
      String type = fileType.toUpperCase(Locale.ROOT);
      if (type.contains("ZIP")) {
         return "zip";
      }
      PaymentTransferType.PmtType pmtType = SendParameters.getPmtTypeFromHandlerKey(fileType);
      if (pmtType == PaymentTransferType.PmtType.DTAZV_TRANSFER || type.contains("DTAZV")) {
         return "dta";
      }
      if ((pmtType != null && pmtType.getFormatType() == PaymentTransferType.FormatType.mt101) || type.contains("MT101")) {
         return "txt";
      }
      if ((pmtType != null && pmtType.getFormatType() != null) || type.contains("PAIN") || type.contains("CAMT") || type.contains("XML")) {
         return "xml";
      }
      return "dat";
   }

   /**
    * Creates the display message and the digests of the order file.
    */
   protected abstract DisplayMessageAndDigest generateDisplayMessage() throws DisplayFileException, KnownFormatException, IOException;

   /**
    * @return the display message of the order, created on the first call
    */
   public DisplayMessageAndDigest getDisplayMessage() throws DisplayFileException, KnownFormatException, IOException {
      if (displayMessage == null) {
         displayMessage = generateDisplayMessage();
      }
      return displayMessage;
   }

   public BankSettings getBank() {
      return bank;
   }

   public String getOrderType() {
      return orderType;
   }

   public void setOrderType(String orderType) {
      this.orderType = orderType;
   }

   /**
    * @return the payment type, for an order built from a file the one its order type (or BTF) is
    *         sent with, null if no payment type is sent with it
    */
   public PaymentTransferType.PmtType getPmtType() {
      return pmtType;
   }

   public long getOrderFileSize() {
      return orderFileSize;
   }

   /**
    * Checks the amounts of the order against the limits the bank gives the bank user for its order
    * type (the maximum amounts of the user's permissions): a permission for an account limits the
    * sum of the payments from that account, a permission without account the sum of the order.
    * Limits in another currency than the amounts are not checked.
    *
    * @param accountAmounts the sums of the payments per originator account, in the account's
    *           currency
    * @param totalAmount the sum of the order
    * @param currency the currency of all payments, "" if they differ
    * @param messages receives a text for each limit exceeded
    */
   protected void doLimitCheck(BankUser bankUser, Map<Account, BigDecimal> accountAmounts, BigDecimal totalAmount, String currency,
         List<String> messages, Locale locale) {
      if (bankUser == null || orderType == null) {
         return;
      }
      for (UserPermission permission : UserPermission.findByBankUser(bankUser).findList()) {
         BigDecimal max = permission.getMaxAmount();
         if (max == null || permission.getOrderType() == null || !(orderType.equals(permission.getOrderType().getOrderType())
               || orderType.equals(permission.getOrderType().getGeneralizedOrderType()))) {
            continue;
         }
         String maxCurrency = permission.getMaxAmountCurrency();
         if (permission.getAccountPermission() == null) {
            if (currency != null && !currency.isEmpty() && (maxCurrency == null || maxCurrency.equals(currency)) && totalAmount.compareTo(max) > 0) {
               messages.add(PaymentApiMessages.getString(locale, "LimitCheck.orderLimitExceeded", PaymentUtils.formatAmount(totalAmount, null, locale),
                     currency, PaymentUtils.formatAmount(max, null, locale)));
            }
         } else {
            Account account = permission.getAccountPermission().getAccount();
            BigDecimal amount = account != null ? accountAmounts.get(account) : null;
            if (amount != null && (maxCurrency == null || maxCurrency.equals(account.getCurrency())) && amount.compareTo(max) > 0) {
               messages.add(PaymentApiMessages.getString(locale, "LimitCheck.accountLimitExceeded", account.getIban() != null ? account.getIban()
                     : account.getNationalAccountNumber(), PaymentUtils.formatAmount(amount, null, locale), account.getCurrency(),
                     PaymentUtils.formatAmount(max, null, locale)));
            }
         }
      }
   }
}

package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.DisplayMessageAndDigest;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentTransferType;

import java.io.File;
import java.io.IOException;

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
      this.pmtType = null;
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
    * @return the payment type, null for an order that was not created from payments
    */
   public PaymentTransferType.PmtType getPmtType() {
      return pmtType;
   }

   public long getOrderFileSize() {
      return orderFileSize;
   }
}

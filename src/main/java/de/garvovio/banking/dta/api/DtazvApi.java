package de.garvovio.banking.dta.api;

import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.payments.api.AbstractBankOrder;
import de.garvovio.banking.payments.api.BankOrderCallback;
import de.garvovio.banking.payments.api.BankOrderPayment;
import de.garvovio.format.dta.DTAWriter;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.dta.DTAZVTransaction;
import de.garvovio.io.CountingFilterOutputStream;
import de.garvovio.util.StringUtils;
import de.garvovio.util.SystemUtils;
import de.garvovio.zkasecurity.InvalidPasswordException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DTAZV (foreign) payments: their payment and order types, the checks of their recipients and the
 * order files for the banks.
 */
public class DtazvApi {

   /** Order types of DTAZV files (EBICS) */
   public static final String[] ORDER_TYPES = { "AZV", "AZ1" };

   public static PaymentTransferType.PmtType getPmtType() {
      return PaymentTransferType.PmtType.DTAZV_TRANSFER;
   }

   public static boolean isDtazvPmtType(PaymentTransferType.PmtType pmtType) {
      return pmtType == PaymentTransferType.PmtType.DTAZV_TRANSFER;
   }

   public static boolean isDtazvOrderType(String orderType) {
      return StringUtils.isContainedInArray(orderType, ORDER_TYPES);
   }

   /**
    * @return true if the payment type (Zahlungsart code) sends a cheque
    */
   public static boolean isChequePaymentType(String paymentType) {
      return de.garvovio.format.dta.DtazvApi.isChequePaymentType(paymentType);
   }

   /**
    * @return true if a DTAZV recipient of the name, account and bank code exists in the tenant
    */
   public static boolean recipientExists(String name, String account, String bankCode, Tenant tenant) {
      return PaymentRecipient.findRecipientByAccountInfo(PaymentType.DTAZV, name, account, bankCode, tenant) != null;
   }

   /**
    * @return true if a DTAZV recipient of the name exists in the tenant (cheques have no account)
    */
   public static boolean chequeRecipientExists(String name, Tenant tenant) {
      List<PaymentRecipient> recipients = PaymentRecipient.findRecipientByName(Collections.singletonList(PaymentType.DTAZV), name, tenant);
      return recipients != null && !recipients.isEmpty();
   }

   /**
    * Writes the payments into one DTAZV order file, one DTAZV file (records Q to Z) per ordering
    * account and execution date, and creates its bank order.
    *
    * @return the order with its open payments, empty if there are no payments
    */
   public static <T extends AbstractBankOrder> Map<T, List<OpenPayment>> createBankOrder(BankUser bankUser, String orderType,
         Iterator<BankOrderPayment<DTAZVPayment>> payments, BankOrderCallback<T> callback)
         throws InvalidPasswordException, KnownFormatException, DisplayFileException, IOException {
      Map<String, DTAZVPayment> files = new LinkedHashMap<String, DTAZVPayment>();
      List<OpenPayment> openPayments = new ArrayList<OpenPayment>();
      while (payments.hasNext()) {
         BankOrderPayment<DTAZVPayment> payment = payments.next();
         if (payment == null) {
            continue;
         }
         openPayments.add(payment.getOpenPayment());
         DTAZVPayment data = payment.getPaymentData();
         String key = data.getBlz() + "/" + data.getCustomerNumber() + "/" + data.getExecutionDate();
         DTAZVPayment file = files.get(key);
         if (file == null) {
            file = new DTAZVPayment();
            file.setBlz(data.getBlz());
            file.setCustomerNumber(data.getCustomerNumber());
            file.setOriginator(data.getOriginator());
            file.setOriginator2(data.getOriginator2());
            file.setOriginator3(data.getOriginator3());
            file.setOriginator4(data.getOriginator4());
            file.setExecutionDate(data.getExecutionDate());
            file.setCountryCode(data.getCountryCode());
            file.setCompanyCode(data.getCompanyCode());
            file.setCreationDate(new Date());
            file.setSequentialNumber(files.size() + 1);
            files.put(key, file);
         }
         for (DTAZVTransaction transaction : data.getTransactions()) {
            file.getTransactions().add(transaction);
         }
      }
      if (files.isEmpty()) {
         return Collections.emptyMap();
      }
      BankSettings bank = bankUser.getBank();
      File orderFile = AbstractBankOrder.createOrderFile(bank.getUniqueKey(), orderType, null);
      CountingFilterOutputStream out = null;
      try {
         out = new CountingFilterOutputStream(EncryptData.getInstance().openOutputStream(orderFile));
         DTAWriter writer = new DTAWriter(out);
         for (DTAZVPayment file : files.values()) {
            file.writeTo(writer);
         }
      } finally {
         SystemUtils.close(out);
      }
      Map<T, List<OpenPayment>> result = new LinkedHashMap<T, List<OpenPayment>>();
      result.put(callback.createBankOrder(bank, getPmtType(), orderType, orderFile, out.getWritten()), openPayments);
      return result;
   }
}

package de.garvovio.banking.sepa.api;

import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.sepa.SepaSchemeHandler;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.payments.api.AbstractBankOrder;
import de.garvovio.banking.payments.api.BankOrderCallback;
import de.garvovio.banking.payments.api.BankOrderPayment;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.format.sepa.SEPALocalInstrument;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAServiceLevel;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.format.sepa.SepaCountry;
import de.garvovio.io.CountingFilterOutputStream;
import de.garvovio.util.StringUtils;
import de.garvovio.util.SystemUtils;
import de.garvovio.zkasecurity.InvalidPasswordException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * SEPA payments: the payment types and order types, the order files for the banks and the checks
 * before sending.
 */
public class SepaApi {

   /** Creates the message id of a SEPA file; set by a branding that needs its own ids. */
   public interface MessageIdGenerator {
      String generate(BankUser bankUser, String orderType);
   }

   /** Order types of SEPA credit transfers */
   public static final String[] CREDIT_ORDER_TYPES = { "CCT", "CCC", "CCU", "CIP", "CCS", "XCT", "AXZ" };

   /** Order types of SEPA direct debits */
   public static final String[] DEBIT_ORDER_TYPES = { "CDD", "CDB", "CD1", "CDC", "C1C", "CBC", "CDS", "XDD" };

   /** Order types of SEPA instant credit transfers */
   private static final String[] INSTANT_ORDER_TYPES = { "CIP", "CIZ" };

   /** Order types of SEPA express (urgent) credit transfers */
   private static final String[] EXPRESS_ORDER_TYPES = { "CCU", "XCU" };

   /** the default lead time of direct debits in business days */
   private static final int DEFAULT_LEAD_TIME_FOR_DEBITS = 1;

   /** null for the default message ids */
   public static MessageIdGenerator messageIdGenerator = null;

   public static boolean isCreditPmtType(PmtType pmtType) {
      return pmtType != null && PaymentTransferType.FormatType.pain001.equals(pmtType.getFormatType());
   }

   public static boolean isDebitPmtType(PmtType pmtType) {
      return pmtType != null && PaymentTransferType.FormatType.pain008.equals(pmtType.getFormatType());
   }

   /**
    * @return true for the types of foreign credit transfers (non-SEPA or other currency)
    */
   public static boolean isForeignPayment(PmtType pmtType) {
      return pmtType == PmtType.SEPA_FOREIGN_TRANSFER || pmtType == PmtType.SEPA_URGENT_FOREIGN_TRANSFER
            || pmtType == PmtType.SEPA_FOREIGN_CHEQUE || pmtType == PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER
            || pmtType == PmtType.SEPA_NON_SEPA_COUNTRY_TRANSFER || pmtType == PmtType.AUSTRIAN_FOREIGN;
   }

   public static boolean isUrgent(PmtType pmtType) {
      return pmtType == PmtType.SEPA_URGENT_TRANSFER || pmtType == PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER
            || pmtType == PmtType.SEPA_URGENT_FOREIGN_TRANSFER || pmtType == PmtType.AUSTRIAN_URGENT_TAX_PAYMENT;
   }

   public static boolean isInstantCreditPaymentType(PmtType pmtType) {
      return pmtType == PmtType.SEPA_INSTANT_TRANSFER;
   }

   public static boolean isChequePayment(PmtType pmtType) {
      return pmtType == PmtType.SEPA_FOREIGN_CHEQUE || pmtType == PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE;
   }

   /**
    * @return true for the types of confidential (salary) credit transfers
    */
   public static boolean isSalaryPaymentType(PmtType pmtType) {
      return pmtType == PmtType.SEPA_CONFIDENTAL_TRANSFER || pmtType == PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER;
   }

   /** @param orderType an order type or the BTF that stands for it (EBICS 3.0) */
   public static boolean isCreditOrderType(String orderType) {
      return StringUtils.isContainedInArray(toOrderType(orderType), CREDIT_ORDER_TYPES);
   }

   /** @param orderType an order type or the BTF that stands for it (EBICS 3.0) */
   public static boolean isDebitOrderType(String orderType) {
      return StringUtils.isContainedInArray(toOrderType(orderType), DEBIT_ORDER_TYPES);
   }

   private static String toOrderType(String orderTypeOrBtf) {
      return BTFTranslator.isBTFString(orderTypeOrBtf) ? BTFTranslator.getSendOrderTypeFromBTF(orderTypeOrBtf) : orderTypeOrBtf;
   }

   public static boolean isInstantCreditPaymentOrderType(String orderType) {
      return StringUtils.isContainedInArray(orderType, INSTANT_ORDER_TYPES);
   }

   public static boolean isSEPAExpressPayment(String orderType) {
      return StringUtils.isContainedInArray(orderType, EXPRESS_ORDER_TYPES);
   }

   /**
    * @return the payment type of the payment for a bank of the country
    */
   public static PmtType getPmtType(SEPAPaymentData payment, String countryCode) {
      return getPmtType(payment, null, countryCode);
   }

   /**
    * @return the payment type of the payment; a special type (Austrian, Swiss, ...) given as default
    *         is kept if the payment is of its kind
    */
   public static PmtType getPmtType(SEPAPaymentData payment, PmtType defaultType) {
      return getPmtType(payment, defaultType, null);
   }

   /**
    * Derives the payment type from the payment: the debit scheme, instant, cheque, foreign and
    * urgent credit transfers, salary payments. A default type that can not be derived from the
    * data (Austrian and Swiss types) is kept if it is of the payment's kind.
    */
   public static PmtType getPmtType(SEPAPaymentData payment, PmtType defaultType, String countryCode) {
      boolean swiss = "CH".equals(countryCode);
      if (defaultType != null && isSpecialType(defaultType) && isCreditPmtType(defaultType) == payment.isCredit()) {
         return defaultType;
      }
      if (!payment.isCredit()) {
         if (SEPALocalInstrument.B2B.name().equals(payment.getDebitType())) {
            return swiss ? PmtType.SWISS_SEPA_B2B_DIRECT_DEBIT : PmtType.SEPA_B2B_DIRECT_DEBIT;
         }
         if (SEPALocalInstrument.COR1.name().equals(payment.getDebitType())) {
            return PmtType.SEPA_COR1_DIRECT_DEBIT;
         }
         return swiss ? PmtType.SWISS_SEPA_CORE_DIRECT_DEBIT : PmtType.SEPA_CORE_DIRECT_DEBIT;
      }
      boolean urgent = SEPAServiceLevel.URGP.name().equals(payment.getServiceLevel());
      if (payment.isInstantPayment()) {
         return PmtType.SEPA_INSTANT_TRANSFER;
      }
      if (payment.isChequePayment()) {
         return PmtType.SEPA_FOREIGN_CHEQUE;
      }
      if (payment.isForeignPayment()) {
         return PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER;
      }
      String serviceLevel = payment.getServiceLevel();
      boolean sepaCountry = payment.getRecipientIban() == null || payment.getRecipientIban().length() < 2
            || SepaCountry.isSepaCountry(payment.getRecipientIban().substring(0, 2));
      if ((serviceLevel != null && !SEPAServiceLevel.SEPA.name().equals(serviceLevel) && !urgent) || !sepaCountry) {
         return PmtType.SEPA_FOREIGN_TRANSFER;
      }
      if (urgent && isForeignPayment(defaultType)) {
         return PmtType.SEPA_URGENT_FOREIGN_TRANSFER;
      }
      if (SEPAUtil.isSalaryPayment(payment.getPaymentCategory(), payment.getPurposeCode())) {
         return urgent ? PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER : PmtType.SEPA_CONFIDENTAL_TRANSFER;
      }
      return urgent ? PmtType.SEPA_URGENT_TRANSFER : PmtType.SEPA_TRANSFER;
   }

   private static boolean isSpecialType(PmtType pmtType) {
      String name = pmtType.name();
      return name.startsWith("AUSTRIAN_") || name.startsWith("SWISS_") || pmtType == PmtType.SEPA_NON_SEPA_COUNTRY_TRANSFER;
   }

   /**
    * Reads all payments of a SEPA file; container files are accepted.
    *
    * @param isDebit true for a direct debit file
    */
   public static List<SEPAPaymentData> getPaymentData(boolean isDebit, InputStream in) throws IOException, SAXException {
      return isDebit ? GeneralSEPAExtractor.getDebitPayments(in, true) : GeneralSEPAExtractor.getPaymentsFromCCT(in, true);
   }

   /**
    * @return the reference of the payment within its file: its end-to-end id or, without one, the
    *         payment information id and its number
    */
   public static String getPaymentReference(SEPAPaymentData payment, int sequenceNumber) {
      String endToEndId = payment.getEndToEndId();
      if (endToEndId != null && !endToEndId.isEmpty() && !"NOTPROVIDED".equals(endToEndId)) {
         return endToEndId;
      }
      return (payment.getPmtInfId() != null ? payment.getPmtInfId() : payment.getMessageId()) + "/" + sequenceNumber;
   }

   /**
    * @return the lead time of direct debits of the bank in business days (1 if not set)
    */
   public static int getLeadTimeForDebits(PaymentProperties paymentProperties) {
      if (paymentProperties != null && paymentProperties.getSepaLeadTimeForDebits() != null) {
         return paymentProperties.getSepaLeadTimeForDebits();
      }
      return DEFAULT_LEAD_TIME_FOR_DEBITS;
   }

   /**
    * @return the version the bank takes for the payment, the default version if the bank has none
    */
   public static GeneralSEPAWriter.Version getSEPAVersionForPayment(SEPAPaymentData payment, BankSettings bank) {
      PmtType pmtType = getPmtType(payment, bank != null ? bank.getCountryCode() : null);
      GeneralSEPAWriter.Version version = SepaSchemeHandler.getSepaVersion(bank, pmtType);
      if (version == null) {
         if (!payment.isCredit()) {
            version = GeneralSEPAWriter.DEFAULT_DEBIT_VERSION;
         } else if (isForeignPayment(pmtType)) {
            version = GeneralSEPAWriter.DEFAULT_FOREIGN_VERSION;
         } else {
            version = GeneralSEPAWriter.DEFAULT_CREDIT_VERSION;
         }
      }
      return version;
   }

   /**
    * @return true if the payment needs the originator's address: the bank of the recipient or of the
    *         originator is in a SEPA country outside the EEA
    */
   public static boolean isOriginatorAddressMandatory(String originatorIban, String recipientIban) {
      return (recipientIban != null && recipientIban.length() >= 2
            && SepaCountry.isOriginatorAddressMandatory(recipientIban.substring(0, 2).toUpperCase()))
            || (originatorIban != null && originatorIban.length() >= 2
                  && SepaCountry.isOriginatorAddressMandatory(originatorIban.substring(0, 2).toUpperCase()));
   }

   /**
    * @return true if urgent Austrian tax payments can be sent from the account: an Austrian account
    *         at a bank that offers them
    */
   public static boolean isAustrianUrgentTaxOfficePaymentAllowed(Account account) {
      if (account == null || account.getIban() == null || !account.getIban().startsWith("AT")) {
         return false;
      }
      return SendParameters.getOrderType(account.getBank(), PmtType.AUSTRIAN_URGENT_TAX_PAYMENT) != null
            || SendParameters.getBTF(account.getBank(), PmtType.AUSTRIAN_URGENT_TAX_PAYMENT) != null;
   }

   public static String getCreditTextForSEPAVersion(GeneralSEPAWriter.Version version) {
      return version.getMessageName(true) + getVersionSuffix(version);
   }

   public static String getDebitTextForSEPAVersion(GeneralSEPAWriter.Version version) {
      return version.getMessageName(false) + getVersionSuffix(version);
   }

   private static String getVersionSuffix(GeneralSEPAWriter.Version version) {
      switch (version) {
         case V24:
            return " (DK 2.4)";
         case V25:
            return " (DK 2.5)";
         case V27:
            return " (DK 2.7)";
         case V30:
            return " (DK 3.0)";
         case V30Ch:
            return " (CH)";
         default:
            return " (ISO)";
      }
   }

   /**
    * @return the next number of the SEPA message ids of the bank access (1 to 999999, then 1 again)
    */
   public static synchronized int getMsgId(BankUser bankUser) {
      Integer current = bankUser.getSepaMessageId();
      int next = current == null || current >= 999999 ? 1 : current + 1;
      bankUser.setSepaMessageId(next);
      bankUser.save();
      return next;
   }

   private static String createMessageId(BankUser bankUser, String orderType) {
      if (messageIdGenerator != null) {
         return messageIdGenerator.generate(bankUser, orderType);
      }
      String customer = bankUser.getBank().getCustomerId() != null ? bankUser.getBank().getCustomerId() : "";
      String id = customer + "-" + bankUser.getDefaultUser() + "-" + (orderType != null ? orderType : "") + "-"
            + System.currentTimeMillis() + "-" + getMsgId(bankUser);
      id = SEPAUtil.getSEPAString(id, 0, "-").replace(' ', '-');
      return id.length() > 35 ? id.substring(id.length() - 35) : id;
   }

   /**
    * Writes the payments into one SEPA order file of the version the bank takes for the payment
    * type and creates its bank order.
    *
    * @return the order with its open payments, empty if there are no payments
    */
   public static <T extends AbstractBankOrder> Map<T, List<OpenPayment>> createBankOrders(BankUser bankUser, PmtType pmtType,
         String orderType, Iterator<BankOrderPayment<SEPAPaymentData>> payments, BankOrderCallback<T> callback, Locale locale)
         throws InvalidPasswordException, DisplayFileException, KnownFormatException, IOException, SAXException {
      List<SEPAPaymentData> paymentData = new ArrayList<SEPAPaymentData>();
      List<OpenPayment> openPayments = new ArrayList<OpenPayment>();
      while (payments.hasNext()) {
         BankOrderPayment<SEPAPaymentData> payment = payments.next();
         if (payment != null) {
            paymentData.add(payment.getPaymentData());
            openPayments.add(payment.getOpenPayment());
         }
      }
      if (paymentData.isEmpty()) {
         return Collections.emptyMap();
      }
      BankSettings bank = bankUser.getBank();
      GeneralSEPAWriter.Version version = SepaSchemeHandler.getSepaVersion(bank, pmtType);
      if (version == null) {
         version = getSEPAVersionForPayment(paymentData.get(0), bank);
      }
      String messageId = createMessageId(bankUser, orderType);
      // payments of the same debtor account, execution date and type share one payment information block
      Map<List<Object>, String> blocks = new HashMap<List<Object>, String>();
      for (SEPAPaymentData payment : paymentData) {
         payment.setMessageId(messageId);
         payment.setPmtInfId(blocks.computeIfAbsent(getPaymentInformationKey(payment), k -> shorten(messageId + "-" + (blocks.size() + 1))));
      }
      File orderFile = AbstractBankOrder.createOrderFile(bank.getUniqueKey(), orderType, null);
      CountingFilterOutputStream out = null;
      try {
         out = new CountingFilterOutputStream(EncryptData.getInstance().openOutputStream(orderFile));
         GeneralSEPAWriter.write(version, paymentData, out);
      } finally {
         SystemUtils.close(out);
      }
      Map<T, List<OpenPayment>> result = new LinkedHashMap<T, List<OpenPayment>>();
      result.put(callback.createBankOrder(bank, pmtType, orderType, orderFile, out.getWritten()), openPayments);
      return result;
   }

   /**
    * @return the values that the writer takes for a payment information block from its payments
    */
   private static List<Object> getPaymentInformationKey(SEPAPaymentData p) {
      return Arrays.asList(p.getOriginatorIban(), p.getExecutionDate() != null ? p.getExecutionDate().getTime() : null, p.isChequePayment(),
            p.getLocalInstrument(), p.getDebitType(), p.getSequenceType(), p.getServiceLevel(), p.getPaymentCategory(), p.getInstructionPriority(),
            p.displayAsSingleBooking(), p.getCreditorId(), p.getOriginator(), p.getOriginatorBic(), p.getUltimateOriginator(), p.getChargeBearer());
   }

   private static String shorten(String id) {
      return id.length() > 35 ? id.substring(id.length() - 35) : id;
   }

   /**
    * Extended check of a file before it is sent: the same payment (recipient account, amount,
    * purpose and date) may not appear twice.
    *
    * @throws KnownFormatException naming the first payment found twice
    */
   public static void doExtendedFileCheck(List<SEPAPaymentData> payments, Locale locale) throws KnownFormatException {
      Set<String> seen = new HashSet<String>();
      for (SEPAPaymentData payment : payments) {
         String key = payment.getRecipientIban() + "|" + (payment.getAmount() != null ? payment.getAmount().stripTrailingZeros().toPlainString() : "")
               + "|" + payment.getPurpose() + "|" + payment.getPurposeReference() + "|" + payment.getExecutionDate();
         if (!seen.add(key)) {
            throw new KnownFormatException(MessageFormat.format(SepaApiMessages.getString(locale, "ExtendedFileCheck.duplicatePayment"),
                  payment.getRecipient(), payment.getRecipientIban(), format(payment.getAmount())));
         }
      }
   }

   private static String format(BigDecimal amount) {
      return amount != null ? amount.toPlainString() : "";
   }

   /**
    * Checks the creditor identifiers of direct debits.
    *
    * @throws KnownFormatException naming the first invalid identifier
    */
   public static void checkForInvalidCreditorIds(List<SEPAPaymentData> payments, Locale locale) throws KnownFormatException {
      for (SEPAPaymentData payment : payments) {
         if (!payment.isCredit() && !SEPAUtil.checkCreditorId(payment.getCreditorId())) {
            throw new KnownFormatException(MessageFormat.format(SepaApiMessages.getString(locale, "ExtendedFileCheck.invalidCreditorId"),
                  payment.getCreditorId()));
         }
      }
   }
}

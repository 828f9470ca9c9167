/*
 * Checks whether a sent SEPA order may be recalled, and writes the camt.055 cancellation request
 * that recalls it. The checks cover the order's type and state, the user's bank access, whether
 * the bank offers a recall order type, earlier recalls, salary payments and the originator BIC.
 * getLogicalFile or getPaymentsMap read the sent file through EncryptData and pick the block or
 * the matching payments. createBankOrders then builds the XML document, writes it into a new order
 * file and passes that file to the callback. The recall order type is looked up the same way in
 * every step, so the checks and the written order agree.
 */
package de.garvovio.banking.sepa.api;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.AbstractBankOrder;
import de.garvovio.banking.payments.api.BankOrderCallback;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.SEPACallbackGenerator;
import de.garvovio.format.sepa.SEPALogicalFile;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.io.CountingFilterOutputStream;
import de.garvovio.util.BLLogger;
import de.garvovio.util.SystemUtils;
import de.garvovio.zkasecurity.InvalidPasswordException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Recall (callback) of sent SEPA orders and single SEPA payments with a cancellation request
 * (camt.055): the checks before a recall and the recall orders.
 */
public class SepaCallbackApi {

   /**
    * Namespace of the root element and of every element that add creates.
    */
   private static final String CAMT055_NS = "urn:iso:std:iso:20022:tech:xsd:camt.055.001.05";

   /**
    * @return true if the order may be recalled: a SEPA order that is sent and not yet finished (any
    *         state if all states are allowed), not recalled before
    */
   public static boolean isCallbackAllowed(boolean allowAllStates, Send send) {
      // A null send, or an original type that is neither a SEPA credit nor a SEPA debit type, is
      // refused even when all states are allowed.
      if (send == null || !(SepaApi.isCreditOrderType(send.getOriginalSendType()) || SepaApi.isDebitOrderType(send.getOriginalSendType()))) {
         return false;
      }
      if (allowAllStates) {
         return true;
      }
      // Only these four states pass; every other state is refused.
      Send.State state = send.getState();
      return state == Send.State.SENT || state == Send.State.NOT_CONFIRMED || state == Send.State.CONFIRMED
            || state == Send.State.WAITING_IN_DS;
   }

   /**
    * @return null if the user may recall the order (its bank takes recall orders and the user has a
    *         bank access there), else the reason
    */
   public static String checkSepaCallbackPermission(User user, Send send, Locale locale) {
      // send must not be null here, unlike in isCallbackAllowed.
      BankSettings bank = send.getBank();
      if (bank == null || BankUser.findBankUser(bank, user) == null) {
         return SepaApiMessages.getString(locale, "callback.error.noBankAccess");
      }
      // A null order type means the bank has no recall order for this direction (credit or debit),
      // so the recall is refused.
      if (getCallbackOrderType(bank, SepaApi.isDebitOrderType(send.getOriginalSendType())) == null) {
         return SepaApiMessages.getString(locale, "callback.error.notSupported");
      }
      return null;
   }

   /**
    * @return true if one of the user's banks takes recall orders
    */
   public static boolean hasUserAnyCallbackPermissions(User user) {
      // Stops at the first bank that has a recall order type for credits or for debits.
      for (BankUser bankUser : BankUser.findBanksForUser(user)) {
         if (getCallbackOrderType(bankUser.getBank(), false) != null || getCallbackOrderType(bankUser.getBank(), true) != null) {
            return true;
         }
      }
      return false;
   }

   /**
    * The bank's protocol version picks the lookup: from H005 on the recall is named by a BTF,
    * before that by an order type. A null result means the bank does not support the recall.
    */
   private static String getCallbackOrderType(BankSettings bank, boolean debit) {
      PmtType pmtType = debit ? PmtType.C55_SDD_CALLBACK : PmtType.C55_CALLBACK;
      return BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()) ? SendParameters.getBTF(bank, pmtType)
            : SendParameters.getOrderType(bank, pmtType);
   }

   /**
    * @return null if the order or the payments were not recalled before, else a warning
    */
   public static String checkForDoubleCallback(Send send, List<SignedPayment> payments, Locale locale) {
      // A recall of the whole order is checked first, so it wins over any recall of a single
      // payment.
      if (send.getCallback() != null) {
         return SepaApiMessages.getString(locale, "callback.warning.orderRecalled");
      }
      // A null list checks only the order.
      if (payments != null) {
         for (SignedPayment payment : payments) {
            if (payment.getCallback() != null) {
               return SepaApiMessages.getString(locale, "callback.warning.paymentRecalled");
            }
         }
      }
      return null;
   }

   /**
    * @throws SepaCallbackException if one of the payments is a salary payment the user may not see
    */
   public static void checkForSalaryPayments(boolean displaySalaries, List<SignedPayment> payments, BLLogger logger)
         throws SepaCallbackException {
      // With salaries visible there is nothing to check; otherwise the first salary payment ends
      // the check.
      if (displaySalaries) {
         return;
      }
      for (SignedPayment payment : payments) {
         if (payment.isSalaryPayment()) {
            logger.logInfo("Recall of salary payment " + payment.getId() + " refused");
            // The message uses the default locale, not the caller's, because no locale is passed
            // in.
            throw new SepaCallbackException(new Exception(SepaApiMessages.getString(Locale.getDefault(), "callback.error.salaryPayment")));
         }
      }
   }

   /**
    * @return null if the block names the originator's bank (BIC), else a message asking for it
    */
   public static String checkForOriginatorBic(SEPALogicalFile logicalFile, Locale locale) {
      // Returns at the first payment with a null or empty BIC, so a single missing BIC asks for a
      // manual one. A block without payments passes.
      for (SEPAPaymentData payment : logicalFile.getTransactions()) {
         if (payment.getOriginatorBic() == null || payment.getOriginatorBic().isEmpty()) {
            return SepaApiMessages.getString(locale, "callback.warning.bicMissing");
         }
      }
      return null;
   }

   /**
    * @return the (first) payment information block of the sent SEPA file
    */
   public static SEPALogicalFile getLogicalFile(File sepaFile, boolean isCreditFile, EncryptData encryptData, BLLogger logger)
         throws IOException, SAXException, SepaCallbackException {
      // Only the first block is used. A file with no blocks fails rather than returning null.
      List<SEPALogicalFile> logicalFiles = read(sepaFile, encryptData);
      if (logicalFiles.isEmpty()) {
         throw new SepaCallbackException(new Exception("No payments in file " + sepaFile.getName()));
      }
      return logicalFiles.get(0);
   }

   /**
    * @return the payments of the sent SEPA file that are the signed payments, by their block
    */
   public static Map<SEPALogicalFile, List<SEPAPaymentData>> getPaymentsMap(File sepaFile, boolean isCreditFile,
         EncryptData encryptData, List<SignedPayment> payments, BLLogger logger) throws IOException, SAXException, SepaCallbackException {
      Map<SEPALogicalFile, List<SEPAPaymentData>> result = new LinkedHashMap<SEPALogicalFile, List<SEPAPaymentData>>();
      // The sequence runs on across all blocks and starts at 1, so the first payment of the second
      // block continues the count of the first block.
      int sequence = 1;
      for (SEPALogicalFile logicalFile : read(sepaFile, encryptData)) {
         for (SEPAPaymentData transaction : logicalFile.getTransactions()) {
            // The reference built from the block's payment and its sequence number is compared
            // with each signed payment's reference. The payment's end-to-end id is tried as a
            // second match.
            String reference = SepaApi.getPaymentReference(transaction, sequence++);
            for (SignedPayment payment : payments) {
               if (reference.equals(payment.getReference()) || (transaction.getEndToEndId() != null
                     && transaction.getEndToEndId().equals(payment.getReference()))) {
                  // The break stops after the first match, so each file payment is added at most
                  // once. The LinkedHashMap keeps the blocks in file order.
                  result.computeIfAbsent(logicalFile, k -> new ArrayList<SEPAPaymentData>()).add(transaction);
                  break;
               }
            }
         }
      }
      // A file in which no payment matches fails instead of returning an empty map.
      if (result.isEmpty()) {
         logger.logInfo("None of the signed payments found in " + sepaFile.getName());
         throw new SepaCallbackException(new Exception(SepaApiMessages.getString(Locale.getDefault(), "callback.error.paymentNotFound")));
      }
      return result;
   }

   /**
    * Decrypts the file while reading it. A wrong password is rethrown as IOException, so callers
    * only handle IO and parse errors.
    */
   private static List<SEPALogicalFile> read(File file, EncryptData encryptData) throws IOException, SAXException {
      try (InputStream in = encryptData.openInputStream(file)) {
         return GeneralSEPAExtractor.getLogicalFiles(in);
      } catch (InvalidPasswordException e) {
         throw new IOException(e.getMessage(), e);
      }
   }

   /**
    * Writes the cancellation request (camt.055) for the block, or for some of its payments, and
    * creates its bank order.
    *
    * @param payments the payments to recall, null for the whole block
    * @param manualBic the BIC of the originator's bank if the block has none
    */
   public static <T extends AbstractBankOrder> List<T> createBankOrders(BankUser bankUser, BankOrderCallback<T> callback,
         SEPACallbackGenerator.CallbackReasonCode reason, String additionalInfo, SEPALogicalFile logicalFile,
         List<SEPAPaymentData> payments, String manualBic)
         throws IOException, InvalidPasswordException, KnownFormatException, DisplayFileException {
      // The payments list itself is kept, so indexOf below gives each payment's position in it.
      List<SEPAPaymentData> toRecall = payments != null ? payments : logicalFile.getTransactions();
      // The direction comes from the first payment. An empty list counts as a credit.
      boolean debit = !toRecall.isEmpty() && !toRecall.get(0).isCredit();
      BankSettings bank = bankUser.getBank();
      String orderType = getCallbackOrderType(bank, debit);
      // A manual BIC always wins. Otherwise the first payment's originator BIC is used, or none if
      // there are no payments.
      String bic = manualBic != null ? manualBic : toRecall.isEmpty() ? null : toRecall.get(0).getOriginatorBic();
      // When the bank has no recall order type, the file is still named with "C55".
      File orderFile = AbstractBankOrder.createOrderFile(bank.getUniqueKey(), orderType != null ? orderType : "C55", null);
      CountingFilterOutputStream out = null;
      try {
         out = new CountingFilterOutputStream(EncryptData.getInstance().openOutputStream(orderFile));
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         Element root = doc.createElementNS(CAMT055_NS, "Document");
         doc.appendChild(root);
         Element request = add(doc, root, "CstmrPmtCxlReq");
         // The 32 hex digits of a random UUID, without dashes, are cut to 30 and upper-cased. This
         // id serves as the assignment id and the cancellation id, and as the stem of each
         // transaction's cancellation id.
         String id = UUID.randomUUID().toString().replace("-", "").substring(0, 30).toUpperCase();
         Element assignment = add(doc, request, "Assgnmt");
         text(doc, assignment, "Id", id);
         String originator = toRecall.isEmpty() ? null : toRecall.get(0).getOriginator();
         // The originator name is passed to SEPAUtil.getSEPAString with a length of 70. An element
         // with an empty text is still written when no name or BIC is known.
         text(doc, add(doc, add(doc, assignment, "Assgnr"), "Pty"), "Nm", originator != null ? SEPAUtil.getSEPAString(originator, 70, null) : "");
         text(doc, add(doc, add(doc, add(doc, assignment, "Assgne"), "Agt"), "FinInstnId"), "BICFI", bic != null ? bic : "");
         text(doc, assignment, "CreDtTm", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
         Element control = add(doc, request, "CtrlData");
         text(doc, control, "NbOfTxs", String.valueOf(toRecall.size()));
         // Missing amounts count as zero. For example, 10.50 and 4.5 add up to 15.00, written as
         // "15.00".
         BigDecimal sum = BigDecimal.ZERO;
         for (SEPAPaymentData p : toRecall) {
            sum = sum.add(p.getAmount() != null ? p.getAmount() : BigDecimal.ZERO);
         }
         text(doc, control, "CtrlSum", sum.toPlainString());
         Element info = add(doc, add(doc, request, "Undrlyg"), "OrgnlPmtInfAndCxl");
         text(doc, info, "PmtCxlId", id);
         text(doc, info, "OrgnlPmtInfId", logicalFile.getPmtInfId());
         Element group = add(doc, info, "OrgnlGrpInf");
         text(doc, group, "OrgnlMsgId", logicalFile.getMessageId());
         // If the file gives no message name, pain.008 is used for debits and pain.001 for
         // credits.
         text(doc, group, "OrgnlMsgNmId", logicalFile.getMessageName() != null ? logicalFile.getMessageName() : debit ? "pain.008" : "pain.001");
         // "true" cancels the whole block, "false" only the TxInf entries below.
         text(doc, info, "PmtInfCxl", String.valueOf(payments == null));
         reason(doc, info, reason, additionalInfo);
         if (payments != null) {
            for (SEPAPaymentData p : payments) {
               Element tx = add(doc, info, "TxInf");
               // For example, the third payment gets the 30-character id followed by "2", a
               // 31-character cancellation id.
               text(doc, tx, "CxlId", id + toRecall.indexOf(p));
               if (p.getInstructionId() != null && !p.getInstructionId().isEmpty()) {
                  text(doc, tx, "OrgnlInstrId", p.getInstructionId());
               }
               text(doc, tx, "OrgnlEndToEndId", p.getEndToEndId() != null ? p.getEndToEndId() : "NOTPROVIDED");
               // setScale(2) throws for an amount with more than two decimals. The catch below
               // turns that into an IOException.
               Element amount = text(doc, tx, "OrgnlInstdAmt", p.getAmount() != null ? p.getAmount().setScale(2).toPlainString() : "0.00");
               amount.setAttribute("Ccy", p.getCurrencyCode() != null ? p.getCurrencyCode() : "EUR");
               if (p.getExecutionDate() != null) {
                  String date = new SimpleDateFormat("yyyy-MM-dd").format(p.getExecutionDate());
                  // A debit gets the collection date directly. A credit gets the execution date
                  // wrapped in a Dt element.
                  if (debit) {
                     text(doc, tx, "OrgnlReqdColltnDt", date);
                  } else {
                     text(doc, add(doc, tx, "OrgnlReqdExctnDt"), "Dt", date);
                  }
               }
               reason(doc, tx, reason, additionalInfo);
            }
         }
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         transformer.transform(new DOMSource(doc), new StreamResult(out));
      } catch (IOException | InvalidPasswordException e) {
         throw e;
      } catch (Exception e) {
         throw new IOException("Failed to write the cancellation request: " + e.getMessage(), e);
      } finally {
         // The stream is closed before the bank order is created, so the file is complete and
         // getWritten holds the final byte count.
         SystemUtils.close(out);
      }
      return Collections.singletonList(callback.createBankOrder(bank, debit ? PmtType.C55_SDD_CALLBACK : PmtType.C55_CALLBACK, orderType,
            orderFile, out.getWritten()));
   }

   /**
    * Writes the reason code by its enum name. Additional information is trimmed and added only if
    * it is not blank, passed to getSEPAString with a length of 105.
    */
   private static void reason(Document doc, Element parent, SEPACallbackGenerator.CallbackReasonCode reason, String additionalInfo) {
      Element rsnInf = add(doc, parent, "CxlRsnInf");
      text(doc, add(doc, rsnInf, "Rsn"), "Cd", reason.name());
      if (additionalInfo != null && !additionalInfo.trim().isEmpty()) {
         text(doc, rsnInf, "AddtlInf", SEPAUtil.getSEPAString(additionalInfo.trim(), 105, null));
      }
   }

   /**
    * Creates the element in the camt.055 namespace and appends it, so the order of calls sets the
    * order of elements.
    */
   private static Element add(Document doc, Element parent, String name) {
      Element e = doc.createElementNS(CAMT055_NS, name);
      parent.appendChild(e);
      return e;
   }

   /**
    * A null value becomes an empty text, so the element is always written.
    */
   private static Element text(Document doc, Element parent, String name, String value) {
      Element e = add(doc, parent, name);
      e.setTextContent(value != null ? value : "");
      return e;
   }
}

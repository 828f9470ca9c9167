/*
 * Builds a SEPA pain.001 or pain.008 XML document in memory with the DOM API and serialises it to
 * a stream. The public write methods check the payment list, pick a version and hand a fresh
 * Document to the private Writer, which writes the group header, then the payment information
 * blocks, then their transactions, creating every element in the version's namespace. The
 * version's Style decides the structural differences: where batch booking and counts sit, BIC or
 * BICFI element names, the execution date choice, LEI and richer addresses. Values shared per
 * block, such as dates, accounts and charge bearer, come from that block's first payment.
 */
package de.garvovio.format.sepa;

import de.garvovio.format.AddressData;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes SEPA payments as pain.001 (credit transfers) or pain.008 (direct debits) files in one of
 * the versions the banks accept. One file holds one payment information block per payment.
 */
public class GeneralSEPAWriter {

   /**
    * The SEPA file versions: the German DK versions 2.4 to 3.0 of the Anlage 3, their ISO
    * counterparts, the Swiss and the Austrian variant and the newer ISO messages.
    */
   public enum Version {
      /** DK 2.4: pain.001.002.02, pain.008.002.01 */
      V24("pain.001.002.02", "pain.008.002.01", Style.V02),
      /** ISO: pain.001.001.02, pain.008.001.01 */
      V24Iso("pain.001.001.02", "pain.008.001.01", Style.V02),
      /** DK 2.5: pain.001.002.03, pain.008.002.02 */
      V25("pain.001.002.03", "pain.008.002.02", Style.V03),
      /** ISO: pain.001.001.03, pain.008.001.02 */
      V25Iso("pain.001.001.03", "pain.008.001.02", Style.V03),
      /** Austrian variant of pain.001.001.03 (foreign payments and cheques) */
      V25IsoATX("pain.001.001.03", "pain.008.001.02", Style.V03),
      /** DK 2.7: pain.001.003.03, pain.008.003.02 */
      V27("pain.001.003.03", "pain.008.003.02", Style.V03),
      /** DK 3.0: pain.001.001.03, pain.008.001.02 */
      V30("pain.001.001.03", "pain.008.001.02", Style.V03),
      /** Swiss: pain.001.001.03.ch.02, pain.008.001.02.ch.01 */
      V30Ch("pain.001.001.03.ch.02", "pain.008.001.02.ch.01", Style.V03),
      /** ISO: pain.001.001.08 */
      Iso00100108("pain.001.001.08", "pain.008.001.08", Style.V09),
      /** ISO: pain.001.001.09 */
      Iso00100109("pain.001.001.09", "pain.008.001.08", Style.V09),
      /** ISO: pain.008.001.08 */
      Iso00800108("pain.001.001.09", "pain.008.001.08", Style.V09);

      /**
       * Message names are kept per version so the kind of payment alone selects the name, and with
       * it the namespace.
       */
      private final String creditMessage;
      private final String debitMessage;
      /**
       * Structural variant shared by several versions; read by Writer through getStyle.
       */
      private final Style style;

      Version(String creditMessage, String debitMessage, Style style) {
         this.creditMessage = creditMessage;
         this.debitMessage = debitMessage;
         this.style = style;
      }

      /**
       * @return the message name of a credit transfer (true) or direct debit file (false)
       */
      public String getMessageName(boolean credit) {
         return credit ? creditMessage : debitMessage;
      }

      /**
       * @return the XML namespace of a credit transfer (true) or direct debit file (false)
       */
      public String getNamespace(boolean credit) {
         String message = getMessageName(credit);
         // Message names with a country suffix, such as the Swiss ones, live under a separate
         // schema location instead of the ISO URN.
         if (message.contains(".ch.")) {
            return "http://www.six-interbank-clearing.com/de/" + message + ".xsd";
         }
         // For example V30 with credit=true gives the ISO prefix followed by pain.001.001.03.
         return NS_PREFIX + message;
      }

      Style getStyle() {
         return style;
      }
   }

   /** The element structure of a version. */
   enum Style {
      /** the first SEPA messages (grouping in the header) */
      V02,
      /** the 2009 messages */
      V03,
      /** the 2019 messages (BICFI, date choice, LEI) */
      V09
   }

   /** Direct debit schemes */
   public enum DebitType {
      CORE, COR1, B2B
   }

   /** Service levels of SEPA payments */
   public enum ServiceLevel {
      SEPA, URGP
   }

   static final String NS_PREFIX = "urn:iso:std:iso:20022:tech:xsd:";

   public static final Version DEFAULT_CREDIT_VERSION = Version.V30;
   public static final Version DEFAULT_DEBIT_VERSION = Version.V30;
   public static final Version DEFAULT_FOREIGN_VERSION = Version.Iso00100109;

   /**
    * @return true if the version knows the COR1 direct debit (DK 2.7 only; it was merged into CORE
    *         with version 3.0)
    */
   public static boolean isCOR1Supported(Version version) {
      // Only V27 returns true; every other constant, including the newer ISO ones, returns false.
      return version == Version.V27;
   }

   /**
    * @return true for version 3.0 and the versions after it
    */
   public static boolean isVersion30orNewer(Version version) {
      // Five constants count as 3.0 or newer; V24 to V27 and V25IsoATX do not.
      return version == Version.V30 || version == Version.V30Ch || version == Version.Iso00100108
            || version == Version.Iso00100109 || version == Version.Iso00800108;
   }

   /**
    * Writes one payment as a file of the given version.
    */
   public static void write(Version version, SEPAPaymentData payment, OutputStream out) throws IOException {
      // Delegates to the list variant, so one payment gets exactly one block with one transaction.
      write(version, Collections.singletonList(payment), out);
   }

   /**
    * Writes payments of one kind (all credit transfers or all direct debits) as a file of the given
    * version; payments of the same payment information id share one block, the others get one each.
    */
   public static void write(Version version, List<SEPAPaymentData> payments, OutputStream out) throws IOException {
      // An empty list is rejected before anything is written to the stream.
      if (payments.isEmpty()) {
         throw new IOException("No payments to write");
      }
      // A null version falls back to a default chosen by the kind of the first payment; both
      // defaults are currently V30.
      Version v = version != null ? version : (payments.get(0).isCredit() ? DEFAULT_CREDIT_VERSION : DEFAULT_DEBIT_VERSION);
      boolean credit = payments.get(0).isCredit();
      // Every payment is checked before any XML is built, because one file can only carry one
      // message type and therefore one kind of payment.
      for (SEPAPaymentData payment : payments) {
         if (payment.isCredit() != credit) {
            throw new IOException("Credit transfers and direct debits can not be written to one file");
         }
      }
      try {
         // The document is built completely in memory first, so nothing reaches the stream if
         // building fails.
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         new Writer(doc, v, credit).writeDocument(payments);
         // An identity transformer serialises the DOM as UTF-8 with two-space indentation.
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
         transformer.transform(new DOMSource(doc), new StreamResult(out));
      } catch (ParserConfigurationException | TransformerException e) {
         // Parser and transformer failures are wrapped so callers only need to handle IOException.
         throw new IOException("Failed to write SEPA file: " + e.getLocalizedMessage(), e);
      }
   }

   /**
    * Holds the target document and the version-derived settings for one file; writeDocument must
    * run once on a new Document, since a DOM document accepts only one root element.
    */
   private static final class Writer {
      private final Document doc;
      private final Version version;
      private final Style style;
      private final boolean credit;
      private final String ns;

      Writer(Document doc, Version version, boolean credit) {
         this.doc = doc;
         this.version = version;
         this.style = version.getStyle();
         this.credit = credit;
         // Computed once so that add can create every element, including nested ones, in the same
         // namespace.
         this.ns = version.getNamespace(credit);
      }

      /**
       * Writes the group header from the first payment and totals over all payments, then groups
       * the payments into blocks and writes each block in first-seen order.
       */
      void writeDocument(List<SEPAPaymentData> payments) {
         Element root = doc.createElementNS(ns, "Document");
         doc.appendChild(root);
         Element initn = add(root, credit ? "CstmrCdtTrfInitn" : "CstmrDrctDbtInitn");
         SEPAPaymentData first = payments.get(0);
         BigDecimal sum = sum(payments);
         Element grpHdr = add(initn, "GrpHdr");
         // A missing message id is replaced by a generated one, which also serves as the base for
         // generated block ids.
         String messageId = first.getMessageId() != null ? first.getMessageId() : newId();
         text(grpHdr, "MsgId", messageId);
         // Creation time is the current local time without a zone offset.
         text(grpHdr, "CreDtTm", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
         // In the V02 style batch booking and grouping sit in the group header; the later styles
         // move batch booking into each block.
         if (style == Style.V02) {
            text(grpHdr, "BtchBookg", String.valueOf(!first.displayAsSingleBooking()));
         }
         // NbOfTxs and CtrlSum cover every payment of the file, across all blocks.
         text(grpHdr, "NbOfTxs", String.valueOf(payments.size()));
         text(grpHdr, "CtrlSum", sum.toPlainString());
         if (style == Style.V02) {
            text(grpHdr, "Grpg", "MIXD");
         }
         Element initgPty = add(grpHdr, "InitgPty");
         // Without an explicit initiating party the originator's name is used.
         text(initgPty, "Nm", first.getInitiatingParty() != null ? first.getInitiatingParty() : first.getOriginator());
         // A LinkedHashMap keeps blocks in the order their first payment appears.
         Map<String, List<SEPAPaymentData>> blocks = new LinkedHashMap<String, List<SEPAPaymentData>>();
         int n = 1;
         for (SEPAPaymentData p : payments) {
            // Payments without a block id get the key messageId-n, where n is their position from
            // 1, so each gets its own block; for A with id X, B without id and C with id X the
            // blocks are X holding A and C, then MSGID-2 holding B.
            blocks.computeIfAbsent(p.getPmtInfId() != null ? p.getPmtInfId() : messageId + "-" + n, k -> new ArrayList<SEPAPaymentData>()).add(p);
            n++;
         }
         for (Map.Entry<String, List<SEPAPaymentData>> block : blocks.entrySet()) {
            if (credit) {
               writeCreditPaymentInformation(initn, block.getValue(), block.getKey());
            } else {
               writeDebitPaymentInformation(initn, block.getValue(), block.getKey());
            }
         }
      }

      /** One payment information block; the payments of a block share the values of its first payment. */
      private void writeCreditPaymentInformation(Element parent, List<SEPAPaymentData> block, String pmtInfId) {
         // The first payment of the block supplies method, type information, date, debtor,
         // account, agent and charge bearer for the whole block.
         SEPAPaymentData p = block.get(0);
         Element pmtInf = add(parent, "PmtInf");
         text(pmtInf, "PmtInfId", pmtInfId);
         // The first payment decides between cheque and transfer for every payment of the block.
         text(pmtInf, "PmtMtd", p.isChequePayment() ? "CHK" : "TRF");
         // Per-block counts and control sum exist only outside the V02 style, where the group
         // header carries the grouping instead.
         if (style != Style.V02) {
            text(pmtInf, "BtchBookg", String.valueOf(!p.displayAsSingleBooking()));
            text(pmtInf, "NbOfTxs", String.valueOf(block.size()));
            text(pmtInf, "CtrlSum", sum(block).toPlainString());
         }
         writePaymentTypeInformation(pmtInf, p);
         // Without an execution date today's date is used.
         String date = new SimpleDateFormat("yyyy-MM-dd").format(p.getExecutionDate() != null ? p.getExecutionDate() : new Date());
         // The V09 style wraps the date in a choice: a full timestamp when the payment has an
         // execution time, otherwise the plain date.
         if (style == Style.V09) {
            Element reqd = add(pmtInf, "ReqdExctnDt");
            if (p.hasExecutionTime()) {
               text(reqd, "DtTm", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(p.getExecutionDate()));
            } else {
               text(reqd, "Dt", date);
            }
         } else {
            text(pmtInf, "ReqdExctnDt", date);
         }
         // In a credit transfer the originator is the debtor, so its account and bank become
         // DbtrAcct and DbtrAgt.
         writeParty(pmtInf, "Dbtr", p.getOriginator(), p.getOriginatorAddressData(), null);
         // The account currency is optional and written only when the payment carries one.
         writeAccount(pmtInf, "DbtrAcct", p.getOriginatorIban(), p.getAccountCurrency() != null ? p.getAccountCurrency().getCurrencyCode() : null);
         writeAgent(pmtInf, "DbtrAgt", p.getOriginatorBic(), null, null, null);
         if (notEmpty(p.getUltimateOriginator())) {
            text(add(pmtInf, "UltmtDbtr"), "Nm", p.getUltimateOriginator());
         }
         // Unlike direct debits, credit transfers leave out ChrgBr when no charge bearer is given.
         if (notEmpty(p.getChargeBearer())) {
            text(pmtInf, "ChrgBr", p.getChargeBearer());
         }
         for (SEPAPaymentData transaction : block) {
            writeCreditTransaction(pmtInf, transaction);
         }
      }

      /**
       * Writes one transaction of a credit transfer block with ids, amount, optional cheque data,
       * creditor bank and party, and remittance.
       */
      private void writeCreditTransaction(Element pmtInf, SEPAPaymentData p) {
         Element tx = add(pmtInf, "CdtTrfTxInf");
         Element pmtId = add(tx, "PmtId");
         if (notEmpty(p.getInstructionId())) {
            text(pmtId, "InstrId", p.getInstructionId());
         }
         // A blank end-to-end id is replaced by NOTPROVIDED, since the element is always written.
         text(pmtId, "EndToEndId", notEmpty(p.getEndToEndId()) ? p.getEndToEndId() : "NOTPROVIDED");
         Element amt = add(tx, "Amt");
         // The amount is rounded half-up to two places, the same rounding sum uses, so CtrlSum
         // matches the sum of the written amounts.
         Element instdAmt = text(amt, "InstdAmt", amount(p).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
         // Without a currency code the amount is marked as EUR.
         instdAmt.setAttribute("Ccy", p.getCurrencyCode() != null ? p.getCurrencyCode() : "EUR");
         if (p.getChequeInstructionData() != null) {
            ChequeInstructionData cheque = p.getChequeInstructionData();
            Element chqInstr = add(tx, "ChqInstr");
            if (notEmpty(cheque.getChequeType())) {
               text(chqInstr, "ChqTp", cheque.getChequeType());
            }
            if (notEmpty(cheque.getDeliveryMethod())) {
               text(add(chqInstr, "DlvryMtd"), "Cd", cheque.getDeliveryMethod());
            }
            // DlvrTo is written when either a name or an address is present; with only an address
            // the Nm element is written empty.
            if (notEmpty(cheque.getDeliverToName()) || cheque.getDeliverToAddress() != null) {
               Element dlvrTo = add(chqInstr, "DlvrTo");
               text(dlvrTo, "Nm", cheque.getDeliverToName());
               writeAddress(dlvrTo, "Adr", cheque.getDeliverToAddress());
            }
         }
         // The creditor bank may be named by BIC, clearing system membership, name and address;
         // see writeAgent.
         writeAgent(tx, "CdtrAgt", p.getRecipientBic(), p.getRecipientClearingSystemId(), p.getRecipientBankName(),
               p.getRecipientBankAddressData());
         // Only the recipient passes a LEI, and writeParty writes it only in the V09 style.
         writeParty(tx, "Cdtr", p.getRecipient(), p.getRecipientAddressData(), p.getRecipientLei());
         writeAccount(tx, "CdtrAcct", p.getRecipientIban(), null);
         if (notEmpty(p.getUltimateRecipient())) {
            text(add(tx, "UltmtCdtr"), "Nm", p.getUltimateRecipient());
         }
         writePurposeAndRemittance(tx, p);
      }

      /**
       * Mirrors the credit block with roles swapped: the originator is the creditor, and the block
       * adds a charge bearer and the creditor scheme id.
       */
      private void writeDebitPaymentInformation(Element parent, List<SEPAPaymentData> block, String pmtInfId) {
         SEPAPaymentData p = block.get(0);
         Element pmtInf = add(parent, "PmtInf");
         text(pmtInf, "PmtInfId", pmtInfId);
         text(pmtInf, "PmtMtd", "DD");
         if (style != Style.V02) {
            text(pmtInf, "BtchBookg", String.valueOf(!p.displayAsSingleBooking()));
            text(pmtInf, "NbOfTxs", String.valueOf(block.size()));
            text(pmtInf, "CtrlSum", sum(block).toPlainString());
         }
         writePaymentTypeInformation(pmtInf, p);
         // Collection date defaults to today when the first payment has no execution date.
         text(pmtInf, "ReqdColltnDt", new SimpleDateFormat("yyyy-MM-dd").format(p.getExecutionDate() != null ? p.getExecutionDate() : new Date()));
         writeParty(pmtInf, "Cdtr", p.getOriginator(), p.getOriginatorAddressData(), null);
         writeAccount(pmtInf, "CdtrAcct", p.getOriginatorIban(), p.getAccountCurrency() != null ? p.getAccountCurrency().getCurrencyCode() : null);
         writeAgent(pmtInf, "CdtrAgt", p.getOriginatorBic(), null, null, null);
         if (notEmpty(p.getUltimateOriginator())) {
            text(add(pmtInf, "UltmtCdtr"), "Nm", p.getUltimateOriginator());
         }
         // Direct debits always carry ChrgBr, defaulting to SLEV when none is given.
         text(pmtInf, "ChrgBr", notEmpty(p.getChargeBearer()) ? p.getChargeBearer() : "SLEV");
         writeCreditorSchemeId(pmtInf, p.getCreditorId());
         for (SEPAPaymentData transaction : block) {
            writeDebitTransaction(pmtInf, transaction);
         }
      }

      /**
       * Writes one direct debit transaction including its mandate data and, when the mandate was
       * changed, the amendment details.
       */
      private void writeDebitTransaction(Element pmtInf, SEPAPaymentData p) {
         Element tx = add(pmtInf, "DrctDbtTxInf");
         Element pmtId = add(tx, "PmtId");
         if (notEmpty(p.getInstructionId())) {
            text(pmtId, "InstrId", p.getInstructionId());
         }
         text(pmtId, "EndToEndId", notEmpty(p.getEndToEndId()) ? p.getEndToEndId() : "NOTPROVIDED");
         // Unlike credit transfers, the debit amount sits directly under the transaction without
         // an Amt wrapper.
         Element instdAmt = text(tx, "InstdAmt", amount(p).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
         instdAmt.setAttribute("Ccy", p.getCurrencyCode() != null ? p.getCurrencyCode() : "EUR");
         Element mndt = add(add(tx, "DrctDbtTx"), "MndtRltdInf");
         text(mndt, "MndtId", p.getMandateId());
         if (p.getMandateSignDate() != null) {
            text(mndt, "DtOfSgntr", new SimpleDateFormat("yyyy-MM-dd").format(p.getMandateSignDate()));
         }
         // AmdmntInd is always written, true with details when the mandate was modified and false
         // otherwise.
         if (p.hasModifiedMandate()) {
            text(mndt, "AmdmntInd", "true");
            Element details = add(mndt, "AmdmntInfDtls");
            if (notEmpty(p.getOriginalMandateId())) {
               text(details, "OrgnlMndtId", p.getOriginalMandateId());
            }
            if (notEmpty(p.getOriginalCreditor()) || notEmpty(p.getOriginalCreditorId())) {
               Element orgnlCdtr = add(details, "OrgnlCdtrSchmeId");
               if (notEmpty(p.getOriginalCreditor())) {
                  text(orgnlCdtr, "Nm", p.getOriginalCreditor());
               }
               if (notEmpty(p.getOriginalCreditorId())) {
                  writeSchemeId(orgnlCdtr, p.getOriginalCreditorId());
               }
            }
            // A known original IBAN wins; if only the fact of a changed account is known, the
            // SMNDA marker is written in its place.
            if (notEmpty(p.getOriginalRecipientIban())) {
               writeAccount(details, "OrgnlDbtrAcct", p.getOriginalRecipientIban(), null);
            } else if (p.isRecipientAccountHasChanged()) {
               text(add(add(add(details, "OrgnlDbtrAcct"), "Id"), "Othr"), "Id", "SMNDA");
            }
            // The original debtor bank is written when a change is flagged or an original BIC is
            // known, with SMNDA standing in when no BIC is given.
            if (p.isRecipientBankHasChanged() || notEmpty(p.getOriginalRecipientBic())) {
               Element finInstnId = add(add(details, "OrgnlDbtrAgt"), "FinInstnId");
               if (notEmpty(p.getOriginalRecipientBic())) {
                  text(finInstnId, bicName(), p.getOriginalRecipientBic());
               } else {
                  text(add(finInstnId, "Othr"), "Id", "SMNDA");
               }
            }
         } else {
            text(mndt, "AmdmntInd", "false");
         }
         // In a direct debit the recipient is the debtor, so its bank and account become DbtrAgt
         // and DbtrAcct.
         writeAgent(tx, "DbtrAgt", p.getRecipientBic(), null, null, null);
         writeParty(tx, "Dbtr", p.getRecipient(), p.getRecipientAddressData(), null);
         writeAccount(tx, "DbtrAcct", p.getRecipientIban(), null);
         if (notEmpty(p.getUltimateRecipient())) {
            text(add(tx, "UltmtDbtr"), "Nm", p.getUltimateRecipient());
         }
         writePurposeAndRemittance(tx, p);
      }

      /**
       * Writes PmtTpInf only if at least one of its parts has a value; for debits the debit type
       * takes the place of the local instrument.
       */
      private void writePaymentTypeInformation(Element pmtInf, SEPAPaymentData p) {
         String localInstrument = credit ? p.getLocalInstrument() : p.getDebitType();
         if (!notEmpty(p.getInstructionPriority()) && !notEmpty(p.getServiceLevel()) && !notEmpty(localInstrument)
               && !notEmpty(p.getSequenceType()) && !notEmpty(p.getPaymentCategory())) {
            return;
         }
         Element pmtTpInf = add(pmtInf, "PmtTpInf");
         // Instruction priority is written for credit transfers only and the sequence type for
         // direct debits only.
         if (credit && notEmpty(p.getInstructionPriority())) {
            text(pmtTpInf, "InstrPrty", p.getInstructionPriority());
         }
         if (notEmpty(p.getServiceLevel())) {
            text(add(pmtTpInf, "SvcLvl"), "Cd", p.getServiceLevel());
         }
         if (notEmpty(localInstrument)) {
            text(add(pmtTpInf, "LclInstrm"), "Cd", localInstrument);
         }
         if (!credit && notEmpty(p.getSequenceType())) {
            text(pmtTpInf, "SeqTp", p.getSequenceType());
         }
         if (notEmpty(p.getPaymentCategory())) {
            text(add(pmtTpInf, "CtgyPurp"), "Cd", p.getPaymentCategory());
         }
      }

      /**
       * A structured creditor reference takes precedence; the free-text purpose is written only
       * when no reference is given, so a transaction never carries both forms.
       */
      private void writePurposeAndRemittance(Element tx, SEPAPaymentData p) {
         if (notEmpty(p.getPurposeCode())) {
            text(add(tx, "Purp"), "Cd", p.getPurposeCode());
         }
         if (notEmpty(p.getPurposeReference())) {
            Element cdtrRefInf = add(add(add(tx, "RmtInf"), "Strd"), "CdtrRefInf");
            Element tp = add(cdtrRefInf, "Tp");
            // The reference type code defaults to SCOR when none is given.
            text(add(tp, "CdOrPrtry"), "Cd", notEmpty(p.getPurposeReferenceTypeCode()) ? p.getPurposeReferenceTypeCode() : "SCOR");
            text(cdtrRefInf, "Ref", p.getPurposeReference());
         } else if (notEmpty(p.getPurpose())) {
            text(add(tx, "RmtInf"), "Ustrd", p.getPurpose());
         }
      }

      /**
       * The creditor scheme id is left out when the creditor id is blank.
       */
      private void writeCreditorSchemeId(Element parent, String creditorId) {
         if (notEmpty(creditorId)) {
            writeSchemeId(add(parent, "CdtrSchmeId"), creditorId);
         }
      }

      /**
       * Writes the id as a private identification with the proprietary scheme name SEPA; used for
       * both the current and the original creditor id.
       */
      private void writeSchemeId(Element parent, String creditorId) {
         Element othr = add(add(add(parent, "Id"), "PrvtId"), "Othr");
         text(othr, "Id", creditorId);
         text(add(othr, "SchmeNm"), "Prtry", "SEPA");
      }

      /**
       * Nm is always written, empty when the name is null, while address and LEI are optional.
       */
      private void writeParty(Element parent, String name, String partyName, AddressData address, String lei) {
         Element party = add(parent, name);
         text(party, "Nm", partyName != null ? partyName : "");
         writeAddress(party, "PstlAdr", address);
         if (notEmpty(lei) && style == Style.V09) {
            text(add(add(party, "Id"), "OrgId"), "LEI", lei);
         }
      }

      /**
       * Null or empty addresses produce no element at all.
       */
      private void writeAddress(Element parent, String name, AddressData address) {
         if (address == null || address.isEmpty()) {
            return;
         }
         Element adr = add(parent, name);
         // The V09 style adds building name and floor; both branches keep the element order of the
         // schema.
         if (style == Style.V09) {
            optional(adr, "Dept", address.getDepartment());
            optional(adr, "SubDept", address.getSubDepartment());
            optional(adr, "StrtNm", address.getStreetName());
            optional(adr, "BldgNb", address.getBuildingNumber());
            optional(adr, "BldgNm", address.getBuildingName());
            optional(adr, "Flr", address.getFloor());
            optional(adr, "PstCd", address.getPostCode());
            optional(adr, "TwnNm", address.getTownName());
            optional(adr, "CtrySubDvsn", address.getCountrySubDivision());
         } else {
            optional(adr, "Dept", address.getDepartment());
            optional(adr, "SubDept", address.getSubDepartment());
            optional(adr, "StrtNm", address.getStreetName());
            optional(adr, "BldgNb", address.getBuildingNumber());
            optional(adr, "PstCd", address.getPostCode());
            optional(adr, "TwnNm", address.getTownName());
            optional(adr, "CtrySubDvsn", address.getCountrySubDivision());
         }
         optional(adr, "Ctry", address.getCountry());
         // Only non-blank lines count; the V09 style allows up to seven address lines, the older
         // ones two, and further lines are dropped.
         int lines = 0;
         for (String line : address.getAddressLines()) {
            if (notEmpty(line) && lines < (style == Style.V09 ? 7 : 2)) {
               text(adr, "AdrLine", line);
               lines++;
            }
         }
      }

      private void writeAccount(Element parent, String name, String account, String currency) {
         Element acct = add(parent, name);
         Element id = add(acct, "Id");
         // Spaces are stripped before the check, so AB12 3456 becomes AB123456 and matches the
         // IBAN pattern of two capitals, two digits and up to thirty letters or digits.
         String value = account != null ? account.replace(" ", "") : "";
         if (value.matches("[A-Z]{2}[0-9]{2}[A-Za-z0-9]{1,30}")) {
            text(id, "IBAN", value);
         } else {
            // Anything not shaped like an IBAN, including an empty value, is written as an other
            // identification.
            text(add(id, "Othr"), "Id", value);
         }
         if (notEmpty(currency)) {
            text(acct, "Ccy", currency);
         }
      }

      /**
       * Identifies a bank by whichever of BIC, clearing membership, name and address are given,
       * falling back to NOTPROVIDED when none is.
       */
      private void writeAgent(Element parent, String name, String bic, String clearingSystemId, String bankName,
            AddressData bankAddress) {
         Element finInstnId = add(add(parent, name), "FinInstnId");
         boolean any = false;
         // A BIC is six letters, two letters or digits and an optional three more, so ABCDEFGH and
         // ABCDEFGH123 both match after trimming.
         boolean isBic = notEmpty(bic) && bic.trim().matches("[A-Za-z]{6}[A-Za-z0-9]{2}([A-Za-z0-9]{3})?");
         if (isBic) {
            text(finInstnId, bicName(), bic.trim());
            any = true;
         }
         if (notEmpty(clearingSystemId)) {
            // the bank of a foreign recipient is identified by its member id in a clearing system;
            // the member id is kept in the bank code (BIC) field
            Element clrSysMmbId = add(finInstnId, "ClrSysMmbId");
            text(add(clrSysMmbId, "ClrSysId"), "Cd", clearingSystemId);
            // A value in the BIC field that fails the BIC pattern is written here as the member
            // id, or the member id stays empty.
            text(clrSysMmbId, "MmbId", !isBic && notEmpty(bic) ? bic.trim() : "");
            any = true;
         }
         if (notEmpty(bankName)) {
            text(finInstnId, "Nm", bankName);
            any = true;
         }
         if (bankAddress != null && !bankAddress.isEmpty()) {
            writeAddress(finInstnId, "PstlAdr", bankAddress);
            any = true;
         }
         // FinInstnId must not stay empty, so the NOTPROVIDED marker is used when nothing
         // identifies the bank.
         if (!any) {
            text(add(finInstnId, "Othr"), "Id", "NOTPROVIDED");
         }
      }

      private String bicName() {
         // The V09 style renames the BIC element to BICFI, in agents and in the original debtor
         // bank alike.
         return style == Style.V09 ? "BICFI" : "BIC";
      }

      private Element add(Element parent, String name) {
         Element e = doc.createElementNS(ns, name);
         parent.appendChild(e);
         return e;
      }

      private Element text(Element parent, String name, String value) {
         Element e = add(parent, name);
         // Null values become empty elements; callers use optional to leave elements out instead.
         e.setTextContent(value != null ? value : "");
         return e;
      }

      private void optional(Element parent, String name, String value) {
         if (notEmpty(value)) {
            text(parent, name, value);
         }
      }
   }

   private static BigDecimal amount(SEPAPaymentData p) {
      // A missing amount counts as zero, both in totals and in the written amount.
      return p.getAmount() != null ? p.getAmount() : BigDecimal.ZERO;
   }

   private static BigDecimal sum(List<SEPAPaymentData> payments) {
      BigDecimal sum = BigDecimal.ZERO;
      for (SEPAPaymentData p : payments) {
         // Each amount is rounded to two places before adding, so 10.005 and 2.004 become 10.01
         // and 2.00 and sum to 12.01.
         sum = sum.add(amount(p).setScale(2, BigDecimal.ROUND_HALF_UP));
      }
      return sum;
   }

   private static boolean notEmpty(String s) {
      // Whitespace-only strings count as empty.
      return s != null && !s.trim().isEmpty();
   }

   private static String newId() {
      // A random UUID without hyphens has 32 hex digits; the first 30 are kept in upper case.
      return UUID.randomUUID().toString().replace("-", "").substring(0, 30).toUpperCase();
   }
}

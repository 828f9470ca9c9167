/*
 * Turns pain.001 credit transfer and pain.008 direct debit XML into SEPAPaymentData objects,
 * grouped per PmtInf block into SEPALogicalFile. Every public reader goes through read. read
 * parses with a namespace-aware DOM parser, takes a root Document or, where allowed, every
 * Document found in a container, and tells credit from debit by the initiation element.
 * readInitiation then walks the group header, blocks and transactions and hands each transaction
 * to readCredit or readDebit. The child, children and text helpers match by local name and return
 * null for a null parent, so lookups chain without null checks. There is no shared state; each
 * call builds its own objects.
 */
package de.garvovio.format.sepa;

import de.garvovio.format.AddressData;
import de.garvovio.util.Currency;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads SEPA credit transfer (pain.001) and direct debit (pain.008) files of every version that
 * {@link GeneralSEPAWriter} writes, and DK container files holding several such documents.
 */
public class GeneralSEPAExtractor {

   /** service level of SEPA payments */
   public static final String SEPA = "SEPA";
   /** service level of urgent payments */
   public static final String URGP = "URGP";
   /** service level of non-urgent foreign payments */
   public static final String NURG = "NURG";

   /**
    * The kind of a SEPA file, named like the order type it is sent with.
    */
   public enum SepaHandlerKey {
      /** credit transfers */
      CCT,
      /** urgent credit transfers */
      CCU,
      /** instant credit transfers */
      CIP,
      /** core direct debits */
      CDD,
      /** COR1 direct debits */
      CD1,
      /** B2B direct debits */
      CDB
   }

   /**
    * Local names of the initiation elements; for each Document only the first child with one of
    * these names is read.
    */
   private static final String CREDIT_ROOT = "CstmrCdtTrfInitn";
   private static final String DEBIT_ROOT = "CstmrDrctDbtInitn";

   /**
    * Reads all credit transfers of a pain.001 file.
    *
    * @param allowContainer whether a container file with several documents is accepted
    */
   public static List<SEPAPaymentData> getPaymentsFromCCT(InputStream in, boolean allowContainer)
         throws IOException, SAXException {
      // credit=true makes read reject any direct debit document with a SAXException.
      return payments(read(in, allowContainer, true, null));
   }

   /**
    * Reads all direct debits of a pain.008 file.
    *
    * @param allowContainer whether a container file with several documents is accepted
    */
   public static List<SEPAPaymentData> getDebitPayments(InputStream in, boolean allowContainer)
         throws IOException, SAXException {
      return payments(read(in, allowContainer, false, null));
   }

   /**
    * Reads the (first) credit transfer of a pain.001 file.
    */
   public static SEPAPaymentData getPaymentFromCCT(InputStream in) throws IOException, SAXException {
      // Containers are refused, and first throws when no block holds a transaction.
      return first(read(in, false, true, null));
   }

   /**
    * Reads the (first) direct debit of a pain.008 file.
    */
   public static SEPAPaymentData getDebitPayment(InputStream in) throws IOException, SAXException {
      return first(read(in, false, false, null));
   }

   /**
    * Reads the (first) payment of an Austrian foreign payment or cheque file.
    */
   public static SEPAPaymentData getPaymentFromATX(InputStream in) throws IOException, SAXException {
      // The version is forced instead of derived from the namespace, and the file is read as a
      // credit transfer.
      return first(read(in, false, true, GeneralSEPAWriter.Version.V25IsoATX));
   }

   /**
    * Reads the payment information blocks of a pain.001 or pain.008 file or of a container.
    */
   public static List<SEPALogicalFile> getLogicalFiles(InputStream in) throws IOException, SAXException {
      // With credit null both kinds are accepted, so a container may yield credit and debit blocks
      // side by side.
      return read(in, true, null, null);
   }

   /**
    * @return the kind of all the blocks, or null if the blocks differ in kind or there are none
    */
   public static SepaHandlerKey findHandlerKey(List<SEPALogicalFile> logicalFiles) {
      // Blocks without transactions do not count. Example: keys CCT, CCT, CDD give null at the
      // third payment, and an empty list or only empty blocks also give null.
      SepaHandlerKey result = null;
      for (SEPALogicalFile logicalFile : logicalFiles) {
         for (SEPAPaymentData payment : logicalFile.getTransactions()) {
            SepaHandlerKey key = getHandlerKey(payment);
            if (result == null) {
               result = key;
            } else if (result != key) {
               return null;
            }
         }
      }
      return result;
   }

   /**
    * The order of checks matters: an instant credit is CIP whatever its service level, and a debit
    * whose type is neither B2B nor COR1, including null, falls back to CDD.
    */
   private static SepaHandlerKey getHandlerKey(SEPAPaymentData payment) {
      if (payment.isCredit()) {
         if (payment.isInstantPayment()) {
            return SepaHandlerKey.CIP;
         }
         return URGP.equals(payment.getServiceLevel()) ? SepaHandlerKey.CCU : SepaHandlerKey.CCT;
      }
      if (SEPALocalInstrument.B2B.name().equals(payment.getDebitType())) {
         return SepaHandlerKey.CDB;
      }
      if (SEPALocalInstrument.COR1.name().equals(payment.getDebitType())) {
         return SepaHandlerKey.CD1;
      }
      return SepaHandlerKey.CDD;
   }

   /**
    * Flattens all transactions in block order, keeping empty blocks out of the result.
    */
   private static List<SEPAPaymentData> payments(List<SEPALogicalFile> logicalFiles) {
      List<SEPAPaymentData> result = new ArrayList<SEPAPaymentData>();
      for (SEPALogicalFile logicalFile : logicalFiles) {
         result.addAll(logicalFile.getTransactions());
      }
      return result;
   }

   /**
    * Returns the first transaction of the first non-empty block, skipping empty blocks.
    */
   private static SEPAPaymentData first(List<SEPALogicalFile> logicalFiles) throws SAXException {
      for (SEPALogicalFile logicalFile : logicalFiles) {
         if (!logicalFile.getTransactions().isEmpty()) {
            return logicalFile.getTransactions().get(0);
         }
      }
      throw new SAXException("The SEPA file contains no payment");
   }

   /**
    * @param credit true to accept credit transfers only, false for direct debits only, null for
    *           both
    * @param version the version to note in the payments, null to take it from the namespace
    */
   private static List<SEPALogicalFile> read(InputStream in, boolean allowContainer, Boolean credit,
         GeneralSEPAWriter.Version version) throws IOException, SAXException {
      Document doc = parse(in);
      Element root = doc.getDocumentElement();
      List<Element> documents = new ArrayList<Element>();
      // A root named Document is a single message; any other root is treated as a container.
      if ("Document".equals(name(root))) {
         documents.add(root);
      } else {
         if (!allowContainer) {
            throw new SAXException("Container files are not allowed here: " + name(root));
         }
         // The recursion stops at each Document it finds, so a Document nested inside another
         // Document is not collected separately.
         collectDocuments(root, documents);
      }
      // A container without any Document element ends here rather than returning an empty list.
      if (documents.isEmpty()) {
         throw new SAXException("No SEPA document found in file: " + name(root));
      }
      List<SEPALogicalFile> result = new ArrayList<SEPALogicalFile>();
      for (Element document : documents) {
         // The credit root is looked up first, so a document holding both initiation elements is
         // read as a credit transfer.
         Element initn = child(document, CREDIT_ROOT);
         boolean isCredit = initn != null;
         if (initn == null) {
            initn = child(document, DEBIT_ROOT);
         }
         if (initn == null) {
            throw new SAXException("Neither a SEPA credit transfer nor a direct debit file");
         }
         // A single mismatching document in a container fails the whole read, and no partial list
         // is returned.
         if (credit != null && credit.booleanValue() != isCredit) {
            throw new SAXException(isCredit ? "A SEPA credit transfer file was given where direct debits are expected"
                  : "A SEPA direct debit file was given where credit transfers are expected");
         }
         // For an unknown or missing namespace getVersion gives null, and the payments then carry
         // a null version.
         GeneralSEPAWriter.Version v = version != null ? version : getVersion(document.getNamespaceURI(), isCredit);
         // Remembers where this document's blocks start, so only they receive its message name.
         int before = result.size();
         readInitiation(initn, isCredit, v, result);
         String namespace = document.getNamespaceURI();
         // Keeps the text after the last colon without ".xsd", so
         // "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03" gives "pain.001.001.03"; without a
         // colon, lastIndexOf gives -1 and the whole namespace is kept.
         String messageName = namespace != null ? namespace.substring(namespace.lastIndexOf(':') + 1).replace(".xsd", "") : null;
         // A namespace with path segments, such as one ending in "/pain.001.003.03.xsd", is cut to
         // its last segment, "pain.001.003.03".
         if (messageName != null && messageName.contains("/")) {
            messageName = messageName.substring(messageName.lastIndexOf('/') + 1);
         }
         for (int i = before; i < result.size(); i++) {
            result.get(i).setMessageName(messageName);
         }
      }
      return result;
   }

   /**
    * Walks depth-first in document order, so the documents keep the order they have in the file.
    */
   private static void collectDocuments(Element parent, List<Element> documents) {
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n instanceof Element e) {
            if ("Document".equals(name(e))) {
               documents.add(e);
            } else {
               collectDocuments(e, documents);
            }
         }
      }
   }

   /**
    * @return the version whose namespace the document has, null for an unknown namespace
    */
   static GeneralSEPAWriter.Version getVersion(String namespace, boolean credit) {
      // A document without a namespace has no version.
      if (namespace == null) {
         return null;
      }
      // The first version whose namespace matches wins, so this order settles any namespace shared
      // by two versions; the seventh candidate depends on credit.
      for (GeneralSEPAWriter.Version v : new GeneralSEPAWriter.Version[] { GeneralSEPAWriter.Version.V30,
            GeneralSEPAWriter.Version.V25, GeneralSEPAWriter.Version.V27, GeneralSEPAWriter.Version.V24,
            GeneralSEPAWriter.Version.V24Iso, GeneralSEPAWriter.Version.V30Ch,
            credit ? GeneralSEPAWriter.Version.Iso00100109 : GeneralSEPAWriter.Version.Iso00800108,
            GeneralSEPAWriter.Version.Iso00100108 }) {
         if (v.getNamespace(credit).equals(namespace)) {
            return v;
         }
      }
      return null;
   }

   private static void readInitiation(Element initn, boolean credit, GeneralSEPAWriter.Version version,
         List<SEPALogicalFile> result) throws SAXException {
      // A missing group header fails the read before any block is looked at.
      Element grpHdr = child(initn, "GrpHdr");
      if (grpHdr == null) {
         throw new SAXException("The SEPA file has no group header");
      }
      String messageId = text(grpHdr, "MsgId");
      String initiatingParty = text(grpHdr, "InitgPty", "Nm");
      // Group-level batch booking is the fallback for blocks that leave it out.
      String grpBatchBooking = text(grpHdr, "BtchBookg");
      // Each PmtInf becomes one logical file, even when it holds no transactions.
      for (Element pmtInf : children(initn, "PmtInf")) {
         String pmtInfId = text(pmtInf, "PmtInfId");
         SEPALogicalFile logicalFile = new SEPALogicalFile(messageId, pmtInfId);
         String batchBooking = text(pmtInf, "BtchBookg");
         if (batchBooking == null) {
            batchBooking = grpBatchBooking;
         }
         for (Element tx : children(pmtInf, credit ? "CdtTrfTxInf" : "DrctDbtTxInf")) {
            SEPAPaymentData p = new SEPAPaymentData();
            p.setSepaVersion(version);
            p.setMessageId(messageId);
            p.setPmtInfId(pmtInfId);
            p.setInitiatingParty(initiatingParty);
            // Only the literal "false" marks single booking, so a missing value or "true" leaves
            // it off.
            p.setDisplayAsSingleBooking("false".equals(batchBooking));
            // Only "CHK" is copied; any other method leaves the payment method unset unless
            // readCredit finds a ChqInstr.
            String paymentMethod = text(pmtInf, "PmtMtd");
            if ("CHK".equals(paymentMethod)) {
               p.setPaymentMethod(paymentMethod);
            }
            // Block-level type information is read first and transaction-level second;
            // readPaymentTypeInformation writes only values that are present, so transaction
            // values override and block values remain otherwise.
            readPaymentTypeInformation(child(pmtInf, "PmtTpInf"), p, credit);
            readPaymentTypeInformation(child(tx, "PmtTpInf"), p, credit);
            // The transaction's charge bearer takes precedence over the block's.
            p.setChargeBearer(first(text(tx, "ChrgBr"), text(pmtInf, "ChrgBr")));
            p.setInstructionId(text(tx, "PmtId", "InstrId"));
            p.setEndToEndId(text(tx, "PmtId", "EndToEndId"));
            if (credit) {
               readCredit(pmtInf, tx, p);
            } else {
               readDebit(pmtInf, tx, p);
            }
            Element purp = child(tx, "Purp");
            if (purp != null) {
               p.setPurposeCode(text(purp, "Cd"));
            }
            readRemittance(child(tx, "RmtInf"), p);
            logicalFile.getTransactions().add(p);
         }
         // The block is added after its transactions, so an exception in any transaction drops the
         // whole read.
         result.add(logicalFile);
      }
   }

   private static void readCredit(Element pmtInf, Element tx, SEPAPaymentData p) throws SAXException {
      // ReqdExctnDt comes in three forms: a DtTm child (which also sets the time flag), a Dt
      // child, or plain text in the element itself.
      Element reqd = child(pmtInf, "ReqdExctnDt");
      if (reqd != null) {
         if (child(reqd, "DtTm") != null) {
            p.setExecutionDate(dateTime(text(reqd, "DtTm")));
            p.setExecutionTime(true);
         } else if (child(reqd, "Dt") != null) {
            p.setExecutionDate(date(text(reqd, "Dt")));
         } else {
            // The element's own text must match yyyy-MM-dd, else date throws a SAXException.
            p.setExecutionDate(date(reqd.getTextContent()));
         }
      }
      Element dbtr = child(pmtInf, "Dbtr");
      // When Dbtr is missing, dbtr is null and text returns null, so the name and the address stay
      // null without an error.
      p.setOriginator(text(dbtr, "Nm"));
      p.setOriginatorAddressData(address(child(dbtr, "PstlAdr")));
      Element dbtrAcct = child(pmtInf, "DbtrAcct");
      p.setOriginatorIban(account(dbtrAcct));
      String accountCurrency = text(dbtrAcct, "Ccy");
      if (accountCurrency != null) {
         p.setAccountCurrency(Currency.getInstance(accountCurrency));
      }
      p.setOriginatorBic(bic(child(pmtInf, "DbtrAgt")));
      p.setUltimateOriginator(first(text(tx, "UltmtDbtr", "Nm"), text(pmtInf, "UltmtDbtr", "Nm")));
      // A missing Amt makes both lookups below return null, so the payment ends in the "without
      // amount" exception.
      Element amt = child(tx, "Amt");
      Element instdAmt = child(amt, "InstdAmt");
      if (instdAmt != null) {
         readAmount(instdAmt, p);
      } else {
         Element eqvtAmt = child(amt, "EqvtAmt");
         if (eqvtAmt != null) {
            // The amount and its Ccy come from the nested Amt, and CcyOfTrf, when given, then
            // replaces the currency.
            readAmount(child(eqvtAmt, "Amt"), p);
            String ccyOfTrf = text(eqvtAmt, "CcyOfTrf");
            if (ccyOfTrf != null) {
               p.setCurrency(Currency.getInstance(ccyOfTrf));
            }
         } else {
            throw new SAXException("Payment without amount: " + p.getEndToEndId());
         }
      }
      Element chqInstr = child(tx, "ChqInstr");
      if (chqInstr != null) {
         ChequeInstructionData cheque = new ChequeInstructionData();
         cheque.setChequeType(text(chqInstr, "ChqTp"));
         cheque.setDeliveryMethod(text(chqInstr, "DlvryMtd", "Cd"));
         Element dlvrTo = child(chqInstr, "DlvrTo");
         if (dlvrTo != null) {
            cheque.setDeliverToName(text(dlvrTo, "Nm"));
            cheque.setDeliverToAddress(address(child(dlvrTo, "Adr")));
         }
         p.setChequeInstructionData(cheque);
         // A ChqInstr element sets the payment method to CHK whatever PmtMtd said.
         p.setPaymentMethod("CHK");
      }
      Element cdtrAgt = child(tx, "CdtrAgt");
      p.setRecipientBic(bic(cdtrAgt));
      Element finInstnId = child(cdtrAgt, "FinInstnId");
      Element clrSysMmbId = child(finInstnId, "ClrSysMmbId");
      if (clrSysMmbId != null) {
         p.setRecipientClearingSystemId(text(clrSysMmbId, "ClrSysId", "Cd"));
         // The clearing-system member ID fills the recipient BIC only when neither BIC nor BICFI
         // is present.
         if (p.getRecipientBic() == null) {
            p.setRecipientBic(text(clrSysMmbId, "MmbId"));
         }
      }
      p.setRecipientBankName(text(finInstnId, "Nm"));
      p.setRecipientBankAddressData(address(child(finInstnId, "PstlAdr")));
      Element cdtr = child(tx, "Cdtr");
      p.setRecipient(text(cdtr, "Nm"));
      p.setRecipientAddressData(address(child(cdtr, "PstlAdr")));
      p.setRecipientLei(text(cdtr, "Id", "OrgId", "LEI"));
      p.setRecipientIban(account(child(tx, "CdtrAcct")));
      p.setUltimateRecipient(text(tx, "UltmtCdtr", "Nm"));
   }

   private static void readDebit(Element pmtInf, Element tx, SEPAPaymentData p) throws SAXException {
      // A missing collection date gives a null execution date, since date returns null for null.
      p.setExecutionDate(date(text(pmtInf, "ReqdColltnDt")));
      Element cdtr = child(pmtInf, "Cdtr");
      p.setOriginator(text(cdtr, "Nm"));
      p.setOriginatorAddressData(address(child(cdtr, "PstlAdr")));
      Element cdtrAcct = child(pmtInf, "CdtrAcct");
      p.setOriginatorIban(account(cdtrAcct));
      String accountCurrency = text(cdtrAcct, "Ccy");
      if (accountCurrency != null) {
         p.setAccountCurrency(Currency.getInstance(accountCurrency));
      }
      p.setOriginatorBic(bic(child(pmtInf, "CdtrAgt")));
      p.setUltimateOriginator(first(text(tx, "UltmtCdtr", "Nm"), text(pmtInf, "UltmtCdtr", "Nm")));
      Element instdAmt = child(tx, "InstdAmt");
      if (instdAmt == null) {
         throw new SAXException("Direct debit without amount: " + p.getEndToEndId());
      }
      readAmount(instdAmt, p);
      Element drctDbtTx = child(tx, "DrctDbtTx");
      // A transaction-level creditor scheme ID takes precedence over the block-level one.
      p.setCreditorId(first(creditorId(child(drctDbtTx, "CdtrSchmeId")), creditorId(child(pmtInf, "CdtrSchmeId"))));
      Element mndt = child(drctDbtTx, "MndtRltdInf");
      p.setMandateId(text(mndt, "MndtId"));
      // The mandate ID is required: without it the read fails.
      if (p.getMandateId() == null) {
         throw new SAXException("Direct debit without mandate: " + p.getEndToEndId());
      }
      String signDate = text(mndt, "DtOfSgntr");
      if (signDate != null) {
         p.setMandateSignDate(date(signDate));
      }
      Element details = child(mndt, "AmdmntInfDtls");
      // Amendment details are read only when AmdmntInd is exactly "true" and the details element
      // exists.
      if ("true".equals(text(mndt, "AmdmntInd")) && details != null) {
         p.setOriginalMandateId(text(details, "OrgnlMndtId"));
         Element orgnlCdtr = child(details, "OrgnlCdtrSchmeId");
         if (orgnlCdtr != null) {
            p.setOriginalCreditor(text(orgnlCdtr, "Nm"));
            p.setOriginalCreditorId(creditorId(orgnlCdtr));
         }
         Element orgnlDbtrAcct = child(details, "OrgnlDbtrAcct");
         if (orgnlDbtrAcct != null) {
            String account = account(orgnlDbtrAcct);
            // The value "SMNDA" is not stored as an IBAN; it only sets the changed-account flag.
            if ("SMNDA".equals(account)) {
               p.setRecipientAccountHasChanged(true);
            } else {
               p.setOriginalRecipientIban(account);
            }
         }
         Element orgnlDbtrAgt = child(details, "OrgnlDbtrAgt");
         if (orgnlDbtrAgt != null) {
            String bic = bic(orgnlDbtrAgt);
            // An OrgnlDbtrAgt with neither BIC nor BICFI sets the changed-bank flag instead of a
            // BIC.
            if (bic != null) {
               p.setOriginalRecipientBic(bic);
            } else {
               p.setRecipientBankHasChanged(true);
            }
         }
      }
      p.setRecipientBic(bic(child(tx, "DbtrAgt")));
      Element dbtr = child(tx, "Dbtr");
      p.setRecipient(text(dbtr, "Nm"));
      p.setRecipientAddressData(address(child(dbtr, "PstlAdr")));
      p.setRecipientIban(account(child(tx, "DbtrAcct")));
      p.setUltimateRecipient(text(tx, "UltmtDbtr", "Nm"));
   }

   private static void readPaymentTypeInformation(Element pmtTpInf, SEPAPaymentData p, boolean credit) {
      if (pmtTpInf == null) {
         return;
      }
      // Only values that are present are written, which lets the transaction-level call keep block
      // values it does not override.
      String priority = text(pmtTpInf, "InstrPrty");
      if (priority != null) {
         p.setInstructionPriority(priority);
      }
      String serviceLevel = text(pmtTpInf, "SvcLvl", "Cd");
      if (serviceLevel != null) {
         p.setServiceLevel(serviceLevel);
      }
      String localInstrument = text(pmtTpInf, "LclInstrm", "Cd");
      if (localInstrument != null) {
         // The same LclInstrm code goes to the local instrument for credits and to the debit type
         // for debits; getHandlerKey reads the latter.
         if (credit) {
            p.setLocalInstrument(localInstrument);
         } else {
            p.setDebitType(localInstrument);
         }
      }
      String sequenceType = text(pmtTpInf, "SeqTp");
      if (sequenceType != null) {
         p.setSequenceType(sequenceType);
      }
      String category = text(pmtTpInf, "CtgyPurp", "Cd");
      if (category != null) {
         p.setPaymentCategory(category);
      }
   }

   private static void readRemittance(Element rmtInf, SEPAPaymentData p) {
      if (rmtInf == null) {
         return;
      }
      // text follows the first Ustrd only; any further Ustrd elements are ignored.
      String ustrd = text(rmtInf, "Ustrd");
      if (ustrd != null) {
         p.setPurpose(ustrd);
      }
      // A missing Strd gives a null parent, so the second lookup also returns null.
      Element cdtrRefInf = child(child(rmtInf, "Strd"), "CdtrRefInf");
      if (cdtrRefInf != null) {
         p.setHasStructuredPurpose(true);
         p.setPurposeReference(text(cdtrRefInf, "Ref"));
         p.setPurposeReferenceTypeCode(text(cdtrRefInf, "Tp", "CdOrPrtry", "Cd"));
      }
   }

   private static void readAmount(Element amount, SEPAPaymentData p) throws SAXException {
      try {
         // The amount text is trimmed before parsing, and malformed text becomes a SAXException.
         p.setAmount(new BigDecimal(amount.getTextContent().trim()));
      } catch (NumberFormatException e) {
         throw new SAXException("Invalid amount: " + amount.getTextContent());
      }
      String ccy = amount.getAttribute("Ccy");
      // DOM getAttribute returns an empty string for a missing attribute, so an amount without
      // Ccy, such as 12.50, is taken as 12.50 EUR.
      p.setCurrency(Currency.getInstance(ccy != null && !ccy.isEmpty() ? ccy : "EUR"));
   }

   private static String creditorId(Element schemeId) {
      // Path Id/PrvtId/Othr/Id below the scheme element; null when any step is missing.
      return text(schemeId, "Id", "PrvtId", "Othr", "Id");
   }

   private static String account(Element acct) {
      Element id = child(acct, "Id");
      String iban = text(id, "IBAN");
      // IBAN is preferred, else Othr/Id; a null account element gives null.
      return iban != null ? iban : text(id, "Othr", "Id");
   }

   private static String bic(Element agent) {
      Element finInstnId = child(agent, "FinInstnId");
      String bic = text(finInstnId, "BIC");
      // BIC is tried first, then BICFI, so agents in either element name are read.
      return bic != null ? bic : text(finInstnId, "BICFI");
   }

   private static AddressData address(Element adr) {
      // Returns null when there is no address element; otherwise each field may be null, and
      // AdrLine texts are kept trimmed in file order.
      if (adr == null) {
         return null;
      }
      AddressData address = new AddressData();
      address.setDepartment(text(adr, "Dept"));
      address.setSubDepartment(text(adr, "SubDept"));
      address.setStreetName(text(adr, "StrtNm"));
      address.setBuildingNumber(text(adr, "BldgNb"));
      address.setBuildingName(text(adr, "BldgNm"));
      address.setFloor(text(adr, "Flr"));
      address.setPostCode(text(adr, "PstCd"));
      address.setTownName(text(adr, "TwnNm"));
      address.setCountrySubDivision(text(adr, "CtrySubDvsn"));
      address.setCountry(text(adr, "Ctry"));
      for (Element line : children(adr, "AdrLine")) {
         address.getAddressLines().add(line.getTextContent().trim());
      }
      return address;
   }

   private static Date date(String s) throws SAXException {
      if (s == null) {
         return null;
      }
      try {
         // A new non-lenient format is built per call, so an out-of-range month or day is rejected
         // instead of rolled over.
         SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
         format.setLenient(false);
         return format.parse(s.trim());
      } catch (ParseException e) {
         throw new SAXException("Invalid date: " + s);
      }
   }

   private static Date dateTime(String s) throws SAXException {
      try {
         // This format is lenient, and parse(String) reads only a leading match, so trailing
         // fractions or a zone suffix are ignored and the time is read in the default zone.
         return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s.trim());
      } catch (ParseException e) {
         throw new SAXException("Invalid date and time: " + s);
      }
   }

   /**
    * Returns a unless it is null; this String overload is separate from the list-based first
    * above.
    */
   private static String first(String a, String b) {
      return a != null ? a : b;
   }

   static Document parse(InputStream in) throws IOException, SAXException {
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         // Any document that declares a DOCTYPE is rejected with a parse error.
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         DocumentBuilder builder = factory.newDocumentBuilder();
         builder.setErrorHandler(null);
         return builder.parse(in);
      } catch (ParserConfigurationException e) {
         throw new IOException(e);
      }
   }

   static String name(Node node) {
      // Nodes from a parser that is not namespace-aware have no local name, so the qualified node
      // name is used instead.
      return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
   }

   static Element child(Element parent, String name) {
      if (parent == null) {
         return null;
      }
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
         // Matches the first direct child by local name, so any namespace or prefix is accepted.
         if (n instanceof Element e && name.equals(name(e))) {
            return e;
         }
      }
      return null;
   }

   static List<Element> children(Element parent, String name) {
      List<Element> result = new ArrayList<Element>();
      if (parent != null) {
         for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Collects all direct children with that local name in document order; a null parent
            // gives an empty list.
            if (n instanceof Element e && name.equals(name(e))) {
               result.add(e);
            }
         }
      }
      return result;
   }

   /**
    * @return the trimmed text of the element at the path below the parent, null if there is none
    */
   static String text(Element parent, String... path) {
      // With an empty path the parent's own text is returned; text(grpHdr, "InitgPty", "Nm")
      // follows InitgPty and then Nm.
      Element e = parent;
      for (String name : path) {
         e = child(e, name);
         if (e == null) {
            return null;
         }
      }
      String text = e.getTextContent();
      // Text is trimmed, so whitespace-only content yields an empty string, not null.
      return text != null ? text.trim() : null;
   }
}

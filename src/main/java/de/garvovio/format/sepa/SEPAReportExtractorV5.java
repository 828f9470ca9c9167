/*
 * Turns a parsed pain.002.003.03 payment status report into a RejectedSEPAOrder tree.
 * getRejectedOrder is the entry point: it reads the group header and original group block, makes
 * one RejectedSEPALogicalFile per original payment-information block, and makes one
 * RejectedSEPAPayment per transaction that carries an original transaction reference. The static
 * helpers map optional elements to null, empty strings or zero. A direct-debit flag comes from the
 * original message name and is passed into getPaymentData, where it decides whether creditor or
 * debtor becomes the originator. Nothing is stored between calls.
 */
package de.garvovio.format.sepa;

import de.garvovio.format.sepa.pain00200103.BICIdentifier;
import de.garvovio.format.sepa.pain00200103.CustomerPaymentStatusReportV03;
import de.garvovio.format.sepa.pain00200103.DecimalNumber;
import de.garvovio.format.sepa.pain00200103.Document;
import de.garvovio.format.sepa.pain00200103.ExternalStatusReason1Code;
import de.garvovio.format.sepa.pain00200103.GroupHeaderSEPA;
import de.garvovio.format.sepa.pain00200103.MandateRelatedInformationSEPA;
import de.garvovio.format.sepa.pain00200103.Max15NumericText;
import de.garvovio.format.sepa.pain00200103.NumberOfTransactionsPerStatusSEPA;
import de.garvovio.format.sepa.pain00200103.OriginalGroupInformationSEPA;
import de.garvovio.format.sepa.pain00200103.OriginalPaymentInformationSEPA;
import de.garvovio.format.sepa.pain00200103.OriginalTransactionReferenceSEPA;
import de.garvovio.format.sepa.pain00200103.PaymentTransactionInformationSEPA;
import de.garvovio.format.sepa.pain00200103.PaymentTypeInformationSEPA;
import de.garvovio.format.sepa.pain00200103.RemittanceInformationSEPA2Choice;
import de.garvovio.format.sepa.pain00200103.StatusReasonInformationSEPA;
import de.garvovio.format.sepa.pain00200103.StatusReasonSEPA;
import de.garvovio.format.sepa.pain00200103.TransactionGroupStatusCodeSEPA;
import de.garvovio.format.sepa.pain00200103.TransactionIndividualStatusCodeSEPA;
import de.garvovio.util.Currency;
import de.garvovio.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Util class to extract data of a pain.002.003.03 SEPA report file/element.
 *
 */
public class SEPAReportExtractorV5 {

   /**
    * Extracts rejected 'orders' from a pain.002.003.03 report.
    *
    * @param document a pain.002.003.03 document
    * @return a {@link RejectedSEPAOrder} object
    */
   protected static RejectedSEPAOrder getRejectedOrder(final Document document) {
      // The header, its message id and creation date, and the original group block are
      // dereferenced without null checks, so a document lacking any of them throws
      // NullPointerException before any object is built.
      CustomerPaymentStatusReportV03 pain = document.getCstmrPmtStsRpt();
      GroupHeaderSEPA grpHdr = pain.getGrpHdr();
      String reportId = grpHdr.getMsgId().getValue();
      Date reportCreationDate = grpHdr.getCreDtTm().getDate();
      String originatorBic = getOriginatorBic(grpHdr);
      OriginalGroupInformationSEPA orgnlGrpInfAndSts = pain.getOrgnlGrpInfAndSts();
      String originalMsgId = orgnlGrpInfAndSts.getOrgnlMsgId().getValue();
      String originalMsgNmId = orgnlGrpInfAndSts.getOrgnlMsgNmId().getValue();
      // Only a message name starting with "pain.008" sets the flag here. For example,
      // "pain.001.001.03" gives false, but getPaymentData may still treat an individual
      // transaction as a direct debit.
      boolean isDD = originalMsgNmId != null && originalMsgNmId.startsWith("pain.008");
      RejectedSEPAOrder rejectedOrder = new RejectedSEPAOrder(reportId, reportCreationDate, originatorBic, originalMsgId,
            originalMsgNmId, getCtrlSum(orgnlGrpInfAndSts.getOrgnlCtrlSum()), getNbOfTxs(orgnlGrpInfAndSts.getOrgnlNbOfTxs()),
            getStatusCode(orgnlGrpInfAndSts.getGrpSts()), getStatusReasons(orgnlGrpInfAndSts.getStsRsnInfs()));
      // Each per-status entry becomes a count/status pair appended to the order's group-level
      // list, with the count parsed through getNbOfTxs so malformed counts become 0.
      for (NumberOfTransactionsPerStatusSEPA perStatus : orgnlGrpInfAndSts.getNbOfTxsPerStss()) {
         rejectedOrder.getGroupStatusTransactionInfos().add(new StatusTransactionInfo(getNbOfTxs(perStatus.getDtldNbOfTxs()),
               getStatusCode(perStatus.getDtldSts())));
      }

      // Payment-level blocks are optional in the report. When they are absent,
      // setRejectedLogicalFiles is never called.
      if (pain.getOrgnlPmtInfAndStss() != null) {
         List<RejectedSEPALogicalFile> rejectedLogicalFiles = new ArrayList<RejectedSEPALogicalFile>();
         for (OriginalPaymentInformationSEPA pmtInfAndSts : pain.getOrgnlPmtInfAndStss()) {
            RejectedSEPALogicalFile logFile = new RejectedSEPALogicalFile(pmtInfAndSts.getOrgnlPmtInfId().getValue(),
                  getNbOfTxs(pmtInfAndSts.getOrgnlNbOfTxs()), getCtrlSum(pmtInfAndSts.getOrgnlCtrlSum()),
                  getStatusCode(pmtInfAndSts.getPmtInfSts()), getStatusReasons(pmtInfAndSts.getStsRsnInfs()));
            // getPaymentData returns null for transactions without an original transaction
            // reference, and those are skipped. A logical file can therefore hold fewer payments
            // than its reported transaction count.
            if (pmtInfAndSts.getTxInfAndStss() != null && pmtInfAndSts.getTxInfAndStss().size() > 0) {
               for (PaymentTransactionInformationSEPA transactionInfo : pmtInfAndSts.getTxInfAndStss()) {
                  SEPAPaymentData pData = getPaymentData(transactionInfo, isDD);
                  if (pData != null) {
                     logFile.addPayment(new RejectedSEPAPayment(pData, getStatusCode(transactionInfo.getTxSts()),
                           getStatusReasons(transactionInfo.getStsRsnInfs())));
                  }
               }
            }
            // The file is added even when it has no payments, so its status code and reasons still
            // reach the caller.
            rejectedLogicalFiles.add(logFile);
         }
         // Every loop pass adds one file, so this only fails when the block list exists but is
         // empty; the order is then left unchanged.
         if (rejectedLogicalFiles.size() > 0) {
            rejectedOrder.setRejectedLogicalFiles(rejectedLogicalFiles);
         }
      }

      return rejectedOrder;
   }

   /**
    * Extracts the data of a <strong>single</strong> payment.
    *
    * @param transactionInfo report data of the payment
    * @param isDirectDebit is true in the case of a direct debit
    * @return a {@link SEPAPaymentData} object
    */
   private static SEPAPaymentData getPaymentData(final PaymentTransactionInformationSEPA transactionInfo, boolean isDirectDebit) {
      String orgnlMsgId = null, orgnlPmtInfId = null;
      OriginalTransactionReferenceSEPA orgnlTxRef = transactionInfo.getOrgnlTxRef();
      if (orgnlTxRef == null) {
         return null;
      }
      Date executionDate = null;
      // isDirectDebit is a parameter copy, so each change below affects only this transaction, not
      // the caller's flag. A requested collection date is treated as a direct debit; otherwise the
      // requested execution date is used.
      OriginalTransactionReferenceSEPA.OriginalTransactionReferenceSEPA_C1 txRef = orgnlTxRef.getChoice1();
      if (txRef != null) {
         if (txRef.getReqdColltnDt() != null) {
            executionDate = txRef.getReqdColltnDt().getDate();
            isDirectDebit = true; // pain.008
         } else if (txRef.getReqdExctnDt() != null) {
            executionDate = txRef.getReqdExctnDt().getDate();
         }
      }
      // Party and account fields default to an empty string. ultimateDebtor is the exception and
      // stays null when absent, so ultimateOriginator for credit transfers, or ultimateRecipient
      // for direct debits, can be null.
      String debtorBic = "";
      if (orgnlTxRef.getDbtrAgt() != null) {
         // Once an agent is present, its institution id and choice are assumed to exist; only a
         // missing BIC is tolerated and leaves the empty default.
         BICIdentifier aBICIdentifier = orgnlTxRef.getDbtrAgt().getFinInstnId().getChoice1().getBIC();
         if (aBICIdentifier != null) {
            debtorBic = aBICIdentifier.getValue();
         }
      }
      String debtor = "";
      if (orgnlTxRef.getDbtr() != null && orgnlTxRef.getDbtr().getNm() != null) {
         debtor = orgnlTxRef.getDbtr().getNm().getValue();
      }
      String debtorIban = "";
      if (orgnlTxRef.getDbtrAcct() != null) {
         debtorIban = orgnlTxRef.getDbtrAcct().getId().getIBAN().getValue();
      }
      String ultimateDebtor = null;
      if (orgnlTxRef.getUltmtDbtr() != null && orgnlTxRef.getUltmtDbtr().getNm() != null) {
         ultimateDebtor = orgnlTxRef.getUltmtDbtr().getNm().getValue();
      }
      String creditorBic = "";
      if (orgnlTxRef.getCdtrAgt() != null) {
         BICIdentifier aBICIdentifier = orgnlTxRef.getCdtrAgt().getFinInstnId().getChoice1().getBIC();
         if (aBICIdentifier != null) {
            creditorBic = aBICIdentifier.getValue();
         }
      }
      String creditor = "";
      if (orgnlTxRef.getCdtr() != null && orgnlTxRef.getCdtr().getNm() != null) {
         creditor = orgnlTxRef.getCdtr().getNm().getValue();
      }
      String creditorIban = "";
      if (orgnlTxRef.getCdtrAcct() != null) {
         creditorIban = orgnlTxRef.getCdtrAcct().getId().getIBAN().getValue();
      }
      String ultimateCreditor = "";
      if (orgnlTxRef.getUltmtCdtr() != null && orgnlTxRef.getUltmtCdtr().getNm() != null) {
         ultimateCreditor = orgnlTxRef.getUltmtCdtr().getNm().getValue();
      }
      // Amount and currency are both null when the amount element is missing. When it is present,
      // the currency is built from its code via the project's Currency class.
      BigDecimal amount = orgnlTxRef.getAmt() != null ? orgnlTxRef.getAmt().getInstdAmt().getValue() : null;
      Currency currency = orgnlTxRef.getAmt() != null ? Currency.getInstance(orgnlTxRef.getAmt().getInstdAmt().getCcy().getValue())
            : null;
      String orgnlTxRefRmtInf = "";
      if (orgnlTxRef.getRmtInf() != null) {
         // Only unstructured remittance text is kept. Structured remittance, or no remittance
         // element, leaves an empty string. The choice element is assumed present whenever
         // remittance information exists.
         RemittanceInformationSEPA2Choice.RemittanceInformationSEPA2Choice_C1 rmtInf = orgnlTxRef.getRmtInf().getChoice1();
         if (rmtInf.getUstrd() != null) {
            orgnlTxRefRmtInf = rmtInf.getUstrd().getValue();
         } else if (rmtInf.getStrd() != null) {
            orgnlTxRefRmtInf = ""; // structured remittance information is not extracted
         }
      }
      String orgnlEndToEndId = "";
      if (transactionInfo.getOrgnlEndToEndId() != null) {
         orgnlEndToEndId = transactionInfo.getOrgnlEndToEndId().getValue();
      }
      String orgnlInstrId = "";
      if (transactionInfo.getOrgnlInstrId() != null) {
         orgnlInstrId = transactionInfo.getOrgnlInstrId().getValue();
      }

      // These payment-type, scheme and mandate values stay null when their elements are absent,
      // unlike the party fields above.
      String instructionCode = null, localInstrumentCode = null, sequenceTypeCode = null, creditorSchemeId = null, mandateId = null;
      Date mandateSignatureDate = null;
      PaymentTypeInformationSEPA pmtTpInf = orgnlTxRef.getPmtTpInf();
      if (pmtTpInf != null) {
         if (pmtTpInf.getCtgyPurp() != null) {
            instructionCode = pmtTpInf.getCtgyPurp().getCd().getValue();
         }
         if (pmtTpInf.getLclInstrm() != null) {
            localInstrumentCode = pmtTpInf.getLclInstrm().getCd().getValue();
         }
         if (pmtTpInf.getSeqTp() != null) {
            sequenceTypeCode = pmtTpInf.getSeqTp().getValue();
         }
      }
      // A creditor scheme id or mandate information also marks the transaction as a direct debit,
      // even when the message name did not.
      if (orgnlTxRef.getCdtrSchmeId() != null) {
         isDirectDebit = true;
         creditorSchemeId = orgnlTxRef.getCdtrSchmeId().getId().getPrvtId().getOthr().getId().getValue();
      }
      MandateRelatedInformationSEPA mandateRelatedInformation = orgnlTxRef.getMndtRltdInf();
      if (mandateRelatedInformation != null) {
         isDirectDebit = true;
         if (mandateRelatedInformation.getMndtId() != null) {
            mandateId = mandateRelatedInformation.getMndtId().getValue();
         }
         if (mandateRelatedInformation.getDtOfSgntr() != null) {
            mandateSignatureDate = mandateRelatedInformation.getDtOfSgntr().getDate();
         }
      }

      // for direct debits the creditor is the originator
      String originator = !isDirectDebit ? debtor : creditor;
      // Example: debtor "A" pays creditor "B". As a credit transfer, originator is A and recipient
      // is B. As a direct debit, originator is B and recipient is A, and IBANs, BICs and ultimate
      // parties swap the same way.
      String originatorIban = !isDirectDebit ? debtorIban : creditorIban;
      String originatorBic = !isDirectDebit ? debtorBic : creditorBic;
      String ultimateOriginator = !isDirectDebit ? ultimateDebtor : ultimateCreditor;
      String recipient = !isDirectDebit ? creditor : debtor;
      String recipientIban = !isDirectDebit ? creditorIban : debtorIban;
      String recipientBic = !isDirectDebit ? creditorBic : debtorBic;
      String ultimateRecipient = !isDirectDebit ? ultimateCreditor : ultimateDebtor;

      // Most arguments are Strings, so swapping two of them would still compile. The order has to
      // match the SEPAPaymentData constructor exactly.
      return new SEPAPaymentData(orgnlMsgId, orgnlPmtInfId, originator, originatorIban, originatorBic, ultimateOriginator, recipient,
            recipientIban, recipientBic, ultimateRecipient, amount, currency, executionDate, orgnlTxRefRmtInf, instructionCode,
            orgnlEndToEndId, orgnlInstrId, localInstrumentCode, sequenceTypeCode, creditorSchemeId, mandateId, mandateSignatureDate);
   }

   /**
    * Extracts the BIC of the originator of the payments.
    *
    * @param gh a {@link GroupHeaderSEPA} object
    * @return a BIC or null
    */
   private static String getOriginatorBic(final GroupHeaderSEPA gh) {
      // Only the first choice of the header is read. The debtor agent's BIC wins over the creditor
      // agent's, and null is returned when neither agent is present. A present agent is assumed to
      // have an institution id with a BIC.
      GroupHeaderSEPA.GroupHeaderSEPA_C1 ghC1 = gh.getChoice1();
      if (ghC1 != null) {
         if (ghC1.getDbtrAgt() != null) {
            return ghC1.getDbtrAgt().getFinInstnId().getBIC().getValue();
         } else if (ghC1.getCdtrAgt() != null) {
            return ghC1.getCdtrAgt().getFinInstnId().getBIC().getValue();
         }
      }

      return null;
   }

   /**
    * Extracts the number of transactions.
    *
    * @param nbOfTxs a string with leading zeros
    * @return int value of 'nbOfTxs' or 0
    */
   private static int getNbOfTxs(final Max15NumericText nbOfTxs) {
      try {
         if (nbOfTxs == null) {
            return 0;
         }
         // Leading zeros are stripped before parsing, so "000042" becomes "42" and then 42. Any
         // exception, such as non-numeric text or a count above 2147483647, falls through to the
         // catch and yields 0, the same result as a missing element.
         return Integer.valueOf(StringUtils.removeLeadingChars(nbOfTxs.getValue(), '0'));
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Extracts the control sum.
    *
    * @param ctrlSum a {@link DecimalNumber} or null
    * @return control sum on order level
    */
   private static BigDecimal getCtrlSum(final DecimalNumber ctrlSum) {
      // The decimal value is passed on unchanged, and a missing control sum stays null rather than
      // becoming zero.
      if (ctrlSum != null) {
         return ctrlSum.getValue();
      }
      return null;
   }

   /**
    * Extracts the status code.
    *
    * @param statusCode a {@link TransactionGroupStatusCodeSEPA}
    * @return status code or null
    */
   private static String getStatusCode(final TransactionGroupStatusCodeSEPA statusCode) {
      // Java picks between this overload and the next by the argument's static type. Both return
      // the raw code string, or null when the element is absent.
      if (statusCode != null) {
         return statusCode.getValue();
      }
      return null;
   }

   /**
    * Extracts the status code.
    *
    * @param statusCode a {@link TransactionIndividualStatusCodeSEPA}
    * @return status code or null
    */
   private static String getStatusCode(TransactionIndividualStatusCodeSEPA statusCode) {
      if (statusCode != null) {
         return statusCode.getValue();
      }
      return null;
   }

   /**
    * Extracts the reason for a rejected order.
    *
    * @param reasonInfo a list of {@link StatusReasonInformationSEPA} object
    * @return the list of {@link StatusReason} or null
    */
   private static List<StatusReason> getStatusReasons(final List<StatusReasonInformationSEPA> reasonInfo) {
      List<StatusReason> statusReasons = null;
      // Null or empty input gives null, not an empty list. Every entry still yields a StatusReason
      // even without a reason code, leaving that code null. Additional infos, originator name and
      // BIC are never filled here.
      if (reasonInfo != null && reasonInfo.size() > 0) {
         statusReasons = new ArrayList<StatusReason>();
         for (StatusReasonInformationSEPA sri : reasonInfo) {
            StatusReason sr = new StatusReason();
            StatusReasonSEPA rsn = sri.getRsn();
            if (rsn != null) {
               ExternalStatusReason1Code cd = rsn.getCd();
               if (cd != null) {
                  sr.setStatusReasonCode(cd.getValue());
               }
            }
            statusReasons.add(sr);
         }
      }

      return statusReasons;
   }
}

package de.garvovio.format.sepa;

import de.garvovio.banking.sepa.api.SepaApiMessages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The content of a SEPA status report (pain.002): the original message, its group status and the
 * payment information blocks with status.
 */
public class RejectedSEPAOrder {

   /** separates the reasons in a stored reason info */
   private static final String PIPE = "\\|";
   /** separates a reason code from its additional infos in a stored reason info */
   private static final String UNDERSCORE = "_";

   private final String reportId;
   private final Date reportCreationDate;
   private final String originatorBic;
   private final String originalMessageId;
   private final String originalMessageName;
   private final BigDecimal totalAmount;
   private final int countTransactions;
   private final String statusCode;
   private final List<StatusReason> statusReasons;
   private List<RejectedSEPALogicalFile> rejectedLogicalFiles;
   private final List<StatusTransactionInfo> groupStatusTransactionInfos = new ArrayList<StatusTransactionInfo>();
   private String orderType;
   private String orderNumber;

   public RejectedSEPAOrder(String reportId, Date reportCreationDate, String originatorBic, String originalMessageId,
         String originalMessageName, BigDecimal totalAmount, int countTransactions, String statusCode,
         List<StatusReason> statusReasons) {
      this.reportId = reportId;
      this.reportCreationDate = reportCreationDate;
      this.originatorBic = originatorBic;
      this.originalMessageId = originalMessageId;
      this.originalMessageName = originalMessageName;
      this.totalAmount = totalAmount;
      this.countTransactions = countTransactions;
      this.statusCode = statusCode;
      this.statusReasons = statusReasons;
   }

   /**
    * @return the localized description of a status reason code, the code itself if unknown
    */
   public static String getDescription(String statusReasonCode, Locale locale) {
      if (statusReasonCode == null) {
         return null;
      }
      String key = "StatusReason." + statusReasonCode;
      String text = SepaApiMessages.getString(locale, key);
      return key.equals(text) ? statusReasonCode : text;
   }

   /**
    * Describes a stored reason info ("AC01_info|AM04") by the descriptions of its codes.
    */
   public static String getDescriptionFromTrxReasonInfo(String reasonInfo, Locale locale) {
      return getDescriptionFromTrxReasonInfo(reasonInfo, true, locale);
   }

   /**
    * Describes a stored reason info ("AC01_info|AM04") by the descriptions of its codes, one per
    * reason, with the code in front if wanted.
    */
   public static String getDescriptionFromTrxReasonInfo(String reasonInfo, boolean withCode, Locale locale) {
      if (reasonInfo == null || reasonInfo.isEmpty()) {
         return "";
      }
      StringBuilder sb = new StringBuilder();
      for (String reason : reasonInfo.split(PIPE)) {
         int index = reason.indexOf(UNDERSCORE);
         String code = index >= 0 ? reason.substring(0, index) : reason;
         if (code.isEmpty()) {
            continue;
         }
         if (sb.length() > 0) {
            sb.append(", ");
         }
         String description = getDescription(code, locale);
         if (withCode && !code.equals(description)) {
            sb.append(code).append(": ");
         }
         sb.append(description);
      }
      return sb.toString();
   }

   /**
    * @return the additional infos of a stored reason info, joined by blanks, or null if there are
    *         none
    */
   public static String getAdditionalInfoFromTrxReasonInfo(String reasonInfo) {
      if (reasonInfo == null || reasonInfo.isEmpty()) {
         return null;
      }
      StringBuilder sb = new StringBuilder();
      for (String reason : reasonInfo.split(PIPE)) {
         String[] parts = reason.split(UNDERSCORE);
         for (int i = 1; i < parts.length; i++) {
            if (!parts[i].isEmpty()) {
               if (sb.length() > 0) {
                  sb.append(' ');
               }
               sb.append(parts[i]);
            }
         }
      }
      return sb.length() > 0 ? sb.toString() : null;
   }

   public String getReportId() {
      return reportId;
   }

   public Date getReportCreationDate() {
      return reportCreationDate;
   }

   public String getOriginatorBic() {
      return originatorBic;
   }

   public String getOriginalMessageId() {
      return originalMessageId;
   }

   public String getOriginalMessageName() {
      return originalMessageName;
   }

   public BigDecimal getTotalAmount() {
      return totalAmount;
   }

   public int getCountTransactions() {
      return countTransactions;
   }

   public String getStatusCode() {
      return statusCode;
   }

   public List<StatusReason> getStatusReasons() {
      return statusReasons;
   }

   public List<RejectedSEPALogicalFile> getRejectedLogicalFiles() {
      return rejectedLogicalFiles;
   }

   public void setRejectedLogicalFiles(List<RejectedSEPALogicalFile> rejectedLogicalFiles) {
      this.rejectedLogicalFiles = rejectedLogicalFiles;
   }

   public List<StatusTransactionInfo> getGroupStatusTransactionInfos() {
      return groupStatusTransactionInfos;
   }

   public String getOrderType() {
      return orderType;
   }

   public void setOrderType(String orderType) {
      this.orderType = orderType;
   }

   public String getOrderNumber() {
      return orderNumber;
   }

   public void setOrderNumber(String orderNumber) {
      this.orderNumber = orderNumber;
   }
}

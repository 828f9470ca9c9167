package de.garvovio.format.camt029;

import de.garvovio.format.sepa.StatusReason;

/**
 * A payment information block of the recalled order and the reason of its status.
 */
public class Camt029LogicalFile {

   private final String pmtInfId;
   private final StatusReason statusReasonInfo;

   Camt029LogicalFile(String pmtInfId, StatusReason statusReasonInfo) {
      this.pmtInfId = pmtInfId;
      this.statusReasonInfo = statusReasonInfo;
   }

   public String getPmtInfId() {
      return pmtInfId;
   }

   /**
    * @return the first reason given for the status, null if there is none
    */
   public StatusReason getStatusReasonInfo() {
      return statusReasonInfo;
   }
}

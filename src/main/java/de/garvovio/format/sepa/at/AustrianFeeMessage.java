package de.garvovio.format.sepa.at;

import java.util.List;

/**
 * The taxes of a tax office payment for one period.
 */
public class AustrianFeeMessage {

   private final String dateInfo;
   private final List<AustrianFeeItem> feeItems;

   /**
    * @param dateInfo the period, as made by {@link AustrianFeeMessageHandler.FeeMessageDate}
    */
   public AustrianFeeMessage(String dateInfo, List<AustrianFeeItem> feeItems) {
      this.dateInfo = dateInfo;
      this.feeItems = feeItems;
   }

   public String getDateInfo() {
      return dateInfo;
   }

   public List<AustrianFeeItem> getFeeItems() {
      return feeItems;
   }
}

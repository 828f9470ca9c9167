package de.garvovio.format.sepa;

import java.util.ArrayList;
import java.util.List;

/**
 * Status/reason information of a report.
 *
 */
public class StatusReason {

   /** SEPA status reason code */
   private String statusReasonCode;

   /** additional info of the rejected order */
   private final List<String> additionalInfos = new ArrayList<String>();

   /** name of originator */
   private String originatorName;

   /** BIC of originator */
   private String originatorBic;

   public String getStatusReasonCode() {
      return statusReasonCode;
   }

   public void setStatusReasonCode(final String statusReasonCode) {
      this.statusReasonCode = statusReasonCode;
   }

   /**
    * Returns the live list, so changes made by callers alter this object.
    */
   public List<String> getAdditionalInfos() {
      return additionalInfos;
   }

   public void addAdditionalInfo(final String additionalInfo) {
      additionalInfos.add(additionalInfo);
   }

   public String getOriginatorName() {
      return originatorName;
   }

   public void setOriginatorName(final String originatorName) {
      this.originatorName = originatorName;
   }

   public String getOriginatorBic() {
      return originatorBic;
   }

   public void setOriginatorBic(final String originatorBic) {
      this.originatorBic = originatorBic;
   }

   /**
    * Stores the value in the first "slot" of {@link #additionalInfos} if it is empty, otherwise a value starting
    * with a quote is appended (without the quote) to the first slot.
    * 
    */
   public void addToActualName(final String value) {
      // The first value seeds slot 0. Once slot 0 is filled, only values starting with a quote are
      // kept, appended without the quote, e.g. "Foo" then "\"bar" gives "Foobar". Other values are
      // dropped. A value added earlier through addAdditionalInfo also counts as slot 0.
      if (additionalInfos.isEmpty()) {
         additionalInfos.add(value);
      } else if (value.startsWith("\"")) {
         additionalInfos.set(0, additionalInfos.get(0) + value.substring(1));
      }
   }
}

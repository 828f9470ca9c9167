/*
 * Holds the body of a status report: a group header, the status of the original message as a
 * whole, and a list of statuses for the original payment batches.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;
import java.util.ArrayList;
import java.util.List;

public class CustomerPaymentStatusReportV03 extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private GroupHeaderSEPA grpHdr;
   private OriginalGroupInformationSEPA orgnlGrpInfAndSts;
   /**
    * Starts empty rather than null, and the getter returns this same list.
    */
   private List<OriginalPaymentInformationSEPA> orgnlPmtInfAndStss = new ArrayList<>();

   public GroupHeaderSEPA getGrpHdr() {
      return grpHdr;
   }

   public OriginalGroupInformationSEPA getOrgnlGrpInfAndSts() {
      return orgnlGrpInfAndSts;
   }

   public List<OriginalPaymentInformationSEPA> getOrgnlPmtInfAndStss() {
      return orgnlPmtInfAndStss;
   }
}

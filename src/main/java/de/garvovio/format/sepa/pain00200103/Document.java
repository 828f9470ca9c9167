package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * The root of a pain.002 payment status report.
 */
public class Document extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private CustomerPaymentStatusReportV03 cstmrPmtStsRpt;

   public CustomerPaymentStatusReportV03 getCstmrPmtStsRpt() {
      return cstmrPmtStsRpt;
   }

   /** The namespace the document was read in; written back with it. */
   private transient String namespace;

   public Document() {
   }

   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }

   @Override
   public String getNamespace() {
      return namespace;
   }
}

package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;
import java.util.ArrayList;
import java.util.List;

/**
 * The remittance information: unstructured or structured.
 */
public class RemittanceInformationSEPA2Choice extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private List<Max140Text> ustrds = new ArrayList<>();
   private StructuredRemittanceInformationSEPA strd;

   /**
    * @return the chosen remittance information; never null
    */
   public RemittanceInformationSEPA2Choice_C1 getChoice1() {
      return new RemittanceInformationSEPA2Choice_C1();
   }

   /**
    * The remittance information of a transaction.
    */
   public class RemittanceInformationSEPA2Choice_C1 {

      /**
       * @return the first unstructured remittance information, null if there is none
       */
      public Max140Text getUstrd() {
         return ustrds.isEmpty() ? null : ustrds.get(0);
      }

      public StructuredRemittanceInformationSEPA getStrd() {
         return strd;
      }
   }
}

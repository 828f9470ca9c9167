/*
 * Holds one status reason entry of a report; its only content read is the reason.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

public class StatusReasonInformationSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private StatusReasonSEPA rsn;

   public StatusReasonSEPA getRsn() {
      return rsn;
   }
}

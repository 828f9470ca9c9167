/*
 * Holds a status reason as an external status reason code, read through its getter.
 */
package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

public class StatusReasonSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private ExternalStatusReason1Code cd;

   public ExternalStatusReason1Code getCd() {
      return cd;
   }
}

package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * A status reason code of the ISO 20022 external code list, e.g. AC01.
 */
public class ExternalStatusReason1Code extends SimpleStringElement {

   private static final long serialVersionUID = 1L;

   protected ExternalStatusReason1Code() {
   }
}

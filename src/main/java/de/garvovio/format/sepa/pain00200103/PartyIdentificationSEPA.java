package de.garvovio.format.sepa.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * A party: its name (directly or, in newer versions, in Pty) and identification.
 */
public class PartyIdentificationSEPA extends EbicsElement {

   private static final long serialVersionUID = 1L;

   private Max140Text nm;
   private PartyIdentificationSEPA pty;
   private PartySEPAChoice id;

   public PartySEPAChoice getId() {
      return id;
   }

   public Max140Text getNm() {
      return nm == null && pty != null ? pty.getNm() : nm;
   }
}

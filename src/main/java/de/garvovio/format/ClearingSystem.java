/*
 * Pairs each clearing system code with a readable name of its clearing system; getDescription
 * joins the two into the text shown for a code.
 */
package de.garvovio.format;

/**
 * Clearing system identifications (ISO 20022 ExternalClearingSystemIdentification1Code) that a
 * foreign recipient's bank may be identified with.
 */
public enum ClearingSystem {
   /**
    * The constant names are the codes themselves, so name() gives the code and valueOf turns it
    * back into a constant; renaming a constant changes the code it stands for.
    */
   ATBLZ("Austrian Bankleitzahl"),
   AUBSB("Australian Bank State Branch Code (BSB)"),
   CACPA("Canadian Payments Association Payment Routing Number"),
   CHBCC("Swiss Financial Institution Identification (short)"),
   CHSIC("Swiss Financial Institution Identification (long)"),
   CNAPS("CNAPS Identifier"),
   DEBLZ("German Bankleitzahl"),
   ESNCC("Spanish Domestic Interbanking Code"),
   GBDSC("UK Domestic Sort Code"),
   GRBIC("Helenic Bank Identification Code"),
   HKNCC("Hong Kong Bank Code"),
   IENCC("Irish National Clearing Code"),
   INFSC("Indian Financial System Code"),
   ITNCC("Italian Domestic Identification Code"),
   JPZGN("Japan Zengin Clearing Code"),
   NZNCC("New Zealand National Clearing Code"),
   PLKNR("Polish National Clearing Code"),
   PTNCC("Portuguese National Clearing Code"),
   RUCBC("Russian Central Bank Identification Code"),
   SESBA("Sweden Bankgiro Clearing Code"),
   SGIBG("IBG Sort Code"),
   THCBC("Thai Central Bank Identification Code"),
   TWNCC("Financial Institution Code"),
   USABA("United States Routing Number (Fedwire, NACHA)"),
   USPID("CHIPS Participant Identifier"),
   ZANCC("South African National Clearing Code");

   /**
    * Only the name of the system, without the code.
    */
   private final String description;

   ClearingSystem(String description) {
      this.description = description;
   }

   /**
    * Prefixes the code, so DEBLZ gives "DEBLZ - German Bankleitzahl".
    */
   public String getDescription() {
      return name() + " - " + description;
   }
}

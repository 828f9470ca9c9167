package de.garvovio.format.camt029;

/**
 * The answers of a bank to the recall of payments (status of a camt.029).
 */
public enum Camt029StatusCode {
   /** cancelled as requested */
   CNCL,
   /** cancellation rejected */
   RJCR,
   /** cancellation pending */
   PDCR,
   /** unable to apply, information will follow */
   UWFW,
   /** cancelled, the returned funds will follow */
   CWFW
}

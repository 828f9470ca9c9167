package de.garvovio.format.sepa;

/**
 * Local instruments (LclInstrm/Cd) of SEPA payments: the direct debit schemes and instant credit
 * transfers.
 */
public enum SEPALocalInstrument {
   /** core direct debit */
   CORE,
   /** core direct debit with shortened lead time */
   COR1,
   /** business to business direct debit */
   B2B,
   /** instant credit transfer */
   INST
}

package de.garvovio.format.sepa.pain00200103;

public class OriginalTransactionReferenceSEPA {

   public static class OriginalTransactionReferenceSEPA_C1 {
   }
}

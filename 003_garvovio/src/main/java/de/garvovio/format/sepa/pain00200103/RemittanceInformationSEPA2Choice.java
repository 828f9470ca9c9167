package de.garvovio.format.sepa.pain00200103;

public class RemittanceInformationSEPA2Choice {

   public static class RemittanceInformationSEPA2Choice_C1 {
   }
}

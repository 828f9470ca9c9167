package de.garvovio.format.iso20022.pain00200103;

public class HAC30Entry {

   public static enum Action {
   }

   public static class ReasonCode {
   }
}

package de.garvovio.banking.payments.api;

public class BicLoader {

   public static enum Service {
   }
}

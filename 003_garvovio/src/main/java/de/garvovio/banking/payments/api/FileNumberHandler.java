package de.garvovio.banking.payments.api;

public class FileNumberHandler {

   public static enum FileNumber {
   }
}

package de.garvovio.format.swift;

/**
 * A SWIFT message that can not be read.
 */
public class ParseException extends Exception {

   private static final long serialVersionUID = 1L;

   public ParseException(String message) {
      super(message);
   }

   public ParseException(String message, Throwable cause) {
      super(message, cause);
   }
}

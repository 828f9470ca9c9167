package de.garvovio.format.swift.mt101.csv;

public class Format {

   public static enum Fields {
   }
}

package de.garvovio.format.sepa.at;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Austrian tax types and the periods they are declared for, read from a file with one line per
 * tax type: <code>code;description;period types (comma separated);high priority;credit allowed</code>
 * (for example <code>U30;Umsatzsteuervoranmeldung;MONTH,QUARTER;true;true</code>). Lines starting
 * with "#" are comments. Without the file a built-in list is used.
 */
public class AustrianFeeTypeProvider {

   /** The kinds of periods a tax is declared for. */
   public enum DateType {
      YEAR, MONTH, INTERVAL, QUARTER, YEAR_01_12, DATE
   }

   private static final String[] DEFAULT_TYPES = {
         "E;Einkommensteuer;YEAR;true;false",
         "K;Koerperschaftsteuer;YEAR;true;false",
         "U;Umsatzsteuer;YEAR_01_12;false;true",
         "U30;Umsatzsteuervoranmeldung;MONTH,INTERVAL,QUARTER;true;true",
         "L;Lohnsteuer;MONTH,INTERVAL;true;false",
         "DB;Dienstgeberbeitrag;MONTH,INTERVAL;true;false",
         "DZ;Zuschlag zum Dienstgeberbeitrag;MONTH,INTERVAL;true;false",
         "KE;Kapitalertragsteuer;MONTH,DATE;false;false",
         "FA;Finanzamtsgebuehren;DATE;false;false",
         "GEB;Gebuehren;DATE;false;false",
         "NZ;Nachzahlung;DATE;false;false" };

   private final Map<DateType, List<AustrianFeeType>> highPriority = new EnumMap<DateType, List<AustrianFeeType>>(DateType.class);
   private final Map<DateType, List<AustrianFeeType>> lowPriority = new EnumMap<DateType, List<AustrianFeeType>>(DateType.class);

   public AustrianFeeTypeProvider(File feeTypesFile) throws IOException {
      List<String> lines;
      if (feeTypesFile != null && feeTypesFile.isFile()) {
         lines = Files.readAllLines(feeTypesFile.toPath(), StandardCharsets.UTF_8);
      } else {
         lines = List.of(DEFAULT_TYPES);
      }
      for (DateType dateType : DateType.values()) {
         highPriority.put(dateType, new ArrayList<AustrianFeeType>());
         lowPriority.put(dateType, new ArrayList<AustrianFeeType>());
      }
      for (String line : lines) {
         if (line.trim().isEmpty() || line.startsWith("#")) {
            continue;
         }
         String[] parts = line.split(";", -1);
         if (parts.length < 3) {
            throw new IOException("Invalid fee type line: " + line);
         }
         boolean priority = parts.length > 3 && Boolean.parseBoolean(parts[3].trim());
         boolean negative = parts.length > 4 && Boolean.parseBoolean(parts[4].trim());
         AustrianFeeType feeType = new AustrianFeeType(parts[0].trim(), parts[1].trim(), negative);
         Set<DateType> dateTypes = EnumSet.noneOf(DateType.class);
         for (String dateType : parts[2].split(",")) {
            dateTypes.add(DateType.valueOf(dateType.trim()));
         }
         for (DateType dateType : dateTypes) {
            (priority ? highPriority : lowPriority).get(dateType).add(feeType);
         }
      }
   }

   /**
    * @return all tax types of the period type, high priority first
    */
   public List<AustrianFeeType> getFeeTypes(DateType dateType) {
      List<AustrianFeeType> result = new ArrayList<AustrianFeeType>(highPriority.get(dateType));
      result.addAll(lowPriority.get(dateType));
      return result;
   }

   public List<AustrianFeeType> getHighPriorityFeeTypes(DateType dateType) {
      return new ArrayList<AustrianFeeType>(highPriority.get(dateType));
   }

   public List<AustrianFeeType> getLowPriorityFeeTypes(DateType dateType) {
      return new ArrayList<AustrianFeeType>(lowPriority.get(dateType));
   }

   /**
    * @return the tax type of the code for the period type, null if there is none
    */
   public AustrianFeeType getFeeType(String code, DateType dateType) {
      if (code == null || dateType == null) {
         return null;
      }
      for (AustrianFeeType feeType : getFeeTypes(dateType)) {
         if (feeType.getCode().equals(code)) {
            return feeType;
         }
      }
      return null;
   }

   /**
    * @return the tax type of the code for any period type, null if there is none
    */
   AustrianFeeType getFeeType(String code) {
      for (DateType dateType : DateType.values()) {
         AustrianFeeType feeType = getFeeType(code, dateType);
         if (feeType != null) {
            return feeType;
         }
      }
      return null;
   }
}

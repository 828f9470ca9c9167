package de.garvovio.format.sepa.csv;

import de.garvovio.format.csv.BaseFormat;
import de.garvovio.format.csv.XLSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Checks whether a CSV or spreadsheet file fits a format of payments (SEPA {@link Format2}, DTAZV or
 * MT101).
 */
public class Converter2 {

   /**
    * @return true if every data row of the CSV file (separated by ";", "," , tab or "|") is valid
    *         for the format and there is at least one
    */
   public static boolean checkCSVFile(File file, BaseFormat format, boolean hasHeader) {
      if (file == null) {
         return false;
      }
      List<String> lines;
      try {
         lines = readLines(file);
      } catch (IOException e) {
         return false;
      }
      char separator = guessSeparator(lines);
      int count = 0;
      for (int i = hasHeader ? 1 : 0; i < lines.size(); i++) {
         String line = lines.get(i);
         if (line.trim().isEmpty()) {
            continue;
         }
         if (!format.isValidRow(null, split(line, separator))) {
            return false;
         }
         count++;
      }
      return count > 0;
   }

   /**
    * @return the number of valid data rows of the first sheet, 0 if a row is invalid or the file
    *         is no spreadsheet
    */
   public static int checkXLS(File file, BaseFormat format, boolean hasHeader) {
      if (file == null) {
         return 0;
      }
      try (Workbook workbook = XLSUtil.createWorkbook(file)) {
         Sheet sheet = workbook.getSheetAt(0);
         int count = 0;
         for (Row row : sheet) {
            if (hasHeader && row.getRowNum() == sheet.getFirstRowNum()) {
               continue;
            }
            if (!format.isValidRow(row, null)) {
               return 0;
            }
            count++;
         }
         return count;
      } catch (IOException | RuntimeException e) {
         return 0;
      }
   }

   private static List<String> readLines(File file) throws IOException {
      byte[] bytes = Files.readAllBytes(file.toPath());
      String text = new String(bytes, StandardCharsets.UTF_8);
      if (text.contains("\uFFFD")) {
         text = new String(bytes, StandardCharsets.ISO_8859_1);
      }
      List<String> lines = new ArrayList<String>();
      try (BufferedReader reader = new BufferedReader(new java.io.StringReader(text))) {
         String line;
         while ((line = reader.readLine()) != null) {
            lines.add(line);
         }
      }
      return lines;
   }

   private static char guessSeparator(List<String> lines) {
      String first = lines.isEmpty() ? "" : lines.get(0);
      char best = ';';
      int bestCount = -1;
      for (char c : new char[] { ';', '\t', '|', ',' }) {
         int n = first.length() - first.replace(String.valueOf(c), "").length();
         if (n > bestCount) {
            best = c;
            bestCount = n;
         }
      }
      return best;
   }

   /**
    * Splits a CSV line; a field may be quoted with double quotes.
    */
   static String[] split(String line, char separator) {
      List<String> fields = new ArrayList<String>();
      StringBuilder current = new StringBuilder();
      boolean quoted = false;
      for (int i = 0; i < line.length(); i++) {
         char c = line.charAt(i);
         if (c == '"') {
            if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
               current.append('"');
               i++;
            } else {
               quoted = !quoted;
            }
         } else if (c == separator && !quoted) {
            fields.add(current.toString());
            current.setLength(0);
         } else {
            current.append(c);
         }
      }
      fields.add(current.toString());
      return fields.toArray(new String[0]);
   }
}

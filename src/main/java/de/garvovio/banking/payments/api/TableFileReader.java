package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.CsvColumnSeparator;
import de.garvovio.format.csv.XLSUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Reads the rows of a table file: a CSV file (with a column separator and quotes) or the first
 * sheet of a spreadsheet (xls, xlsx), as texts.
 */
public class TableFileReader {

   private final CsvColumnSeparator columnSeparator;
   private final Charset charset;
   private final int skipLines;
   private final List<String[]> rows = new ArrayList<String[]>();

   /**
    * @param skipLines the number of lines before the table
    */
   public TableFileReader(CsvColumnSeparator columnSeparator, Charset charset, int skipLines) {
      this.columnSeparator = columnSeparator;
      this.charset = charset;
      this.skipLines = skipLines;
   }

   /**
    * Reads a spreadsheet or, if the file is none, a CSV file.
    */
   public void readFile(File file) throws IOException {
      byte[] bytes = Files.readAllBytes(file.toPath());
      if (isSpreadsheet(bytes)) {
         rows.clear();
         try (Workbook workbook = XLSUtil.createWorkbook(file)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter(Locale.GERMANY);
            int index = 0;
            for (Row row : sheet) {
               if (index++ < skipLines) {
                  continue;
               }
               String[] cells = new String[Math.max(row.getLastCellNum(), 0)];
               for (int i = 0; i < cells.length; i++) {
                  Cell cell = row.getCell(i);
                  cells[i] = cell != null ? formatter.formatCellValue(cell) : "";
               }
               rows.add(cells);
            }
         }
      } else {
         readCsvFile(new ByteArrayInputStream(bytes));
      }
   }

   private static boolean isSpreadsheet(byte[] bytes) {
      // xlsx is a zip file, xls an OLE2 compound document
      return bytes.length > 4 && ((bytes[0] == 'P' && bytes[1] == 'K')
            || ((bytes[0] & 0xFF) == 0xD0 && (bytes[1] & 0xFF) == 0xCF && (bytes[2] & 0xFF) == 0x11 && (bytes[3] & 0xFF) == 0xE0));
   }

   /**
    * Reads a CSV file: fields are separated by the column separator and may be quoted with double
    * quotes (a quoted field may contain separators, line breaks and doubled quotes).
    */
   public void readCsvFile(InputStream in) throws IOException {
      rows.clear();
      String text = new String(in.readAllBytes(), charset);
      if (text.startsWith("\uFEFF")) {
         text = text.substring(1);
      }
      char separator = columnSeparator.getSeparator();
      List<String> fields = new ArrayList<String>();
      StringBuilder field = new StringBuilder();
      boolean quoted = false;
      int line = 0;
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (quoted) {
            if (c == '"') {
               if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                  field.append('"');
                  i++;
               } else {
                  quoted = false;
               }
            } else {
               field.append(c);
            }
         } else if (c == '"' && field.length() == 0) {
            quoted = true;
         } else if (c == separator) {
            fields.add(field.toString());
            field.setLength(0);
         } else if (c == '\r' || c == '\n') {
            if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
               i++;
            }
            fields.add(field.toString());
            field.setLength(0);
            if (line++ >= skipLines) {
               rows.add(fields.toArray(new String[0]));
            }
            fields.clear();
         } else {
            field.append(c);
         }
      }
      if (field.length() > 0 || !fields.isEmpty()) {
         fields.add(field.toString());
         if (line >= skipLines) {
            rows.add(fields.toArray(new String[0]));
         }
      }
   }

   /**
    * @param hasHeadline whether the first row is a headline, which is then left out
    * @return the rows read
    */
   public String[][] getTableContent(boolean hasHeadline) {
      List<String[]> result = hasHeadline && !rows.isEmpty() ? rows.subList(1, rows.size()) : rows;
      return result.toArray(new String[0][]);
   }
}

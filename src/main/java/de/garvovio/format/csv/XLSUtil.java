package de.garvovio.format.csv;

import java.io.File;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Opens spreadsheet files (xls and xlsx).
 */
public class XLSUtil {

   /**
    * Opens a spreadsheet file read only.
    *
    * @throws IOException if the file is no spreadsheet
    */
   public static Workbook createWorkbook(File file) throws IOException {
      try {
         return WorkbookFactory.create(file, null, true);
      } catch (IOException e) {
         throw e;
      } catch (RuntimeException e) {
         throw new IOException("Not a spreadsheet file: " + file.getName(), e);
      }
   }
}

package de.garvovio.format.sepa.at;

import de.garvovio.banking.api.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The recipients of Austrian tax office payments that are offered for selection, read from the
 * file <code>data/AustrianTaxOffices.txt</code> of the workspace (beside the fee types file): one
 * recipient a line, <code>name;IBAN</code>. Without the file no recipients are offered.
 */
public class KnownTaxOfficeRecipient {

   private final String name;
   private final String iban;

   public KnownTaxOfficeRecipient(String name, String iban) {
      this.name = name;
      this.iban = iban;
   }

   public static List<KnownTaxOfficeRecipient> getKnownRecipients() {
      File recipientsFile = new File(new File(Util.WORKSPACEDIR, "data"), "AustrianTaxOffices.txt");
      if (!recipientsFile.isFile()) {
         return Collections.emptyList();
      }
      List<KnownTaxOfficeRecipient> result = new ArrayList<KnownTaxOfficeRecipient>();
      try {
         for (String line : Files.readAllLines(recipientsFile.toPath(), StandardCharsets.UTF_8)) {
            int index = line.lastIndexOf(';');
            if (index > 0 && !line.startsWith("#")) {
               result.add(new KnownTaxOfficeRecipient(line.substring(0, index).trim(), line.substring(index + 1).replace(" ", "")));
            }
         }
      } catch (IOException e) {
         return Collections.emptyList();
      }
      return result;
   }

   public String getName() {
      return name;
   }

   public String getIban() {
      return iban;
   }
}

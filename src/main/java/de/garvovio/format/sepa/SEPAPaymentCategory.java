package de.garvovio.format.sepa;

import de.garvovio.banking.sepa.api.SepaApiMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Category purpose codes (CtgyPurp/Cd, ISO ExternalCategoryPurpose1Code) of SEPA payments.
 */
public class SEPAPaymentCategory {

   /** codes that mark salary payments */
   static final String[] SALARY_CATEGORIES = { "BONU", "PENS", "SALA" };

   private static final String[] CATEGORIES = { "BONU", "CASH", "CBLK", "CCRD", "CORT", "DCRD", "DIVI", "DVPM", "EPAY",
         "FCOL", "GOVT", "HEDG", "ICCP", "IDCP", "INTC", "INTE", "LOAN", "OTHR", "PENS", "RPRE", "RRCT", "RVPM", "SALA", "SECU",
         "SSBE", "SUPP", "TAXS", "TRAD", "TREA", "VATX", "WHLD" };

   private static final String[] URGENT_CATEGORIES = { "CASH", "CORT", "INTC", "SALA", "TREA" };

   /**
    * @param withSalaries whether the salary categories are included
    * @return the category codes, sorted ascending
    */
   public static String[] getPaymentCategories(boolean withSalaries) {
      return filter(CATEGORIES, withSalaries);
   }

   /**
    * @param withSalaries whether the salary categories are included
    * @return the category codes allowed for urgent payments, sorted ascending
    */
   public static String[] getUrgentPaymentCategories(boolean withSalaries) {
      return filter(URGENT_CATEGORIES, withSalaries);
   }

   /**
    * @return the localized description, the code itself if unknown
    */
   public static String getDescription(String category, Locale locale) {
      if (category == null) {
         return null;
      }
      String key = "SEPAPaymentCategory." + category;
      String text = SepaApiMessages.getString(locale, key);
      return key.equals(text) ? category : text;
   }

   static String[] filter(String[] codes, boolean withSalaries) {
      List<String> result = new ArrayList<String>();
      for (String code : codes) {
         if (withSalaries || Arrays.binarySearch(SALARY_CATEGORIES, code) < 0) {
            result.add(code);
         }
      }
      return result.toArray(new String[0]);
   }
}

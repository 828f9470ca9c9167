package de.garvovio.format.sepa;

import de.garvovio.banking.sepa.api.SepaApiMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Purpose codes (Purp/Cd, ISO ExternalPurpose1Code) of SEPA payments.
 */
public class SEPAPurposeCode {

   /** codes that mark salary payments */
   static final String[] SALARY_CODES = { "BONU", "PAYR", "PENS", "SALA" };

   private static final String[] CODES = { "ACCT", "ADVA", "AGRT", "ALMY", "ANNI", "BECH", "BENE", "BONU", "CASH", "CBFF",
         "CBTV", "CCRD", "CDBL", "CHAR", "CMDT", "COLL", "COMC", "COMM", "COST", "CSLP", "DCRD", "DEPT", "DIVD", "DNTS", "ELEC",
         "ENRG", "ESTX", "FERB", "GASB", "GDDS", "GOVI", "GOVT", "GSCB", "HLRP", "HLTC", "HLTI", "HSPC", "IDCP", "INSU", "INTC",
         "INTE", "INVS", "LBRI", "LIFI", "LOAN", "LOAR", "MDCS", "NWCH", "OFEE", "OTHR", "PAYR", "PENS", "PHON", "PPTI", "RCPT",
         "RENT", "RINP", "RLWY", "RRCT", "SALA", "SAVG", "SCVE", "SECU", "SSBE", "SUBS", "SUPP", "TAXS", "TELI", "TRAD", "TREA",
         "VATX", "WHLD", "WTER" };

   private static final String[] URGENT_CODES = { "CASH", "CORT", "INTC", "SALA", "TREA" };

   /**
    * @param withSalaries whether the salary codes are included
    * @return the purpose codes, sorted ascending
    */
   public static String[] getPurposeCodes(boolean withSalaries) {
      return filter(CODES, withSalaries);
   }

   /**
    * @param withSalaries whether the salary codes are included
    * @return the purpose codes allowed for urgent payments, sorted ascending
    */
   public static String[] getUrgentPaymentPurposeCodes(boolean withSalaries) {
      return filter(URGENT_CODES, withSalaries);
   }

   /**
    * @return the localized description, the code itself if unknown
    */
   public static String getDescription(String purposeCode, Locale locale) {
      if (purposeCode == null) {
         return null;
      }
      String key = "SEPAPurposeCode." + purposeCode;
      String text = SepaApiMessages.getString(locale, key);
      return key.equals(text) ? purposeCode : text;
   }

   private static String[] filter(String[] codes, boolean withSalaries) {
      List<String> result = new ArrayList<String>();
      for (String code : codes) {
         if (withSalaries || Arrays.binarySearch(SALARY_CODES, code) < 0) {
            result.add(code);
         }
      }
      return result.toArray(new String[0]);
   }
}

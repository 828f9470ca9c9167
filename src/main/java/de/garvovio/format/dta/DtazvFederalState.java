package de.garvovio.format.dta;

import java.util.Locale;

/**
 * The German federal states, numbered as in the DTAZV header (record Q), for the reporting of
 * foreign payments.
 */
public enum DtazvFederalState {
   SCHLESWIG_HOLSTEIN("01", "Schleswig-Holstein"), HAMBURG("02", "Hamburg"), NIEDERSACHSEN("03", "Niedersachsen"),
   BREMEN("04", "Bremen"), NORDRHEIN_WESTFALEN("05", "Nordrhein-Westfalen"), HESSEN("06", "Hessen"),
   RHEINLAND_PFALZ("07", "Rheinland-Pfalz"), BADEN_WUERTTEMBERG("08", "Baden-W\u00fcrttemberg"), BAYERN("09", "Bayern"),
   SAARLAND("10", "Saarland"), BERLIN("11", "Berlin"), BRANDENBURG("12", "Brandenburg"),
   MECKLENBURG_VORPOMMERN("13", "Mecklenburg-Vorpommern"), SACHSEN("14", "Sachsen"), SACHSEN_ANHALT("15", "Sachsen-Anhalt"),
   THUERINGEN("16", "Th\u00fcringen");

   private final String key;
   private final String name;

   DtazvFederalState(String key, String name) {
      this.key = key;
      this.name = name;
   }

   /**
    * @return the name of the state (the German names are used in every locale)
    */
   public String getName(Locale locale) {
      return name;
   }

   /**
    * @return the state of the number, null if there is none; "5" and "05" are the same number
    */
   public static DtazvFederalState getByKey(String key) {
      if (key == null) {
         return null;
      }
      String k = key.trim().length() == 1 ? "0" + key.trim() : key.trim();
      for (DtazvFederalState state : values()) {
         if (state.key.equals(k)) {
            return state;
         }
      }
      return null;
   }
}

package de.garvovio.format.sepa;

import java.time.LocalDate;
import java.time.Month;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/**
 * Collection of SEPA countries, identified by their ISO 3166 country codes.
 * 
 */
public enum SepaCountry {

   AUSTRIA("AT", true),
   BELGIUM("BE", true),
   BULGARIA("BG", true),
   SWITZERLAND("CH", true, true), // IBAN only allowed, address mandatory
   CYPRUS("CY", true),
   CZECHIA("CZ", true),
   GERMANY("DE", true),
   DENMARK("DK", true),
   ESTONIA("EE", true),
   SPAIN("ES", true),
   FINLAND("FI", true),
   FRANCE("FR", true),
   GREAT_BRITAIN("GB", true, true, true), // IBAN only allowed, address mandatory likewise payer's address
   GIBRALTAR("GI", true, true, true), // IBAN only allowed, address mandatory likewise payer's address
   GREECE("GR", true),
   CROATIA("HR", true),
   HUNGARY("HU", true),
   IRELAND("IE", true),
   ICELAND("IS", true),
   ITALY("IT", true),
   LIECHTENSTEIN("LI", true),
   LITHUANIA("LT", true),
   LUXEMBOURG("LU", true),
   LATVIA("LV", true),
   MONACO("MC", true, true), // address mandatory
   MALTA("MT", true),
   NETHERLANDS("NL", true),
   NORWAY("NO", true),
   POLAND("PL", true),
   PORTUGAL("PT", true),
   ROMANIA("RO", true),
   SWEDEN("SE", true),
   SLOVENIA("SI", true),
   SLOVAKIA("SK", true),
   SAN_MARINO("SM", true, true), // address mandatory
   ANDORRA("AD", true),
   VATICAN_CITY("VA", true),
   FAROE_ISLANDS("FO", true), // Denmark, non-euro
   GREENLAND("GL", true), // Denmark, non-euro
   ALBANIA("AL", true, false, false, LocalDate.of(2025, Month.OCTOBER, 5)), // non-euro
   MOLDOVA("MD", true, false, false, LocalDate.of(2025, Month.OCTOBER, 5)), // non-euro
   MONTENEGRO("ME", true, false, false, LocalDate.of(2025, Month.OCTOBER, 5)), // non-euro
   NORTH_MACEDONIA("MK", true, false, false, LocalDate.of(2025, Month.OCTOBER, 5)), // non-euro
   SERBIA("RS", true, false, false, LocalDate.of(2026, Month.MAY, 1)); // non-euro

   /**
    * Holds only countries already valid when the class was initialized. Lookups through
    * getSepaCountry and the static helpers use this map.
    */
   private static final HashMap<String, SepaCountry> ALL = new HashMap<String, SepaCountry>();

   static {
      // The date is read once, with the default time zone, during class initialization. A country
      // whose validAfter date passes while the JVM is running is not added until the class is
      // loaded again.
      LocalDate now = LocalDate.now();
      for (SepaCountry c : values()) {
         // The check is inclusive: a country counts as valid on its validAfter day itself.
         if (c.validAfter == null || !now.isBefore(c.validAfter)) {
            ALL.put(c.countryCode, c);
         }
      }
   }

   private final String countryCode;
   private final boolean ibanOnlyAllowed, debtorAddressMandatory, originatorAddressMandatory;
   private final LocalDate validAfter;
   private final Locale locale;
   private final Currency localCurrency;

   /**
    * Returns true if the country code belongs to a currently valid {@link SepaCountry}.
    */
   public static boolean isSepaCountry(final String countryCode) {
      return getSepaCountry(countryCode) != null;
   }

   public static SepaCountry getSepaCountry(final String countryCode) {
      // Lookup is exact and case-sensitive, so "de" is not found. A null code also yields null.
      return ALL.get(countryCode);
   }

   /**
    * Returns the name of the country in the given locale.
    */
   public static String getCountryName(final String countryCode, final Locale locale) {
      SepaCountry sepaCountry = getSepaCountry(countryCode);
      if (sepaCountry != null) {
         return sepaCountry.getCountryName(locale);
      }
      return null;
   }

   /**
    * Returns if <strong>only</strong> the use of IBANs is allowed.
    */
   public static boolean isIbanOnlyAllowed(final String countryCode) {
      SepaCountry sepaCountry = getSepaCountry(countryCode);
      if (sepaCountry != null) {
         return sepaCountry.isIbanOnlyAllowed();
      }
      return false;
   }

   /**
    * Returns if the address of the payer is <strong>mandatory</strong>.
    */
   public static boolean isDebtorAddressMandatory(final String countryCode) {
      SepaCountry sepaCountry = getSepaCountry(countryCode);
      if (sepaCountry != null) {
         return sepaCountry.isDebtorAddressMandatory();
      }
      return false;
   }

   /**
    * Returns true when the address of the initial payer is mandatory for this SEPA country (country code of the
    * recipient's IBAN).
    * <p>
    * This method works similar to {@link #isDebtorAddressMandatory(String)}.
    */
   public static boolean isOriginatorAddressMandatory(final String recipientCountryCode) {
      SepaCountry sepaCountry = getSepaCountry(recipientCountryCode);
      if (sepaCountry != null) {
         return sepaCountry.isOriginatorAddressMandatory();
      }
      return false;
   }

   /**
    * Returns a string of allowed SEPA countries. Useful for error messages.
    * 
    * @param locale for display names of the SEPA countries
    */
   public static String getAllowedCountries(Locale locale) {
      StringBuilder result = new StringBuilder();
      // Iterates every constant, not the date-filtered map, so countries whose validAfter lies
      // ahead are listed too.
      for (SepaCountry country : values()) {
         if (result.length() > 0) {
            result.append(", ");
         }
         result.append(country.countryCode);
         String countryName = country.locale.getDisplayCountry(locale);
         if (countryName != null) {
            result.append(" (").append(countryName).append(')');
         }
      }
      return result.toString();
   }

   /**
    * Returns the local currency of this SEPA country or null if the country code is not a SEPA country.
    */
   public static Currency getCurrency(final String countryCode) {
      // Iterates every constant, so it also answers for countries not yet valid, where
      // isSepaCountry returns false.
      for (SepaCountry sepaCountry : values()) {
         if (sepaCountry.countryCode.equals(countryCode)) {
            return sepaCountry.localCurrency;
         }
      }
      return null;
   }

   /**
    * Omitted flags default to false, and a null validAfter means the country is always valid.
    */
   SepaCountry(final String countryCode, final boolean ibanOnlyAllowed) {
      this(countryCode, ibanOnlyAllowed, false);
   }

   SepaCountry(final String countryCode, final boolean ibanOnlyAllowed, final boolean debtorAddressMandatory) {
      this(countryCode, ibanOnlyAllowed, debtorAddressMandatory, false);
   }

   SepaCountry(final String countryCode, final boolean ibanOnlyAllowed, final boolean debtorAddressMandatory,
         final boolean originatorAddressMandatory) {
      this(countryCode, ibanOnlyAllowed, debtorAddressMandatory, originatorAddressMandatory, null);
   }

   /**
    * @param validAfter in the case a SEPA country will enter in the SEPA area in future.
    */
   SepaCountry(final String countryCode, final boolean ibanOnlyAllowed, final boolean debtorAddressMandatory,
         final boolean originatorAddressMandatory, final LocalDate validAfter) {
      this.countryCode = countryCode; // ISO_3166-1_alpha-2 code
      this.ibanOnlyAllowed = ibanOnlyAllowed;
      this.debtorAddressMandatory = debtorAddressMandatory;
      this.originatorAddressMandatory = originatorAddressMandatory;
      // Language and country are both set to the code. The country part drives display names and
      // the currency lookup.
      this.locale = new Locale(countryCode, countryCode);
      // Derived from the JDK currency data, e.g. "DE" gives EUR and "CH" gives CHF.
      // java.util.Currency rejects an unsupported country code, and that failure would abort
      // initialization of the whole enum.
      this.localCurrency = Currency.getInstance(locale);
      this.validAfter = validAfter;
   }

   public Currency getLocalCurrency() {
      return localCurrency;
   }

   public String getLocalCurrencyCode() {
      return localCurrency.getCurrencyCode();
   }

   public boolean isIbanOnlyAllowed() {
      return ibanOnlyAllowed;
   }

   public boolean isDebtorAddressMandatory() {
      return debtorAddressMandatory;
   }

   public boolean isOriginatorAddressMandatory() {
      return originatorAddressMandatory;
   }

   public String getCountryCode() {
      return countryCode;
   }

   /**
    * @param l The locale (possibly null) for which you wish to display the name.
    * @return The display name
    */
   public String getCountryName(final Locale l) {
      return l == null ? locale.getDisplayCountry() : locale.getDisplayCountry(l);
   }
}

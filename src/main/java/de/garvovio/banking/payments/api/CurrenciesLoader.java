package de.garvovio.banking.payments.api;

import java.io.IOException;
import java.util.Currency;
import java.util.TreeSet;

/**
 * The currencies payments may be made in.
 */
public final class CurrenciesLoader {

   private CurrenciesLoader() {
   }

   /**
    * @return the ISO 4217 codes of the current currencies, sorted
    * @throws IOException if the list can't be read; the list Java knows is always there
    */
   public static String[] getCurrencies() throws IOException {
      TreeSet<String> codes = new TreeSet<String>();
      for (Currency currency : Currency.getAvailableCurrencies()) {
         if (currency.getDefaultFractionDigits() >= 0) {
            codes.add(currency.getCurrencyCode());
         }
      }
      return codes.toArray(new String[0]);
   }
}

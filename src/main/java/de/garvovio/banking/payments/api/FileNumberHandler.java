package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.DatabasePreferenceConstant;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Preference;

import java.util.Locale;

/**
 * Running numbers of the files sent with a bank access, kept per bank access in the settings
 * store.
 */
public final class FileNumberHandler {

   /** The kinds of running numbers. */
   public enum FileNumber {
      /** the sender's reference of MT101 files */
      MT101_SENDER_REFERENCE
   }

   private FileNumberHandler() {
   }

   /**
    * @return the next number of the kind for the bank access, from min to max and then from min
    *         again
    */
   public static synchronized int getNumber(BankUser bankUser, FileNumber fileNumber, int min, int max) {
      DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, bankUser.getUser());
      Counter counter = new Counter(fileNumber.name() + "." + bankUser.getId());
      int last = store.getInt(counter);
      int next = last < min || last >= max ? min : last + 1;
      store.setValue(counter, next);
      return next;
   }

   /** The setting a counter is stored under. */
   private static final class Counter implements DatabasePreferenceConstant {
      private final String id;

      Counter(String id) {
         this.id = "fileNumber." + id;
      }

      @Override
      public String getId() {
         return id;
      }

      @Override
      public String getDefaultValue() {
         return "0";
      }

      @Override
      public void setDefaultValue(String value) {
      }

      @Override
      public boolean isUserSpecific() {
         return false;
      }

      @Override
      public DataType getType() {
         return DataType.INTEGER;
      }

      @Override
      public boolean isOnlyConfigurableByAdmin() {
         return true;
      }

      @Override
      public boolean isOnlyConfigurableByAdminOrTenantAdmin() {
         return true;
      }

      @Override
      public String getLabel(Locale locale) {
         return id;
      }

      @Override
      public String[][] getSelectableOptions(Locale locale) {
         return null;
      }
   }
}

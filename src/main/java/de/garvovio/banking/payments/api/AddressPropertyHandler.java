/*
 * Stores an address as flat string entries in a Properties object and reads it back, under one of
 * two key prefixes so that an address and a bank address can live in the same properties. Free
 * address lines become numbered keys starting at 1 (prefix plus "line1", "line2", …) and each
 * structured field becomes prefix plus the name of a Key constant. A write first removes every key
 * with its prefix, so it replaces the earlier address as a whole, and a read stops at the first
 * missing line number.
 */
package de.garvovio.banking.payments.api;

import de.garvovio.format.AddressData;

import java.util.Properties;

/**
 * Stores an {@link AddressData} in the info properties of an originator or recipient and reads it
 * back. The bank address of a recipient is kept under its own key prefix.
 */
public final class AddressPropertyHandler {

   /**
    * Neither prefix starts with the other, so clearing the keys of one address in write leaves the
    * keys of the other untouched.
    */
   private static final String ADDRESS_PREFIX = "address.";
   private static final String BANK_ADDRESS_PREFIX = "bankAddress.";
   private static final String LINE = "line";

   private AddressPropertyHandler() {
   }

   /**
    * @return the address stored in the properties, an empty address if none is stored
    */
   public static AddressData getAddressData(Properties properties) {
      return read(properties, ADDRESS_PREFIX);
   }

   public static void setAddressData(AddressData address, Properties properties) {
      write(address, properties, ADDRESS_PREFIX);
   }

   /**
    * @return the bank address stored in the properties, an empty address if none is stored
    */
   public static AddressData getBankAddressData(Properties properties) {
      return read(properties, BANK_ADDRESS_PREFIX);
   }

   public static void setBankAddressData(AddressData address, Properties properties) {
      write(address, properties, BANK_ADDRESS_PREFIX);
   }

   /**
    * The constant names become part of the stored keys through string concatenation, so renaming a
    * constant changes the key and makes values stored under the old name unreadable.
    */
   private enum Key {
      department, subDepartment, streetName, buildingNumber, buildingName, floor, postCode, townName,
      countrySubDivision, country, countryOfResidence
   }

   private static AddressData read(Properties properties, String prefix) {
      AddressData address = new AddressData();
      // Reading stops at the first gap: with line1 and line3 stored but no line2, only line1 is
      // read. Fields without a key are set to null.
      for (int i = 1; properties.getProperty(prefix + LINE + i) != null; i++) {
         address.getAddressLines().add(properties.getProperty(prefix + LINE + i));
      }
      address.setDepartment(properties.getProperty(prefix + Key.department));
      address.setSubDepartment(properties.getProperty(prefix + Key.subDepartment));
      address.setStreetName(properties.getProperty(prefix + Key.streetName));
      address.setBuildingNumber(properties.getProperty(prefix + Key.buildingNumber));
      address.setBuildingName(properties.getProperty(prefix + Key.buildingName));
      address.setFloor(properties.getProperty(prefix + Key.floor));
      address.setPostCode(properties.getProperty(prefix + Key.postCode));
      address.setTownName(properties.getProperty(prefix + Key.townName));
      address.setCountrySubDivision(properties.getProperty(prefix + Key.countrySubDivision));
      address.setCountry(properties.getProperty(prefix + Key.country));
      address.setCountryOfResidence(properties.getProperty(prefix + Key.countryOfResidence));
      return address;
   }

   private static void write(AddressData address, Properties properties, String prefix) {
      // Old keys must go first; otherwise writing two lines over three stored ones would leave
      // line3 behind and a read would return three lines. A null address therefore just clears the
      // stored address.
      properties.keySet().removeIf(k -> k.toString().startsWith(prefix));
      if (address == null) {
         return;
      }
      // The counter only advances for non-null lines, so the numbers stay free of gaps: lines [a,
      // null, b] are stored as line1=a and line2=b. Lines are stored untrimmed, and empty lines
      // are kept.
      int i = 1;
      for (String line : address.getAddressLines()) {
         if (line != null) {
            properties.setProperty(prefix + LINE + i++, line);
         }
      }
      set(properties, prefix + Key.department, address.getDepartment());
      set(properties, prefix + Key.subDepartment, address.getSubDepartment());
      set(properties, prefix + Key.streetName, address.getStreetName());
      set(properties, prefix + Key.buildingNumber, address.getBuildingNumber());
      set(properties, prefix + Key.buildingName, address.getBuildingName());
      set(properties, prefix + Key.floor, address.getFloor());
      set(properties, prefix + Key.postCode, address.getPostCode());
      set(properties, prefix + Key.townName, address.getTownName());
      set(properties, prefix + Key.countrySubDivision, address.getCountrySubDivision());
      set(properties, prefix + Key.country, address.getCountry());
      set(properties, prefix + Key.countryOfResidence, address.getCountryOfResidence());
   }

   /**
    * Values are trimmed, and blank ones are not stored at all: " 10 " is stored as "10", and "  "
    * leaves no key, so it reads back as null.
    */
   private static void set(Properties properties, String key, String value) {
      if (value != null && !value.trim().isEmpty()) {
         properties.setProperty(key, value.trim());
      }
   }
}

package de.garvovio.format;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Postal address of a payment party, as used in ISO 20022 files: either unstructured address lines
 * (AdrLine) or the structured elements, plus the country.
 */
public class AddressData {

   private final List<String> addressLines = new ArrayList<String>();
   private String department;
   private String subDepartment;
   private String streetName;
   private String buildingNumber;
   private String buildingName;
   private String floor;
   private String postCode;
   private String townName;
   private String countrySubDivision;
   private String country;
   private String countryOfResidence;

   /**
    * Creates a structured address from a street, a town and a country; each may be null.
    */
   public static AddressData getStructuredAddress(String street, String town, String country) {
      AddressData address = new AddressData();
      address.setStreetName(emptyToNull(street));
      address.setTownName(emptyToNull(town));
      address.setCountry(emptyToNull(country));
      return address;
   }

   /**
    * Converts a structured address into the two unstructured address lines of the German DK rules:
    * street and building number in the first line, post code and town in the second. An address
    * without structured elements gives an address without lines.
    */
   public static AddressData convertToDKSepaAddress(AddressData address) {
      AddressData result = new AddressData();
      if (address == null) {
         return result;
      }
      result.setCountry(address.getCountry());
      String line1 = join(" ", address.getStreetName(), address.getBuildingNumber());
      String line2 = join(" ", address.getPostCode(), address.getTownName());
      if (!line1.isEmpty() || !line2.isEmpty()) {
         result.getAddressLines().add(line1);
         if (!line2.isEmpty()) {
            result.getAddressLines().add(line2);
         }
      }
      return result;
   }

   /**
    * Compares two addresses field by field; null and empty values count as equal.
    */
   public static boolean areEqual(AddressData a, AddressData b) {
      boolean aEmpty = a == null || a.isEmpty();
      boolean bEmpty = b == null || b.isEmpty();
      if (aEmpty || bEmpty) {
         return aEmpty == bEmpty;
      }
      return a.getAddressLines().equals(b.getAddressLines()) && same(a.department, b.department)
            && same(a.subDepartment, b.subDepartment) && same(a.streetName, b.streetName)
            && same(a.buildingNumber, b.buildingNumber) && same(a.buildingName, b.buildingName) && same(a.floor, b.floor)
            && same(a.postCode, b.postCode) && same(a.townName, b.townName)
            && same(a.countrySubDivision, b.countrySubDivision) && same(a.country, b.country)
            && same(a.countryOfResidence, b.countryOfResidence);
   }

   /**
    * Takes over the other address as a whole: its address lines, structured elements and country,
    * nulls included.
    */
   public void takeOver(AddressData other) {
      addressLines.clear();
      addressLines.addAll(other.addressLines);
      department = other.department;
      subDepartment = other.subDepartment;
      streetName = other.streetName;
      buildingNumber = other.buildingNumber;
      buildingName = other.buildingName;
      floor = other.floor;
      postCode = other.postCode;
      townName = other.townName;
      countrySubDivision = other.countrySubDivision;
      country = other.country;
   }

   /**
    * @return true if neither address lines nor any structured element nor a country is set
    */
   public boolean isEmpty() {
      for (String line : addressLines) {
         if (line != null && !line.trim().isEmpty()) {
            return false;
         }
      }
      return isBlank(department) && isBlank(subDepartment) && isBlank(streetName) && isBlank(buildingNumber)
            && isBlank(buildingName) && isBlank(floor) && isBlank(postCode) && isBlank(townName)
            && isBlank(countrySubDivision) && isBlank(country);
   }

   /**
    * The address as text without the country, one line per address line, each line preceded by a
    * line break.
    */
   public String getInformation(Locale locale) {
      StringBuilder sb = new StringBuilder();
      if (!addressLines.isEmpty()) {
         for (String line : addressLines) {
            if (line != null && !line.trim().isEmpty()) {
               sb.append('\n').append(line.trim());
            }
         }
      } else {
         appendLine(sb, join(", ", department, subDepartment));
         appendLine(sb, join(" ", streetName, buildingNumber));
         appendLine(sb, join(", ", buildingName, floor));
         appendLine(sb, join(" ", postCode, townName));
         appendLine(sb, join("", countrySubDivision));
      }
      return sb.toString();
   }

   private static void appendLine(StringBuilder sb, String line) {
      if (!line.isEmpty()) {
         sb.append('\n').append(line);
      }
   }

   private static String join(String separator, String... parts) {
      StringBuilder sb = new StringBuilder();
      for (String part : parts) {
         if (part != null && !part.trim().isEmpty()) {
            if (sb.length() > 0) {
               sb.append(separator);
            }
            sb.append(part.trim());
         }
      }
      return sb.toString();
   }

   private static boolean same(String a, String b) {
      return Objects.equals(emptyToNull(a), emptyToNull(b));
   }

   private static boolean isBlank(String s) {
      return s == null || s.trim().isEmpty();
   }

   private static String emptyToNull(String s) {
      return s == null || s.trim().isEmpty() ? null : s.trim();
   }

   public List<String> getAddressLines() {
      return addressLines;
   }

   public String getDepartment() {
      return department;
   }

   public void setDepartment(String department) {
      this.department = department;
   }

   public String getSubDepartment() {
      return subDepartment;
   }

   public void setSubDepartment(String subDepartment) {
      this.subDepartment = subDepartment;
   }

   public String getStreetName() {
      return streetName;
   }

   public void setStreetName(String streetName) {
      this.streetName = streetName;
   }

   public String getBuildingNumber() {
      return buildingNumber;
   }

   public void setBuildingNumber(String buildingNumber) {
      this.buildingNumber = buildingNumber;
   }

   public String getBuildingName() {
      return buildingName;
   }

   public void setBuildingName(String buildingName) {
      this.buildingName = buildingName;
   }

   public String getFloor() {
      return floor;
   }

   public void setFloor(String floor) {
      this.floor = floor;
   }

   public String getPostCode() {
      return postCode;
   }

   public void setPostCode(String postCode) {
      this.postCode = postCode;
   }

   public String getTownName() {
      return townName;
   }

   public void setTownName(String townName) {
      this.townName = townName;
   }

   public String getCountrySubDivision() {
      return countrySubDivision;
   }

   public void setCountrySubDivision(String countrySubDivision) {
      this.countrySubDivision = countrySubDivision;
   }

   public String getCountry() {
      return country;
   }

   public void setCountry(String country) {
      this.country = country;
   }

   public String getCountryOfResidence() {
      return countryOfResidence;
   }

   public void setCountryOfResidence(String countryOfResidence) {
      this.countryOfResidence = countryOfResidence;
   }
}

/*
 * Holds an MT101 originator. The base class keeps the name, and this class adds a second name
 * line, street, town and the BICs of the sending and receiving institution. buildOriginatorInfo
 * saves these fields as Properties and loadOriginatorInfo reads them back under the same keys. A
 * null field is not stored and reloads as null.
 */
package de.garvovio.banking.mt101.api;

import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.payments.api.OriginatorData;

import java.io.IOException;
import java.util.Properties;

/**
 * The originator of MT101 payments: name and address lines and the BICs of the sending and the
 * receiving institution of its messages.
 */
public final class MT101OriginatorData extends OriginatorData {

   private String name2;
   private String street;
   private String town;
   private String senderBic;
   private String receiverBic;

   /**
    * Sets name, street and town. The CITY key fills town, and the BICs and name2 are left
    * unchanged.
    */
   @Override
   public void loadFromMultiwebProperties(Properties properties) {
      setName(properties.getProperty(MultiwebPropertiesKeys.NAME.name()));
      setStreet(properties.getProperty(MultiwebPropertiesKeys.STREET.name()));
      setTown(properties.getProperty(MultiwebPropertiesKeys.CITY.name()));
   }

   @Override
   public PaymentType getPaymentType() {
      return PaymentType.MT101;
   }

   /**
    * Overwrites all five fields; a missing key yields null.
    */
   @Override
   protected void loadOriginatorInfo() throws IOException {
      Properties p = loadOriginatorInfoProperties();
      name2 = p.getProperty("name2");
      street = p.getProperty("street");
      town = p.getProperty("town");
      senderBic = p.getProperty("senderBic");
      receiverBic = p.getProperty("receiverBic");
   }

   /**
    * The keys must match those read in loadOriginatorInfo for a round trip.
    */
   @Override
   protected void buildOriginatorInfo() throws IOException {
      Properties p = new Properties();
      set(p, "name2", name2);
      set(p, "street", street);
      set(p, "town", town);
      set(p, "senderBic", senderBic);
      set(p, "receiverBic", receiverBic);
      setOriginatorInfoProperties(p);
   }

   /**
    * Skips null values, since Properties does not accept them.
    */
   private static void set(Properties p, String key, String value) {
      if (value != null) {
         p.setProperty(key, value);
      }
   }

   public String getName2() {
      return name2;
   }

   public void setName2(String name2) {
      this.name2 = name2;
   }

   public String getStreet() {
      return street;
   }

   public void setStreet(String street) {
      this.street = street;
   }

   public String getTown() {
      return town;
   }

   public void setTown(String town) {
      this.town = town;
   }

   public String getSenderBic() {
      return senderBic;
   }

   public void setSenderBic(String senderBic) {
      this.senderBic = senderBic;
   }

   public String getReceiverBic() {
      return receiverBic;
   }

   public void setReceiverBic(String receiverBic) {
      this.receiverBic = receiverBic;
   }
}

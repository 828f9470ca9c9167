package de.garvovio.banking.payments.api;

import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * An originator of payments of one payment type, kept in a {@link PaymentOriginator}: name,
 * tenant and default account live in the entity, the type's own fields in its originator info
 * properties.
 */
public abstract class OriginatorData {

   /** Keys of originators exported by the former desktop application. */
   public enum MultiwebPropertiesKeys {
      NAME, STREET, CITY, COUNTRY, CREDITOR_ID
   }

   private PaymentOriginator paymentOriginator;
   private String name;
   private Tenant tenant;
   private Account defaultAccount;
   private Properties originatorInfo = new Properties();

   public abstract void loadFromMultiwebProperties(Properties properties);

   public abstract PaymentType getPaymentType();

   /**
    * Reads the type's own fields from {@link #loadOriginatorInfoProperties()}.
    */
   protected abstract void loadOriginatorInfo() throws IOException;

   /**
    * Writes the type's own fields with {@link #setOriginatorInfoProperties(Properties)}.
    */
   protected abstract void buildOriginatorInfo() throws IOException;

   /**
    * Takes the originator's data from the entity, the originator info included.
    */
   public void setPaymentOriginator(PaymentOriginator paymentOriginator) throws IOException {
      this.paymentOriginator = paymentOriginator;
      this.name = paymentOriginator.getName();
      this.tenant = paymentOriginator.getTenant();
      this.defaultAccount = paymentOriginator.getDefaultAccount();
      this.originatorInfo = new Properties();
      byte[] info = paymentOriginator.getOriginatorInfo();
      if (info != null && info.length > 0) {
         this.originatorInfo.load(new ByteArrayInputStream(info));
      }
      loadOriginatorInfo();
   }

   public PaymentOriginator getPaymentOriginator() {
      return paymentOriginator;
   }

   /**
    * Writes the data into the entity and saves it; a new entity is created if there is none.
    */
   public void save() throws IOException {
      if (paymentOriginator == null) {
         paymentOriginator = new PaymentOriginator();
      }
      buildOriginatorInfo();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      originatorInfo.store(out, null);
      paymentOriginator.setPaymentType(getPaymentType());
      paymentOriginator.setName(name);
      if (tenant != null) {
         paymentOriginator.setTenant(tenant);
      }
      paymentOriginator.setDefaultAccount(defaultAccount);
      paymentOriginator.setOriginatorInfo(out.toByteArray());
      paymentOriginator.save();
   }

   protected Properties loadOriginatorInfoProperties() {
      Properties copy = new Properties();
      copy.putAll(originatorInfo);
      return copy;
   }

   protected void setOriginatorInfoProperties(Properties properties) {
      Properties copy = new Properties();
      copy.putAll(properties);
      originatorInfo = copy;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Tenant getTenant() {
      return tenant;
   }

   public void setTenant(Tenant tenant) {
      this.tenant = tenant;
   }

   public Account getDefaultAccount() {
      return defaultAccount;
   }

   public void setDefaultAccount(Account defaultAccount) {
      this.defaultAccount = defaultAccount;
   }
}

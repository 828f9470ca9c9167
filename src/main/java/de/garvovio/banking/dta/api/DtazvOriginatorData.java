/*
 * Holds the DTAZV-specific originator fields and moves them between its fields and a Properties
 * object with lower-case keys. loadOriginatorInfo reads that object and buildOriginatorInfo writes
 * it. loadFromMultiwebProperties instead fills name, name2, street and town from the base class's
 * Multiweb key set.
 */
package de.garvovio.banking.dta.api;

import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.payments.api.OriginatorData;

import java.io.IOException;
import java.util.Properties;

public final class DtazvOriginatorData extends OriginatorData {

    private enum PropertiesKeys {
        /**
         * Keys for the stored originator properties. getKey, not name(), supplies the lower-case
         * string written to the file.
         */
        NAME2("name2"), STREET("street"), TOWN("town"), CONTACT("contact");

        private final String key;

        PropertiesKeys(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private String name2;

    private String street;

    private String town;

    private String contact;

    @Override
    public void loadFromMultiwebProperties(Properties properties) {
        String name = properties.getProperty(MultiwebPropertiesKeys.NAME.name());
        // Names over 35 characters are split: the first 35 become the trimmed name and the rest
        // goes to name2. For example, a 50-character name gives a name2 of 15 characters. For
        // shorter names, name2 keeps its previous value, and contact is never set here.
        if (name != null && name.length() > 35) {
            setName(name.substring(0, 35).trim());
            setName2(name.substring(35));
        } else {
            setName(name);
        }
        setStreet(properties.getProperty(MultiwebPropertiesKeys.STREET.name()));
        setTown(properties.getProperty(MultiwebPropertiesKeys.CITY.name()));
    }

    @Override
    public PaymentType getPaymentType() {
        return PaymentType.DTAZV;
    }

    @Override
    protected void loadOriginatorInfo() throws IOException {
        Properties properties = loadOriginatorInfoProperties();

        // A missing key leaves the matching field null.
        name2 = properties.getProperty(PropertiesKeys.NAME2.getKey());
        street = properties.getProperty(PropertiesKeys.STREET.getKey());
        town = properties.getProperty(PropertiesKeys.TOWN.getKey());
        contact = properties.getProperty(PropertiesKeys.CONTACT.getKey());
    }

    @Override
    protected void buildOriginatorInfo() throws IOException {
        Properties properties = new Properties();

        setProperty(properties, PropertiesKeys.NAME2, name2);
        setProperty(properties, PropertiesKeys.STREET, street);
        setProperty(properties, PropertiesKeys.TOWN, town);
        setProperty(properties, PropertiesKeys.CONTACT, contact);

        setOriginatorInfoProperties(properties);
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

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    private void setProperty(Properties properties, PropertiesKeys key, String value) {
        // A null value removes the key instead of storing it, because Properties does not accept
        // null values.
        if (value == null) {
            properties.remove(key.getKey());
        } else {
            properties.setProperty(key.getKey(), value);
        }
    }
}

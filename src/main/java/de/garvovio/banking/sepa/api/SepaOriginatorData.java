/*
 * Holds a SEPA originator's creditor ID, tax number and address, and converts them to and from a
 * Properties object through the inherited loadOriginatorInfo and buildOriginatorInfo hooks. The
 * stored keys are the lowercase strings of PropertiesKeys. The address is written and read by
 * AddressPropertyHandler in the same Properties object. A separate property set can fill the name
 * and creditor ID through loadFromMultiwebProperties.
 */
package de.garvovio.banking.sepa.api;

import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.payments.api.AddressPropertyHandler;
import de.garvovio.banking.payments.api.OriginatorData;
import de.garvovio.format.AddressData;

import java.io.IOException;
import java.util.Properties;

public final class SepaOriginatorData extends OriginatorData {

	/**
	 * Properties are looked up by the key string, such as "creditorId", and not by the constant
	 * name CREDITOR_ID.
	 */
	private enum PropertiesKeys {
		CREDITOR_ID("creditorId"), TAX_NUMBER("taxNumber");

		private final String key;

		PropertiesKeys(final String key) {
			this.key = key;
		}

		public String getKey() {
			return this.key;
		}

	}

	private String creditorId;

	private AddressData address;

	private String taxNumber;

	@Override
	public void loadFromMultiwebProperties(final Properties multiwebProps) {
		// These keys are the constant names of MultiwebPropertiesKeys, unlike getKey below, and
		// the tax number and address are left untouched.
		setName(multiwebProps.getProperty(MultiwebPropertiesKeys.NAME.name()));
		setCreditorId(multiwebProps.getProperty(MultiwebPropertiesKeys.CREDITOR_ID.name()));
	}

	@Override
	public PaymentType getPaymentType() {
		return PaymentType.SEPA;
	}

	/** Loads the stored originator information. */
	@Override
	protected void loadOriginatorInfo() throws IOException {
		final Properties properties = loadOriginatorInfoProperties();
		// A key that is absent yields null, so a missing entry clears the field.
		this.creditorId = properties.getProperty(PropertiesKeys.CREDITOR_ID.getKey());
		this.taxNumber = properties.getProperty(PropertiesKeys.TAX_NUMBER.getKey());
		this.address = AddressPropertyHandler.getAddressData(properties);
	}

	/** Builds the originator information into a properties object. */
	@Override
	protected void buildOriginatorInfo() throws IOException {
		final Properties properties = new Properties();
		setProperty(properties, PropertiesKeys.CREDITOR_ID, this.creditorId);
		setProperty(properties, PropertiesKeys.TAX_NUMBER, this.taxNumber);
		AddressPropertyHandler.setAddressData(this.address, properties);
		setOriginatorInfoProperties(properties);
	}

	public String getCreditorId() {
		return this.creditorId;
	}

	public void setCreditorId(final String creditorId) {
		this.creditorId = creditorId;
	}

	public String getTaxNumber() {
		return this.taxNumber;
	}

	public void setTaxNumber(final String taxNumber) {
		this.taxNumber = taxNumber;
	}

	public AddressData getAddress() {
		return this.address;
	}

	public void setAddress(final AddressData address) {
		this.address = address;
	}

	/** Adds an address to the originator data. */
	public void addAddress(final AddressData newAddress) {
		// A null argument changes nothing. The first address is kept as the passed object itself,
		// so later calls to takeOver modify that same object.
		if (newAddress != null) {
			if (this.address == null) {
				this.address = newAddress;
			} else {
				// Take structured and unstructured address only as a whole!
				// The new lines, structured fields and country replace the stored ones, nulls included.
				this.address.takeOver(newAddress);
			}
		}
	}

	/**
	 * Values are stored trimmed, so "  abc " becomes "abc". A null or whitespace-only value
	 * removes the key instead, so no blank entry is written.
	 */
	private void setProperty(final Properties properties, final PropertiesKeys keyEnum, final String value) {
		if (value != null && value.trim().length() != 0) {
			properties.setProperty(keyEnum.getKey(), value.trim());
		} else {
			properties.remove(keyEnum.getKey());
		}
	}

}

/*
 * Holds the extra recipient data of foreign SEPA payments (recipient address, bank address,
 * clearing system id, fee type and LEI number) and reports its payment type as SEPA_FOREIGN.
 * loadRecipientInfo and buildRecipientInfo move these values between the fields and one Properties
 * set: the addresses go through AddressPropertyHandler and the other three go under the enum keys.
 * hasFourEyesChange decides whether an edit needs a second approval by comparing each field with a
 * fresh instance built from the stored record. csvExport writes a 30-column row, optionally
 * preceded by a header row in the same column order.
 */
package de.garvovio.banking.sepa.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.AddressPropertyHandler;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.format.AddressData;
import de.garvovio.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Properties;

/**
 * Empfängerdaten für SEPA-Auslandszahlungen:<br>
 * <br>
 * <ul>
 * <li>Eigener Payment-Typ "SEPA_FOREIGN"</li>
 * <li>Clearing-System-ID (Standard: BIC)</li>
 * <li>Gebührentyp</li>
 * <li>LEI-Nummer</li>
 * </ul>
 */
public final class SepaForeignRecipientData extends RecipientData {
	//properties keys of the recipient info
	private enum PropertiesKeys {
		/**
		 * These names are the keys under which the values are stored in the recipient info, so
		 * renaming one leaves existing stored values unreadable under the new key.
		 */
		CLR_SYS_ID("clrSysId"),
		FEE_TYPE("feeType"),
		LEI_NUMBER("lei");
		
		private final String key;
		
		PropertiesKeys(final String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	//address data
	private AddressData address;		//address
	/**
	 * Both address fields stay null until they are loaded or set. csvExport reads their parts
	 * directly, so it needs both to be non-null.
	 */
	private AddressData bankAddress;	//bankAddress
	
	/**
	 * Null means no clearing system id is stored. The CSV export then writes "BIC" in its place,
	 * while the field itself stays null.
	 */
	private String clearingSystemId;	//clearing system id
	
	//fee type
	private String feeType;
	
	//lei number
	private String leiNumber;
	

	/**
	 * Multiweb properties are ignored, so this type takes its data only from the recipient info
	 * properties.
	 */
	@Override
	public void loadFromMultiwebProperties(final Properties properties) {/*do nothing*/}

	
	@Override
	public PaymentType getPaymentType() {
		return PaymentType.SEPA_FOREIGN;
	}
	
	
	@Override
	protected void loadRecipientInfo() throws IOException {
		// All values come from one Properties set, and any key that is absent leaves its field
		// null.
		final Properties properties = this.loadRecipientInfoProperties();
		this.address = AddressPropertyHandler.getAddressData(properties);
		this.bankAddress = AddressPropertyHandler.getBankAddressData(properties);
		this.clearingSystemId = properties.getProperty(PropertiesKeys.CLR_SYS_ID.getKey());
		this.feeType = properties.getProperty(PropertiesKeys.FEE_TYPE.getKey());
		this.leiNumber = properties.getProperty(PropertiesKeys.LEI_NUMBER.getKey());
	}
	
	
	@Override
	protected void buildRecipientInfo() throws IOException {
		final Properties properties = new Properties();
		AddressPropertyHandler.setAddressData(this.address, properties);
		AddressPropertyHandler.setBankAddressData(this.bankAddress, properties);
		// The helper drops null values, so the built properties contain only keys that actually
		// have a value.
		this.setProperty(properties, PropertiesKeys.CLR_SYS_ID, this.clearingSystemId);
		this.setProperty(properties, PropertiesKeys.FEE_TYPE, this.feeType);
		this.setProperty(properties, PropertiesKeys.LEI_NUMBER, this.leiNumber);

		// The base class takes the finished set. Loading it again through loadRecipientInfo gives
		// back the same field values.
		this.setRecipientInfoProperties(properties);
	}
	
	
	@Override
	protected boolean hasFourEyesChange(final PaymentRecipient originalVo) {
		// General changes are checked first and end the check early, before the stored version has
		// to be rebuilt.
		if (this.hasGeneralChanges(originalVo)) {
			return true;
		}
		
		try {
			// The comparison partner is a separate instance built from the stored record, so the
			// fields of this instance are not touched.
			final SepaForeignRecipientData original = new SepaForeignRecipientData();
			original.setPaymentRecipient(originalVo);
			
			//check for differences!!!
			if (!AddressData.areEqual(this.address, original.getAddress())) {
				return true;
			}
			
			if (!AddressData.areEqual(this.bankAddress, original.getBankAddress())) {
				return true;
			}
			
			//clearing system id
			if (StringUtils.valuesDiffer(this.getClearingSystemId(), original.getClearingSystemId())) {
				return true;
			}
			
			//feeType
			if (StringUtils.valuesDiffer(this.feeType, original.getFeeType())) {
				return true;
			}
			
			//lei
			if (StringUtils.valuesDiffer(this.leiNumber, original.getLeiNumber())) {
				return true;
			}
			
		} catch (Exception e) {
			// The stored version could not be read, so no difference can be ruled out.
			return true;
		}
		
		// Reached only when every field equals its stored counterpart.
		return false;
	}
	
	
	@Override
	public void csvExport(final Writer writer, final User user, final Locale locale, final char columnSeparator, final boolean withHeader, final String lineSeparator) throws IOException {
		// The header labels are written in the same order as the data fields below: 14 recipient
		// columns, the clearing system, then 15 bank and purpose columns. Only the last field of
		// each row passes true.
		if (withHeader) {
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.displayName"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.name"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.address"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.departement"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.subDepartement"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.street"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.buildingNumber"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.buildingName"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.floor"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.town"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.postCode"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.subCountry"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.country"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.accountNumberIban"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.clearingSystem"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.bankCodeBic"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.feeType"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.bank"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.bankAddress"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.departement"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.subDepartement"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.street"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.buildingNumber"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.buildingName"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.floor"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.town"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.postCode"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.subCountry"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.country"), false, columnSeparator, lineSeparator);
			this.writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.purpose"), true, columnSeparator, lineSeparator);
		}
		
		//standard data
		this.writeCsvFieldToWriter(writer, this.getDisplayName(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getName(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getAddressAsString(), false, columnSeparator, lineSeparator);
		// getAddress() is dereferenced without a null check here, while the country column goes
		// through the null-safe getCountry.
		this.writeCsvFieldToWriter(writer, this.getAddress().getDepartment(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getAddress().getSubDepartment(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getAddress().getStreetName(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getAddress().getBuildingNumber(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getAddress().getBuildingName(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getAddress().getFloor(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getAddress().getTownName(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getAddress().getPostCode(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getAddress().getCountrySubDivision(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getCountry(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getAccountNumber(), false, columnSeparator, lineSeparator);
		
		String clearingSys = this.getClearingSystemId();
		if (clearingSys == null) {
			// The default applies to the exported text only and is never written back to the
			// field.
			clearingSys = "BIC"; //default
		}
		this.writeCsvFieldToWriter(writer, clearingSys, false, columnSeparator, lineSeparator);
		
		this.writeCsvFieldToWriter(writer, this.getBankCode(), false, columnSeparator, lineSeparator);
		// The getter turns an unset fee type into "", so the column is written empty.
		this.writeCsvFieldToWriter(writer, this.getFeeType(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getBankName(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getBankAddressAsString(), false, columnSeparator, lineSeparator);
		// As with the recipient address, the bank address must be non-null here.
		this.writeCsvFieldToWriter(writer, this.getBankAddress().getDepartment(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getBankAddress().getSubDepartment(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getBankAddress().getStreetName(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getBankAddress().getBuildingNumber(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getBankAddress().getBuildingName(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getBankAddress().getFloor(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getBankAddress().getTownName(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getBankAddress().getPostCode(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getBankAddress().getCountrySubDivision(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getBankCountry(), false, columnSeparator, lineSeparator);
		this.writeCsvFieldToWriter(writer, this.getPurpose(), true, columnSeparator, lineSeparator);
	}
	

	// Setters and Getters
	
	public AddressData getAddress() {
		return this.address;
	}


	public void setAddress(final AddressData address) {
		this.address = address;
	}
	
	
	/**
	 * Adds the given address to existing one. A null address will be ignored. Already set first level value will be overwritten by new one.
	 * @param newAddress
	 */
	public void addAddress(final AddressData newAddress) {
		// A null argument changes nothing. The first address is stored as the passed object
		// itself, so later calls merge into that same instance through takeOver.
		if (newAddress != null) {
			if (this.address == null) {
				this.address = newAddress;
			} else {
				// The new address replaces the stored one as a whole: its lines, all structured fields and
				// the country, nulls included.
				this.address.takeOver(newAddress);
			}
		}
	}


	public AddressData getBankAddress() {
		return this.bankAddress;
	}


	public void setBankAddress(final AddressData bankAddress) {
		this.bankAddress = bankAddress;
	}
	
	
	/**
	 * Adds the given bank address to existing one. A null address will be ignored. Already set first level value will be overwritten by new one.
	 * @param newAddress
	 */
	public void addBankAddress(final AddressData newAddress) {
		// A null argument changes nothing. The first bank address is stored by reference, and
		// later ones are merged into it.
		if (newAddress != null) {
			if (this.bankAddress == null) {
				this.bankAddress = newAddress;
			} else {
				// Same rule as addAddress: the new bank address replaces the stored one as a whole.
				this.bankAddress.takeOver(newAddress);
			}
		}
	}


	public String getClearingSystemId() {
		return this.clearingSystemId;
	}


	public void setClearingSystemId(final String clearingSystemId) {
		this.clearingSystemId = clearingSystemId;
	}


	/**
	 * Null-safe, so the CSV export still writes a country column when no address is set.
	 */
	private String getCountry() {
		if (this.address != null) {
			return this.address.getCountry();
		}
		return null;
	}
	
	
	private String getBankCountry() {
		if (this.bankAddress != null) {
			return this.bankAddress.getCountry();
		}
		return null;
	}
		
	
	/**
	 * Fee type (how is the fee payed)
	 * @return the fee type, empty if not set
	 */
	public String getFeeType() {
		// Only the getter maps null to "". The field keeps null, so buildRecipientInfo leaves the
		// feeType key out of the properties.
		if (this.feeType == null) {
			return "";
		}
		return this.feeType;
	}
	
	
	/**
	 * Fee type (how is the fee payed)
	 * @param feeType
	 */
	public void setFeeType(String feeType) {
		this.feeType = feeType;
	}
	
	
	/**
	 * lei number
	 */
	public String getLeiNumber() {
		return this.leiNumber;
	}
	
	
	/**
	 * Set lei number
	 * @param leiNumber
	 */
	public void setLeiNumber(final String leiNumber) {
		this.leiNumber = leiNumber;
	}


	private String getAddressAsString() {
		// The inherited helper decides how the address is formatted as one string.
		return getAddressAsString(this.address);
	}
	
	
	private String getBankAddressAsString() {
		return getAddressAsString(this.bankAddress);
	}
	
	
	// private helper
	
	private void setProperty(final Properties properties, final PropertiesKeys key, final String value) {
		// A null value removes the key rather than storing a placeholder. For example, a null
		// feeType leaves no "feeType" key, loading reads it back as null, and getFeeType then
		// returns "".
		if (value == null) {
			properties.remove(key.getKey());
		} else {
			properties.setProperty(key.getKey(), value);
		}
	}
}

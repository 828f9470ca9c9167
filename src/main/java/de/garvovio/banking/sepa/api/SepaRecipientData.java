/*
 * Holds the SEPA-specific recipient details (mandate sign date, sequence type, LEI and postal
 * address) on top of the shared RecipientData fields, and stores them in a Properties set under
 * the fixed keys of PropertiesKeys. loadRecipientInfo reads that set through the base class and
 * parses the date as eight digits, year then month then day; buildRecipientInfo writes the same
 * pattern back, so the two round-trip. hasFourEyesChange compares address and LEI against a second
 * instance given the original record. csvExport writes an optional header row and one data row,
 * with the mandate columns present only when the user's SEPA mandate administration preference is
 * off.
 */
package de.garvovio.banking.sepa.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.AddressPropertyHandler;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.banking.sepa.PreferenceConstants;
import de.garvovio.format.AddressData;
import de.garvovio.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class SepaRecipientData extends RecipientData {

    /**
     * SimpleDateFormat keeps internal state while parsing and formatting, so each thread gets its
     * own instance instead of sharing one.
     */
    private static final ThreadLocal<SimpleDateFormat> YYYYMMDD = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd"));

    private Date mandateSignDate;
    private String sequenceType;
    private String leiNumber;
    private AddressData address;

    @Override
    public void loadFromMultiwebProperties(final Properties aProperties) {
        // Keys here are the enum constant names (name()), not a getKey string, and only the four
        // base fields are set; a missing key yields null and the SEPA-specific fields are left
        // untouched.
        setName(aProperties.getProperty(MultiwebPropertiesKeys.NAME.name()));
        setAccountNumber(aProperties.getProperty(MultiwebPropertiesKeys.IBAN.name()));
        setBankCode(aProperties.getProperty(MultiwebPropertiesKeys.BIC.name()));
        setPurpose(aProperties.getProperty(MultiwebPropertiesKeys.PURPOSE.name()));
    }

    @Override
    public PaymentType getPaymentType() {
        return PaymentType.SEPA;
    }

    @Override
    protected void loadRecipientInfo() throws IOException {
        final Properties properties = loadRecipientInfoProperties();

        final String propMandateSignDate = properties.getProperty(PropertiesKeys.MANDATE_SIGN_DATE.getKey());
        // A null or empty value leaves mandateSignDate as it was rather than resetting it to null.
        if ((propMandateSignDate != null) && !propMandateSignDate.isEmpty()) {
            try {
                // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls
                // over into a valid date instead of failing; only unparseable text reaches the
                // catch.
                this.mandateSignDate = YYYYMMDD.get().parse(propMandateSignDate);
            } catch (final ParseException e) {
                // The ParseException is wrapped so the failure fits the method's IOException
                // signature.
                throw new IOException("Failed to parse mandate sign date!", e);
            }
        }
        this.sequenceType = properties.getProperty(PropertiesKeys.SEQUENCE_TYPE.getKey());
        this.leiNumber = properties.getProperty(PropertiesKeys.LEI_NUMBER.getKey());
        // The address is read from the same property set as the SEPA fields above.
        this.address = AddressPropertyHandler.getAddressData(properties);
    }

    @Override
    protected void buildRecipientInfo() throws IOException {
        // Starting from an empty set means only the keys written below and by the address handler
        // end up stored, so a null field simply leaves its key absent.
        final Properties properties = new Properties();
        final String mandateSignDateString;
        if (this.mandateSignDate != null) {
            mandateSignDateString = YYYYMMDD.get().format(this.mandateSignDate);
        } else {
            mandateSignDateString = null;
        }
        // Formatting uses the same yyyyMMdd pattern that loadRecipientInfo parses.
        setProperty(properties, PropertiesKeys.MANDATE_SIGN_DATE, mandateSignDateString);
        setProperty(properties, PropertiesKeys.SEQUENCE_TYPE, this.sequenceType);
        setProperty(properties, PropertiesKeys.LEI_NUMBER, this.leiNumber);
        AddressPropertyHandler.setAddressData(this.address, properties);
        setRecipientInfoProperties(properties);
    }

    @Override
    protected boolean hasFourEyesChange(final PaymentRecipient originalVo) {
        // Base-class changes are checked first and short-circuit the SEPA comparison.
        if (hasGeneralChanges(originalVo)) {
            return true;
        }
        try {
            // A second instance is given the original record so its address and LEI can be
            // compared field by field with this instance.
            SepaRecipientData original = new SepaRecipientData();
            original.setPaymentRecipient(originalVo);

            if (!AddressData.areEqual(this.address, original.getAddress())) {
                return true;
            }
            if (StringUtils.valuesDiffer(this.leiNumber, original.getLeiNumber())) {
                return true;
            }

            return false;

        } catch (Exception e) {
            // Failing to read the original therefore forces the four-eyes path instead of letting
            // the change through.
            return true; // parsing or internal errors count as a change
        }
    }

    @Override
    protected boolean hasChangeWithoutForEyes(final PaymentRecipient originalVo) {
        if (super.hasChangeWithoutForEyes(originalVo)) {
            return true;
        }
        try {
            SepaRecipientData original = new SepaRecipientData();
            original.setPaymentRecipient(originalVo);

            return false;

        } catch (Exception e) {
            return false; // parsing or internal errors count as no change
        }
    }

    @Override
    public void csvExport(Writer writer, User user, Locale locale, char columnSeparator, boolean withHeader, String lineSeparator) throws IOException {

        // The preference is read on every export call for the SEPA application and this user; when
        // it is true the three mandate columns are left out of both header and data row so the
        // columns stay aligned.
        boolean useMandateAdministration = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(PreferenceConstants.USE_MANDATE_ADMISTRATION);

        if (withHeader) {
            // Only the final bank column passes true, in both the header and the data row.
            writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.displayName"), false, columnSeparator, lineSeparator);
            writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.name"), false, columnSeparator, lineSeparator);
            writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.iban"), false, columnSeparator, lineSeparator);
            writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.bic"), false, columnSeparator, lineSeparator);
            writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.purpose"), false, columnSeparator, lineSeparator);
            if (!useMandateAdministration) {
                writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.mandateReference"), false, columnSeparator, lineSeparator);
                writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.mandateSignDate"), false, columnSeparator, lineSeparator);
                writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.sequenceType"), false, columnSeparator, lineSeparator);
            }
            writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.street"), false, columnSeparator, lineSeparator);
            writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.town"), false, columnSeparator, lineSeparator);
            writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.country"), false, columnSeparator, lineSeparator);
            writeCsvFieldToWriter(writer, BankingApiMessages.getString(locale, "GeneralMessages.bank"), true, columnSeparator, lineSeparator);
        }

        writeCsvFieldToWriter(writer, getDisplayName(), false, columnSeparator, lineSeparator);
        writeCsvFieldToWriter(writer, getName(), false, columnSeparator, lineSeparator);
        writeCsvFieldToWriter(writer, getAccountNumber(), false, columnSeparator, lineSeparator);
        writeCsvFieldToWriter(writer, getBankCode(), false, columnSeparator, lineSeparator);
        writeCsvFieldToWriter(writer, getPurpose(), false, columnSeparator, lineSeparator);
        if (!useMandateAdministration) {
            // The mandate reference comes from the underlying PaymentRecipient, not from a field
            // of this class.
            writeCsvFieldToWriter(writer, getPaymentRecipient().getSepaMandateId(), false, columnSeparator, lineSeparator);
            if (getMandateSignDate() != null) {
                // DateFormat.getDateInstance() uses the JVM default locale and default style, not
                // the locale parameter passed to this method.
                writeCsvFieldToWriter(writer, DateFormat.getDateInstance().format(getMandateSignDate()), false, columnSeparator, lineSeparator);
            } else {
                // A null field is still written so the later columns keep their positions.
                writeCsvFieldToWriter(writer, null, false, columnSeparator, lineSeparator);
            }
            if (getSequenceType() != null) {
                writeCsvFieldToWriter(writer, getSequenceType(), false, columnSeparator, lineSeparator);
            } else {
                writeCsvFieldToWriter(writer, null, false, columnSeparator, lineSeparator);
            }
        }
        writeCsvFieldToWriter(writer, getAddressLine1(), false, columnSeparator, lineSeparator);
        writeCsvFieldToWriter(writer, getAddressLine2(), false, columnSeparator, lineSeparator);
        writeCsvFieldToWriter(writer, getAddress().getCountry(), false, columnSeparator, lineSeparator);
        writeCsvFieldToWriter(writer, getBankName(), true, columnSeparator, lineSeparator);
    }

    public Date getMandateSignDate() {
        return mandateSignDate;
    }

    public void setMandateSignDate(final Date mandateSignDate) {
        this.mandateSignDate = mandateSignDate;
    }

    public String getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(final String sequenceType) {
        this.sequenceType = sequenceType;
    }

    public String getLeiNumber() {
        return leiNumber;
    }

    public void setLeiNumber(final String leiNumber) {
        this.leiNumber = leiNumber;
    }

    public AddressData getAddress() {
        return address;
    }

    public void setAddress(final AddressData address) {
        this.address = address;
    }

    /**
     * Returns the first address line, or an empty string when the address has no lines.
     */
    public String getAddressLine1() {
        List<String> addressLines = getAddress().getAddressLines();
        return !addressLines.isEmpty() ? addressLines.getFirst() : "";
    }

    public String getAddressLine2() {
        List<String> addressLines = getAddress().getAddressLines();
        // Returns the second line only when at least two exist; a one-line address gives an empty
        // string.
        return addressLines.size() >= 2 ? addressLines.get(1) : "";
    }

    private void setProperty(final Properties properties,
                             final PropertiesKeys key,
                             final String value) {
        // Properties rejects null values with a NullPointerException, so a null value removes the
        // key instead.
        if (value == null) {
            properties.remove(key.getKey());
        } else {
            properties.setProperty(key.getKey(), value);
        }
    }

    /**
     * These strings are the stored property keys; loadRecipientInfo finds earlier saved values
     * only under the same strings, so the LEI stays under lei.
     */
    private enum PropertiesKeys {
        MANDATE_SIGN_DATE("mandateSignDate"),
        SEQUENCE_TYPE("sequenceType"),
        LEI_NUMBER("lei");

        private final String key;

        private PropertiesKeys(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}

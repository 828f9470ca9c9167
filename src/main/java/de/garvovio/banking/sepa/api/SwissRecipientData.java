/*
 * Recipient data for a payment type chosen at construction, whose only detail beyond the shared
 * RecipientData fields is a postal address. buildRecipientInfo and loadRecipientInfo store and
 * read that address in the recipient's property set through AddressPropertyHandler.
 * hasFourEyesChange reports a change when the general fields or the address differ from the
 * original record, or when reading the original fails.
 */
package de.garvovio.banking.sepa.api;

import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.AddressPropertyHandler;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.format.AddressData;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Properties;

public class SwissRecipientData extends RecipientData {

    /**
     * Fixed for the life of the instance and returned by getPaymentType, so one class serves
     * several payment types.
     */
    private final PaymentType recipientType;
    private AddressData address;

    public SwissRecipientData(PaymentType type) {
        this.recipientType = type;
    }

    @Override
    public void loadFromMultiwebProperties(Properties aProperties) {
    }

    @Override
    public PaymentType getPaymentType() {
        return recipientType;
    }

    @Override
    protected void loadRecipientInfo() throws IOException {
        final Properties properties = loadRecipientInfoProperties();

        this.address = AddressPropertyHandler.getAddressData(properties);
    }

    @Override
    protected void buildRecipientInfo() throws IOException {
        // Starting from an empty set means only the address keys end up stored.
        final Properties properties = new Properties();

        AddressPropertyHandler.setAddressData(this.address, properties);
        setRecipientInfoProperties(properties);
    }

    @Override
    protected boolean hasFourEyesChange(final PaymentRecipient originalVo) {
        if (hasGeneralChanges(originalVo)) {
            return true;
        }
        try {
            // The comparison instance takes its payment type from the original record rather than
            // from this instance.
            SwissRecipientData original = new SwissRecipientData(originalVo.getPaymentType());
            original.setPaymentRecipient(originalVo);

            if (!AddressData.areEqual(this.address, original.getAddress())) {
                return true;
            }

            return false;

        } catch (Exception e) {
            // Failing to read the original forces the four-eyes path.
            return true; // parsing or internal errors count as a change
        }
    }

    @Override
    protected boolean hasChangeWithoutForEyes(final PaymentRecipient originalVo) {
        if (super.hasChangeWithoutForEyes(originalVo)) {
            return true;
        }
        try {
            SwissRecipientData original = new SwissRecipientData(this.recipientType);
            original.setPaymentRecipient(originalVo);

            return false;

        } catch (Exception e) {
            return false; // parsing or internal errors count as no change
        }
    }

    @Override
    public void csvExport(final Writer writer, final User user, final Locale locale, final char columnSeparator, final boolean withHeader, final String lineSeparator) throws IOException {
    }

    public AddressData getAddress() {
        return address;
    }

    public void setAddress(final AddressData address) {
        this.address = address;
    }
}

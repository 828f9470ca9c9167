/*
 * Notification form for DIKA entries of an AWV report. It adds amount, amount reference,
 * settlement key, country and purpose to the shared AwvNotificationForm. The entry constructor
 * preloads these from a stored DIKA part. internalValidate checks them and shortens overlong text
 * in place. internalStore writes them into the entry's AwzelDikaEntry, creating one when it is
 * missing.
 */
package models;

import de.garvovio.banking.awzel.api.CountryProvider;
import de.garvovio.banking.database.vo.AwzelDikaEntry;
import de.garvovio.banking.database.vo.AwzelEntry;

import java.math.BigDecimal;
import java.util.Locale;

import play.data.Form;
import play.data.validation.Constraints;

public final class AwvDikaNotificationForm extends AwvNotificationForm {

    @Constraints.Required
    public BigDecimal amount;
    public String amountReference;
    public Character settlementKey;
    @Constraints.Required
    public String country;
    public String purpose;
    
    /**
     * A no-argument constructor is needed so the form can be bound from request data.
     */
    public AwvDikaNotificationForm(){}
    
    public AwvDikaNotificationForm(AwzelEntry entry) {
        super(entry);
        // Only a DIKA entry that has a DIKA part fills these fields. Otherwise they stay null.
        if(entry != null && entry.getType() == AwzelEntry.EntryType.DIKA && entry.getDikaEntry() != null) {
            if(entry.getDikaEntry().getAmountInEur() != null) {
                // BigDecimal.valueOf uses the double's shortest decimal text, so 12.5 stays 12.5
                // rather than a long binary expansion.
                this.amount = BigDecimal.valueOf(entry.getDikaEntry().getAmountInEurDouble());
            }
            this.amountReference = entry.getDikaEntry().getReferenceAmount();
            this.settlementKey = entry.getDikaEntry().getSettlementKey();
            this.country = entry.getDikaEntry().getCountryCode();
            this.purpose = entry.getDikaEntry().getPurpose();
        }
    }
    
    @Override
    protected AwzelEntry.EntryType getEntryType() {
        return AwzelEntry.EntryType.DIKA;
    }

    @Override
    protected Form<? extends AwvNotificationForm> internalValidate(Form<? extends AwvNotificationForm> form, Locale locale) {
        
        Form<? extends AwvNotificationForm> resultForm = form;
        
        if(this.amount == null) {
            resultForm = resultForm.withError("amount", "error.required");
        } 
        
        // References longer than 35 characters are cut to 35 instead of rejected.
        if(this.amountReference != null && this.amountReference.length() > 35) {
            this.amountReference = this.amountReference.substring(0, 35);
        } 
        
        if(this.country == null || this.country.length() == 0) {
            resultForm = resultForm.withError("country", "error.required");
        }else {
            // An empty label from CountryProvider marks an unknown country code.
            String countryLabel = new CountryProvider(locale).getCountryLabel(this.country);
            if (countryLabel.length() == 0) {
                resultForm = resultForm.withError("country", "error.invalid");
            }
        }
        
        // Purpose is required, and anything past 140 characters is cut off rather than reported.
        if(this.purpose == null || this.purpose.length() == 0) {
            resultForm = resultForm.withError("purpose", "error.required");
        }else if(this.purpose.length() > 140) {
            this.purpose = this.purpose.substring(0, 140);
        } 
        
        return resultForm;
    }

    @Override
    protected void internalStore(AwzelEntry entry) {

        AwzelDikaEntry dika = entry.getDikaEntry();
        // When the entry has no DIKA part yet, one is created and linked in both directions.
        if(dika == null) {
            dika = new AwzelDikaEntry();
            dika.setAbstractEntry(entry);
            entry.setDikaEntry(dika);
        }

        dika.setPurpose(purpose);
        dika.setAmountInEur(amount.doubleValue());
        dika.setCountryCode(country);
        dika.setReferenceAmount(amountReference);
        dika.setSettlementKey(settlementKey);
    }
}

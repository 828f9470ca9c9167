/*
 * Backs the edit form for a DTAZV payment recipient. The entity constructor copies a stored
 * PaymentRecipient into public fields through DtazvRecipientData, validate normalises and checks
 * those fields and collects errors on the Play form, and store writes them back. validate changes
 * the fields it normalises, so store should run on the same instance after validate succeeds; that
 * way the converted text and the space-free account number and bank code are what gets saved.
 * Fields that the inherited isFieldEnabled rejects are never written. Changes to the name, account
 * number and bank code of existing records are logged after saving.
 */
package models;

import controllers.util.TenantUtils;

import de.garvovio.banking.api.CountriesLoader;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.dta.api.DtazvRecipientData;
import de.garvovio.banking.payments.api.BicLoader;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.iban.IbanUtil;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;

import play.data.Form;
import play.i18n.Messages;

import views.Utils;

public final class DtazvRecipientForm extends RecipientForm {
    
    public String name2;

    public String street;

    public String town;

    /**
     * Country code of the recipient; validate always requires it, and CountriesLoader must know a
     * name for it in the current locale.
     */
    public String countryCode;

    /**
     * Filled in its display form by the entity constructor; validate strips all spaces before
     * checking it and before store saves it.
     */
    public String accountNumber;

    /**
     * When it matches the BIC pattern, the entity constructor looks up a bank name from it for
     * bankNameDisplay; when it is empty but an account number is given, validate requires the full
     * bank address instead.
     */
    public String bankCode;

    public String bankName;
    
    public String bankName2;

    public String bankStreet;
    
    public String bankTown;
    
    /**
     * Optional; when set, CountriesLoader must be able to name it, otherwise validate reports it
     * as invalid.
     */
    public String bankCountryCode;

    public String purpose1;

    public String purpose2;

    public String purpose3;

    public String purpose4;
    
    /** read-only field which is auto-filled from BankCode */
    public String bankNameDisplay;
    
    /** String or null */
    public String feeType;

    /**
     * Leaves every field null, as needed for a new recipient.
     */
    public DtazvRecipientForm() {
        super();
    }

    public DtazvRecipientForm(PaymentRecipient data) {
        super();
        DtazvRecipientData recipient = new DtazvRecipientData();
        try {
            // Loading can fail with IOException; it is rethrown unchecked so the constructor needs
            // no throws clause.
            recipient.setPaymentRecipient(data);
        }
        catch (IOException iox) {
            throw new RuntimeException(iox);
        }
        super.id = data.getId();
        super.displayName = recipient.getDisplayName();
        super.name = recipient.getName();
        super.tenantId = recipient.getTenant().getId();
        this.name2 = recipient.getName2();
        this.street = recipient.getStreet();
        this.town = recipient.getTown();
        this.countryCode = recipient.getCountry();
        // formatIfIBAN may reformat the value for display; validate removes spaces again before
        // any checks or storage.
        this.accountNumber = IbanUtil.formatIfIBAN(recipient.getAccountNumber());
        this.bankCode = recipient.getBankCode();
        this.bankName = recipient.getBankName();
        this.bankName2 = recipient.getBankName2();
        this.bankStreet = recipient.getBankStreet();
        this.bankTown = recipient.getBankTown();
        this.bankCountryCode = recipient.getBankCountry();
        this.purpose1 = recipient.getPurpose1();
        this.purpose2 = recipient.getPurpose2();
        this.purpose3 = recipient.getPurpose3();
        this.purpose4 = recipient.getPurpose4();
        this.feeType = recipient.getFeeType();
        // bankNameDisplay stays null unless the bank code matches the BIC pattern and BicLoader
        // returns a name for it, so an unknown or non-BIC code shows no bank name.
        if (bankCode != null && RegularExpressions.BIC.matches(bankCode)) {
            String sclBankName = BicLoader.getInstance().getBankName(bankCode);
            if (sclBankName != null)
            {
                bankNameDisplay = sclBankName;
            }
        }
    }
    
    /**
     * Normalises the fields in place, then runs every check and returns the form with all errors
     * added; the caller decides from the returned form whether to store. Each withError returns a
     * new form, so every result is assigned back to formData, otherwise the error would be lost.
     */
    public Form<? extends RecipientForm> validate(Form<? extends RecipientForm> formData, Messages messages, User user) {
        // Every free-text field goes through the DTAZV conversion, with 35 as the argument, before
        // any pattern check, so both the checks and a later store see the converted text.
        name = DtazvPaymentForm.convertToDtazvStringFormat(name, 35);
        name2 = DtazvPaymentForm.convertToDtazvStringFormat(name2, 35);
        street = DtazvPaymentForm.convertToDtazvStringFormat(street, 35);
        town = DtazvPaymentForm.convertToDtazvStringFormat(town, 35);
        bankName = DtazvPaymentForm.convertToDtazvStringFormat(bankName, 35);
        bankName2 = DtazvPaymentForm.convertToDtazvStringFormat(bankName2, 35);
        bankStreet = DtazvPaymentForm.convertToDtazvStringFormat(bankStreet, 35);
        bankTown = DtazvPaymentForm.convertToDtazvStringFormat(bankTown, 35);
        purpose1 = DtazvPaymentForm.convertToDtazvStringFormat(purpose1, 35);
        purpose2 = DtazvPaymentForm.convertToDtazvStringFormat(purpose2, 35);
        purpose3 = DtazvPaymentForm.convertToDtazvStringFormat(purpose3, 35);
        purpose4 = DtazvPaymentForm.convertToDtazvStringFormat(purpose4, 35);
        
        // A non-null message means the tenant id is not accepted for this user; the error is
        // attached to tenantId.
        String tenCheckMessage = TenantUtils.checkTenantId(tenantId, user);
        if (tenCheckMessage != null) formData = formData.withError("tenantId", tenCheckMessage);
        
        if (accountNumber != null && accountNumber.length() > 0) {
            // Removing spaces turns a pasted grouped value such as "AB12 3456" into "AB123456"
            // before the IBAN pattern and checksum tests run.
            accountNumber = accountNumber.replaceAll(" ","").trim();
        }
        if (bankCode != null && bankCode.length() > 0) {
            bankCode = bankCode.replaceAll(" ","").trim();
        }

        if ((displayName == null) || (displayName.length() == 0)) {
            formData = formData.withError("displayName", messages.at("error.required"));
        }
        if ((name == null) || (name.length() == 0)) {
            formData = formData.withError("name", messages.at("error.required"));
        } else if (!RegularExpressions.DTAZV_GUI.matches(name)) {
            formData = formData.withError("name", messages.at("error.invalid"));
        }
        if ((name2 != null) && (name2.length() > 0)) {
            if (!RegularExpressions.DTAZV_GUI.matches(name2)) {
                formData = formData.withError("name2", messages.at("error.invalid"));
            }
        }

        // The recipient needs either an address or an account number: an empty street is an error
        // only when the account number is empty too.
        if ((street != null) && (street.length() > 0)) {
            if (!RegularExpressions.DTAZV_GUI.matches(street)) {
                formData = formData.withError("street", messages.at("error.invalid"));
            }
        } else if ((accountNumber == null) || (accountNumber.length() == 0)) {
            formData = formData.withError("street", messages.at("recipients.error.dtazv.bankconnectionoraddressneeded"));
        }

        // Town follows the same rule, so when there is no account number, a street alone still
        // leaves town flagged; street and town are both needed.
        if (town != null && town.length() > 0) {
            if (!RegularExpressions.DTAZV_GUI.matches(town)) {
                formData = formData.withError("town", messages.at("error.invalid"));
            }
        } else  if ((accountNumber == null) || (accountNumber.length() == 0)) {
            formData = formData.withError("town", messages.at("recipients.error.dtazv.bankconnectionoraddressneeded"));
        }

        // Country is required even when an account number is given.
        if ((countryCode == null) || (countryCode.length() == 0)) {
            formData = formData.withError("countryCode", messages.at("error.required"));
        } else if (CountriesLoader.getInstance(messages.lang().locale()).getCountryName(countryCode) == null) {
            formData = formData.withError("countryCode", messages.at("error.invalid"));
        }
        
        if ((bankName != null) && (bankName.length() > 0)) {
            if (!RegularExpressions.DTAZV_GUI.matches(bankName)) {
                formData = formData.withError("bankName", messages.at("error.invalid"));
            }
        }
        if ((bankName2 != null) && (bankName2.length() > 0)) {
            if (!RegularExpressions.DTAZV_GUI.matches(bankName2)) {
                formData = formData.withError("bankName2", messages.at("error.invalid"));
            }
        }
        if ((bankStreet != null) && (bankStreet.length() > 0)) {
            if (!RegularExpressions.DTAZV_GUI.matches(bankStreet)) {
                formData = formData.withError("bankStreet", messages.at("error.invalid"));
            }
        }
        if ((bankTown != null) && (bankTown.length() > 0)) {
            if (!RegularExpressions.DTAZV_GUI.matches(bankTown)) {
                formData = formData.withError("bankTown", messages.at("error.invalid"));
            }
        }
        if ((bankCountryCode != null) && (bankCountryCode.length() > 0)) {
            if (CountriesLoader.getInstance(messages.lang().locale()).getCountryName(bankCountryCode) == null) {
                formData = formData.withError("bankCountryCode", messages.at("error.invalid"));
            }
        }
        
        if ((purpose1 != null) && (purpose1.length() > 0)) {
            if (!RegularExpressions.DTAZV_GUI.matches(purpose1)) {
                formData = formData.withError("purpose1", messages.at("error.invalid"));
            }
        }
        if ((purpose2 != null) && (purpose2.length() > 0)) {
            if (!RegularExpressions.DTAZV_GUI.matches(purpose2)) {
                formData = formData.withError("purpose2", messages.at("error.invalid"));
            }
        }
        if ((purpose3 != null) && (purpose3.length() > 0)) {
            if (!RegularExpressions.DTAZV_GUI.matches(purpose3)) {
                formData = formData.withError("purpose3", messages.at("error.invalid"));
            }
        }
        if ((purpose4 != null) && (purpose4.length() > 0)) {
            if (!RegularExpressions.DTAZV_GUI.matches(purpose4)) {
                formData = formData.withError("purpose4", messages.at("error.invalid"));
            }
        }
        // Read from the payments preferences of this user; when true, an IBAN-shaped account
        // number is accepted even if its checksum fails.
        boolean allowInvalidBankConnections = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION);
        // The error goes on accountNumber only when street and town are also empty, so a recipient
        // with neither address nor account gets errors on street, town and accountNumber.
        if ((accountNumber == null) || (accountNumber.length() == 0)) {
            if ((street == null || street.length() == 0) && (town == null || town.length() == 0)) {
                formData = formData.withError("accountNumber", messages.at("recipients.error.dtazv.bankconnectionoraddressneeded"));
            }
        }
        else {
            // Only values that match the IBAN pattern get the checksum test; any other non-empty
            // account number passes here.
            if (!allowInvalidBankConnections && RegularExpressions.IBAN.matches(accountNumber) && !IbanUtil.checkIban(accountNumber)) {
                formData = formData.withError("accountNumber", messages.at("error.invalid"));
            }
        }
        // An account number without a bank code needs bank name, street, town and country all
        // filled in; one error on bankTown covers any gap.
        if (accountNumber != null && accountNumber.length() > 0 && (bankCode == null || bankCode.length() == 0)) {
            if (bankName == null || bankName.length() == 0 || bankStreet == null || bankStreet.length() == 0 
             || bankTown == null || bankTown.length() == 0 || bankCountryCode == null || bankCountryCode.length() == 0) {
                formData = formData.withError("bankTown", messages.at("dtazvpayment.error.bankaddressneeded"));
            }
        }
        return formData;
    }

    /**
     * Copies the form into the given record and saves it for the user. A record without an id
     * counts as new and gets a display name made unique among the DTAZV recipients of the tenant.
     * Change flags are computed only for existing records and only for enabled fields. Old values
     * are captured before each setter overwrites them, and log entries are written only after save
     * returns, so a failing save throws IOException and logs nothing.
     */
    @SuppressWarnings("deprecation")
    public void store(PaymentRecipient data, User user) throws IOException {
        Tenant tenant = TenantUtils.getTenantByIdAndUser(tenantId, user);
        boolean isNew = data.getId() == null;
        
        if (isNew) {
            this.displayName = RecipientData.getUniqueDisplayName(this.displayName, PaymentType.DTAZV, tenant);
        }
        
        DtazvRecipientData recipient = new DtazvRecipientData();
        recipient.setPaymentRecipient(data);
        
        // Each field is written only if isFieldEnabled allows it for this user and record;
        // otherwise the value already loaded from data is kept.
        if (isFieldEnabled("displayName", user, data.getId())) {
            recipient.setDisplayName(displayName);
        }
        
        boolean hasNameChanged = false;
        String oldName = data.getName();
        if (isFieldEnabled("name", user, data.getId())) {
            hasNameChanged = !isNew && Utils.fieldValueChanged(oldName, name);
            recipient.setName(name);
        }
        if (isFieldEnabled("name2", user, data.getId())) {
            recipient.setName2(name2);
        }
        
        if (isFieldEnabled("street", user, data.getId())) {
            recipient.setStreet(street);
        }
        if (isFieldEnabled("town", user, data.getId())) {
            recipient.setTown(town);
        }
        if (isFieldEnabled("countryCode", user, data.getId())) {
            recipient.setCountry(countryCode);
        }
        
        // The old account number and bank code are read from the wrapper, which was loaded from
        // data above, before their setters run.
        String oldAccNbr = recipient.getAccountNumber();
        boolean hasAccNbrChanged = false;
        if (isFieldEnabled("accountNumber", user, data.getId())) {
            hasAccNbrChanged = !isNew && Utils.fieldValueChanged(oldAccNbr, accountNumber);
            recipient.setAccountNumber(accountNumber);
        }
        
        String oldBankCode = recipient.getBankCode();
        boolean hasBankCodeChanged = false;
        if (isFieldEnabled("bankCode", user, data.getId())) {
            hasBankCodeChanged = !isNew && Utils.fieldValueChanged(oldBankCode, bankCode);
            recipient.setBankCode(bankCode);
        }
        
        if (isFieldEnabled("bankName", user, data.getId())) {
            recipient.setBankName(bankName);
        }
        if (isFieldEnabled("bankName2", user, data.getId())) {
            recipient.setBankName2(bankName2);
        }
        if (isFieldEnabled("bankStreet", user, data.getId())) {
            recipient.setBankStreet(bankStreet);
        }
        if (isFieldEnabled("bankTown", user, data.getId())) {
            recipient.setBankTown(bankTown);
        }
        if (isFieldEnabled("bankCountryCode", user, data.getId())) {
            recipient.setBankCountry(bankCountryCode);
        }
        if (isFieldEnabled("feeType", user, data.getId())) {
            recipient.setFeeType(feeType);
        }
        
        if (isFieldEnabled("purpose1", user, data.getId())) {
            recipient.setPurpose1(purpose1);
        }
        if (isFieldEnabled("purpose2", user, data.getId())) {
            recipient.setPurpose2(purpose2);
        }
        if (isFieldEnabled("purpose3", user, data.getId())) {
            recipient.setPurpose3(purpose3);
        }
        if (isFieldEnabled("purpose4", user, data.getId())) {
            recipient.setPurpose4(purpose4);
        }
        if (isFieldEnabled("tenantId", user, data.getId())) {
            recipient.setTenant(tenant);
        }
        
        // The four-eyes setting that PreferenceUtil returns for this user is passed to save.
        recipient.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
        
        // Log the modifications after saving
        if (hasNameChanged) Logger.logRecipientModified(user, data, Logger.RecipientField.NAME, oldName, this.name);
        if (hasAccNbrChanged) Logger.logRecipientModified(user, data, Logger.RecipientField.ACCOUNT_NUMBER, oldAccNbr, this.accountNumber);
        if (hasBankCodeChanged) Logger.logRecipientModified(user, data, Logger.RecipientField.BANK_CODE, oldBankCode, this.bankCode);
    }
    
}

/*
 * Binds the edit form for a SEPA direct debit mandate, adding creditor, mandate ID, sign date,
 * debit type and sequence type to the shared recipient fields of SepaRecipientForm. The loading
 * constructor lets the parent fill the shared fields first, then reads the mandate values through
 * SepaMandateData. validate checks required values, formats and business rules, then runs the
 * parent's checks on the same form. store writes only the fields that isFieldEnabled allows for
 * this user and record, and saves once. For an existing mandate it then logs each changed field
 * with its old and new value.
 */
package models;

import controllers.branding.Branding;
import controllers.util.TenantUtils;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.sepa.SepaDebitType;
import de.garvovio.banking.api.sepa.SepaSequenceType;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.sepa.PreferenceConstants;
import de.garvovio.banking.sepa.api.SepaMandateData;
import de.garvovio.format.AddressData;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.format.sepa.SepaCountry;
import de.garvovio.iban.IbanUtil;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import models.payments.PaymentUtils;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;

import views.Utils;

public final class SepaMandateForm extends SepaRecipientForm {

    /**
     * Play's binding enforces these three required fields; validate adds format checks on top.
     */
    @Constraints.Required
    public String creditorName;
    @Constraints.Required
    public String creditorId;
    @Constraints.Required
    public String debitType;
    /**
     * validate checks it against SEPA_RESTRICTED_IDENTIFICATION_1 and a maximum of 35 characters.
     * It is stored on the PaymentRecipient itself, not in the mandate data.
     */
    public String mandateId;
    /**
     * The no-argument constructor sets it to the current time; validate rejects values later than
     * now.
     */
    public Date signDate;
    public String sequenceType;

    /**
     * creates the mandate form
     *
     * @return SepaMandateForm
     */
    public static SepaMandateForm createNew() {
        // Returns a new form with the default constructor's values; the branding creditor ID is
        // assigned only when it is non-null.
        SepaMandateForm result = new SepaMandateForm();
        if (Branding.getBranding().SEPACreditorID != null) {
            result.creditorId = Branding.getBranding().SEPACreditorID;
        }
        return result;
    }

    /**
     * Sets the sign date to now and fills in the creditor ID from the branding, which may be null.
     */
    public SepaMandateForm() {
        this.signDate = new Date();
        this.creditorId = Branding.getBranding().SEPACreditorID;
    }

    public SepaMandateForm(PaymentRecipient paymentRecipient) {
        // The parent constructor runs first for the shared recipient fields. The mandate values
        // are then read from a separate SepaMandateData bound to the same record, and loading
        // failures are rethrown unchecked.
        super(paymentRecipient);
        SepaMandateData mandate = new SepaMandateData();
        try {
            mandate.setPaymentRecipient(paymentRecipient);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        this.mandateId = paymentRecipient.getSepaMandateId();
        this.signDate = mandate.getMandateSignDate();
        this.creditorName = mandate.getCreditor();
        this.creditorId = mandate.getCreditorId();
        // Enum values are kept as their names so the form binds plain strings; a missing type
        // leaves the field null.
        if (mandate.getMandateType() != null) {
            this.debitType = mandate.getMandateType().name();
        }
        if (mandate.getSequenceType() != null) {
            this.sequenceType = mandate.getSequenceType().name();
        }
        // Only the country of the stored address is copied into the form.
        this.country = mandate.getAddress().getCountry();
    }

    /**
     * A mandate counts as having an address exactly when the country is non-empty; the other
     * address parts play no part.
     */
    @Override
    public boolean hasAddress() {
        return country != null && !country.isEmpty();
    }

    /**
     * validate the set parameters
     */
    @Override
    public Form<? extends RecipientForm> validate(Form<? extends RecipientForm> form, Messages messages, User user) {
        // A missing mandate ID, sign date or sequence type returns at once with a single required
        // error, checked in that order. For such a form the later checks and the parent's
        // validation do not run.
        if (this.mandateId == null || this.mandateId.isEmpty()) {
            return form.withError("mandateId", messages.at("error.required"));
        }
        if (this.signDate == null) {
            return form.withError("signDate", messages.at("error.required"));
        }
        if (this.sequenceType == null) {
            return form.withError("sequenceType", messages.at("error.required"));
        }
        // A creditor name longer than 70 characters is cut to 70 and kept shortened, then checked
        // against SEPA_GUI.
        if (this.creditorName != null && this.creditorName.length() > 70) {
            this.creditorName = this.creditorName.substring(0, 70);
        }
        if (!RegularExpressions.SEPA_GUI.matches(this.creditorName)) {
            form = form.withError("creditorName", messages.at("error.invalid"));
        }
        // The creditor ID check is skipped when the SEPA preference ALLOW_INVALID_CREDITOR_ID is
        // true for this user; otherwise SEPAUtil.checkCreditorId must accept the ID.
        if (!(new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(PreferenceConstants.ALLOW_INVALID_CREDITOR_ID))
                && !SEPAUtil.checkCreditorId(this.creditorId)) {
            form = form.withError("creditorId", messages.at("error.invalid"));
        }
        // Example: a 36-character mandate ID fails even when every character matches the pattern.
        if (!RegularExpressions.SEPA_RESTRICTED_IDENTIFICATION_1.matches(this.mandateId)
                || this.mandateId.length() > 35) {
            form = form.withError("mandateId", messages.at("error.invalid"));
        }
        // Only a sign date strictly after the current moment is rejected; an earlier time today
        // passes.
        if ((new Date()).before(this.signDate)) {
            form = form.withError("signDate", messages.at("sepapayment.error.mandatesigndateinfuture"));
        }
        if (SepaDebitType.getByName(this.debitType) == null) {
            form = form.withError("debitType", messages.at("error.invalid"));
        }
        // && binds tighter than ||, so this reads as null or neither OOFF nor RCUR. Only those two
        // types are accepted, and a name that getByName cannot resolve fails too.
        SepaSequenceType type = SepaSequenceType.getByName(this.sequenceType);
        if (type == null
                || type != SepaSequenceType.OOFF
                && type != SepaSequenceType.RCUR) {
            form = form.withError("sequenceType", messages.at("error.invalid"));
        }
        if (this.country != null && (this.country.length() > 70 || !RegularExpressions.SEPA_GUI.matches(this.country))) {
            form = form.withError("country", messages.at("error.invalid"));
        }
        // The country code taken from the IBAN decides whether the debtor address is required.
        // When it is, a missing or empty country adds a mandatory-field error.
        String recipientCountryCode = IbanUtil.getCountryCode(this.iban);
        if (SepaCountry.isDebtorAddressMandatory(recipientCountryCode) && (this.country == null || this.country.isEmpty()))
            form = form.withError("country", messages.at("general.mandatoryfield"));

        // The parent's checks run last and add their errors to the same form.
        form = super.validate(form, messages, user);

        return form;
    }

    /**
     * Store the current State of Form to the paymentRecipient in the database.
     *
     * @param paymentRecipient to store the data in.
     * @throws IOException
     */
    @Override
    public void store(PaymentRecipient paymentRecipient, User user) throws IOException {
        // Binding to the record loads its current mandate values. Each old-value read below relies
        // on this and must happen before the matching setter.
        SepaMandateData mandate = new SepaMandateData();
        mandate.setPaymentRecipient(paymentRecipient);
        // A record without an ID is new. For a new mandate every change flag stays false, so
        // nothing is logged.
        boolean isNewMandate = paymentRecipient.getId() == null;

        //01 Display name
        if (isFieldEnabled("displayName", user, paymentRecipient.getId())) {
            mandate.setDisplayName(this.displayName);
        }
        // 02 Name (get old value first)
        String oldName = mandate.getName();
        boolean nameChanged = false;
        if (isFieldEnabled("name", user, paymentRecipient.getId())) {
            // A change is noted only when the field is editable for this user and record; a
            // disabled field keeps its stored value and is never logged.
            nameChanged = !isNewMandate && Utils.fieldValueChanged(oldName, this.name);
            mandate.setName(this.name);
        }
        // 03 Account number (get old value first)
        String oldAccNbr = mandate.getAccountNumber();
        boolean accNbrChanged = false;
        if (isFieldEnabled("iban", user, paymentRecipient.getId())) {
            accNbrChanged = !isNewMandate && Utils.fieldValueChanged(oldAccNbr, this.iban);
            mandate.setAccountNumber(this.iban);
        }
        // 04 Bank code (get old value first)
        String oldBankCode = mandate.getBankCode();
        boolean bankCodeChanged = false;
        if (isFieldEnabled("bic", user, paymentRecipient.getId())) {
            bankCodeChanged = !isNewMandate && Utils.fieldValueChanged(oldBankCode, this.bic);
            mandate.setBankCode(this.bic);
        }
        // 05 Purpose
        if (isFieldEnabled("purpose", user, paymentRecipient.getId())) {
            mandate.setPurpose(this.purpose);
        }
        // 06 Creditor (get old value first)
        String oldCreditor = mandate.getCreditor();
        boolean creditorChanged = false;
        if (isFieldEnabled("creditorName", user, paymentRecipient.getId())) {
            creditorChanged = !isNewMandate && Utils.fieldValueChanged(oldCreditor, this.creditorName);
            mandate.setCreditor(this.creditorName);
        }
        // 07 Creditor ID (get old value first)
        String oldCreditorId = mandate.getCreditorId();
        boolean creditorIdChanged = false;
        if (isFieldEnabled("creditorId", user, paymentRecipient.getId())) {
            creditorIdChanged = !isNewMandate && Utils.fieldValueChanged(oldCreditorId, this.creditorId);
            mandate.setCreditorId(this.creditorId);
        }
        // 08 Mandate id (get old value first)
        String oldMandateId = paymentRecipient.getSepaMandateId();
        boolean mandateIdChanged = false;
        if (isFieldEnabled("mandateId", user, paymentRecipient.getId())) {
            mandateIdChanged = !isNewMandate && Utils.fieldValueChanged(oldMandateId, this.mandateId);
            paymentRecipient.setSepaMandateId(this.mandateId);
        }
        // 09 Sign date (get old value first)
        Date oldSignDate = mandate.getMandateSignDate();
        boolean signDateChanged = false;
        if (isFieldEnabled("signDate", user, paymentRecipient.getId())) {
            signDateChanged = !isNewMandate && Utils.fieldValueChanged(oldSignDate, this.signDate);
            mandate.setMandateSignDate(this.signDate);
        }
        // 10 Debit type (get old value first)
        String oldDebitType = mandate.getMandateType() != null ? mandate.getMandateType().name() : null;
        boolean debitTypeChanged = false;
        if (isFieldEnabled("debitType", user, paymentRecipient.getId())) {
            debitTypeChanged = !isNewMandate && Utils.fieldValueChanged(oldDebitType, this.debitType);
            mandate.setMandateType(SepaDebitType.getByName(this.debitType));
        }
        // 11 Sequence type (get old value first)
        String oldSequenceType = mandate.getSequenceType() != null ? mandate.getSequenceType().name() : null;
        boolean sequenceTypeChanged = false;
        if (isFieldEnabled("sequenceType", user, paymentRecipient.getId())) {
            sequenceTypeChanged = !isNewMandate && Utils.fieldValueChanged(oldSequenceType, this.sequenceType);
            mandate.setSequenceType(SepaSequenceType.getByName(this.sequenceType));
        }
        // 12 LEI number (get old value first)
        String oldLei = mandate.getLeiNumber();
        boolean leiChanged = false;
        if (isFieldEnabled("leiNumber", user, paymentRecipient.getId())) {
            leiChanged = !isNewMandate && Utils.fieldValueChanged(oldLei, this.leiNumber);
            mandate.setLeiNumber(this.leiNumber);
        }
        // 13 Tenant
        if (isFieldEnabled("tenantId", user, paymentRecipient.getId())) {
            mandate.setTenant(TenantUtils.getTenantByIdAndUser(this.tenantId, user));
        }
        // 14 Country
        if (isFieldEnabled("country", user, paymentRecipient.getId())) {
            AddressData rAddress = PaymentUtils.getFullAddressData(this.recipientDept
                    , this.recipientSubdept
                    , this.recipientStreet
                    , this.recipientBuildingnumber
                    , this.recipientBuildingname
                    , this.recipientFloor
                    , this.recipientTown
                    , this.recipientPostcode
                    , this.recipientSubcountry
                    , ""
                    , this.country);
            mandate.setAddress(rAddress);
        }
        // Finally
        mandate.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
        // Logging
        if (nameChanged) {
            Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.NAME, oldName, this.name);
        }
        if (accNbrChanged) {
            Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.ACCOUNT_NUMBER, oldAccNbr, this.iban);
        }
        if (bankCodeChanged) {
            Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.BANK_CODE, oldBankCode, this.bic);
        }
        if (creditorChanged) {
            Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.CREDITOR_NAME, oldCreditor, this.creditorName);
        }
        if (creditorIdChanged) {
            Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.CREDITOR_ID, oldCreditorId, this.creditorId);
        }
        if (mandateIdChanged) {
            Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.MANDATE_ID, oldMandateId, this.mandateId);
        }
        if (signDateChanged) {
            // Dates are logged as medium-style strings in the default locale; a missing old date
            // is logged as null.
            Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.MANDATE_SIGN_DATE
                    , oldSignDate != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(oldSignDate) : null
                    , DateFormat.getDateInstance(DateFormat.MEDIUM).format(this.signDate));
        }
        if (debitTypeChanged) {
            Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.DEBIT_TYPE, oldDebitType, this.debitType);
        }
        if (sequenceTypeChanged) {
            Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.SEQUENCE_TYPE, oldSequenceType, this.sequenceType);
        }
        if (leiChanged) {
            Logger.logSepaMandateModified(user, mandate.getPaymentRecipient(), Logger.RecipientField.LEI_NUMBER, oldLei, this.leiNumber);
        }
    }

}

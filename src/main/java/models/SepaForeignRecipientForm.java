/*
 * Binds the edit form for a foreign SEPA payment recipient, with separate structured postal
 * addresses for the recipient and for the recipient's bank. The loading constructor reads a
 * PaymentRecipient through SepaForeignRecipientData into the public fields. validate trims the
 * bound input, checks it and collects errors on a Play Form. store writes the fields back through
 * a fresh SepaForeignRecipientData and saves it. Each address travels as ten separate values per
 * party, joined into AddressData by PaymentUtils.getFullAddressData on store and split apart again
 * on load.
 */
package models;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.routes;
import controllers.util.TenantUtils;

import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.SclDirectory;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.BicLoader;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.sepa.api.SepaForeignRecipientData;
import de.garvovio.format.AddressData;
import de.garvovio.iban.IbanUtil;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import models.payments.PaymentUtils;

import play.data.Form;
import play.i18n.Messages;
import play.libs.Json;

public class SepaForeignRecipientForm extends SepaRecipientForm {
    public String bankDept;
    public String bankSubdept;
    public String bankStreet;
    public String bankBuildingnumber;
    public String bankBuildingname;
    public String bankFloor;
    public String bankTown;
    public String bankPostcode;
    public String bankSubcountry;
    /**
     * Builds a JSON object with one key, bicSearchUrl, holding the reverse-routed URL of the BIC
     * search action for SEARCH mode and the Sct service. asciiStringify escapes non-ASCII
     * characters, so the US-ASCII byte conversion loses nothing. The caller gets a Base64 string
     * and must decode it to get the JSON back.
     */
    public static String loadJsParameters(){
        ObjectNode resultJson = Json.newObject();
        resultJson.put("bicSearchUrl", routes.Payments.findBics("SEARCH", BicLoader.Service.Sct.name()).toString());
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }
    /**
     * Defaults to an empty string rather than null; hasBankAddress treats both alike, so a new
     * form counts as having no bank address.
     */
    public String bankCountry = "";
    public String recipientDept;
    public String recipientSubdept;
    public String recipientStreet;
    public String recipientBuildingnumber;
    public String recipientBuildingname;
    public String recipientFloor;
    public String recipientTown;
    public String recipientPostcode;
    public String recipientSubcountry;
    /**
     * Recipient country; like bankCountry, it stays empty when the loaded recipient has no
     * address.
     */
    public String country = "";
    /**
     * Holds either a clearing system identifier or the marker value "bic"; store clears the
     * identifier for that marker and for null.
     */
    public String clearingSystem;
    public String feeType;
    public String leiNumber;
    public String bic;
    public String bank;
    public String purpose;

    public SepaForeignRecipientForm() {
    }

    /**
     * Fills the form from a stored recipient for editing, and rethrows the checked IOException
     * from loading as a RuntimeException. The IBAN is formatted for display, and store strips the
     * spaces again before saving. When an address is absent, its fields keep their defaults: null
     * for the parts and an empty string for the country.
     */
    public SepaForeignRecipientForm(PaymentRecipient paymentRecipient) {
        SepaForeignRecipientData recipient = new SepaForeignRecipientData();
        try {
            recipient.setPaymentRecipient(paymentRecipient);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        this.id = paymentRecipient.getId();
        this.displayName = recipient.getDisplayName();
        this.name = recipient.getName();
        this.tenantId = recipient.getTenant().getId();
        this.iban = IbanUtil.formatIBAN(recipient.getAccountNumber());
        this.clearingSystem = recipient.getClearingSystemId();
        this.bic = recipient.getBankCode();
        this.bank = recipient.getBankName();
        this.purpose = recipient.getPurpose();
        AddressData rAddress = recipient.getAddress();
        if (rAddress != null) {
            this.recipientDept = rAddress.getDepartment();
            this.recipientSubdept = rAddress.getSubDepartment();
            this.recipientStreet = rAddress.getStreetName();
            this.recipientBuildingnumber = rAddress.getBuildingNumber();
            this.recipientBuildingname = rAddress.getBuildingName();
            this.recipientFloor = rAddress.getFloor();
            this.recipientTown = rAddress.getTownName();
            this.recipientPostcode = rAddress.getPostCode();
            this.recipientSubcountry = rAddress.getCountrySubDivision();
            this.country = rAddress.getCountry();
        }
        AddressData bAddress = recipient.getBankAddress();
        if (bAddress != null) {
            this.bankDept = bAddress.getDepartment();
            this.bankSubdept = bAddress.getSubDepartment();
            this.bankStreet = bAddress.getStreetName();
            this.bankBuildingnumber = bAddress.getBuildingNumber();
            this.bankBuildingname = bAddress.getBuildingName();
            this.bankFloor = bAddress.getFloor();
            this.bankTown = bAddress.getTownName();
            this.bankPostcode = bAddress.getPostCode();
            this.bankSubcountry = bAddress.getCountrySubDivision();
            this.bankCountry = bAddress.getCountry();
        }
        this.feeType = recipient.getFeeType();
        this.leiNumber = recipient.getLeiNumber();
    }

    /**
     * True when at least one of the ten bank address fields is non-null and non-empty. A form with
     * only bankTown set returns true; one with every field null or empty returns false.
     */
    @Override
    public boolean hasBankAddress() {
        return (bankDept != null && !bankDept.isEmpty()) ||
                (bankSubdept != null && !bankSubdept.isEmpty()) ||
                (bankStreet != null && !bankStreet.isEmpty()) ||
                (bankBuildingnumber != null && !bankBuildingnumber.isEmpty()) ||
                (bankBuildingname != null && !bankBuildingname.isEmpty()) ||
                (bankFloor != null && !bankFloor.isEmpty()) ||
                (bankTown != null && !bankTown.isEmpty()) ||
                (bankPostcode != null && !bankPostcode.isEmpty()) ||
                (bankSubcountry != null && !bankSubcountry.isEmpty()) ||
                (bankCountry != null && !bankCountry.isEmpty());
    }

    /**
     * validate the set parameters
     */
    @Override
    public Form<? extends RecipientForm> validate(Form<? extends RecipientForm> reportView, Messages messages, User user) {
        // Errors are collected rather than returned early. withError gives back a new form, so
        // each result must be reassigned to reportView or the error is lost.
        String tenantError = TenantUtils.checkTenantId(tenantId, user);
        if (tenantError != null) {
            reportView = reportView.withError("tenantId", tenantError);
        }
        // Overlong input is cut rather than rejected: a 75-character name keeps its first 70
        // characters, and the purpose is cut to 140. The shortened values stay in the fields that
        // store later saves, and only the kept part is checked against the pattern.
        if (this.name != null && this.name.length() > 70) {
            this.name = this.name.substring(0, 70);
        }
        if (this.purpose != null && this.purpose.length() > 140) {
            this.purpose = this.purpose.substring(0, 140);
        }
        if (!RegularExpressions.SEPA_GUI.matches(this.name)) {
            reportView = reportView.withError("name", messages.at("error.invalid"));
        }
        if (this.purpose != null && !RegularExpressions.SEPA_GUI.matches(this.purpose)) {
            reportView = reportView.withError("purpose", messages.at("error.invalid"));
        }
        // The LEI is optional: null or empty skips the check, and only a non-empty value must
        // match SEPA_LEI.
        if (this.leiNumber != null && !this.leiNumber.isEmpty() && !RegularExpressions.SEPA_LEI.matches(this.leiNumber)) {
            reportView = reportView.withError("leiNumber", messages.at("error.invalid"));
        }
        return reportView;
    }

    /**
     * store the data with the given settings
     *
     * @throws java.io.IOException
     */
    @Override
    public void store(PaymentRecipient paymentRecipient, User user) throws IOException {
        // Binds the data object to the given record before any setter runs; the IOException
        // propagates to the caller.
        SepaForeignRecipientData recipientData = new SepaForeignRecipientData();
        recipientData.setPaymentRecipient(paymentRecipient);
        recipientData.setDisplayName(this.displayName);
        recipientData.setName(this.name);
        // Removes the spaces that the loading constructor's formatting added, so the account
        // number is saved in compact form.
        iban = iban.replaceAll(" ", "").trim();
        recipientData.setAccountNumber(this.iban);
        recipientData.setBankCode(this.bic);
        if (bic != null) {
            SclDirectory sclDirectory = SclDirectory.getForBIC(bic);
            if (sclDirectory != null) {
                recipientData.setBankName(sclDirectory.getName());
            }
        }

        // Example: clearingSystem "bic" or null stores no identifier, while any other value,
        // including an empty string, is stored as given.
        if (clearingSystem != null && !clearingSystem.equals("bic")) {
            recipientData.setClearingSystemId(this.clearingSystem);
        } else {
            recipientData.setClearingSystemId(null);
        }
        recipientData.setPurpose(this.purpose);
        AddressData rAddress = PaymentUtils.getFullAddressData(recipientDept, recipientSubdept, recipientStreet, recipientBuildingnumber, recipientBuildingname, recipientFloor, recipientTown, recipientPostcode, recipientSubcountry, "", country);
        recipientData.setAddress(rAddress);
        AddressData bAddress = PaymentUtils.getFullAddressData(bankDept, bankSubdept, bankStreet, bankBuildingnumber, bankBuildingname, bankFloor, bankTown, bankPostcode, bankSubcountry, "", bankCountry);
        recipientData.setBankAddress(bAddress);
        recipientData.setBankName(bank);
        recipientData.setFeeType(feeType);
        recipientData.setLeiNumber(leiNumber);
        recipientData.setTenant(TenantUtils.getTenantByIdAndUser(tenantId, user));
        // The save also takes whether the user's preferences require four-eyes approval for
        // recording recipients.
        recipientData.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
    }

}

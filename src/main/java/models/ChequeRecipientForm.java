/*
 * Edits a cheque payment recipient. One constructor copies a stored PaymentRecipient, including
 * its postal address, into the form fields through ChequeRecipientData. validate shortens and
 * checks the submitted values. store writes back only the fields that isFieldEnabled allows and
 * then saves, with a second approval depending on the user's four-eyes preference for recording
 * recipients.
 */
package models;

import controllers.util.TenantUtils;

import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.sepa.api.ChequeRecipientData;
import de.garvovio.format.AddressData;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;

import models.payments.PaymentUtils;

import play.data.Form;
import play.i18n.Messages;

public class ChequeRecipientForm extends RecipientForm {

    public String dept;
    public String subdept;
    public String street;
    public String buildingnumber;
    public String buildingname;
    public String floor;
    public String town;
    public String postcode;
    public String subcountry;
    /**
     * Starts as an empty string rather than null, so a fresh form has a blank country.
     */
    public String country = "";
    public String purpose;

    public ChequeRecipientForm() {
    }

    public ChequeRecipientForm(PaymentRecipient paymentRecipient) {
        ChequeRecipientData recipient = new ChequeRecipientData();
        try {
            // The checked IOException is rethrown unchecked, so a recipient that cannot be read
            // makes the whole construction fail.
            recipient.setPaymentRecipient(paymentRecipient);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        this.id = paymentRecipient.getId();
        this.displayName = recipient.getDisplayName();
        this.name = recipient.getName();
        this.tenantId = recipient.getTenant().getId();
        this.purpose = recipient.getPurpose();

        AddressData rAddress = recipient.getAddress();
        // Without an address, all address fields keep their defaults and country stays empty.
        if (rAddress != null) {
            this.dept = rAddress.getDepartment();
            this.subdept = rAddress.getSubDepartment();
            this.street = rAddress.getStreetName();
            this.buildingnumber = rAddress.getBuildingNumber();
            this.buildingname = rAddress.getBuildingName();
            this.floor = rAddress.getFloor();
            this.town = rAddress.getTownName();
            this.postcode = rAddress.getPostCode();
            this.subcountry = rAddress.getCountrySubDivision();
            this.country = rAddress.getCountry();
        }
    }

    @Override
    public Form<? extends RecipientForm> validate(Form<? extends RecipientForm> form, Messages messages, User user) {
        // checkTenantId returns null when the tenant is acceptable for this user, and otherwise
        // the error to attach.
        String tenantError = TenantUtils.checkTenantId(tenantId, user);
        if (tenantError != null)
            form = form.withError("tenantId", tenantError);
        
        // Overlong values are shortened before the character check instead of being rejected, e.g.
        // a 75-character name keeps its first 70 characters; the shortened value is the one store
        // later saves.
        if (name != null && name.length() > 70)
            name = name.substring(0, 70);
        
        if (purpose != null && purpose.length() > 140)
            purpose = purpose.substring(0, 140);
        
        // The name is always checked against SEPA_GUI, the purpose only when present.
        if (!RegularExpressions.SEPA_GUI.matches(name)) {
            form = form.withError("name", messages.at("error.invalid"));
        }
        if (purpose != null && !RegularExpressions.SEPA_GUI.matches(purpose)) {
            form = form.withError("purpose", messages.at("error.invalid"));
        }
        return form;
    }

    @Override
    public void store(PaymentRecipient paymentRecipient, User user) throws IOException {
        ChequeRecipientData recipientData = new ChequeRecipientData();
        recipientData.setPaymentRecipient(paymentRecipient);

        // Each field is copied only when isFieldEnabled allows it for this user and recipient id,
        // so a disabled field keeps its stored value.
        if (isFieldEnabled("displayName", user, paymentRecipient.getId())) {
            recipientData.setDisplayName(this.displayName);
        }
        if (isFieldEnabled("name", user, paymentRecipient.getId())) {
            recipientData.setName(this.name);
        }
        if (isFieldEnabled("purpose", user, paymentRecipient.getId())) {
            recipientData.setPurpose(this.purpose);
        }
        // The whole address is rebuilt from the address fields, but only when country is enabled,
        // so every address part depends on that one switch.
        if (isFieldEnabled("country", user, paymentRecipient.getId())) {
            AddressData rAddress = PaymentUtils.getFullAddressData(dept, subdept, street, buildingnumber, buildingname,
                    floor, town, postcode, subcountry, "", country);
            recipientData.setAddress(rAddress);
        }

        if (isFieldEnabled("tenantId", user, paymentRecipient.getId())) {
            recipientData.setTenant(TenantUtils.getTenantByIdAndUser(tenantId, user));
        }

        // The second argument comes from the user's four-eyes preference for recording recipients.
        recipientData.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
    }
}

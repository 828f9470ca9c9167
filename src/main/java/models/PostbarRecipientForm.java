/*
 * Holds the fields of a postbar payment recipient for a web form and moves them between the form
 * and a stored PaymentRecipient. The copy constructor reads the recipient through
 * PostbarRecipientData to fill the form for display. validate attaches per-field errors to the
 * Play form. store then writes back only the fields that isFieldEnabled allows and saves them
 * under the user's four-eyes preference. The pay-off mode decides which of postPlz and smsNumber
 * is checked and kept; on store, the other one is cleared.
 */
package models;

import controllers.util.TenantUtils;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.sepa.api.PostbarRecipientData;
import de.garvovio.format.sepa.at.PostbarPurpose;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;

public class PostbarRecipientForm extends RecipientForm {

  // address 1 for BankAccountHolder
  public String address1;

  // address 2 for BankAccountHolder
  public String address2;

  /**
   * Besides being required, validate needs plz to be digits only and exactly
   * PostbarPaymentForm.LENGTH_PLZ characters long.
   */
  @Constraints.Required
  public String plz;

  // no forward
  public boolean noForward;

  // deliver pay off in person
  public boolean inPerson;

  // payoff option (PostPlz, SMS)
  public String payOffMode;

  // telephone number for SMS
  public String smsNumber;

  // post plz
  public String postPlz;

  // Subject of Payment
  public String purpose;

  // Postbar reference
  public String postbarReference;

  public PostbarRecipientForm() {
  }

  /**
   * Loads the recipient into PostbarRecipientData first, because every value except id is read
   * from that wrapper rather than from the recipient directly.
   */
  public PostbarRecipientForm(PaymentRecipient recipient) {
    PostbarRecipientData data = new PostbarRecipientData();
    try {
      data.setPaymentRecipient(recipient);
    } catch (IOException e) {
      // The checked IOException is rethrown unchecked, so callers of this constructor see a
      // RuntimeException.
      throw new RuntimeException(e);
    }
    this.id = recipient.getId();
    this.displayName = data.getDisplayName();
    this.name = data.getName();
    this.tenantId = data.getTenant().getId();
    this.address1 = data.getAddress1();
    this.address2 = data.getAddress2();
    this.plz = data.getPlz();
    this.noForward = !data.isForward();
    this.inPerson = data.isInPerson();
    this.payOffMode = data.getPayOffMode().name();
    this.smsNumber = data.getSmsNumber();
    this.postPlz = data.getPostPlz();
    this.purpose = data.getPurpose();
    this.postbarReference = data.getReference();
  }

  /**
   * Each withError returns a form carrying the added error, so the result is reassigned every time
   * and all failing fields are collected in one pass. Limits: name 70, purpose 140,
   * postbarReference 35 characters. Purpose and both address lines are skipped when null, and only
   * the address lines are measured after trimming.
   */
  @Override
  public Form<? extends RecipientForm> validate(Form<? extends RecipientForm> form, Messages messages, User loggedInUser) {
    String tenantError = TenantUtils.checkTenantId(tenantId, loggedInUser);
    if (tenantError != null) {
      form = form.withError("tenantId", tenantError);
    }
    if (!RegularExpressions.SEPA_GUI.matches(name) || name.length() > 70) {
      form = form.withError("name", messages.at("error.invalid"));
    }
    if (purpose != null && (!RegularExpressions.SEPA_GUI.matches(purpose) || purpose.length() > 140)) {
      form = form.withError("purpose", messages.at("error.invalid"));
    }
    if (address1 != null && (!RegularExpressions.SEPA_GUI.matches(address1) || address1.trim().length() > PostbarPaymentForm.MAX_LENGTH_ADDRESS_LINE)) {
      form = form.withError("address1", messages.at("error.invalid"));
    }
    if (address2 != null && (!RegularExpressions.SEPA_GUI.matches(address2) || address2.trim().length() > PostbarPaymentForm.MAX_LENGTH_ADDRESS_LINE)) {
      form = form.withError("address2", messages.at("error.invalid"));
    }
    // A null plz counts as wrong here too, and its message comes from BankingApiMessages for the
    // request locale instead of the generic error.invalid text.
    if (plz == null || !RegularExpressions.DIGITS.matches(plz) || plz.length() != PostbarPaymentForm.LENGTH_PLZ) {
      form = form.withError("plz", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.plz.wrong"));
    }
    // postPlz or smsNumber only required if selected
    PostbarPurpose.PayOffMode mode = PostbarPurpose.PayOffMode.valueOf(payOffMode);
    // Only the field matching the selected mode is checked; with PayOffSms, an smsNumber of digits
    // whose length lies between MIN_LENGTH_SMS_NUMBER and MAX_LENGTH_SMS_NUMBER passes, and
    // postPlz is ignored.
    if (mode == PostbarPurpose.PayOffMode.PayOffPostPlz && (postPlz == null || !RegularExpressions.DIGITS.matches(postPlz) || postPlz.length() != PostbarPaymentForm.LENGTH_PLZ)) {
      form = form.withError("postPlz", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.payoffMode.PayOffPostPlz.wrong"));
    } else if (mode == PostbarPurpose.PayOffMode.PayOffSms && (smsNumber == null || !RegularExpressions.DIGITS.matches(smsNumber) || smsNumber.length() < PostbarPaymentForm.MIN_LENGTH_SMS_NUMBER || smsNumber.length() > PostbarPaymentForm.MAX_LENGTH_SMS_NUMBER)) {
      form = form.withError("smsNumber", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.payoffMode.PayOffSms.wrong"));
    }
    if (postbarReference == null || !RegularExpressions.SEPA_GUI.matches(postbarReference) || postbarReference.length() > 35) {
      form = form.withError("postbarReference", messages.at("error.invalid"));
    }
    return form;
  }

  /**
   * The data is loaded from the recipient before any setter runs, so a field that isFieldEnabled
   * rejects keeps its stored value when saved.
   */
  @Override
  public void store(PaymentRecipient recipient, User loggedInUser) throws IOException {
    PostbarRecipientData recipientData = new PostbarRecipientData();
    recipientData.setPaymentRecipient(recipient);
    if (isFieldEnabled("displayName", loggedInUser, recipient.getId())) {
      recipientData.setDisplayName(this.displayName);
    }
    if (isFieldEnabled("name", loggedInUser, recipient.getId())) {
      recipientData.setName(this.name);
    }
    if (isFieldEnabled("address1", loggedInUser, recipient.getId())) {
      recipientData.setAddress1(this.address1);
    }
    if (isFieldEnabled("address2", loggedInUser, recipient.getId())) {
      recipientData.setAddress2(this.address2);
    }
    if (isFieldEnabled("plz", loggedInUser, recipient.getId())) {
      recipientData.setPlz(this.plz);
    }
    if (isFieldEnabled("noForward", loggedInUser, recipient.getId())) {
      recipientData.setForward(!this.noForward);
    }
    if (isFieldEnabled("inPerson", loggedInUser, recipient.getId())) {
      recipientData.setInPerson(this.inPerson);
    }
    // Starts from the stored mode so that, if payOffMode is not editable, the smsNumber and
    // postPlz decisions below still follow the mode being saved; e.g. a stored PayOffSms keeps the
    // form's smsNumber and sets postPlz to null.
    PostbarPurpose.PayOffMode payOffModeValue = recipientData.getPayOffMode();
    if (isFieldEnabled("payOffMode", loggedInUser, recipient.getId())) {
      payOffModeValue = PostbarPurpose.PayOffMode.valueOf(this.payOffMode);
      recipientData.setPayOffMode(payOffModeValue);
    }
    if (isFieldEnabled("smsNumber", loggedInUser, recipient.getId())) {
      if (PostbarPurpose.PayOffMode.PayOffSms.equals(payOffModeValue)) {
        recipientData.setSmsNumber(smsNumber);
      } else {
        recipientData.setSmsNumber(null);
      }
    }
    if (isFieldEnabled("postPlz", loggedInUser, recipient.getId())) {
      if (PostbarPurpose.PayOffMode.PayOffPostPlz.equals(payOffModeValue)) {
        recipientData.setPostPlz(postPlz);
      } else {
        recipientData.setPostPlz(null);
      }
    }
    if (isFieldEnabled("purpose", loggedInUser, recipient.getId())) {
      recipientData.setPurpose(this.purpose);
    }
    if (isFieldEnabled("postbarReference", loggedInUser, recipient.getId())) {
      recipientData.setReference(this.postbarReference);
    }
    if (isFieldEnabled("tenantId", loggedInUser, recipient.getId())) {
      // The tenant is resolved from tenantId together with the logged-in user rather than taken as
      // a raw id.
      recipientData.setTenant(TenantUtils.getTenantByIdAndUser(tenantId, loggedInUser));
    }
    // The second argument comes from the user's preferences and decides whether this recipient
    // change is saved under the four-eyes rule.
    recipientData.save(loggedInUser, PreferenceUtil.useFourEyesForRecipientRecording(loggedInUser));
  }

  /**
   * The parent call may set tenantId from the saved sorting property first; inPerson is then
   * forced to true for new postbar recipients.
   */
  @Override
  public void loadDefaultFormSettings(User user) {
    super.loadDefaultFormSettings(user);
    // Default form settings for postbar recipient:
    // inPerson is checked by default
    this.inPerson = true;
  }
}

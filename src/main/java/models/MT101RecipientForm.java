/*
 * Binds, checks and stores the form fields of a payment recipient for MT101 transfers. The
 * constructor fills the public fields from a stored recipient through an MT101RecipientData
 * wrapper. validate first rewrites the free-text fields through
 * Mt101PaymentForm.convertToMt101StringFormat with a limit of 35, then collects errors on the Play
 * form. store writes each field the user may edit into a fresh wrapper, saves it, and logs changes
 * to name, account number, bank code and intermediary bank code. store saves the fields exactly as
 * they stand, so the converted text is only persisted if validate ran on the same instance first.
 */
package models;

import controllers.util.TenantUtils;

import de.garvovio.banking.api.Logger;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt101.api.MT101RecipientData;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.iban.IbanUtil;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;

import play.data.Form;
import play.i18n.Messages;

import views.Utils;

@SuppressWarnings("serial")
public final class MT101RecipientForm extends RecipientForm {

	/**
	 * Recipient fields beyond those inherited from RecipientForm; each maps one-to-one onto an
	 * MT101RecipientData getter and setter.
	 */
	public String name2;
	public String street;
	public String town;
	public String accountNumber;
	public String bankCode;
	public String intermediaryBankCode;
	public String purpose1;
	public String purpose2;
	public String purpose3;
	public String purpose4;
	public String feeType;

	public MT101RecipientForm() {
		
	}
	
	/**
	 * Fills the form for editing an existing recipient; the entity's data is read through the
	 * MT101-specific wrapper, not through the entity's own getters.
	 */
	public MT101RecipientForm(PaymentRecipient paymentRecipient) {
		MT101RecipientData recipient = new MT101RecipientData();
		
		try {
			recipient.setPaymentRecipient(paymentRecipient);
		} catch (IOException e) {
			// setPaymentRecipient declares IOException and this constructor cannot, so the failure
			// is rethrown unchecked.
			throw new RuntimeException(e);
		}
		
		this.id = paymentRecipient.getId();
		this.displayName = recipient.getDisplayName();
		this.name = recipient.getName();
		this.tenantId = recipient.getTenant().getId();
		this.name2 = recipient.getName2();
		this.street = recipient.getStreet();
		this.town = recipient.getTown();
		// Only the account number is passed through IbanUtil.formatIfIBAN for display; every other
		// value is copied as the wrapper returns it.
		this.accountNumber = IbanUtil.formatIfIBAN(recipient.getAccountNumber());
		this.bankCode = recipient.getBankCode();
		this.intermediaryBankCode = recipient.getIntermediaryBankCode();

		this.feeType = recipient.getFeeType();
		this.purpose1 = recipient.getPurpose1();
		this.purpose2 = recipient.getPurpose2();
		this.purpose3 = recipient.getPurpose3();
		this.purpose4 = recipient.getPurpose4();
	}
	
	@Override
	public Form<? extends RecipientForm> validate(Form<? extends RecipientForm> form, Messages messages, User user) {
		String tenantError;
		
		// Conversion runs before the pattern checks, so SWIFT is matched against the converted
		// text, and the converted values remain in the fields for store.
		this.name = Mt101PaymentForm.convertToMt101StringFormat(this.name, 35);
		this.name2 = Mt101PaymentForm.convertToMt101StringFormat(this.name2, 35);
		this.street = Mt101PaymentForm.convertToMt101StringFormat(this.street, 35);
		this.town = Mt101PaymentForm.convertToMt101StringFormat(this.town, 35);
		this.purpose1 = Mt101PaymentForm.convertToMt101StringFormat(this.purpose1, 35);
		this.purpose2 = Mt101PaymentForm.convertToMt101StringFormat(this.purpose2, 35);
		this.purpose3 = Mt101PaymentForm.convertToMt101StringFormat(this.purpose3, 35);
		this.purpose4 = Mt101PaymentForm.convertToMt101StringFormat(this.purpose4, 35);
		
		// A non-null result is the error to attach to tenantId; null means the tenant is
		// acceptable for this user.
		tenantError = TenantUtils.checkTenantId(this.tenantId, user);
		if (tenantError != null) {
			form = form.withError("tenantId", tenantError);
		}
		
		// name
		if (this.name == null || this.name.length() == 0) {
			// Only name, accountNumber and bankCode are required; the other text fields are
			// checked only when non-empty, and feeType is not checked at all.
			form = form.withError("name", "error.required");
		} else if (!RegularExpressions.SWIFT.matches(this.name)) {
			form = form.withError("name", "error.invalid");
		}
		
		// name2
		if (this.name2 != null && this.name2.length() > 0) {
			if (!RegularExpressions.SWIFT.matches(this.name2))
				form = form.withError("name2", "error.invalid");
		}
		
		// street
		if (this.street != null && this.street.length() > 0) {
			if (!RegularExpressions.SWIFT.matches(this.street))
				form = form.withError("street", "error.invalid");
		}
		
		// town
		if (this.town != null && this.town.length() > 0) {
			if (!RegularExpressions.SWIFT.matches(this.town))
				form = form.withError("town", "error.invalid");
		}
		
		// accountNumber
		if (this.accountNumber == null || this.accountNumber.length() == 0) {
			form = form.withError("accountNumber", "error.required");
		} else {
			// The account number is not converted, so its 34-character limit is enforced here
			// together with the SWIFT pattern.
			if (this.accountNumber.length() > 34 || !RegularExpressions.SWIFT.matches(this.accountNumber))
				form = form.withError("accountNumber", "error.invalid");
		}
		
		// bankCode
		if (this.bankCode == null || this.bankCode.length() == 0) {
			form = form.withError("bankCode", "error.required");
		} else {
			if (!RegularExpressions.SWIFT.matches(this.bankCode) || this.bankCode.length() > 34)
				form = form.withError("bankCode", "error.invalid");
		}
		
		// intermediaryBankCode
		if (this.intermediaryBankCode != null && !this.intermediaryBankCode.isEmpty() &&
				!RegularExpressions.BIC.matches(this.intermediaryBankCode)) {
			// The intermediary bank code is optional but, when given, must match the BIC pattern
			// rather than the general SWIFT one.
			form = form.withError("intermediaryBankCode", "error.invalid");
		}
		
		// purpose1
		if (this.purpose1 != null && this.purpose1.length() > 0) {
			if (!RegularExpressions.SWIFT.matches(this.purpose1))
				form = form.withError("purpose1", "error.invalid");
		}
		
		// purpose2
		if (this.purpose2 != null && this.purpose2.length() > 0) {
			if (!RegularExpressions.SWIFT.matches(this.purpose2))
				form = form.withError("purpose2", "error.invalid");
		}
		
		// purpose3
		if (this.purpose3 != null && this.purpose3.length() > 0) {
			if (!RegularExpressions.SWIFT.matches(this.purpose3))
				form = form.withError("purpose3", "error.invalid");
		}
		
		// purpose4
		if (this.purpose4 != null && this.purpose4.length() > 0) {
			if (!RegularExpressions.SWIFT.matches(this.purpose4))
				form = form.withError("purpose4", "error.invalid");
		}
		
		return form;
	}
	
	@Override
	public void store(PaymentRecipient paymentRecipient, User user) throws IOException {
		// The tenant is looked up by the submitted id in the context of the user and is reused
		// both for the unique display name and for setTenant below.
		Tenant tenant = TenantUtils.getTenantByIdAndUser(tenantId, user);
		// A null id marks a recipient that has not been stored yet.
		boolean isNewRecipient = paymentRecipient.getId() == null;
		
		// Only new recipients get a display name made unique among MT101 recipients of the tenant;
		// edits keep the submitted name.
		if (isNewRecipient)
			this.displayName = RecipientData.getUniqueDisplayName(this.displayName, PaymentType.MT101, tenant);
		
		MT101RecipientData recipientData = new MT101RecipientData();
		// The wrapper is bound to the entity, so its setters and save act on this recipient.
		recipientData.setPaymentRecipient(paymentRecipient);
		
		// displayName
		if (isFieldEnabled("displayName", user, paymentRecipient.getId()))
			recipientData.setDisplayName(this.displayName);
		// name
		String oldName = paymentRecipient.getName();
		// The old value is read before the setter runs; nameChanged stays false for new recipients
		// so a creation is not logged as a modification, and fields disabled for the user keep
		// their stored value.
		boolean nameChanged = false;
		if (isFieldEnabled("name", user, paymentRecipient.getId())) {
			nameChanged = !isNewRecipient && Utils.fieldValueChanged(oldName, this.name);
			recipientData.setName(this.name);
		}
		// name2
		if (isFieldEnabled("name2", user, paymentRecipient.getId()))
			recipientData.setName2(this.name2);
		// street
		if (isFieldEnabled("street", user, paymentRecipient.getId()))
			recipientData.setStreet(this.street);
		// town
		if (isFieldEnabled("town", user, paymentRecipient.getId()))
			recipientData.setTown(this.town);
		// accountNumber
		String oldAccNbr = paymentRecipient.getAccountNumber();
		boolean accNbrChanged = false;
		if (isFieldEnabled("accountNumber", user, paymentRecipient.getId())) {
			accNbrChanged = !isNewRecipient && Utils.fieldValueChanged(oldAccNbr, this.accountNumber);
			recipientData.setAccountNumber(this.accountNumber);
		}
		// bankCode
		String oldBankCode = paymentRecipient.getBankCode();
		boolean bankCodeChanged = false;
		if (isFieldEnabled("bankCode", user, paymentRecipient.getId())) {
			bankCodeChanged = !isNewRecipient && Utils.fieldValueChanged(oldBankCode, this.bankCode);
			recipientData.setBankCode(this.bankCode);
		}
		// intermediaryBankCode
		String oldIntermediaryBankCode = recipientData.getIntermediaryBankCode();
		boolean intermediaryBankCodeChanged = false;
		if (isFieldEnabled("intermediaryBankCode", user, paymentRecipient.getId())) {
			intermediaryBankCodeChanged = !isNewRecipient && Utils.fieldValueChanged(oldIntermediaryBankCode, this.intermediaryBankCode);
			recipientData.setIntermediaryBankCode(this.intermediaryBankCode);
		}

		// feeType
		if (isFieldEnabled("feeType", user, paymentRecipient.getId()))
			recipientData.setFeeType(this.feeType);
		// purpose1
		if (isFieldEnabled("purpose1", user, paymentRecipient.getId()))
			recipientData.setPurpose1(this.purpose1);
		// purpose2
		if (isFieldEnabled("purpose2", user, paymentRecipient.getId()))
			recipientData.setPurpose2(this.purpose2);
		// purpose3
		if (isFieldEnabled("purpose3", user, paymentRecipient.getId()))
			recipientData.setPurpose3(this.purpose3);
		// purpose4
		if (isFieldEnabled("purpose4", user, paymentRecipient.getId()))
			recipientData.setPurpose4(this.purpose4);
		
		// tenant
		if (isFieldEnabled("tenantId", user, paymentRecipient.getId()))
			recipientData.setTenant(tenant);
		
		// Saving passes the user's preference for four-eyes approval of recipient recording.
		recipientData.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
		
		// Change logs are written only after a successful save, one entry per tracked field whose
		// value changed.
		if (nameChanged)
			Logger.logRecipientModified(user, paymentRecipient, Logger.RecipientField.NAME, oldName, this.name);
		if (accNbrChanged)
			Logger.logRecipientModified(user, paymentRecipient, Logger.RecipientField.ACCOUNT_NUMBER, oldAccNbr, this.accountNumber);
		if (bankCodeChanged)
			Logger.logRecipientModified(user, paymentRecipient, Logger.RecipientField.BANK_CODE, oldBankCode, this.bankCode);
		if (intermediaryBankCodeChanged)
			Logger.logRecipientModified(user, paymentRecipient, Logger.RecipientField.INTERMEDIARY_BANK_CODE, oldIntermediaryBankCode, this.intermediaryBankCode);
	}
	
}

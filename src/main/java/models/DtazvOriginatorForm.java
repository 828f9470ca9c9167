/*
 * Edits a DTAZV payment originator: the constructor copies stored originator data into the form
 * fields, validate converts and checks the entered values, and store writes them back and logs
 * changes to name, tenant and default account. store assigns this.tenant, which only validate
 * resolves from tenantId, so validate has to run on the same object first. Tenant and account
 * errors end validation at once, while errors in the text fields are collected so several can be
 * shown together.
 */
package models;

import controllers.util.TenantUtils;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.dta.api.DtazvOriginatorData;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;

import play.data.Form;
import play.i18n.Messages;

import views.Utils;

public final class DtazvOriginatorForm extends OriginatorForm {
	public String name2;
	public String street;
	public String town;
	public String contact;

	/** Create new empty form object. */
	public DtazvOriginatorForm() {
	}

	/**
	 * Create new form from DTAZV originator.
	 * @param paymentOriginator Originator to take data from. Must not be <code>null</code>.
	 */
	public DtazvOriginatorForm(final PaymentOriginator paymentOriginator) {
		// The stored originator is read through DtazvOriginatorData; an IOException there is
		// rethrown as a RuntimeException, so the constructor declares no checked exception.
		final DtazvOriginatorData originator = new DtazvOriginatorData();
		try {
			originator.setPaymentOriginator(paymentOriginator);
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}

		this.name = originator.getName();
		this.tenantId = originator.getTenant().getId();
		this.name2 = originator.getName2();
		this.street = originator.getStreet();
		this.town = originator.getTown();
		this.contact = originator.getContact();
		// defaultAccountId stays unset when the originator has no default account.
		if (paymentOriginator.getDefaultAccount() != null) {
			this.defaultAccountId = paymentOriginator.getDefaultAccount().getId();
		}
	}

	@Override
	public Form<? extends OriginatorForm> validate(final Form<? extends OriginatorForm> form, final User user,
			final Messages messages, final PaymentOriginator paymentOriginator) {
		// Convert name etc. to the DTAZV string format
		this.name = DtazvPaymentForm.convertToDtazvStringFormat(this.name, 35);
		this.name2 = DtazvPaymentForm.convertToDtazvStringFormat(this.name2, 35);
		this.street = DtazvPaymentForm.convertToDtazvStringFormat(this.street, 35);
		this.town = DtazvPaymentForm.convertToDtazvStringFormat(this.town, 35);
		this.contact = DtazvPaymentForm.convertToDtazvStringFormat(this.contact, 35);

		// checkedForm gathers field errors one after another; only the tenant and account checks
		// return immediately.
		var checkedForm = form;
		final String errorMessage = TenantUtils.checkTenantId(this.tenantId, user);
		if (errorMessage != null) {
			return checkedForm.withError("tenantId", errorMessage);
		}
		// this.tenant is used below for the duplicate-name lookup and later by store.
		this.tenant = TenantUtils.getTenantByIdAndUser(this.tenantId, user);

		final String errorMessageAccount = checkAccountId(user);
		if (errorMessageAccount != null) {
			return checkedForm.withError("defaultAccountId", errorMessageAccount);
		}

		/*
		 * Mandatory fields
		 */
		// Name can have up to 35 characters
		if (RegularExpressions.DTAZV_GUI.matches(this.name) && (this.name.length() <= 35)) {
			// A match belonging to the originator being edited is accepted; a new originator, with
			// a null reference or no ID, clashes with any match. Example: editing originator 7 and
			// finding 7 gives no error, finding 9 gives nameAlreadyExists.
			final PaymentOriginator existingOriginator =
					PaymentOriginator.findOriginatorByName(PaymentType.DTAZV, this.name, this.tenant);
			if ((existingOriginator != null) && ((paymentOriginator == null) || (paymentOriginator.getId() == null)
					|| (!paymentOriginator.getId().equals(existingOriginator.getId())))) {
				checkedForm = checkedForm.withError("name", BankingApiMessages.getString(messages.lang().locale(),
						"GeneralMessages.nameAlreadyExists"));
			}
		} else {
			checkedForm = checkedForm.withError("name", messages.at("error.invalid"));
		}

		/*
		 * Non mandatory fields
		 */
		// Name2 can have up to 35 characters and should comply with regexp
		if ((this.name2 != null) && (this.name2.length() > 0)) {
			if (!RegularExpressions.DTAZV_GUI.matches(this.name2) || (this.name2.length() > 35)) {
				checkedForm = checkedForm.withError("name2", messages.at("error.invalid"));
			}
		}

		// Strasse can have up to 35 characters and should comply with regexp
		if ((this.street != null) && (this.street.length() > 0)) {
			if (!RegularExpressions.DTAZV_GUI.matches(this.street) || (this.street.length() > 35)) {
				checkedForm = checkedForm.withError("street", messages.at("error.invalid"));
			}
		}

		// Ort up to 35 characters and should comply with regexp
		if ((this.town != null) && (this.town.length() > 0)) {
			if (!RegularExpressions.DTAZV_GUI.matches(this.town) || (this.town.length() > 35)) {
				checkedForm = checkedForm.withError("town", messages.at("error.invalid"));
			}
		}

		// Contact up to 35 characters and should comply with regexp
		if ((this.contact != null) && (this.contact.length() > 0)) {
			if (!RegularExpressions.DTAZV_GUI.matches(this.contact) || (this.contact.length() > 35)) {
				checkedForm = checkedForm.withError("contact", messages.at("error.invalid"));
			}
		}

		return checkedForm;
	}

	@Override
	public void store(final PaymentOriginator paymentOriginator, final User user) throws IOException {
		// Loading the stored originator first lets the old name, tenant and account be read before
		// they are overwritten.
		final DtazvOriginatorData originatorData = new DtazvOriginatorData();
		originatorData.setPaymentOriginator(paymentOriginator);

		final boolean isNewOriginator = paymentOriginator.getId() == null;

		// Save old values to check whether they have changed
		final String oldName = originatorData.getName();

		boolean nameChanged = false;
		if (isFieldEnabled("name", user)) {
			// A new originator never counts as renamed, so only renames of existing originators
			// are logged.
			nameChanged = (!isNewOriginator) && (Utils.fieldValueChanged(oldName, this.name));
			originatorData.setName(this.name);
		}

		if (isFieldEnabled("name2", user)) {
			originatorData.setName2(this.name2);
		}

		if (isFieldEnabled("street", user)) {
			originatorData.setStreet(this.street);
		}

		if (isFieldEnabled("town", user)) {
			originatorData.setTown(this.town);
		}

		if (isFieldEnabled("contact", user)) {
			originatorData.setContact(this.contact);
		}

		final Tenant oldTenant = originatorData.getTenant();
		boolean tenantChanged = false;
		if (isFieldEnabled("tenantId", user)) {
			// True when an existing originator loses its tenant, gains one where none was stored,
			// or moves to a tenant with another ID, for example stored tenant 3 and form tenant 5.
			// The second clause is true whenever oldTenant is null and this.tenant is not, so the
			// third clause only reads oldTenant's ID when it is set.
			tenantChanged = ((!isNewOriginator) && (this.tenant == null) && (oldTenant != null))
					|| ((this.tenant != null) && (oldTenant == null))
					|| ((this.tenant != null) && (!this.tenant.getId().equals(oldTenant.getId())));
			originatorData.setTenant(this.tenant);
		}

		final Account oldAccount = originatorData.getDefaultAccount();
		boolean accountChanged = false;
		if (isFieldEnabled("defaultAccountId", user)) {
			// Same three cases as for the tenant, applied to the default account, with the same
			// short-circuit protecting the read of oldAccount's ID.
			accountChanged = ((!isNewOriginator) && (this.defaultAccount == null) && (oldAccount != null))
					|| ((this.defaultAccount != null) && (oldAccount == null))
					|| ((this.defaultAccount != null) && (!this.defaultAccount.getId().equals(oldAccount.getId())));
			originatorData.setDefaultAccount(this.defaultAccount);
		}

		// Saving comes before logging, so if save throws, no change is logged.
		originatorData.save();

		if (nameChanged) {
			Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.NAME, oldName, this.name);
		}

		if (tenantChanged) {
			// Old and new tenants are logged as name followed by ID in parentheses, for example
			// Main (3), or null when absent.
			Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.TENANT_ID,
					oldTenant == null ? null : oldTenant.getName() + " (" + oldTenant.getId() + ")",
					this.tenant == null ? null : this.tenant.getName() + " (" + this.tenant.getId() + ")");
		}

		if (accountChanged) {
			Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.DEFAULT_ACCOUNT,
					oldAccount == null ? null : oldAccount.getName() + " (" + oldAccount.getId() + ")",
					this.defaultAccount == null ? null
							: this.defaultAccount.getName() + " (" + this.defaultAccount.getId() + ")");
		}
	}
}

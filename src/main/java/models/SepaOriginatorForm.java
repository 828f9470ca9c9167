/*
 * Backs the form for creating and editing a SEPA payment originator. The constructors fill the
 * fields either from branding defaults or, through SepaOriginatorData, from a stored
 * PaymentOriginator. validate checks tenant, default account, name, creditor ID and tax number. It
 * also resolves this.tenant, which store later writes. store copies each field the user may edit
 * back into SepaOriginatorData, saves it, and only then logs every changed value of an existing
 * originator.
 */
package models;

import controllers.branding.Branding;
import controllers.util.TenantUtils;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.sepa.PreferenceConstants;
import de.garvovio.banking.sepa.api.SepaOriginatorData;
import de.garvovio.format.AddressData;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;
import java.util.Locale;

import models.payments.PaymentUtils;

import play.data.Form;
import play.i18n.Messages;

import views.Utils;

public final class SepaOriginatorForm extends OriginatorForm {
	
	/**
	 * Empty or null skips the validation check; otherwise it must pass SEPAUtil.checkCreditorId
	 * unless the SEPA preference allows invalid creditor IDs.
	 */
	public String creditorId;
	public String taxNumber;
	// address data below
	public String dept;
	public String subdept;
	public String street;
	public String buildingnumber;
	public String buildingname;
	public String floor;
	public String town;
	public String postcode;
	public String subcountry;
	public String country;
	
	
	/**
	 * Used for a new originator; only the creditor ID is prefilled, taken from the active
	 * branding.
	 */
	public SepaOriginatorForm() {
		
		this.creditorId = Branding.getBranding().SEPACreditorID;
		
	}
	
	
	/**
	 * Loads an existing originator. The checked IOException from setPaymentOriginator is rethrown
	 * unchecked, so construction either fully succeeds or fails.
	 */
	public SepaOriginatorForm(PaymentOriginator paymentOriginator) {
		SepaOriginatorData originatorData = new SepaOriginatorData();
		try {
			originatorData.setPaymentOriginator(paymentOriginator);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.name = originatorData.getName();
		// getTenant() is dereferenced directly, so the originator must already have a tenant.
		this.tenantId = originatorData.getTenant().getId();
		this.creditorId = originatorData.getCreditorId();
		this.taxNumber = originatorData.getTaxNumber();
		
		AddressData oAddress = originatorData.getAddress();
		// Without a stored address all address fields stay null, and hasAddress then returns
		// false.
		if (oAddress != null) {
			this.dept = oAddress.getDepartment();
			this.subdept = oAddress.getSubDepartment();
			this.street = oAddress.getStreetName();
			this.buildingnumber = oAddress.getBuildingNumber();
			this.buildingname = oAddress.getBuildingName();
			this.floor = oAddress.getFloor();
			this.town = oAddress.getTownName();
			this.postcode = oAddress.getPostCode();
			this.subcountry = oAddress.getCountrySubDivision();
			this.country = oAddress.getCountry();
		}
		
		// defaultAccountId stays unset when the originator has no default account.
		if (paymentOriginator.getDefaultAccount() != null) {
			this.defaultAccountId = paymentOriginator.getDefaultAccount().getId();
		}
		
	}
	
	
	/**
	 * True as soon as any one of the ten address fields is non-empty; for example, only postcode
	 * "10115" set gives true, while all null or "" gives false.
	 */
	public boolean hasAddress() {
		return (this.dept != null && !this.dept.isEmpty()) ||
				(this.subdept != null && !this.subdept.isEmpty()) ||
				(this.street != null && !this.street.isEmpty()) ||
				(this.buildingnumber != null && !this.buildingnumber.isEmpty()) ||
				(this.buildingname != null && !this.buildingname.isEmpty()) ||
				(this.floor != null && !this.floor.isEmpty()) ||
				(this.town != null && !this.town.isEmpty()) ||
				(this.postcode != null && !this.postcode.isEmpty()) ||
				(this.subcountry != null && !this.subcountry.isEmpty()) ||
				(this.country != null && !this.country.isEmpty());
	}
	
	
	/**
	 * Tenant and account errors return at once and skip the remaining checks. Later errors
	 * accumulate, and each withError result is reassigned because it returns a new form. orig is
	 * the originator being edited, or null or id-less for a new one.
	 */
	@Override
	public Form<? extends OriginatorForm> validate(Form<? extends OriginatorForm> form,
			User user, Messages messages, PaymentOriginator orig) {
		// check tenant access & existence
		String err = TenantUtils.checkTenantId(this.tenantId, user);
		if (err != null) {
			return form.withError("tenantId", err);
		}
		// Kept on the form: the uniqueness lookup below and store both use this resolved tenant.
		this.tenant = TenantUtils.getTenantByIdAndUser(this.tenantId, user);
		
		// check account access & existence
		err = this.checkAccountId(user);
		if (err != null) {
			return form.withError("defaultAccountId", err);
		}
		// Check name
		if (!RegularExpressions.SEPA_GUI.matches(this.name)) {
			form = form.withError("name", messages.at("error.invalid"));
		} else {
			// An overlong valid name is shortened to 70 characters instead of being rejected.
			if (this.name != null && this.name.length() > 70) {
				// Cut to 70 chars before the uniqueness check, so the stored name is the one checked.
				this.name = this.name.substring(0, 70);
			}
			// Uniqueness is per payment type and tenant, so the same name may exist in another
			// tenant.
			PaymentOriginator orig_exists = PaymentOriginator.findOriginatorByName(PaymentType.SEPA, this.name, this.tenant);
			// A match is only accepted when it is the very originator being edited, that is, when
			// both ids are equal and non-null.
			if (orig_exists != null &&
					(orig == null || orig.getId() == null || !orig.getId().equals(orig_exists.getId()))) {
				// only allow if orig is being edited =>  orig is set and has id that is not null
				form = form.withError("name", BankingApiMessages.getString(messages.lang().locale(),
						"GeneralMessages.nameAlreadyExists"));
			}
		}
		// Check creditor ID
		var PREF_ALLOW_INVALID_CREDITOR_ID = PreferenceConstants.ALLOW_INVALID_CREDITOR_ID;
		// The preference is read per user for the SEPA application; when it is true, any non-empty
		// creditor ID is accepted.
		if (this.creditorId != null &&
				this.creditorId.length() > 0 &&
				!new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(PREF_ALLOW_INVALID_CREDITOR_ID) &&
				!SEPAUtil.checkCreditorId(this.creditorId)) {
			form = form.withError("creditorId", messages.at("error.invalid"));
		}
		// only store tax number without spaces etc.
		if (this.taxNumber != null && this.taxNumber.length() > 0) {
			// Keeps only upper-case letters and digits, e.g. "DE 12/345-6" becomes "DE123456".
			// Lower-case letters are upper-cased first.
			this.taxNumber = this.taxNumber.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
		}
		// Field values may have been changed here, with the name truncated and the tax number
		// normalised, so callers should validate before store.
		return form;
	}


	/**
	 * Old values are read before each setter overwrites them, so the change flags compare stored
	 * data against form input. Fields the user may not edit are left untouched. For a new
	 * originator (id null), the name, creditor ID and tax number are never flagged as changed.
	 */
	@Override
	public void store(PaymentOriginator paymentOriginator, User user) throws IOException {
		SepaOriginatorData originatorData = new SepaOriginatorData();
		originatorData.setPaymentOriginator(paymentOriginator);
		
		// A null id means the originator has not been persisted yet.
		boolean isNewOriginator = paymentOriginator.getId() == null;
		
		String oldName = originatorData.getName();
		boolean nameChanged = false;
		if (this.isFieldEnabled("name", user)) {
			nameChanged = !isNewOriginator && Utils.fieldValueChanged(oldName,this.name);
		    originatorData.setName(this.name);
		}
		
		String oldCreditorId = originatorData.getCreditorId();
		boolean creditorIdChanged = false;
		if (this.isFieldEnabled("creditorId", user)) {
			creditorIdChanged = !isNewOriginator && Utils.fieldValueChanged(oldCreditorId,this.creditorId);
			originatorData.setCreditorId(this.creditorId);
		}
		
		String oldTaxNumber = originatorData.getTaxNumber();
		boolean taxNumberChanged = false;
		if (this.isFieldEnabled("taxNumber", user)) {
			taxNumberChanged = !isNewOriginator && Utils.fieldValueChanged(oldTaxNumber,this.taxNumber);
			originatorData.setTaxNumber(this.taxNumber);
		}
		
		// address data
		if (this.isFieldEnabled("country", user)) {
			AddressData oAddress = PaymentUtils.getFullAddressData(this.dept, this.subdept, this.street, this.buildingnumber, this.buildingname, this.floor, 
					this.town, this.postcode, this.subcountry, "", this.country);
			originatorData.setAddress(oAddress);
		}
		
		// Tenant assingment
		Tenant oldTenant = originatorData.getTenant();
		boolean tenantChanged = false;
		if (this.isFieldEnabled("tenantId", user)) {
			// Only the first clause tests isNewOriginator. A new originator whose old tenant is
			// null and that now gets a tenant therefore still counts as changed, for example old
			// null and new tenant 5 gives true.
			tenantChanged = (!isNewOriginator && (this.tenant == null && oldTenant != null)) ||
				this.tenant != null && oldTenant == null ||
				(this.tenant != null && !this.tenant.getId().equals(oldTenant.getId()));
			originatorData.setTenant(this.tenant);
		}
		
		// Default account
		Account oldAccount = originatorData.getDefaultAccount();
		boolean defaultAccountChanged = false;
		if (this.isFieldEnabled("defaultAccountId", user)) {
			// Same pattern as the tenant flag; this.defaultAccount is the account resolved for the
			// form, and null means no default account.
			defaultAccountChanged = (!isNewOriginator && (this.defaultAccount == null && oldAccount != null)) ||
				this.defaultAccount != null && oldAccount == null ||
				(this.defaultAccount != null && !this.defaultAccount.getId().equals(oldAccount.getId()));
			originatorData.setDefaultAccount(this.defaultAccount);
		}
		
		// persist
		originatorData.save();
		if (nameChanged) {
			Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.NAME, oldName, this.name);
		}
		if (creditorIdChanged) {
			Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.CREDITOR_ID, oldCreditorId, this.creditorId);
		}
		if (taxNumberChanged) {
			Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.TAX_NUMBER, oldTaxNumber, this.taxNumber);
		}
		if (tenantChanged) {
			// Tenants are logged as "name (id)", and null stands for no tenant.
			Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.TENANT_ID,
					oldTenant == null ? null : oldTenant.getName() + " (" + oldTenant.getId() + ")",
					this.tenant == null ? null : this.tenant.getName() + " (" + this.tenant.getId() + ")");
		}
		if (defaultAccountChanged) {
			// Accounts use the same "name (id)" text as tenants.
			Logger.logOriginatorModified(user, paymentOriginator, Logger.OriginatorField.DEFAULT_ACCOUNT,
					oldAccount == null ? null : oldAccount.getName() + " (" + oldAccount.getId() + ")",
					this.defaultAccount == null ? null : this.defaultAccount.getName() + " (" + this.defaultAccount.getId() + ")");
		}
	}
	
}

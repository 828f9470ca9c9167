/*
 * Backs the form for creating and editing a SEPA payment recipient, plus two static helpers for
 * the view: Base64 JavaScript parameters and the list of VOP result options. The constructor
 * copies a stored PaymentRecipient through SepaRecipientData into flat fields. validate normalises
 * and checks the name, purpose, IBAN, BIC, LEI and country. store writes each field the user may
 * edit back and passes the IBAN and name change flags to Recipients so the VOP status is reset. It
 * then saves with the user's four-eyes setting and logs the changed values.
 */
package models;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.Recipients;
import controllers.routes;
import controllers.util.TenantUtils;

import de.garvovio.banking.api.BLZCache;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.SclDirectory;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.BicLoader;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.banking.sepa.api.SepaRecipientData;
import de.garvovio.format.AddressData;
import de.garvovio.format.sepa.SepaCountry;
import de.garvovio.format.sepa.StatusCode;
import de.garvovio.iban.IbanUtil;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import models.payments.PaymentUtils;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

public class SepaRecipientForm extends RecipientForm {
	
	/**
	 * validate strips spaces from the IBAN before checking it, so stored IBANs contain no blanks.
	 */
	@Constraints.Required
	public String iban;
	public String bic;
	public String bank;
	public String purpose;
	
	//Address fields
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
	 * Puts the BIC search URL for the Sct service into a JSON object and returns it as Base64 of
	 * its ASCII bytes. asciiStringify escapes any non-ASCII characters, so the US_ASCII encoding
	 * loses nothing.
	 */
	public static String loadJsParameters() {
		ObjectNode resultJson = Json.newObject();
		resultJson.put("bicSearchUrl", routes.Payments.findBics("SEARCH", BicLoader.Service.Sct.name()).toString());
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}
	
	/**
	 * Builds select options as (code, label) pairs: first an empty pair for clearing, then one
	 * pair per VopResultCodes value with its localised short description. The result is converted
	 * to a Scala Seq for templates.
	 */
	public static Seq<Tuple2<String, String>> getVopResults(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
		//This option is reserved for clearing vop results.
		result.add(Scala.Tuple("", ""));
		//Add all VopResultCodes
		for(StatusCode.VopResultCodes resultCode : StatusCode.VopResultCodes.values()) {
			result.add(Scala.Tuple(resultCode.name(), Util.getShortVopResultDescription(resultCode, locale)));
		}
		return Scala.toSeq(result);
	}

	/**
	 * Defaults to "" rather than null; the constructor replaces it only when the recipient has a
	 * stored address.
	 */
	public String country = "";
	public String leiNumber;
	
	/**
	 * Copied from the stored recipient for display. store never writes these fields back; VOP
	 * state is updated by Recipients.updateVopStatusAfterRecipientChanged.
	 */
	public Date vopDate;
	public String vopResult;
	public String vopName;
	public String vopReason;
	public String vopAdditionalInfo;
	
	public SepaRecipientForm() {
	}
	
	/**
	 * As in the originator form, an IOException while loading becomes a RuntimeException, and the
	 * recipient must have a tenant.
	 */
	public SepaRecipientForm(PaymentRecipient paymentRecipient) {
		SepaRecipientData recipientData = new SepaRecipientData();
		try {
			recipientData.setPaymentRecipient(paymentRecipient);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.id = paymentRecipient.getId();
		this.displayName = recipientData.getDisplayName();
		this.name = recipientData.getName();
		this.tenantId = recipientData.getTenant().getId();
		// The IBAN is kept formatted for display, while validate strips the spaces again before
		// checking and storing.
		this.iban = IbanUtil.formatIBAN(recipientData.getAccountNumber());
		this.bic = recipientData.getBankCode();
		
		// The bank name is derived from the raw account number only when one exists; it is not
		// read from the stored data.
		if (recipientData.getAccountNumber() != null) {
			this.bank = BLZCache.getBankNameFromIBAN(recipientData.getAccountNumber());
		}		
		this.purpose = recipientData.getPurpose();
		this.leiNumber = recipientData.getLeiNumber();

		AddressData rAddress = recipientData.getAddress();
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
		
        this.vopDate = recipientData.getVopDate();
        this.vopResult = recipientData.getVopResult();
        this.vopName = recipientData.getVopName();
        this.vopReason = recipientData.getVopReason();
        this.vopAdditionalInfo = recipientData.getVopAdditionalInfo();
	}
	
	/**
	 * Also counts the country field, so a recipient with only a country set has an address.
	 */
	public boolean hasAddress() {
		return (this.recipientDept != null && !this.recipientDept.isEmpty()) ||
				(this.recipientSubdept != null && !this.recipientSubdept.isEmpty()) ||
				(this.recipientStreet != null && !this.recipientStreet.isEmpty()) ||
				(this.recipientBuildingnumber != null && !this.recipientBuildingnumber.isEmpty()) ||
				(this.recipientBuildingname != null && !this.recipientBuildingname.isEmpty()) ||
				(this.recipientFloor != null && !this.recipientFloor.isEmpty()) ||
				(this.recipientTown != null && !this.recipientTown.isEmpty()) ||
				(this.recipientPostcode != null && !this.recipientPostcode.isEmpty()) ||
				(this.recipientSubcountry != null && !this.recipientSubcountry.isEmpty()) ||
				(this.country != null && !this.country.isEmpty());
	}
	
	/**
	 * Always false; this form holds no bank address fields.
	 */
	public boolean hasBankAddress() {
		return false;
		
	}
	
	/**
	 * Unlike the originator form, a tenant error does not return early. Every check runs and all
	 * errors are collected on the returned form.
	 */
	@Override
	public Form<? extends RecipientForm> validate(Form<? extends RecipientForm> form, Messages messages, User user) {
		// check tenant access & existence
		String err = TenantUtils.checkTenantId(this.tenantId, user);
		if (err != null) {
			form = form.withError("tenantId", err);
		}
		// Name and purpose are shortened to their maximum length
		if (this.name != null && this.name.length() > 70) {
			this.name = this.name.substring(0, 70);
		}			
		if (this.purpose != null && this.purpose.length() > 140) {
			this.purpose = this.purpose.substring(0, 140);
		}
		
		if (!RegularExpressions.SEPA_GUI.matches(this.name)) {
			form = form.withError("name", messages.at("error.invalid"));
		}
		
		var PREF_ALLOW_INVALID_BANK_CONNECTION = PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION;
		// Read from the PAYMENTS application. When true, it skips the IBAN checksum and
		// SEPA-country checks and the BIC directory lookup, but not the BIC format check.
		DatabasePreferenceStore dps = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
		boolean allow_invalid_bank_connections = dps.getBoolean(PREF_ALLOW_INVALID_BANK_CONNECTION);
				
		
		// Strip spaces from IBAN and BIC
		this.iban = this.iban.replaceAll(" ", "").trim();
		
		if (this.bic != null && this.bic.length() > 0) {
			this.bic = this.bic.replaceAll(" ", "").trim();
		}
		
		// The SEPA-country test uses the first two IBAN characters and runs only when the checksum
		// passed, so each IBAN gets at most one IBAN error.
		if (!allow_invalid_bank_connections && !IbanUtil.checkIban(this.iban)) {
			form = form.withError("iban", messages.at("error.invalid"));
		} else if (!allow_invalid_bank_connections && !SepaCountry.isSepaCountry(this.iban.substring(0, 2))) {
			form = form.withError("iban", messages.at("sepapayment.error.ibaninvalidcountry"));
		}
		
		// BIC checks
		if (this.bic != null && this.bic.length() != 0) {
			// By operator precedence this reads "bad format OR (lookup enforced AND BIC unknown to
			// BicLoader)".
			if (!RegularExpressions.BIC.matches(this.bic) ||
					!allow_invalid_bank_connections &&	BicLoader.getInstance().getBankName(this.bic) == null) {
				form = form.withError("bic", messages.at("error.invalid"));
			}
		} else if (this.iban != null && this.iban.length() >= 2 && !SepaCountry.isIbanOnlyAllowed(this.iban.substring(0, 2))) {
			form = form.withError("bic", BankingApiMessages.getString(messages.lang().locale(), 
					"GeneralMessages.bicMandatoryForCrossBorder"));
		}
		
		if (this.purpose != null && !RegularExpressions.SEPA_GUI.matches(this.purpose)) {
			form = form.withError("purpose", messages.at("error.invalid"));
		}
		// The LEI is optional; null or "" passes without a check.
		if (this.leiNumber != null && !this.leiNumber.isEmpty() && !RegularExpressions.SEPA_LEI.matches(this.leiNumber)) {
			form = form.withError("leiNumber", messages.at("error.invalid"));
		}
		// Country is limited to 70 characters and the SEPA character set; the default "" still
		// goes through the regex.
		if (this.country != null && (this.country.length() > 70 || !RegularExpressions.SEPA_GUI.matches(this.country))) {
			form = form.withError("country", messages.at("error.invalid"));
		}
		
		return form;
	}
	
	
	/**
	 * isFieldEnabled also receives the recipient id, so permissions may differ between new and
	 * existing recipients. The old name, account number and bank code come from paymentRecipient,
	 * while the old LEI comes from recipientData.
	 */
	@Override
	public void store(PaymentRecipient paymentRecipient, User user) throws IOException {
		SepaRecipientData recipientData = new SepaRecipientData();
		recipientData.setPaymentRecipient(paymentRecipient);
		
		boolean isNewRecipient = paymentRecipient.getId() == null;
		
		if (this.isFieldEnabled("displayName", user, paymentRecipient.getId())) {
			recipientData.setDisplayName(this.displayName);
		}
		
		String oldName = paymentRecipient.getName();
		boolean nameChanged = false;
		if (this.isFieldEnabled("name", user, paymentRecipient.getId())) {
			nameChanged = !isNewRecipient && Utils.fieldValueChanged(oldName,this.name);
			recipientData.setName(this.name);
		}
		
		String oldAccNbr = paymentRecipient.getAccountNumber();
		boolean accountNumberChanged = false;
		if (this.isFieldEnabled("iban", user, paymentRecipient.getId())) {
			accountNumberChanged = !isNewRecipient && Utils.fieldValueChanged(oldAccNbr,this.iban);
			recipientData.setAccountNumber(this.iban);
		}
		
		String oldBankCode = paymentRecipient.getBankCode();
		boolean bankCodeChanged = false;
		if (this.isFieldEnabled("bic", user, paymentRecipient.getId())) {
			bankCodeChanged = !isNewRecipient && Utils.fieldValueChanged(oldBankCode,this.bic);
			recipientData.setBankCode(this.bic);
			// The bank name is updated only when the BIC is found in the SCL directory; otherwise
			// the previously stored bank name remains.
			if (this.bic != null) {
				SclDirectory sclDir = SclDirectory.getForBIC(this.bic);
				if (sclDir != null) {
					recipientData.setBankName(sclDir.getName());
				}				
			}
		}
		
		if (this.isFieldEnabled("purpose", user, paymentRecipient.getId())) {
			recipientData.setPurpose(this.purpose);
		}		
		
		String oldLei = recipientData.getLeiNumber();
		boolean leiNumberChanged = false;
		if (this.isFieldEnabled("leiNumber", user, paymentRecipient.getId())) {
			leiNumberChanged = !isNewRecipient && Utils.fieldValueChanged(oldLei,this.leiNumber);
			recipientData.setLeiNumber(this.leiNumber);
		}

		// Tenant assingment
		if (this.isFieldEnabled("tenantId", user, paymentRecipient.getId())) {
			// The tenant is resolved again here from tenantId rather than taken from a field set
			// in validate.
			recipientData.setTenant(TenantUtils.getTenantByIdAndUser(this.tenantId, user));
		}
		// address data
		if (this.isFieldEnabled("country", user, paymentRecipient.getId())) {
			AddressData rAddress = PaymentUtils.getFullAddressData(this.recipientDept, this.recipientSubdept, this.recipientStreet,
					this.recipientBuildingnumber, this.recipientBuildingname, this.recipientFloor, this.recipientTown, 
					this.recipientPostcode, this.recipientSubcountry, "", this.country);
			recipientData.setAddress(rAddress);
		}
		
		// Reset VOP status before save
		Recipients.updateVopStatusAfterRecipientChanged(recipientData, accountNumberChanged, nameChanged);

		// The second argument comes from the user's four-eyes setting for recording recipients.
		recipientData.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
		// Logging follows save, so a failed save leaves no modification entries.
		if (nameChanged) {
			Logger.logRecipientModified(user, paymentRecipient, Logger.RecipientField.NAME, oldName, this.name);
		}
		if (accountNumberChanged) {
			Logger.logRecipientModified(user, paymentRecipient, Logger.RecipientField.ACCOUNT_NUMBER, oldAccNbr, this.iban);
		}
		if (bankCodeChanged) {
			Logger.logRecipientModified(user, paymentRecipient, Logger.RecipientField.BANK_CODE, oldBankCode, this.bic);
		}
		if (leiNumberChanged) {
			Logger.logRecipientModified(user, paymentRecipient, Logger.RecipientField.LEI_NUMBER, oldLei, this.leiNumber);
		}
	}
	
}

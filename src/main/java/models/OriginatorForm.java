/*
 * Shared base for originator forms: it holds the name, tenant and default-account fields, while
 * subclasses supply validate and store. checkAccountId resolves defaultAccountId to an account of
 * the user and requires that the account's bank belongs to the tenant held in the tenant field.
 * loadDefaultFormSettings presets tenantId from the user's stored sorting for the originator
 * table. isFieldEnabled reports editability from the payments preference that allows originator
 * recording.
 */
package models;

import controllers.util.SortingHandler;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.core.PreferenceConstants;

import java.io.IOException;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;

/**
 * Abstract base class for originator form beans
 */
public abstract class OriginatorForm {

	@Constraints.Required
	public String name;
	public Integer tenantId;
	/**
	 * Compared with the account's tenant in checkAccountId, so it must hold the chosen tenant
	 * before that call; when it is null, any found account fails the check.
	 */
	protected Tenant tenant;
	
	public Account defaultAccount;
	public Integer defaultAccountId;

	
	public static boolean isFieldEnabled(String fieldName, User loggedInUser) {
		DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, loggedInUser);
		boolean originatorRecordingAllowed = pref.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
		
		return isFieldEnabled(fieldName, loggedInUser, originatorRecordingAllowed);
	}
	
	/**
	 * The field name and user are ignored; the result is just the given flag.
	 */
	public static boolean isFieldEnabled(String fieldName, User loggedInUser, boolean editable) {
		return editable;
	}
	
	public abstract Form<? extends OriginatorForm> validate(Form<? extends OriginatorForm> filledForm, User loggedInUser, Messages messages, PaymentOriginator id);
	
	/**
	 * Checks and sets the selected default assignment account.
	 * @param loggedInUser the user the account must belong to
	 * @return an error message key, or null if the account is valid
	 */
	public String checkAccountId(User loggedInUser) {
		// A null, zero or negative id skips the check and returns null, leaving defaultAccount
		// unchanged.
		if (defaultAccountId != null && defaultAccountId > 0) {
			// Assigned before the checks, so defaultAccount holds the looked-up account, or null,
			// even when an error key is returned.
			defaultAccount = Account.findAccountByIdAndUser(defaultAccountId, loggedInUser, false);
			Account account = defaultAccount;
			if (account == null) {
				return "originators.defaultaccount.tenanterror";
			}
			
			Tenant accountTenant = account.getBank().getTenant();
			if (!accountTenant.equals(tenant)) {
				return "originators.defaultaccount.tenanterror";
			}
		}
		return null;
	}
	
	public abstract void store(PaymentOriginator po, User loggedInUser) throws IOException;
	public void loadDefaultFormSettings(User loggedInUser) {
		SortingHandler sh = new SortingHandler(loggedInUser, Sorting.Table.PMT_ORIGINATOR);
		String strValue = sh.getProperty("TENANT");
		if (strValue != null) {
			try {
				// A non-numeric stored value leaves tenantId as it was.
				tenantId = Integer.parseInt(strValue);
			}
			catch (Exception ex) {
				// invalid stored value, keep the current tenant
			}
		}
	}
}

package models;

import controllers.util.TenantUtils;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import java.util.Collections;
import java.util.Locale;

import play.data.Form;

public class CmFolderNameForm {
	public String name;
	public Integer tenantId;

	public CmFolderNameForm() {
	}

	/**
	 * Checks the entered folder name for validity, and saves the folder if it contains no validation errors.
	 * @param form The form that has been populated with the folder name as provided by the call to <code>Form.bindFromRequest</code>
	 * @param folder The folder whose name should be changed. The folder will only be saved in case the entered name is a valid
	 * value.
	 * @param user The user that carries out the update. Used to check and resolve {@link #tenantId} for new folders.
	 * @param locale The locale required to provide potential error messages in \"no valid name\" cases
	 * @return the passed form parameter, with validation error appended if occurred
	 */
	public Form<CmFolderNameForm> validateFolderChanges(Form<CmFolderNameForm> form, CmFolder folder, User user,
			Locale locale) {
		// The length check runs before the tenant is resolved and before the name lookup. The
		// error argument is the number of excess characters, so a 260-character name reports 5. A
		// null name throws here.
		if (name.length() > 255) {
			return form.withError("name", "cm.acc.folders.error.tooLong",
					Collections.singletonList((Integer) (name.length() - 255)));
		}

		Tenant tenant;
		// A folder without an ID is new, so it takes the tenant from the form once the user is
		// allowed to use it. Existing folders keep their stored tenant.
		if (folder.getId() == null) {
			String errorMessage = TenantUtils.checkTenantId(tenantId, user);
			if (errorMessage != null) {
				return form.withError("tenantId", errorMessage);
			}
			tenant = TenantUtils.getTenantByIdAndUser(tenantId, user);
		} else {
			// Tenant must not be changed for existing folders
			tenant = folder.getTenant();
		}

		switch (CmFolder.nameIsValid(folder, name, tenant)) {
		case EXISTS:
			return form.withError("name", BankingApiMessages.getString(locale, "GeneralMessages.nameAlreadyExists"));
		case EMPTY:
			return form.withError("name", BankingApiMessages.getString(locale, "GeneralMessages.error.empty"));
		case VALID:
		default:
			// Tenant and name are only set once the name is valid, so a rejected form leaves the
			// folder object unchanged.
			folder.setTenant(tenant);
			folder.setName(name);
			DB.save(folder);
			return form;
		}
	}
}

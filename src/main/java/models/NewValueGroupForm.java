package models;

import controllers.util.GeneralUtils;
import controllers.util.TenantUtils;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.CmValueGroup;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import play.data.Form;

public class NewValueGroupForm {

	public String name; 

	public Integer tenantId;
	
	// comma separated list of IDs
	public String accounts = "";
	
	/**
	 * Comma separated folder IDs; an empty string selects none.
	 */
	public String folders = "";
	
	/**
	 * Fills the form with initial values.
	 * @param group The group.
	 * @return The filled form.
	 */
	public static NewValueGroupForm fill(CmValueGroup group) {
	    // The group must have a tenant, since getId() on a null tenant throws.
	    NewValueGroupForm form = new NewValueGroupForm();
	    form.name = group.getName();
	    form.tenantId = group.getTenant().getId();
	    form.folders = getFolderIds(group);
	    form.accounts = getAccountIds(group);
	    return form;
	}
	
	/**
	 * Gets the account IDs.
	 * @param group The group.
	 * @return The account IDs as comma separated string.
	 */
	public static String getAccountIds(CmValueGroup group) {
	    if (group == null) {
	        return "";
	    }
        // Example: accounts with IDs 3 and 7 give "3,7", and no accounts give "".
        return group.getAccounts().stream().map( f -> f.getId().toString() )
            .collect(Collectors.joining(","));
    }
	
	/**
	 * Gets the folder IDs.
	 * @param group The group.
	 * @return The folder IDs as comma separated string.
	 */
	public static String getFolderIds(CmValueGroup group) {
	    if (group == null) {
            return "";
        }
        return group.getFolders().stream().map( f -> f.getId().toString() )
            .collect(Collectors.joining(","));
	}
	
	/**
	 * Validates the form and saves the value group.
	 * @param form The editing form.
	 * @param group The group to save.
	 * @param user The currently logged in user.
	 * @param locale The locale.
	 * @return The form.
	 */
	public Form<NewValueGroupForm> validateAndSave(Form<NewValueGroupForm> form, CmValueGroup group, User user, Locale locale) {
	    Tenant tenant;
        // A new group (no ID) takes the checked tenant from the form. An existing group keeps its
        // own tenant, so tenantId is ignored for it.
        if (group.getId() == null) {
            String error = TenantUtils.checkTenantId(tenantId, user);
            if (error != null) {
                return form.withError("tenantId", error);
            }
            tenant = TenantUtils.getTenantByIdAndUser(tenantId, user);
        } else {
            tenant = group.getTenant();
        }
        group.setTenant(tenant);
	    
	    // Returns before the name, accounts or folders change. The group is saved only at the end.
	    switch (CmValueGroup.nameIsValid(group, name, tenant)) {
	        case EXISTS: 
                return form.withError("name", BankingApiMessages.getString(locale, "GeneralMessages.nameAlreadyExists"));
	        case EMPTY:
	            return form.withError("name", BankingApiMessages.getString(locale, "GeneralMessages.error.empty"));
	        default:
	    }
	    group.setName(name);
	    
	    // The selection replaces the old one, so an empty string leaves the group with no
	    // accounts.
	    group.getAccounts().clear();
        if (accounts != null && ! accounts.isEmpty()) {
            // use a hash set so we can omit multiple selection of the same account
            Set<Integer> uniqueAccountIds = new HashSet<>(GeneralUtils.getSelectionIds(accounts));
            for (Integer accountId : uniqueAccountIds) {
                Account account = Account.findById(accountId);
                // IDs that are unknown or belong to another tenant are dropped without an error.
                if (account != null && account.getBank().getTenant().equals(tenant)) {
                    group.getAccounts().add(account);
                }
            }
        }
        
        group.getFolders().clear();
        if (folders != null && ! folders.isEmpty()) {
            // use a hash set so we can omit multiple selection of the same folder
            Set<Integer> uniqueFolderIds = new HashSet<>(GeneralUtils.getSelectionIds(folders));
            for (Integer folderId : uniqueFolderIds) {
                // Folders are looked up per user and must also match the group's tenant; others
                // are dropped without an error.
                CmFolder folder = CmFolder.findById(folderId, user);
                if (folder != null && folder.getTenant().equals(tenant)) {
                    group.getFolders().add(folder);
                }
            }
        }
	    
	    DB.save(group);
	    return form;
	}
	
}

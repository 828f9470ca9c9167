/*
 * Form model for one automatic export. fill copies a stored AutomaticExport into strings and flags
 * for editing. validate checks the tenant, conversion and directory against the current user, and
 * narrows the selected folder and account ids. getAutExport writes the form values back onto an
 * AutomaticExport. Folders and accounts are carried as comma-separated id strings, and validate
 * rewrites both fields in place, so calling it before getAutExport changes what gets stored.
 */
package models;

import controllers.Setup;
import controllers.util.GeneralUtils;
import controllers.util.TenantUtils;

import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AutomaticExport;
import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.Conversion;
import de.garvovio.banking.database.vo.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import play.data.Form;
import play.data.validation.Constraints;

public class AutExportForm {
    
    /**
     * Predefined name patterns written in the $(...) placeholder syntax.
     */
    public static final String DATE_PATTERN = "$(EXPORTNAME)-$(DATE yyyyMMdd)";
    public static final String BANK_PATTERN = "$(EXPORTNAME)-$(BANK)";
    public static final String BANK_DATE_PATTERN = "$(EXPORTNAME)-$(BANK)-$(DATE yyyyMMdd)";
    public static final String ACCOUNT_DATE_PATTERN = "$(EXPORTNAME)-$(ACCOUNT)-$(DATE yyyyMMdd)";
    
    public static final String NO_PATTERN = "noPattern";
    public static final String INCORRECT_PATTERN = "incorrectPattern";
    
    @Constraints.Required
    public String              name;
    public boolean             active;
    /**
     * Holds either a numeric Conversion id as text or one of the keywords "pdfConversion" and
     * "noConversion". getAutExport treats any value that does not parse as an integer as a
     * non-conversion.
     */
    public String              conversion;
    public String              directory;
    @Constraints.Required
    public String              pattern;
    /**
     * Marks an export limited to chosen accounts or folders. fill sets it when either id string is
     * non-empty.
     */
    public boolean             selectAccounts;
    /**
     * Comma-separated account ids such as "3,7,12". It is empty when nothing is selected.
     */
    public String              accounts;
    public String              folders;
    public AutomaticExport.Type type;
    /**
     * Written to the entity only while the export has no id yet (see isFieldEnabled).
     */
    public Integer tenantId;
    
    /**
     * The export's account list, folder list and tenant must be non-null, because all three are
     * dereferenced without checks.
     */
    public static AutExportForm fill(AutomaticExport aut) {
        AutExportForm toReturn = new AutExportForm();
        toReturn.name                  = aut.getName();
        toReturn.active                = aut.isActivated();
        // A linked Conversion takes precedence over the PDF flag. The form shows "noConversion"
        // only when neither is set.
        if (aut.getConversion() != null)
            toReturn.conversion        = aut.getConversion().getId().toString();
        else if (aut.isConvertToPdf())
            toReturn.conversion        = "pdfConversion";
        else
            toReturn.conversion        = "noConversion";
        toReturn.directory             = aut.getDirectory();
        toReturn.pattern               = aut.getPattern();
        toReturn.accounts              = getAccountsString(aut.getAccounts());
        if(!toReturn.accounts.isEmpty()) {
        	toReturn.selectAccounts = true;
        }
        toReturn.folders               = getFolderString(aut.getFolders());
        // Folders alone are enough to switch on selectAccounts when no accounts are selected.
        if(!toReturn.selectAccounts && !toReturn.folders.isEmpty()) {
        	 toReturn.selectAccounts = true;
        }
        toReturn.tenantId              = aut.getTenant().getId();
        toReturn.type 				   = aut.getType();
        return toReturn;
    }
    
    /**
     * Joins folder ids with commas and no trailing separator. For example, ids 4 and 9 give "4,9",
     * and an empty list gives "".
     */
    private static String getFolderString(List<CmFolder> folders) {
    	StringBuilder sb = new StringBuilder();
    	Iterator<CmFolder> iterator = folders.iterator();
    	while(iterator.hasNext()) {
    		CmFolder folder = iterator.next();
    		sb.append(folder.getId());
    		// A comma goes in only when another id follows, which avoids a trailing separator.
    		if(iterator.hasNext()) {
    			sb.append(',');
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Builds the account ids the same way as the folder string. For example, accounts 3 and 7 give
     * "3,7".
     */
    private static String getAccountsString(List<Account> accounts) {
    	StringBuilder sb = new StringBuilder();
    	Iterator<Account> iterator = accounts.iterator();
    	while(iterator.hasNext()) {
    		Account account = iterator.next();
    		sb.append(account.getId());
    		if(iterator.hasNext()) {
    			sb.append(',');
    		}
    	}
    	return sb.toString();
    }
    
    
    
    /**
     * A null id marks an export that has not been persisted yet. tenantId is the only locked
     * field, and only for existing exports. Every other field name returns true.
     */
    public static boolean isFieldEnabled(String fieldName, Integer id) {
    	boolean isNewAutExport = (id == null);
        if("tenantId".equals(fieldName))
            return isNewAutExport;
        return true;
    }
    
    /**
     * Returns the given form, or a copy carrying an error. Tenant and conversion errors return at
     * once, before the selection filtering runs. The directory check comes last.
     */
    public final Form<AutExportForm> validate(Form<AutExportForm> form, User currentUser) {
        // check if tenantId is correct
        String error = TenantUtils.checkTenantId(tenantId, currentUser);
        if (error != null)
            return form.withError("tenantId", error);
        // A keyword such as "pdfConversion" throws NumberFormatException here. The exception is
        // swallowed, so keywords pass without a tenant check.
        try {
            Conversion c = Conversion.findById(Integer.parseInt(conversion), currentUser);
            // When a tenant is chosen, the conversion must belong to that same tenant. A mismatch
            // is reported as error.required.
            if (tenantId != null && !tenantId.equals(c.getTenant().getId()))
                return form.withError("conversion", "error.required");
        } catch (NumberFormatException e) {
            // nothing to do
        }
        // Applies only to users who see more than one tenant. Selected folders and accounts
        // outside the chosen tenant are dropped. If no account matches, the submitted account
        // string is left as it was.
        if(selectAccounts && currentUser.getVisibleTenants().size() > 1) {
        	// filter the ids
        	List<String> visibleSelectedFolders = new ArrayList<>();
        	if(folders != null && folders.trim().length() > 0) {
        		for(Integer i : GeneralUtils.getSelectionIds(folders)) {
        			// Each id is looked up as seen by the current user. A folder that is not
        			// found, or that belongs to another tenant, is left out.
        			CmFolder f = CmFolder.findById(i, currentUser);
        			if(f != null && Objects.equals(tenantId, f.getTenant().getId())) {
        				visibleSelectedFolders.add(String.valueOf(f.getId()));
        			}
        		}
        	}
        	// Unlike accounts, folders are cleared to "" when nothing matches, so a folder
        	// selection from another tenant disappears completely.
        	if(!visibleSelectedFolders.isEmpty()) {
        		this.folders = String.join(",", visibleSelectedFolders);
        	} else {
        		this.folders = "";
        	}
        	
        	List<String> visibleSelectedAccounts = new ArrayList<>();
            if(accounts != null && accounts.trim().length() > 0) {
        		for(Integer i : GeneralUtils.getSelectionIds(accounts)) {
        			Account a = Account.findById(i);
                	// The account's tenant is reached through its bank.
                	if(Account.isAccountAllowed(a, currentUser, false)
                			&& Objects.equals(tenantId, a.getBank().getTenant().getId())) {
                		visibleSelectedAccounts.add(String.valueOf(a.getId()));
                	}
        		}
        	}
        	if(!visibleSelectedAccounts.isEmpty()) {
        		this.accounts = String.join(",", visibleSelectedAccounts);
        	}
        }
        
        // A directory is needed only when no global export path is configured. When one is set,
        // getAutExport replaces the directory anyway.
        if ((directory == null || directory.length() == 0) &&
            (Setup.AUTOMATIC_EXPORT_PATH == null || Setup.AUTOMATIC_EXPORT_PATH.length() == 0))
            return form.withError("directory", "error.required");
        return form;
    }
    
    /**
     * Copies form values onto aut and returns that same object. The tenant is set before the
     * directory and account steps, because both read aut.getTenant(). The tenant changes only
     * while aut has no id.
     */
    public AutomaticExport getAutExport(AutomaticExport aut, User currentUser) {
        if (isFieldEnabled("name", aut.getId()))
            aut.setName(this.name);
        if (isFieldEnabled("tenantId", aut.getId()))
            aut.setTenant(TenantUtils.getTenantByIdAndUser(tenantId, currentUser));
        if (isFieldEnabled("active", aut.getId()))
            aut.setActivated(this.active);
        if (isFieldEnabled("conversion", aut.getId()))
            try {
                // A numeric value links that Conversion and clears the PDF flag. Otherwise the
                // catch sets the PDF flag only for "pdfConversion" and unlinks any conversion.
                aut.setConversion(de.garvovio.banking.database.vo.Conversion.findById(Integer.parseInt(conversion),
                                                                                          currentUser));
                aut.setConvertToPdf(false);
            } catch (NumberFormatException e) {
                aut.setConvertToPdf("pdfConversion".equals(conversion));
                aut.setConversion(null);
            }
        if (isFieldEnabled("directory", aut.getId())) {
            // With a global path set, the directory becomes a per-tenant subfolder. For example,
            // path /exports and tenant 5 give the absolute path /exports/5. This also overwrites
            // this.directory.
            if (Setup.AUTOMATIC_EXPORT_PATH != null && Setup.AUTOMATIC_EXPORT_PATH.length() != 0)
                this.directory = (new File(new File(Setup.AUTOMATIC_EXPORT_PATH), aut.getTenant().getId().toString())).getAbsolutePath();
            aut.setDirectory(directory);
        }
        if (isFieldEnabled("type", aut.getId()))
            aut.setType(this.type);
        if (isFieldEnabled("pattern", aut.getId()))
            aut.setPattern(this.pattern);

        if (isFieldEnabled("selectAccounts", aut.getId())) {
        	// The folder list is rebuilt only when the user has folders. Otherwise the export
        	// keeps its existing folders unchanged.
        	if(CmFolder.hasFolders(currentUser)) {	
	        	aut.setFolders(new ArrayList<>());
	            if(selectAccounts && folders != null && folders.trim().length() > 0) {
	            	for(Integer i : GeneralUtils.getSelectionIds(folders)) {
	            		CmFolder f = CmFolder.findById(i, currentUser);
	            		// Ids the user cannot find are skipped silently.
	            		if(f != null) {
	            		  aut.getFolders().add(f);
	            		}
	            	}
	            }
        	}
            
            // Accounts are always rebuilt from scratch, so an empty or deselected selection clears
            // them.
            aut.setAccounts(new ArrayList<>());
            if(selectAccounts && accounts != null && accounts.trim().length() > 0) {
            	for(Integer i : GeneralUtils.getSelectionIds(accounts)) {
            		Account a = Account.findById(i);
                    // Admins skip the permission check, but every account must still belong to the
                    // export's tenant through its bank.
                    if(currentUser.isAdmin() || Account.isAccountAllowed(a, currentUser, true)) {
                    	if(aut.getTenant().equals(a.getBank().getTenant())) {
                    	  aut.getAccounts().add(a);
                    	}
                    }
            	}
            }
        }
        return aut;
    }
}

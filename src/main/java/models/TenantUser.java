package models;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;

import java.util.List;

/**
 * On tenant user assignment pages, we render tenants with a list of attached users.
 * For each user, we also render corresponding n:m data. 
 * This data is directly bound to this class.
 */
public class TenantUser {

	public User user;
	/**
	 * Bound per rendered user. True marks this user as managing user of the tenant.
	 */
	public boolean isManagingUser;

	/**
	 * Bank user relation for the given user (under the specified tenant).
	 */
	public BankUser bankUser;
	
	/**
	 * Bank settings for the given tenant.
	 */
	public List<BankSettings> banks;
}

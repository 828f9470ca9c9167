package models;

import play.data.validation.Constraints;

/**
 * Bound from the add-user form. Only userId is required, and the flag defaults to false.
 */
public class TenantsUsersAddForm {

	/**
	 * Id of user to be added to the current tenant.
	 */
	@Constraints.Required
	public Integer userId;

	/**
	 * Indicator, whether the selected user shall be managing user of the current tenant.
	 */
	public boolean isManagingUser;
}

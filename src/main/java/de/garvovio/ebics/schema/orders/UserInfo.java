/*
 * Holds a user ID and name together with the user's permissions, each one a UserPermission.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.types.Name;
import de.garvovio.ebics.schema.types.UserID;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of a customer with the user's permissions.
 */
public class UserInfo extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Xml("UserID")
	private UserID userID;
	private Name name;
	@Xml("Permission")
	private final List<UserPermission> permissions = new ArrayList<>();

	protected UserInfo() {
	}

	public UserInfo(UserID userID, Name name, List<UserPermission> permissions) {
		this.userID = userID;
		this.name = name;
		// addAll copies the elements into this final list, so later changes to the caller's list
		// do not show here, and a null list throws NullPointerException. getPermissions returns
		// this list itself.
		this.permissions.addAll(permissions);
	}

	public UserID getUserID() {
		return userID;
	}

	public Name getName() {
		return name;
	}

	public List<UserPermission> getPermissions() {
		return permissions;
	}
}

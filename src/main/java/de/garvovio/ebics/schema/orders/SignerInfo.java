/*
 * Holds one signature already given to an order as a plain data element: partner and user ID,
 * name, time stamp, and the authorisation level in a SignerPermission. The fields are set only by
 * the public constructor, or left null by the protected one, and there are no setters.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.types.Name;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.UserID;

/**
 * A signature already given to an order: who signed, when and with which authorisation level.
 */
public class SignerInfo extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Xml("PartnerID")
	private PartnerID partnerID;
	@Xml("UserID")
	private UserID userID;
	private Name name;
	private TimeStamp timestamp;
	private SignerPermission permission;

	protected SignerInfo() {
	}

	/**
	 * Stores the arguments as given without checks, so nulls are kept.
	 */
	public SignerInfo(PartnerID partnerID, UserID userID, Name name, TimeStamp timestamp, SignerPermission permission) {
		this.partnerID = partnerID;
		this.userID = userID;
		this.name = name;
		this.timestamp = timestamp;
		this.permission = permission;
	}

	public PartnerID getPartnerID() {
		return partnerID;
	}

	public UserID getUserID() {
		return userID;
	}

	public Name getName() {
		return name;
	}

	public TimeStamp getTimestamp() {
		return timestamp;
	}

	public SignerPermission getPermission() {
		return permission;
	}
}

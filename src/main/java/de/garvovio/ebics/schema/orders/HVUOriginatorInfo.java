/*
 * Records who submitted an order, by partner ID, user ID and name, and when. The values are kept
 * as given, with no wrapping or checks.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.types.Name;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.UserID;

/**
 * Who submitted an order, and when.
 */
public class HVUOriginatorInfo extends EbicsElement {

	private static final long serialVersionUID = 1L;

	@Xml("PartnerID")
	private PartnerID partnerID;
	@Xml("UserID")
	private UserID userID;
	private Name name;
	private TimeStamp timestamp;

	protected HVUOriginatorInfo() {
	}

	/**
	 * Stores the references passed in; any argument may be null, and its getter then returns null.
	 */
	public HVUOriginatorInfo(PartnerID partnerID, UserID userID, Name name, TimeStamp timestamp) {
		this.partnerID = partnerID;
		this.userID = userID;
		this.name = name;
		this.timestamp = timestamp;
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
}

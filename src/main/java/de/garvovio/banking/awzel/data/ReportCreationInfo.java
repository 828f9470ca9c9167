/*
 * Holds, unchanged after construction, what one AWV report run is made for: tenant, sender,
 * originator, addressee, an optional reporter filter, a comment and the reporting month and year.
 * It does no checking, so null participants and any month or year values pass through as given.
 */
package de.garvovio.banking.awzel.data;

import de.garvovio.banking.database.vo.AwzelParticipantContactPerson;
import de.garvovio.banking.database.vo.Tenant;

/**
 * What an AWV report is created for: tenant, participants, comment and reporting month.
 */
public final class ReportCreationInfo {

	private final Tenant tenant;
	private final AwzelParticipantContactPerson sender;
	private final AwzelParticipantContactPerson originator;
	private final AwzelParticipantContactPerson addressee;
	private final AwzelParticipantContactPerson reporter;
	private final String comment;
	/**
	 * No range check is made here, so a month outside 1 to 12 is kept as given.
	 */
	private final int month;
	private final int year;

	/**
	 * @param reporter only the entries of this reporter, or null for all
	 */
	public ReportCreationInfo(Tenant tenant, AwzelParticipantContactPerson sender, AwzelParticipantContactPerson originator,
			AwzelParticipantContactPerson addressee, AwzelParticipantContactPerson reporter, String comment, int month, int year) {
		this.tenant = tenant;
		this.sender = sender;
		this.originator = originator;
		this.addressee = addressee;
		this.reporter = reporter;
		this.comment = comment;
		this.month = month;
		this.year = year;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public AwzelParticipantContactPerson getSender() {
		return sender;
	}

	public AwzelParticipantContactPerson getOriginator() {
		return originator;
	}

	public AwzelParticipantContactPerson getAddressee() {
		return addressee;
	}

	public AwzelParticipantContactPerson getReporter() {
		return reporter;
	}

	public String getComment() {
		return comment;
	}

	public int getMonth() {
		return month;
	}

	public int getYear() {
		return year;
	}
}

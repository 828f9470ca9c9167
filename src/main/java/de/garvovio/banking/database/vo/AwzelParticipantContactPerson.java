/*
 * Persists a contact person of a participant company. Visibility comes through the company:
 * findAll and countNumberOfParticipants match company.tenant against the user's visible tenants.
 * isUnique lets a caller check the name before calling save.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.ExpressionList;
import io.ebean.Query;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "awv_participant_contact_person")
public class AwzelParticipantContactPerson {
	private static final long serialVersionUID = 1L;

	/** The contact person's id, by which the forms and reports refer to it. */
	@Id
	private Integer personId;
	@ManyToOne
	private AwzelParticipantCompany company;
	private String department;
	private String email;
	private String extranetId;
	private String fax;
	private String firstName;
	private String phone;
	private String surname;
	private String title;

	public AwzelParticipantContactPerson() {
	}

	/**
	 * Counts with the same filter as findAll, so the number matches the rows the user can list.
	 */
	public static int countNumberOfParticipants(User user) {
		return findAll(user).findCount();
	}

	public static Query<AwzelParticipantContactPerson> findAll(User user) {
		return DB.find(AwzelParticipantContactPerson.class).where().in("company.tenant", user.getVisibleTenants()).query();
	}

	public AwzelParticipantCompany getCompany() {
		return company;
	}

	public String getDepartment() {
		return department;
	}

	public String getEmail() {
		return email;
	}

	public String getExtranetId() {
		return extranetId;
	}

	public String getFax() {
		return fax;
	}

	public String getFirstName() {
		return firstName;
	}

	public Integer getPersonId() {
		return personId;
	}

	public String getPhone() {
		return phone;
	}

	public String getSurname() {
		return surname;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * True if no other contact person of the same company (institute number and tenant) has the same
	 * first name and surname.
	 */
	public boolean isUnique() {
		// Reads company directly, so a company must be set before this is called. Matching goes by
		// the company's instituteId and tenant, not by company id. Two company records with the
		// same institute number in one tenant therefore count as one company.
		ExpressionList<AwzelParticipantContactPerson> where = DB.find(AwzelParticipantContactPerson.class).where()
				.eq("company.instituteId", company.getInstituteId()).eq("company.tenant", company.getTenant())
				.eq("firstName", firstName).eq("surname", surname);
		// A saved person excludes its own row, so re-saving it unchanged doesn't clash with
		// itself. A new person has a null id and is compared against all rows.
		if (personId != null) where.ne("personId", personId);
		return where.findCount() == 0;
	}

	public void save() {
		DB.save(this);
	}

	public void setCompany(AwzelParticipantCompany awzelParticipantCompany) {
		this.company = awzelParticipantCompany;
	}

	public void setDepartment(String value) {
		this.department = value;
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public void setExtranetId(String value) {
		this.extranetId = value;
	}

	public void setFax(String value) {
		this.fax = value;
	}

	public void setFirstName(String value) {
		this.firstName = value;
	}

	public void setPhone(String value) {
		this.phone = value;
	}

	public void setSurname(String value) {
		this.surname = value;
	}

	public void setTitle(String value) {
		this.title = value;
	}

}

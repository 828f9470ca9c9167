/*
 * Persists a participant company with its address and institute id, owned by a tenant. Reads are
 * limited by tenant: findAll takes an explicit tenant list, and getById restricts to the tenants
 * visible to the given user. A company of any other tenant therefore reads as absent.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Query;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "awv_company")
public class AwzelParticipantCompany {
	private static final long serialVersionUID = 1L;

	/** The company's id, by which the participant form and its deletion refer to it. */
	@Id
	@Column(name = "id")
	private Integer companyId;
	private String country;
	private String instituteId;
	private String name;
	private String postOfficeBox;
	private String street;
	@ManyToOne
	private Tenant tenant;
	private String town;
	private String zipCode;

	public AwzelParticipantCompany() {
	}

	/**
	 * Returns the query without running it, so callers can still add ordering, paging or counting
	 * before it executes.
	 */
	public static Query<AwzelParticipantCompany> findAll(List<Tenant> tenants) {
		return DB.find(AwzelParticipantCompany.class).where().in("tenant", tenants).query();
	}

	/**
	 * A null id returns null without a query. A company that exists but belongs to a tenant the
	 * user can't see also gives null, so callers can't tell the two cases apart. The user must not
	 * be null, since its visible tenants are read.
	 */
	public static AwzelParticipantCompany getById(Integer id, User user) {
		if (id == null) return null;
		return DB.find(AwzelParticipantCompany.class).where().idEq(id).in("tenant", user.getVisibleTenants()).findOne();
	}

	public Integer getCompanyId() {
		return companyId;
	}

	public String getCountry() {
		return country;
	}

	public String getInstituteId() {
		return instituteId;
	}

	public String getName() {
		return name;
	}

	public String getPostOfficeBox() {
		return postOfficeBox;
	}

	public String getStreet() {
		return street;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public String getTown() {
		return town;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void save() {
		DB.save(this);
	}

	public void setCountry(String value) {
		this.country = value;
	}

	public void setInstituteId(String value) {
		this.instituteId = value;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setPostOfficeBox(String value) {
		this.postOfficeBox = value;
	}

	public void setStreet(String value) {
		this.street = value;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public void setTown(String value) {
		this.town = value;
	}

	public void setZipCode(String value) {
		this.zipCode = value;
	}

	/**
	 * Returns the same value as getCompanyId; both read the id column.
	 */
	public Integer getId() {
		return companyId;
	}
}

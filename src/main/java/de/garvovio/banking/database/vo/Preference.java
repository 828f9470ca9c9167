/*
 * Persists named preference values per application, each optionally bound to a user or a tenant.
 * Rows with neither a user nor a tenant hold the installation-wide value that getPreference looks
 * up. deleteByTenant clears all of a tenant's rows in one statement.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "preference")
public class Preference {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@Column(name = "pref_value", length = 4000)
	private String value;
	/**
	 * Application id and preference id together are the lookup key, and neither may be null in the
	 * table.
	 */
	@Column(nullable = false)
	private Preference.ApplicationId applicationId;
	@Column(nullable = false)
	private String preferenceId;
	@ManyToOne
	private User user;
	@ManyToOne
	private Tenant tenant;

	public Preference() {
	}

	public static int deleteByTenant(Tenant tenant) {
		return DB.find(Preference.class).where().eq("tenant", tenant).delete();
	}

	/**
	 * The installation-wide value of the preference (neither user nor tenant), or null.
	 */
	public static Preference getPreference(Preference.ApplicationId applicationId, String preferenceId) {
		// Both isNull checks are needed; without them, a user's or tenant's own value could come
		// back instead of the installation-wide one. At most one row is taken.
		return DB.find(Preference.class).where().eq("applicationId", applicationId).eq("preferenceId", preferenceId)
				.isNull("user").isNull("tenant").setMaxRows(1).findOne();
	}

	public String getValue() {
		return value;
	}

	public void setApplicationId(Preference.ApplicationId applicationId) {
		this.applicationId = applicationId;
	}

	public void setPreferenceId(String preferenceId) {
		this.preferenceId = preferenceId;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public Integer getId() {
		return id;
	}

	public static enum ApplicationId {
		BANKING, PAYMENTS, CM, SEPA, AWZEL, TRANSFER, UPDATE, BL_BANKING_WEB;
	}
}

/*
 * Stores named groups of accounts and folders, each owned by one tenant. Reads are scoped to the
 * tenants the user can see, and nameIsValid uses findByName to keep names unique within a tenant,
 * treating a match with the group's own id as no conflict so a rename to the same name passes.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.util.List;

import javax.persistence.JoinTable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "cm_value_group")
public class CmValueGroup {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * Links to accounts and folders go through their own join tables; the lists are only exposed
	 * through getters.
	 */
	@ManyToMany
	@JoinTable(name = "cm_value_group_account")
	private List<Account> accounts;
	@ManyToMany
	@JoinTable(name = "cm_value_group_folder")
	private List<CmFolder> folders;
	private String name;
	@ManyToOne
	private Tenant tenant;

	public CmValueGroup() {
	}

	public static void delete(CmValueGroup group) {
		DB.delete(group);
	}

	public static CmValueGroup findById(int id, User user) {
		// A group of a tenant the user cannot see gives null, the same as an unknown id.
		return DB.find(CmValueGroup.class).where().idEq(id).in("tenant", user.getVisibleTenants()).findOne();
	}

	public static CmValueGroup findByName(String name, Tenant tenant) {
		// Matches the exact name; setMaxRows(1) keeps findOne from failing if a tenant holds
		// duplicates.
		return DB.find(CmValueGroup.class).where().eq("name", name).eq("tenant", tenant).setMaxRows(1).findOne();
	}

	/**
	 * Checks a name for the tenant: it must not be empty, and no other one of the tenant may have it.
	 */
	public static NameCheck nameIsValid(CmValueGroup group, String name, Tenant tenant) {
		// The trim is only for the emptiness check; the lookup uses the name as given, so " A" and
		// "A" are different names.
		if (name == null || name.trim().isEmpty()) return NameCheck.EMPTY;
		CmValueGroup other = findByName(name, tenant);
		// A new group (null) conflicts with any match; an existing one only with a match of a
		// different id.
		return other == null || (group != null && other.getId().equals(group.getId())) ? NameCheck.VALID : NameCheck.EXISTS;
	}

	public List<Account> getAccounts() {
		return accounts;
	}

	public List<CmFolder> getFolders() {
		return folders;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	/** The value groups of the user's visible tenants, by name. */
	public static List<CmValueGroup> findAll(User user) {
		return DB.find(CmValueGroup.class).where().in("tenant", user.getVisibleTenants()).orderBy("name").findList();
	}
	
	public static boolean hasGroups(User user) {
		// Runs a count rather than loading rows, as only the yes or no is needed.
		return DB.find(CmValueGroup.class).where().in("tenant", user.getVisibleTenants()).findCount() > 0;
	}
}

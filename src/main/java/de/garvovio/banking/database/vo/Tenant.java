package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A tenant (client) groups users, banks and the data kept for them. There is always at least one,
 * the default tenant created with the first user.
 */
@Entity
@Table(name = "tenant")
public class Tenant {
	private static final long serialVersionUID = 1L;

	static final String DEFAULT_NAME = "Default";

	@Id
	private Integer id;
	@Column(nullable = false)
	private String name;
	@Column(name = "uuid")
	private UUID uuid;
	private UUID adminsUuid;
	/** The most users the tenant may have, or null for no limit. */
	private Integer userCount;
	@ManyToMany(mappedBy = "tenants")
	private List<User> users;
	@ManyToMany(mappedBy = "managedTenants")
	private List<User> managingUsers;

	public Tenant() {
	}

	/**
	 * Creates the default tenant if there is no tenant yet, and returns the first tenant.
	 */
	public static synchronized Tenant ensureDefaultTenant() {
		Tenant tenant = getATenant();
		if (tenant == null) {
			tenant = new Tenant();
			tenant.setName(DEFAULT_NAME);
			tenant.save();
		}
		return tenant;
	}

	/** The tenant created first, or null if there is none. */
	public static Tenant getATenant() {
		return DB.find(Tenant.class).orderBy("id").setMaxRows(1).findOne();
	}

	public static Tenant getDefaultTenant() {
		return getATenant();
	}

	public static List<Tenant> getAllTenants() {
		return DB.find(Tenant.class).orderBy("name").findList();
	}

	public static Tenant findById(int id) {
		return DB.find(Tenant.class, id);
	}

	public static Tenant findById(Integer id) {
		return id == null ? null : DB.find(Tenant.class, id);
	}

	/**
	 * The tenant if the user may use it: among the manageable tenants when managing, else among the
	 * visible ones; null otherwise.
	 */
	public static Tenant findById(int id, User user, boolean manage) {
		for (Tenant t : manage ? user.getManageableTenants() : user.getVisibleTenants()) {
			if (t.getId() == id) return t;
		}
		return null;
	}

	public static Tenant findById(Integer id, User user, boolean manage) {
		return id == null ? null : findById(id.intValue(), user, manage);
	}

	public static List<Tenant> findByIds(List<Integer> ids, User user, boolean manage) {
		List<Tenant> result = new ArrayList<>();
		for (Tenant t : manage ? user.getManageableTenants() : user.getVisibleTenants()) {
			if (ids.contains(t.getId())) result.add(t);
		}
		return result;
	}

	public static Tenant findByUUID(UUID uuid) {
		return DB.find(Tenant.class).where().eq("uuid", uuid).findOne();
	}

	public static Tenant findByAdminsUUID(UUID uuid) {
		return DB.find(Tenant.class).where().eq("adminsUuid", uuid).findOne();
	}

	public static Expression getFilterExpression(String text) {
		return Expr.ilike("name", "%" + text + "%");
	}

	/**
	 * True if no other tenant has this name (case ignored).
	 */
	public boolean checkUniqueName() {
		return DB.find(Tenant.class).where().ieq("name", name).ne("id", id == null ? -1 : id).findCount() == 0;
	}

	public void save() {
		DB.save(this);
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The tenant's UUID (SCIM group), created and stored on first use. */
	public UUID getOrCreateUUID() {
		if (uuid == null) {
			uuid = UUID.randomUUID();
			save();
		}
		return uuid;
	}

	/** The UUID of the SCIM group of the tenant's administrators, created and stored on first use. */
	public UUID getOrCreateAdminsUUID() {
		if (adminsUuid == null) {
			adminsUuid = UUID.randomUUID();
			save();
		}
		return adminsUuid;
	}

	public Integer getUserCount() {
		return userCount;
	}

	public void setUserCount(Integer userCount) {
		this.userCount = userCount;
	}

	public List<User> getUsers() {
		return users;
	}

	public List<User> getManagingUsers() {
		return managingUsers;
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || obj instanceof Tenant other && getId() != null && getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		return getId() == null ? System.identityHashCode(this) : getId().hashCode();
	}

	/** The most users the tenant may have, or null for no limit. */
	public Integer getUserLimit() {
		return userCount;
	}
}

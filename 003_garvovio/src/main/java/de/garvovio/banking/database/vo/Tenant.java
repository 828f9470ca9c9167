package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.PagedList;
import io.ebean.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "tenant")
public class Tenant {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToMany
	private List<User> managingUsers;
	private String name;
	private UUID orCreateAdminsUUID;
	private UUID orCreateUUID;
	private Integer userCount;
	@ManyToMany
	private List<User> users;

	public Tenant() {
	}

	public Tenant(Preference.ApplicationId applicationId) {
		// IMPL-PENDING
	}

	public static Tenant ensureDefaultTenant() {
		// IMPL-PENDING
		return null;
	}

	public static Tenant findByAdminsUUID(UUID uUID) {
		// IMPL-PENDING
		return null;
	}

	public static Tenant findById(int n) {
		return DB.find(Tenant.class, n);
	}

	public static Tenant findById(Integer id) {
		return DB.find(Tenant.class, id);
	}

	public static Tenant findById(int n, User user, boolean flag) {
		// IMPL-PENDING
		return null;
	}

	public static Tenant findById(Integer id, User user, boolean flag) {
		// IMPL-PENDING
		return null;
	}

	public static List<Tenant> findByIds(List<Integer> list, User user, boolean flag) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static Tenant findByUUID(UUID uUID) {
		// IMPL-PENDING
		return null;
	}

	public static Tenant getATenant() {
		// IMPL-PENDING
		return null;
	}

	public static List<Tenant> getAllTenants() {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static Tenant getDefaultTenant() {
		// IMPL-PENDING
		return null;
	}

	public static Expression getFilterExpression(String value) {
		// IMPL-PENDING
		return null;
	}

	public boolean checkUniqueName() {
		// IMPL-PENDING
		return false;
	}

	public Integer getId() {
		return id;
	}

	public List<User> getManagingUsers() {
		return managingUsers;
	}

	public String getName() {
		return name;
	}

	public UUID getOrCreateAdminsUUID() {
		return orCreateAdminsUUID;
	}

	public UUID getOrCreateUUID() {
		return orCreateUUID;
	}

	public Integer getUserCount() {
		return userCount;
	}

	public List<User> getUsers() {
		return users;
	}

	public void save() {
		DB.save(this);
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setUserCount(Integer id) {
		this.userCount = id;
	}
}

package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A login user. Users belong to tenants; tenant administrators manage tenants of their own (the
 * managed tenants), administrators see all tenants. Deleted users stay as rows marked deleted, so
 * that the entries referring to them keep their author.
 */
@Entity
@Table(name = "bl_user")
public class User {
	private static final long serialVersionUID = 1L;

	/**
	 * Failed logins (and failed signature passwords) after which a user is locked; 0 or less
	 * means never. Set from the preference PASSWORD_USER_LOCKED.
	 */
	public static int LIMIT_ERROR_COUNTER;

	private static final SecureRandom RANDOM = new SecureRandom();

	@Id
	private Integer id;
	@Column(nullable = false)
	private String name;
	private boolean admin;
	private boolean deleted;
	@Column(name = "uuid")
	private UUID UUID;
	private String randomId;
	private String challenge;
	private String email;
	private String givenName;
	private String familyName;
	@Lob
	private byte[] encryptionKey;
	private int errorCounter;
	private boolean errorCounterReset;
	private int errorSignCounter;
	private boolean errorSignCounterReset;
	private boolean resetPassword;
	@Column(name = "key_dir")
	private String keyDirectory;
	private Timestamp lastDesFetch;
	private Timestamp lastLogin;
	private java.sql.Date lastPasswordChange;
	@ManyToOne
	private License license;
	@ManyToOne
	private License webLicense;
	private User.SecurityMedium securityMedium;
	@ManyToMany
	@JoinTable(name = "bl_user_tenant")
	private List<Tenant> tenants;
	@ManyToMany
	@JoinTable(name = "bl_user_managed_tenant")
	private List<Tenant> managedTenants;

	public User() {
	}

	/**
	 * The user of that name, or null. Deleted users are not found.
	 */
	public static User getUser(String name) {
		if (name == null) return null;
		return DB.find(User.class).where().eq("name", name).eq("deleted", false).setMaxRows(1).findOne();
	}

	public static List<User> getAll() {
		return DB.find(User.class).where().eq("deleted", false).orderBy("name").findList();
	}

	public static List<User> getAllAdmins() {
		return DB.find(User.class).where().eq("deleted", false).eq("admin", true).orderBy("name").findList();
	}

	public static List<User> getAllTenantAdmins(Tenant tenant) {
		return DB.find(User.class).where().eq("deleted", false).eq("managedTenants.id", tenant.getId()).orderBy("name").findList();
	}

	/**
	 * The users of the tenants; without includeAdmins the administrators among them are left out.
	 */
	public static List<User> getAllForTenants(List<Tenant> tenants, boolean includeAdmins) {
		return getQueryForTenants(tenants, includeAdmins).findList();
	}

	public static Query<User> getQueryForTenants(List<Tenant> tenants, boolean includeAdmins) {
		return getQueryForTenants(tenants, includeAdmins, null);
	}

	/**
	 * Like getQueryForTenants(tenants, includeAdmins), narrowed by the filter (may be null).
	 */
	public static Query<User> getQueryForTenants(List<Tenant> tenants, boolean includeAdmins, Expression filter) {
		List<Integer> tenantIds = new ArrayList<>();
		if (tenants != null) {
			for (Tenant t : tenants) tenantIds.add(t.getId());
		}
		ExpressionList<User> where = DB.find(User.class).where().eq("deleted", false);
		if (tenantIds.isEmpty()) {
			where.raw("1=0");
		}
		else {
			where.in("tenants.id", tenantIds);
		}
		if (!includeAdmins) {
			where.eq("admin", false);
		}
		if (filter != null) {
			where.add(filter);
		}
		return where.query().orderBy("name");
	}

	public static User getByIdForTenants(int id, List<Tenant> tenants, boolean includeAdmins) {
		return getQueryForTenants(tenants, includeAdmins).where().idEq(id).findOne();
	}

	public static User getByUUID(UUID uuid) {
		return DB.find(User.class).where().eq("UUID", uuid).eq("deleted", false).findOne();
	}

	/**
	 * The user whose security key migration link carries this id, which the login stores as his challenge.
	 */
	public static User getByWebAuthMigrationUUID(String uuid) {
		if (uuid == null) return null;
		return DB.find(User.class).where().eq("challenge", uuid).eq("deleted", false).findOne();
	}

	/**
	 * Stores a new random WebAuthn challenge for the user and returns it base64url encoded.
	 */
	public static String createChallenge(User user) {
		byte[] challenge = new byte[32];
		RANDOM.nextBytes(challenge);
		String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(challenge);
		user.setChallenge(encoded);
		user.save();
		return encoded;
	}

	/**
	 * The challenge last created for the user, or null.
	 */
	public static byte[] getChallenge(User user) {
		User stored = DB.find(User.class, user.getId());
		String challenge = stored != null ? stored.challenge : user.challenge;
		return challenge == null ? null : Base64.getUrlDecoder().decode(challenge);
	}

	/**
	 * Matches name, given name, family name or e-mail address containing the text.
	 */
	public static Expression getFilterExpression(String text) {
		String like = "%" + text + "%";
		return Expr.or(Expr.or(Expr.ilike("name", like), Expr.ilike("email", like)),
				Expr.or(Expr.ilike("givenName", like), Expr.ilike("familyName", like)));
	}

	/**
	 * The users that count against the web licence: all but local users.
	 */
	public static int getNonLocalUserCountByWebLicense(License webLicense) {
		return DB.find(User.class).where().eq("deleted", false).eq("webLicense", webLicense)
				.or(Expr.isNull("securityMedium"), Expr.ne("securityMedium", SecurityMedium.DUMMY)).findCount();
	}

	public static int getNonLocalUserCountForTenant(Tenant tenant, boolean includeAdmins) {
		return getQueryForTenants(java.util.Collections.singletonList(tenant), includeAdmins).where()
				.or(Expr.isNull("securityMedium"), Expr.ne("securityMedium", SecurityMedium.DUMMY)).findCount();
	}

	public void save() {
		DB.save(this);
	}

	/**
	 * Marks the user deleted. With deleteUserName the name is replaced, so that it can be given to a
	 * new user and no longer shows in old entries.
	 */
	public void delete(boolean deleteUserName) {
		deleted = true;
		if (deleteUserName) {
			name = "deleted-" + id;
		}
		save();
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * True once the failed logins reached the limit, or after an administrator locked the user.
	 */
	public boolean isLocked() {
		return errorCounter >= 99 || (LIMIT_ERROR_COUNTER > 0 && errorCounter >= LIMIT_ERROR_COUNTER);
	}

	/**
	 * An administrator locks the user: the failed logins are set to 99, which marks a lock by the administrator.
	 */
	public void lock() {
		errorCounter = 99;
		errorCounterReset = false;
		save();
	}

	/**
	 * Counts a failed login. Returns true if the user is locked now.
	 */
	public boolean setLoginError() {
		errorCounter++;
		errorCounterReset = false;
		save();
		return isLocked();
	}

	/**
	 * Counts a wrong signature password. Returns true if the limit is reached now.
	 */
	public boolean setSignatureError() {
		errorSignCounter++;
		errorSignCounterReset = false;
		save();
		return LIMIT_ERROR_COUNTER > 0 && errorSignCounter >= LIMIT_ERROR_COUNTER;
	}

	/**
	 * A completed login: clears the failed logins and notes the login time.
	 */
	public void cleanLoginError() {
		cleanLoginError(true);
	}

	/**
	 * Clears the failed logins; with login the login time is noted as well.
	 */
	public void cleanLoginError(boolean login) {
		errorCounter = 0;
		errorCounterReset = false;
		if (login) {
			lastLogin = new Timestamp(System.currentTimeMillis());
		}
		save();
	}

	public void cleanSignatureError() {
		errorSignCounter = 0;
		errorSignCounterReset = false;
		save();
	}

	/**
	 * An administrator unlocks the user: the counter restarts and the user is told at the next login.
	 */
	public void resetLoginErrorCounter() {
		errorCounter = 0;
		errorCounterReset = true;
		save();
	}

	public void resetSignatureErrorCounter() {
		errorSignCounter = 0;
		errorSignCounterReset = true;
		save();
	}

	public boolean wasErrorCounterReset() {
		return errorCounterReset;
	}

	public boolean wasErrorSignCounterReset() {
		return errorSignCounterReset;
	}

	public int getRemainingPasswordTries() {
		return LIMIT_ERROR_COUNTER - errorCounter;
	}

	public int getRemainingSignatureTries() {
		return LIMIT_ERROR_COUNTER - errorSignCounter;
	}

	public int getErrorCounter() {
		return errorCounter;
	}

	public int getErrorSignCounter() {
		return errorSignCounter;
	}

	/**
	 * True after an administrator set a new password, until the user changes it.
	 */
	public boolean hasResetPassword() {
		return resetPassword;
	}

	public void setResetPassword(boolean resetPassword) {
		this.resetPassword = resetPassword;
	}

	/** A local user logs in only here and has no bank access of its own (security medium DUMMY). */
	public boolean isLocalUser() {
		return securityMedium == SecurityMedium.DUMMY;
	}

	/** The user's bank accesses are still to be imported from synchronisation data. */
	public boolean isToBeImported() {
		return securityMedium == SecurityMedium.IMPORT;
	}

	public boolean isTenantAdmin() {
		return managedTenants != null && !managedTenants.isEmpty();
	}

	public boolean isAdminOrTenantAdmin() {
		return admin || isTenantAdmin();
	}

	/**
	 * All tenants for an administrator, else the managed tenants.
	 */
	public List<Tenant> getManageableTenants() {
		if (admin) return Tenant.getAllTenants();
		return managedTenants == null ? new ArrayList<>() : new ArrayList<>(managedTenants);
	}

	public List<Tenant> getManageableTenantsSorted() {
		List<Tenant> result = getManageableTenants();
		result.sort(Comparator.comparing(Tenant::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
		return result;
	}

	/**
	 * All tenants for an administrator, else the user's own and managed tenants.
	 */
	public List<Tenant> getVisibleTenants() {
		if (admin) return Tenant.getAllTenants();
		List<Tenant> result = new ArrayList<>();
		if (tenants != null) result.addAll(tenants);
		if (managedTenants != null) {
			for (Tenant t : managedTenants) {
				if (!result.contains(t)) result.add(t);
			}
		}
		return result;
	}

	public List<Tenant> getVisibleTenantsSorted() {
		List<Tenant> result = getVisibleTenants();
		result.sort(Comparator.comparing(Tenant::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
		return result;
	}

	public List<Tenant> getTenants() {
		return tenants;
	}

	public void setTenants(List<Tenant> tenants) {
		this.tenants = new ArrayList<>(tenants);
	}

	public List<Tenant> getManagedTenants() {
		return managedTenants;
	}

	public void setManagedTenants(List<Tenant> managedTenants) {
		this.managedTenants = new ArrayList<>(managedTenants);
	}

	public UUID getUUID() {
		return UUID;
	}

	/**
	 * The user's UUID (for SCIM), created and stored on first use.
	 */
	public UUID getOrCreateUUID() {
		if (UUID == null) {
			UUID = java.util.UUID.randomUUID();
			save();
		}
		return UUID;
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

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public String getRandomId() {
		return randomId;
	}

	public void setRandomId(String randomId) {
		this.randomId = randomId;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public String getKeyDirectory() {
		return keyDirectory;
	}

	public void setKeyDirectory(String keyDirectory) {
		this.keyDirectory = keyDirectory;
	}

	public Timestamp getLastDesFetch() {
		return lastDesFetch;
	}

	public void setLastDesFetch(Timestamp lastDesFetch) {
		this.lastDesFetch = lastDesFetch;
	}

	public Timestamp getLastLogin() {
		return lastLogin;
	}

	public java.sql.Date getLastPasswordChange() {
		return lastPasswordChange;
	}

	public void setLastPasswordChange(java.sql.Date lastPasswordChange) {
		this.lastPasswordChange = lastPasswordChange;
		this.resetPassword = false;
	}

	public License getLicense() {
		return license;
	}

	public License getWebLicense() {
		return webLicense;
	}

	public void setWebLicense(License webLicense) {
		this.webLicense = webLicense;
	}

	public User.SecurityMedium getSecurityMedium() {
		return securityMedium;
	}

	public void setSecurityMedium(User.SecurityMedium securityMedium) {
		this.securityMedium = securityMedium;
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || obj instanceof User other && getId() != null && getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		return getId() == null ? System.identityHashCode(this) : getId().hashCode();
	}

	public String getChallenge() {
		return challenge;
	}

	public static enum SecurityMedium {
		SOFTWARE, IMPORT, DUMMY, SMARTCARD;
	}
}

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
@Table(name = "bl_user")
public class User {
	private static final long serialVersionUID = 1L;

	public static int LIMIT_ERROR_COUNTER;
	@Id
	private Integer id;
	private UUID UUID;
	private boolean admin;
	private String challenge;
	private String email;
	@Lob
	private byte[] encryptionKey;
	private int errorCounter;
	private int errorSignCounter;
	private String familyName;
	private String givenName;
	private String keyDirectory;
	private Timestamp lastDesFetch;
	private Timestamp lastLogin;
	private java.sql.Date lastPasswordChange;
	@ManyToOne
	private License license;
	@ManyToMany
	private List<Tenant> manageableTenants;
	@ManyToMany
	private List<Tenant> managedTenants;
	private String name;
	private UUID orCreateUUID;
	private String randomId;
	private int remainingPasswordTries;
	private int remainingSignatureTries;
	private User.SecurityMedium securityMedium;
	@ManyToMany
	private List<Tenant> tenants;
	@ManyToMany
	private List<Tenant> visibleTenants;
	@ManyToMany
	private List<Tenant> visibleTenantsSorted;
	@ManyToOne
	private License webLicense;

	public User() {
	}

	public static String createChallenge(User user) {
		// IMPL-PENDING
		return null;
	}

	public static void delete(boolean flag) {
		// IMPL-PENDING
	}

	public static List<User> getAll() {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<User> getAllAdmins() {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<User> getAllForTenants(List<Tenant> list, boolean flag) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<User> getAllTenantAdmins(Tenant tenant) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static User getByIdForTenants(int n, List<Tenant> list, boolean flag) {
		// IMPL-PENDING
		return null;
	}

	public static User getByUUID(UUID uUID) {
		return DB.find(User.class).where().eq("UUID", uUID).findOne();
	}

	public static User getByWebAuthMigrationUUID(String value) {
		// IMPL-PENDING
		return null;
	}

	public static byte[] getChallenge(User user) {
		// IMPL-PENDING
		return null;
	}

	public static Expression getFilterExpression(String value) {
		// IMPL-PENDING
		return null;
	}

	public static int getNonLocalUserCountByWebLicense(String value) {
		// IMPL-PENDING
		return 0;
	}

	public static int getNonLocalUserCountForTenant(Tenant tenant, boolean flag) {
		// IMPL-PENDING
		return 0;
	}

	public static Query<User> getQueryForTenants(List<Tenant> list, boolean flag) {
		// IMPL-PENDING
		return null;
	}

	public static Query<User> getQueryForTenants(List<Tenant> list, boolean flag, Object value) {
		// IMPL-PENDING
		return null;
	}

	public static User getUser(String value) {
		// IMPL-PENDING
		return null;
	}

	public void cleanLoginError() {
		// IMPL-PENDING
	}

	public void cleanLoginError(boolean flag) {
		// IMPL-PENDING
	}

	public void cleanSignatureError() {
		// IMPL-PENDING
	}

	public String getEmail() {
		return email;
	}

	public int getErrorCounter() {
		return errorCounter;
	}

	public int getErrorSignCounter() {
		return errorSignCounter;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getGivenName() {
		return givenName;
	}

	public Integer getId() {
		return id;
	}

	public String getKeyDirectory() {
		return keyDirectory;
	}

	public Timestamp getLastDesFetch() {
		return lastDesFetch;
	}

	public Timestamp getLastLogin() {
		return lastLogin;
	}

	public java.sql.Date getLastPasswordChange() {
		return lastPasswordChange;
	}

	public License getLicense() {
		return license;
	}

	public List<Tenant> getManageableTenants() {
		return manageableTenants;
	}

	public List<Tenant> getManagedTenants() {
		return managedTenants;
	}

	public String getName() {
		return name;
	}

	public UUID getOrCreateUUID() {
		return orCreateUUID;
	}

	public String getRandomId() {
		return randomId;
	}

	public int getRemainingPasswordTries() {
		return remainingPasswordTries;
	}

	public int getRemainingSignatureTries() {
		return remainingSignatureTries;
	}

	public User.SecurityMedium getSecurityMedium() {
		return securityMedium;
	}

	public List<Tenant> getTenants() {
		return tenants;
	}

	public UUID getUUID() {
		return UUID;
	}

	public List<Tenant> getVisibleTenants() {
		return visibleTenants;
	}

	public List<Tenant> getVisibleTenantsSorted() {
		return visibleTenantsSorted;
	}

	public License getWebLicense() {
		return webLicense;
	}

	public boolean hasResetPassword() {
		// IMPL-PENDING
		return false;
	}

	public boolean isAdmin() {
		return admin;
	}

	public boolean isAdminOrTenantAdmin() {
		// IMPL-PENDING
		return false;
	}

	public boolean isLocalUser() {
		// IMPL-PENDING
		return false;
	}

	public boolean isLocked() {
		// IMPL-PENDING
		return false;
	}

	public boolean isTenantAdmin() {
		// IMPL-PENDING
		return false;
	}

	public boolean isToBeImported() {
		// IMPL-PENDING
		return false;
	}

	public void lock() {
		// IMPL-PENDING
	}

	public void resetLoginErrorCounter() {
		// IMPL-PENDING
	}

	public void resetSignatureErrorCounter() {
		// IMPL-PENDING
	}

	public void save() {
		DB.save(this);
	}

	public void setAdmin(boolean flag) {
		this.admin = flag;
	}

	public void setChallenge(String value) {
		this.challenge = value;
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public void setEncryptionKey(byte[] bytes) {
		this.encryptionKey = bytes;
	}

	public void setFamilyName(String value) {
		this.familyName = value;
	}

	public void setGivenName(String value) {
		this.givenName = value;
	}

	public void setKeyDirectory(String value) {
		this.keyDirectory = value;
	}

	public void setLastDesFetch(Timestamp date) {
		this.lastDesFetch = date;
	}

	public void setLastPasswordChange(java.sql.Date date) {
		this.lastPasswordChange = date;
	}

	public boolean setLoginError() {
		// IMPL-PENDING
		return false;
	}

	public void setManagedTenants(List<Tenant> list) {
		this.managedTenants = list;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setRandomId(String value) {
		this.randomId = value;
	}

	public void setSecurityMedium(User.SecurityMedium securityMedium) {
		this.securityMedium = securityMedium;
	}

	public boolean setSignatureError() {
		// IMPL-PENDING
		return false;
	}

	public void setTenants(List<Tenant> list) {
		this.tenants = list;
	}

	public void setWebLicense(License license) {
		this.webLicense = license;
	}

	public boolean wasErrorCounterReset() {
		// IMPL-PENDING
		return false;
	}

	public static enum SecurityMedium {
		SOFTWARE, IMPORT, DUMMY, SMARTCARD;
	}
}

/*
 * Persists a bank connection, owned by a tenant: server URL, host and customer ids, protocol
 * version, the bank's public keys with their expected digests, and per-bank flags. Static finders
 * look banks up by tenant, by customer id or customer-id prefixes, and by id. The id lookups with
 * access checks go through the user's BankUser rows or the user's manageable tenants.
 * assignUniqueKey runs before the first insert, so every newly inserted bank gets a uniqueKey.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "bank_settings")
public class BankSettings {
	private static final long serialVersionUID = 1L;

	/**
	 * Static and mutable, so one value is shared by all instances; as a static field it is not
	 * mapped to a column.
	 */
	public static de.garvovio.persistence.DBType DATABASE_TYPE;
	@Id
	@Column(name = "id")
	private Integer bankId;
	@Lob
	private byte[] bankParameters;
	private Timestamp bankParametersTime;
	private String countryCode;
	private String customerId;
	private String displayName;
	@ManyToOne
	private RSAPublicKey e001Key;
	@ManyToOne
	private RSAPublicKey e002Key;
	/**
	 * One stored digest string for each of the four key fields E001, E002, X001 and X002.
	 */
	private String expectedDigestE001;
	private String expectedDigestE002;
	private String expectedDigestX001;
	private String expectedDigestX002;
	private String hostId;
	private String icon;
	@Column(name = "prot_version")
	private String protocolVersion;
	@ManyToOne
	private Tenant tenant;
	/** The tenant's id, read only (queried as bank.tenantId). */
	@Column(name = "tenant_id", insertable = false, updatable = false)
	private Integer tenantId;
	/** The bank's accesses (queried as bank.users). */
	@OneToMany(mappedBy = "bank")
	private List<BankUser> users;
	/**
	 * Read through useCertsWithoutExpirationDate rather than an is or get accessor, and this class
	 * declares no setter for it.
	 */
	private boolean certsWithoutExpirationDate;
	private boolean transferSystem;
	/**
	 * Boxed, unlike the other flags, so it can also be null when the value was never set.
	 */
	private Boolean transportOnly;
	private String uniqueKey;
	private String url;
	private boolean vopActivated;
	private boolean vopMandatory;
	@ManyToOne
	private RSAPublicKey x001Key;
	@ManyToOne
	private RSAPublicKey x002Key;

	public BankSettings() {
	}

	/**
	 * Null or empty tenants return an empty list without a query; results are sorted by
	 * displayName.
	 */
	public static List<BankSettings> findBanksForTenants(Collection<Tenant> tenants) {
		if (tenants == null || tenants.isEmpty()) return new ArrayList<>();
		return DB.find(BankSettings.class).where().in("tenant", tenants).orderBy("displayName").findList();
	}

	/**
	 * The banks the user has an access to.
	 */
	public static List<BankSettings> findBanksForUser(User user) {
		// Walks the user's accesses in id order and keeps the first occurrence of each bank, so a
		// bank reached through several accesses appears once. The duplicate check uses
		// List.contains, i.e. BankSettings.equals.
		List<BankSettings> banks = new ArrayList<>();
		for (BankUser bankUser : BankUser.findBanksForUser(user)) {
			if (!banks.contains(bankUser.getBank())) banks.add(bankUser.getBank());
		}
		return banks;
	}

	/**
	 * A null tenant drops the tenant condition and searches all tenants; url, hostId and
	 * customerId are always matched.
	 */
	public static List<BankSettings> findByCustomer(String url, String hostId, String customerId, Tenant tenant) {
		ExpressionList<BankSettings> where = DB.find(BankSettings.class).where().eq("url", url).eq("hostId", hostId).eq("customerId", customerId);
		if (tenant != null) where.eq("tenant", tenant);
		return where.findList();
	}

	public static List<BankSettings> findByCustomerPrefixes(String url, String hostId, String[] customerPrefixes, Tenant tenant) {
		ExpressionList<BankSettings> where = DB.find(BankSettings.class).where().eq("url", url).eq("hostId", hostId);
		if (tenant != null) where.eq("tenant", tenant);
		// The prefixes are OR-ed together. For {"A","B"} the filter is customerId starting with A
		// or customerId starting with B. A null or empty array adds no filter, so every bank with
		// this url and hostId matches.
		if (customerPrefixes != null && customerPrefixes.length > 0) {
			Expression prefixes = null;
			for (String prefix : customerPrefixes) {
				Expression e = Expr.startsWith("customerId", prefix);
				prefixes = prefixes == null ? e : Expr.or(prefixes, e);
			}
			where.add(prefixes);
		}
		return where.findList();
	}

	/**
	 * The int overload can't receive null. The Integer overload below returns null for a null id
	 * instead of querying.
	 */
	public static BankSettings getById(int id) {
		return DB.find(BankSettings.class, id);
	}

	public static BankSettings getById(Integer id) {
		return id == null ? null : DB.find(BankSettings.class, id);
	}

	/**
	 * Boxes the id and delegates, so both overloads apply the same access check.
	 */
	public static BankSettings getByIdAndUser(int id, User user) {
		return getByIdAndUser(Integer.valueOf(id), user);
	}

	/**
	 * The bank if the user has an access to it (administrators: any bank), else null.
	 */
	public static BankSettings getByIdAndUser(Integer id, User user) {
		if (id == null) return null;
		// Administrators skip the access check and get any existing bank by id. The user must not
		// be null, since isAdmin is called on it.
		if (user.isAdmin()) return DB.find(BankSettings.class, id);
		// Non-administrators get a linear scan over their banks. Ids are compared with equals
		// because both sides are Integer objects, which == would compare by reference.
		for (BankSettings bank : findBanksForUser(user)) {
			if (id.equals(bank.getBankId())) return bank;
		}
		return null;
	}

	/**
	 * The bank if it belongs to a tenant the user may manage, else null.
	 */
	public static BankSettings getByIdForManagedTenants(Integer id, User user) {
		if (id == null) return null;
		// Loads the bank before checking the tenant, so an unknown id and a bank of an unmanaged
		// tenant both end in null.
		BankSettings bank = DB.find(BankSettings.class, id);
		return bank != null && user.getManageableTenants().contains(bank.getTenant()) ? bank : null;
	}

	public void delete() {
		DB.delete(this);
	}

	public Integer getBankId() {
		return bankId;
	}

	public byte[] getBankParameters() {
		return bankParameters;
	}

	public Timestamp getBankParametersTime() {
		return bankParametersTime;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCustomerId() {
		return customerId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public RSAPublicKey getE001Key() {
		return e001Key;
	}

	public RSAPublicKey getE002Key() {
		return e002Key;
	}

	public String getExpectedDigestE001() {
		return expectedDigestE001;
	}

	public String getExpectedDigestE002() {
		return expectedDigestE002;
	}

	public String getExpectedDigestX001() {
		return expectedDigestX001;
	}

	public String getExpectedDigestX002() {
		return expectedDigestX002;
	}

	public String getHostId() {
		return hostId;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public Boolean getTransportOnly() {
		return transportOnly;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	/** A new bank gets the key that names its directories (sent, DS, statements) when first saved. */
	@PrePersist
	public void assignUniqueKey() {
		// Only fills an empty key, so a key set before the first save is kept. A random UUID
		// string is 36 characters.
		if (uniqueKey == null) uniqueKey = UUID.randomUUID().toString();
	}

	public String getUrl() {
		return url;
	}

	public RSAPublicKey getX001Key() {
		return x001Key;
	}

	public RSAPublicKey getX002Key() {
		return x002Key;
	}

	/**
	 * Case-insensitive, so "fr" and "FR" both count. The literal is the receiver, so a null
	 * countryCode gives false instead of throwing.
	 */
	public boolean isFrenchBank() {
		return "FR".equalsIgnoreCase(countryCode);
	}

	/**
	 * Liechtenstein (LI) counts as Swiss along with CH, with the same case-insensitive,
	 * null-tolerant comparison.
	 */
	public boolean isSwissBank() {
		return "CH".equalsIgnoreCase(countryCode) || "LI".equalsIgnoreCase(countryCode);
	}

	public boolean isTransferSystem() {
		return transferSystem;
	}

	public boolean isVopActivated() {
		return vopActivated;
	}

	public boolean isVopMandatory() {
		return vopMandatory;
	}

	public void save() {
		DB.save(this);
	}

	public void setBankParameters(byte[] bytes) {
		this.bankParameters = bytes;
	}

	public void setBankParametersTime(Timestamp date) {
		this.bankParametersTime = date;
	}

	public void setCountryCode(String value) {
		this.countryCode = value;
	}

	public void setCustomerId(String value) {
		this.customerId = value;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public void setE001Key(RSAPublicKey rSAPublicKey) {
		this.e001Key = rSAPublicKey;
	}

	public void setE002Key(RSAPublicKey rSAPublicKey) {
		this.e002Key = rSAPublicKey;
	}

	public void setExpectedDigestE001(String value) {
		this.expectedDigestE001 = value;
	}

	public void setExpectedDigestE002(String value) {
		this.expectedDigestE002 = value;
	}

	public void setExpectedDigestX001(String value) {
		this.expectedDigestX001 = value;
	}

	public void setExpectedDigestX002(String value) {
		this.expectedDigestX002 = value;
	}

	public void setHostId(String value) {
		this.hostId = value;
	}

	public void setIcon(String value) {
		this.icon = value;
	}

	public void setProtocolVersion(String value) {
		this.protocolVersion = value;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public void setTransferSystem(boolean flag) {
		this.transferSystem = flag;
	}

	public void setTransportOnly(Boolean flag) {
		this.transportOnly = flag;
	}

	public void setUrl(String value) {
		this.url = value;
	}

	public void setVopActivated(boolean flag) {
		this.vopActivated = flag;
	}

	public void setVopMandatory(boolean flag) {
		this.vopMandatory = flag;
	}

	public void setX001Key(RSAPublicKey rSAPublicKey) {
		this.x001Key = rSAPublicKey;
	}

	public void setX002Key(RSAPublicKey rSAPublicKey) {
		this.x002Key = rSAPublicKey;
	}

	/**
	 * Whether the certificates sent with INI/HIA carry no expiry date (as some banks require).
	 */
	public boolean useCertsWithoutExpirationDate() {
		return certsWithoutExpirationDate;
	}

	public String getIcon() {
		return icon;
	}

}

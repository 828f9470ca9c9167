/*
 * AutomaticExport configures one export of a tenant. It names which accounts and folders feed it,
 * an optional conversion, a target directory, a name pattern, the export kind and flags for
 * activation and PDF output. The static finders limit results by tenant: findActive returns only
 * activated exports of one tenant, findAllForTenants hands back an unexecuted query, and findById
 * also checks that the tenant is visible to the user. findByConversion and delete work on lists,
 * the first skipping the database when given no conversions.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Query;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "automatic_export")
public class AutomaticExport {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * Accounts and folders are many-to-many, so each link sits in a join table and one account can
	 * feed several exports.
	 */
	@ManyToMany
	private List<Account> accounts;
	private boolean activated;
	@ManyToOne
	private Conversion conversion;
	private boolean convertToPdf;
	private String directory;
	@ManyToMany
	private List<CmFolder> folders;
	private String name;
	private String pattern;
	@ManyToOne
	private Tenant tenant;
	/**
	 * Picks which of the Type kinds the export produces: statements, advices or batched
	 * transaction files.
	 */
	private AutomaticExport.Type type;

	public AutomaticExport() {
	}

	public static void delete(List<AutomaticExport> exports) {
		// Removes the whole list in one call rather than one delete per export.
		DB.deleteAll(exports);
	}

	public static List<AutomaticExport> findActive(Tenant tenant) {
		// Both conditions must hold, so a deactivated export of the tenant is left out.
		return DB.find(AutomaticExport.class).where().eq("tenant", tenant).eq("activated", true).findList();
	}

	public static Query<AutomaticExport> findAllForTenants(List<Tenant> tenants) {
		// Returns the query unexecuted, so callers can add filters, ordering or paging before it
		// runs.
		return DB.find(AutomaticExport.class).where().in("tenant", tenants).query();
	}

	/** The automatic exports that use one of the conversions. */
	public static List<AutomaticExport> findByConversion(List<Conversion> conversions) {
		// Returns a new empty, modifiable list without a query when no conversions are given,
		// which avoids an IN clause with no values.
		if (conversions.isEmpty()) return new ArrayList<>();
		return DB.find(AutomaticExport.class).where().in("conversion", conversions).findList();
	}

	public static AutomaticExport findById(Integer id, User user) {
		// A null id returns null at once instead of querying.
		if (id == null) return null;
		// The tenant filter makes an export of a tenant the user cannot see come back as null,
		// just like an id that does not exist.
		return DB.find(AutomaticExport.class).where().idEq(id).in("tenant", user.getVisibleTenants()).findOne();
	}

	public List<Account> getAccounts() {
		return accounts;
	}

	public Conversion getConversion() {
		return conversion;
	}

	public String getDirectory() {
		return directory;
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

	public String getPattern() {
		return pattern;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public AutomaticExport.Type getType() {
		return type;
	}

	public boolean isActivated() {
		return activated;
	}

	public boolean isConvertToPdf() {
		return convertToPdf;
	}

	public void save() {
		DB.save(this);
	}

	public void setAccounts(List<Account> list) {
		this.accounts = list;
	}

	public void setActivated(boolean flag) {
		this.activated = flag;
	}

	public void setConversion(Conversion conversion) {
		this.conversion = conversion;
	}

	public void setConvertToPdf(boolean flag) {
		this.convertToPdf = flag;
	}

	public void setDirectory(String value) {
		this.directory = value;
	}

	public void setFolders(List<CmFolder> list) {
		this.folders = list;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setPattern(String value) {
		this.pattern = value;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public void setType(AutomaticExport.Type type) {
		this.type = type;
	}

	public static enum Type {
		STATEMENT, ADVICE, BATCHED_TRANSACTION_FILE;
	}
}

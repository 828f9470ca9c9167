package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "cm_folder")
public class CmFolder {
	private static final long serialVersionUID = 1L;

	/** Stands for "no folder" in lists and filters; it is never saved. */
	public static final CmFolder NULL_FOLDER = new CmFolder();
	@Id
	private Integer id;
	private String name;
	@ManyToOne
	private Tenant tenant;

	public CmFolder() {
	}

	/**
	 * Deletes the folder; what was in it stays, without folder.
	 */
	public static void delete(CmFolder folder) {
		DB.createUpdate(Account.class, "UPDATE Account SET folder = null WHERE folder = :folder").setParameter("folder", folder.getId()).execute();
		DB.delete(folder);
	}

	/**
	 * The folders of the user's visible tenants, by name.
	 */
	public static List<CmFolder> findAll(User user) {
		return DB.find(CmFolder.class).where().in("tenant", user.getVisibleTenants()).orderBy("name").findList();
	}

	public static CmFolder findById(int id, User user) {
		return findById(Integer.valueOf(id), user);
	}

	public static CmFolder findById(Integer id, User user) {
		if (id == null) return null;
		return DB.find(CmFolder.class).where().idEq(id).in("tenant", user.getVisibleTenants()).findOne();
	}

	public static CmFolder findByName(String name, Tenant tenant) {
		return DB.find(CmFolder.class).where().eq("name", name).eq("tenant", tenant).setMaxRows(1).findOne();
	}

	public static boolean hasFolders(User user) {
		return DB.find(CmFolder.class).where().in("tenant", user.getVisibleTenants()).findCount() > 0;
	}

	/**
	 * Checks a name for the tenant: it must not be empty, and no other one of the tenant may have it.
	 */
	public static NameCheck nameIsValid(CmFolder folder, String name, Tenant tenant) {
		if (name == null || name.trim().isEmpty()) return NameCheck.EMPTY;
		CmFolder other = findByName(name, tenant);
		return other == null || (folder != null && other.getId().equals(folder.getId())) ? NameCheck.VALID : NameCheck.EXISTS;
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
}

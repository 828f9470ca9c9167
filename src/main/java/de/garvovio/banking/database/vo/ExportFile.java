package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Query;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinTable;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "export_file")
public class ExportFile {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private Timestamp lastUpdate;
	@ManyToOne
	private WorkspaceFile workspaceFile;
	/** The automatic exports that wrote the file (queried as exports.id). */
	@ManyToMany
	@JoinTable(name = "export_file_export")
	private List<AutomaticExport> exports = new ArrayList<>();
	/** The accounts whose statements the file holds. */
	@ManyToMany
	@JoinTable(name = "export_file_account")
	private List<Account> accounts = new ArrayList<>();
	/** The first of the accounts, by whose bank's tenant the files list sorts (account.bank.tenantId). */
	@ManyToOne
	private Account account;

	public ExportFile() {
	}

	public static ExportFile findByIdAndUser(int id, User user) {
		return findQueryByUser(user).where().idEq(id).findOne();
	}

	/**
	 * The exported files of the automatic exports of the user's tenants (administrators: all).
	 */
	public static Query<ExportFile> findQueryByUser(User user) {
		if (user.isAdmin()) return DB.find(ExportFile.class).where().query();
		return DB.find(ExportFile.class).where().in("exports.tenant", user.getVisibleTenants()).query();
	}

	/**
	 * Notes the accounts whose statements went into the file.
	 */
	public void addAccounts(List<CmStatement> statements, List<CmPage> pages) {
		for (CmStatement statement : statements) {
			if (statement.getAccount() != null && !accounts.contains(statement.getAccount())) accounts.add(statement.getAccount());
		}
		for (CmPage page : pages) {
			Account account = page.getStatement() == null ? null : page.getStatement().getAccount();
			if (account != null && !accounts.contains(account)) accounts.add(account);
		}
		if (account == null && !accounts.isEmpty()) account = accounts.get(0);
	}

	/** Notes the automatic export that wrote the file, and saves the file with its accounts and exports. */
	public void addExport(AutomaticExport automaticExport) {
		if (!exports.contains(automaticExport)) exports.add(automaticExport);
		save();
	}

	public List<Account> getAccounts() {
		return accounts;
	}

	public Integer getId() {
		return id;
	}

	public WorkspaceFile getWorkspaceFile() {
		return workspaceFile;
	}

	public void save() {
		DB.save(this);
	}

	public void setLastUpdate(Timestamp date) {
		this.lastUpdate = date;
	}

	public void setWorkspaceFile(WorkspaceFile workspaceFile) {
		this.workspaceFile = workspaceFile;
	}

	public Timestamp getLastUpdate() {
		return lastUpdate;
	}
}

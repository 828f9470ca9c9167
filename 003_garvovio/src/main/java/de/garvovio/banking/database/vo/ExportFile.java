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
@Table(name = "export_file")
public class ExportFile {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private Timestamp lastUpdate;
	@ManyToOne
	private WorkspaceFile workspaceFile;

	public ExportFile() {
	}

	public static ExportFile findByIdAndUser(int n, User user) {
		// IMPL-PENDING
		return null;
	}

	public static Query<ExportFile> findQueryByUser(User user) {
		// IMPL-PENDING
		return null;
	}

	public void addAccounts(List<CmStatement> list, List<CmPage> list2) {
		// IMPL-PENDING
	}

	public void addExport(AutomaticExport automaticExport) {
		// IMPL-PENDING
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

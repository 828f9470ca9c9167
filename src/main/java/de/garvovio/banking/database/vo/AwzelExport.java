/*
 * Persists a record of one export run for a month and tenant: who ran it, when, and into which
 * file. Callers fill the fields through the setters and then call save, and findByMonth reads back
 * the latest record.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "awv_export")
public class AwzelExport {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String exportFile;
	private Timestamp exportTime;
	private String exportUser;
	private String month;
	@ManyToOne
	private Tenant tenant;

	public AwzelExport() {
	}

	/**
	 * Several exports of the same month and tenant may exist, so ordering by exportTime descending
	 * and keeping one row returns the most recent one, or null if there is none.
	 */
	public static AwzelExport findByMonth(String month, Tenant tenant) {
		return DB.find(AwzelExport.class).where().eq("month", month).eq("tenant", tenant).orderBy("exportTime desc").setMaxRows(1).findOne();
	}

	public Timestamp getExportTime() {
		return exportTime;
	}

	public String getExportUser() {
		return exportUser;
	}

	public void save() {
		DB.save(this);
	}

	public void setExportFile(String value) {
		this.exportFile = value;
	}

	public void setExportTime(Timestamp date) {
		this.exportTime = date;
	}

	public void setExportUser(String value) {
		this.exportUser = value;
	}

	public void setMonth(String value) {
		this.month = value;
	}

	public Integer getId() {
		return id;
	}

	public String getMonth() {
		return month;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}
}

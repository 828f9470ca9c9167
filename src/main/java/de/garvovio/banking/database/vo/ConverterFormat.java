/*
 * Stores a tenant's file format settings (format name, country, encoding, field separator, header
 * flag) under one of the payment Type values. Both finders only return rows of the tenants the
 * user can see, and findAllByType lists one type sorted by format name.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "converter_format")
public class ConverterFormat {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String countryCode;
	private String encoding;
	private String fieldSeparator;
	private String format;
	private boolean hasHeader;
	@ManyToOne
	private Tenant tenant;
	private ConverterFormat.Type type;

	public ConverterFormat() {
	}

	public static List<ConverterFormat> findAllByType(ConverterFormat.Type type, User user) {
		// Rows of tenants the user cannot see are left out; the result is sorted by the format
		// string.
		return DB.find(ConverterFormat.class).where().eq("type", type).in("tenant", user.getVisibleTenants()).orderBy("format").findList();
	}

	public static ConverterFormat findById(Integer id, User user) {
		// A null id returns null before any query is run.
		if (id == null) return null;
		// An id of a tenant the user cannot see gives null, as if it did not exist.
		return DB.find(ConverterFormat.class).where().idEq(id).in("tenant", user.getVisibleTenants()).findOne();
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getFormat() {
		return format;
	}

	public Integer getId() {
		return id;
	}

	public ConverterFormat.Type getType() {
		return type;
	}

	/**
	 * Named hasHeader rather than isHasHeader; callers must use this name for the flag.
	 */
	public boolean hasHeader() {
		return hasHeader;
	}

	public void save() {
		DB.save(this);
	}

	public void setCountryCode(String value) {
		this.countryCode = value;
	}

	public void setEncoding(String value) {
		this.encoding = value;
	}

	public void setFieldSeparator(String value) {
		this.fieldSeparator = value;
	}

	public void setFormat(String value) {
		this.format = value;
	}

	public void setHasHeader(boolean flag) {
		this.hasHeader = flag;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public void setType(ConverterFormat.Type type) {
		this.type = type;
	}

	public String getFieldSeparator() {
		return fieldSeparator;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public static enum Type {
		PAIN_001_INTERNATIONAL, SEPA_CREDIT, SEPA_DEBIT, MT101, DTAZV;
	}
}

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
@Table(name = "conversion")
public class Conversion {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String dateFormat;
	private String fieldSeparator;
	private String fields;
	@Transient
	private List<Integer> fieldsAsList;
	private boolean includeHeader;
	private String name;
	private String numberFormat;
	@ManyToOne
	private Tenant tenant;
	private String textSeparator;
	private Conversion.Type type;

	public Conversion() {
	}

	public static Conversion byName(String value, Tenant tenant) {
		// IMPL-PENDING
		return null;
	}

	public static void delete(List<Conversion> list) {
		// IMPL-PENDING
	}

	public static List<Conversion> findAll(List<Tenant> list) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static Conversion findById(int n, User user) {
		// IMPL-PENDING
		return null;
	}

	public static Conversion findById(Integer id, User user) {
		// IMPL-PENDING
		return null;
	}

	public static List<Conversion> findByIds(List<Integer> list, User user) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static Query<Conversion> findQuery(List<Tenant> list) {
		// IMPL-PENDING
		return null;
	}

	public static String getUniqueName(String value, Tenant tenant) {
		// IMPL-PENDING
		return null;
	}

	public static boolean nameIsValid(Conversion conversion, String value, Tenant tenant) {
		// IMPL-PENDING
		return false;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public String getFieldSeparator() {
		return fieldSeparator;
	}

	public String getFields() {
		return fields;
	}

	public List<Conversion.Field> getFieldsAsList() {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNumberFormat() {
		return numberFormat;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public String getTextSeparator() {
		return textSeparator;
	}

	public Conversion.Type getType() {
		return type;
	}

	public boolean isIncludeHeader() {
		return includeHeader;
	}

	public void save() {
		DB.save(this);
	}

	public void setDateFormat(String value) {
		this.dateFormat = value;
	}

	public void setFieldSeparator(String value) {
		this.fieldSeparator = value;
	}

	public void setFields(String value) {
		this.fields = value;
	}

	public void setFieldsAsList(List<Integer> list) {
		this.fieldsAsList = list;
	}

	public void setIncludeHeader(boolean flag) {
		this.includeHeader = flag;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setNumberFormat(String value) {
		this.numberFormat = value;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public void setTextSeparator(String value) {
		this.textSeparator = value;
	}

	public void setType(Conversion.Type type) {
		this.type = type;
	}

	public static enum Field {
		EMPTY;


		public Integer getId() {
			// IMPL-PENDING
			return null;
		}
	}

	public static enum Type {
		StatementType, StatementTypeCFONB120, BookingType, BookingTypeCFONB120;
	}
}

package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Query;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "conversion")
public class Conversion {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String dateFormat;
	private String fieldSeparator;
	private String fields;
	private boolean includeHeader;
	private String name;
	private String numberFormat;
	@ManyToOne
	private Tenant tenant;
	private String textSeparator;
	private Conversion.Type type;

	public Conversion() {
	}

	/**
	 * The tenant's conversion of that name, or null if none.
	 */
	public static Conversion byName(String name, Tenant tenant) {
		return DB.find(Conversion.class).where().eq("name", name).eq("tenant", tenant).setMaxRows(1).findOne();
	}

	public static void delete(List<Conversion> conversions) {
		DB.deleteAll(conversions);
	}

	public static List<Conversion> findAll(List<Tenant> tenants) {
		return findQuery(tenants).findList();
	}

	/**
	 * The conversion with that id if it belongs to one of the user's visible tenants, else null.
	 */
	public static Conversion findById(int id, User user) {
		return findById(Integer.valueOf(id), user);
	}

	public static Conversion findById(Integer id, User user) {
		if (id == null) return null;
		return DB.find(Conversion.class).where().eq("id", id).in("tenant", user.getVisibleTenants()).findOne();
	}

	public static List<Conversion> findByIds(List<Integer> ids, User user) {
		if (ids == null || ids.isEmpty()) return new ArrayList<>();
		return DB.find(Conversion.class).where().idIn(ids).in("tenant", user.getVisibleTenants()).findList();
	}

	public static Query<Conversion> findQuery(List<Tenant> tenants) {
		return DB.find(Conversion.class).where().in("tenant", tenants).orderBy("name").query();
	}

	/**
	 * The name itself if the tenant has no conversion of that name, else the name followed by the
	 * first free number in brackets, e.g. "Export (2)".
	 */
	public static String getUniqueName(String name, Tenant tenant) {
		String candidate = name;
		for (int i = 2; byName(candidate, tenant) != null; i++) {
			candidate = name + " (" + i + ")";
		}
		return candidate;
	}

	/**
	 * Checks a name for the tenant: it must not be empty, and no other one of the tenant may have it.
	 */
	public static NameCheck nameIsValid(Conversion conversion, String name, Tenant tenant) {
		if (name == null || name.trim().isEmpty()) return NameCheck.EMPTY;
		Conversion other = byName(name, tenant);
		return other == null || (conversion != null && other.getId().equals(conversion.getId())) ? NameCheck.VALID : NameCheck.EXISTS;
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

	/**
	 * The stored field ids (comma separated) as fields; unknown ids are left out.
	 */
	public List<Conversion.Field> getFieldsAsList() {
		List<Conversion.Field> result = new ArrayList<>();
		if (fields == null || fields.isEmpty()) return result;
		for (String id : fields.split(",")) {
			Conversion.Field field = Field.byId(Integer.parseInt(id.trim()));
			if (field != null) result.add(field);
		}
		return result;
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

	/**
	 * Stores the field ids in this order.
	 */
	public void setFieldsAsList(List<Integer> ids) {
		StringBuilder b = new StringBuilder();
		for (Integer id : ids) {
			if (b.length() > 0) b.append(',');
			b.append(id);
		}
		this.fields = b.toString();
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

	/** The conversion types of the German statement formats (all but CFONB 120). */
	public static List<Conversion.Type> getGermanTypes() {
		return List.of(Type.StatementType, Type.BookingType);
	}

	public static enum Field {
		EMPTY(0), ACCOUNT_NAME(1), ACCOUNT_NUMBER(2), BANK_CODE(3), IBAN(4), BIC(5), CURRENCY(6), STATEMENT_NUMBER(7),
		STATEMENT_DATE(8), OPENING_BALANCE(9), CLOSING_BALANCE(10), SUM_CREDIT(11), SUM_DEBIT(12), COUNT_CREDIT(13),
		COUNT_DEBIT(14), BOOKING_DATE(20), VALUE_DATE(21), AMOUNT(22), DEBIT_CREDIT(23), COUNTER_PARTY(24),
		COUNTER_PARTY_ACCOUNT(25), COUNTER_PARTY_BANK_CODE(26), PURPOSE(27), BOOKING_TEXT(28), BOOKING_KEY(29), GVC(30),
		PRIMANOTA(31), END_TO_END_ID(32), MANDATE_REFERENCE(33), CREDITOR_ID(34), CUSTOMER_REFERENCE(35),
		BANK_REFERENCE(36), BALANCE(37);

		private final int id;

		Field(int id) {
			this.id = id;
		}

		public Integer getId() {
			return id;
		}

		public static Field byId(int id) {
			for (Field f : values()) {
				if (f.id == id) return f;
			}
			return null;
		}
	}

	public static enum Type {
		StatementType, StatementTypeCFONB120, BookingType, BookingTypeCFONB120;

		/** The key part of the type's display text (GeneralMessages.conversion.type.&lt;id&gt;). */
		public String getId() {
			return name();
		}
	}
}

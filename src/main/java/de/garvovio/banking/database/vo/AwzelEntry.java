/*
 * AwzelEntry is a notification row that owns its lines: one DIKA line plus lists of transit and
 * direct-investment lines, all cascaded with it. It belongs to a tenant and may point to a
 * booking, a signed payment and a reporter. Every static finder keeps to the user's visible
 * tenants. The month queries all start from monthQuery, which formats the report month as YYYYMM
 * and orders by id; the services, capital, transit and direct-investment queries then add a type
 * and, for DIKA, a category filter. markEntriesAsExported and removeBookingReferences change rows
 * by bulk update without loading them, and getTotalAmount adds up the euro amounts of the loaded
 * lines.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Query;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "awv_entry")
public class AwzelEntry {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private boolean cancellation;
	/**
	 * For DIKA entries, categories 1 and 2 count as services and 3 and 4 as capital transactions
	 * in the month queries below.
	 */
	private Integer category;
	@ManyToOne
	private CmBooking cmBooking;
	private String comment;
	/**
	 * Cascade ALL carries saving and deleting of the entry to its lines; the lines' abstractEntry
	 * column holds the link.
	 */
	@OneToOne(mappedBy = "abstractEntry", cascade = CascadeType.ALL)
	private AwzelDikaEntry dikaEntry;
	@OneToMany(mappedBy = "abstractEntry", cascade = CascadeType.ALL)
	private List<AwzelDirInvEntry> dirInvEntries;
	@ManyToOne
	private AwzelParticipantContactPerson entryReporter;
	/**
	 * Held as text in YYYYMM form, which is what monthQuery compares against.
	 */
	private String reportMonth;
	private String reportReference;
	private String serviceCode;
	@ManyToOne
	private Tenant tenant;
	@OneToMany(mappedBy = "abstractEntry", cascade = CascadeType.ALL)
	private List<AwzelTransitEntry> transitEntries;
	private AwzelEntry.EntryType type;
	private String countryCode;
	/** Entered by hand unless a collector says where the entry comes from. */
	private AwzelEntry.Origin origin = AwzelEntry.Origin.MANUAL;
	@ManyToOne
	private SignedPayment signedPayment;
	/**
	 * Set to true in bulk by markEntriesAsExported.
	 */
	private boolean exported;

	public AwzelEntry() {
	}

	public static int countEntriesForMonth(String reportMonth, User user) {
		// The month string is compared as given, so the caller must pass the stored YYYYMM form.
		return DB.find(AwzelEntry.class).where().eq("reportMonth", reportMonth).in("tenant", user.getVisibleTenants()).findCount();
	}

	public static AwzelEntry findForId(int id, User user) {
		// Returns null both for a missing id and for an entry of a tenant the user cannot see.
		return DB.find(AwzelEntry.class).where().idEq(id).in("tenant", user.getVisibleTenants()).findOne();
	}

	public static List<AwzelEntry> findForIds(List<Integer> ids, User user) {
		// A null or empty id list returns a new empty list without a query.
		if (ids == null || ids.isEmpty()) return new ArrayList<>();
		return DB.find(AwzelEntry.class).where().in("id", ids).in("tenant", user.getVisibleTenants()).findList();
	}

	public static Query<AwzelEntry> getEntriesForMonth(int month, int year, User user) {
		return monthQuery(month, year, user);
	}

	public static Query<AwzelEntry> getQueryForUser(User user) {
		// Returns the query unexecuted so callers can add filters or paging.
		return DB.find(AwzelEntry.class).where().in("tenant", user.getVisibleTenants()).query();
	}

	public static int markEntriesAsExported(List<Integer> ids) {
		if (ids.isEmpty()) return 0;
		// A bulk update in Ebean's entity-based update syntax; it returns the number of rows
		// changed, and entities already loaded are not changed by it.
		return DB.createUpdate(AwzelEntry.class, "UPDATE AwzelEntry SET exported = :exported WHERE id IN (:ids)").setParameter("exported", true).setParameter("ids", ids).execute();
	}

	/**
	 * The bookings are about to be deleted: the notifications made from them keep their data without them.
	 */
	public static int removeBookingReferences(List<Object> bookingIds) {
		if (bookingIds.isEmpty()) return 0;
		// Clears the booking reference on every entry that points at one of the ids; the other
		// fields stay as they are.
		return DB.createUpdate(AwzelEntry.class, "UPDATE AwzelEntry SET cmBooking = null WHERE cmBooking IN (:ids)").setParameter("ids", bookingIds).execute();
	}

	public void delete() {
		DB.delete(this);
	}

	public Integer getCategory() {
		return category;
	}

	public CmBooking getCmBooking() {
		return cmBooking;
	}

	public String getComment() {
		return comment;
	}

	public AwzelDikaEntry getDikaEntry() {
		return dikaEntry;
	}

	public List<AwzelDirInvEntry> getDirInvEntries() {
		return dirInvEntries;
	}

	public AwzelParticipantContactPerson getEntryReporter() {
		return entryReporter;
	}

	public Integer getId() {
		return id;
	}

	public String getReportMonth() {
		return reportMonth;
	}

	public String getReportReference() {
		return reportReference;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public List<AwzelTransitEntry> getTransitEntries() {
		return transitEntries;
	}

	public AwzelEntry.EntryType getType() {
		return type;
	}

	public boolean isCancellation() {
		return cancellation;
	}

	public void save() {
		DB.save(this);
	}

	public void setCancellation(boolean flag) {
		this.cancellation = flag;
	}

	public void setCategory(Integer id) {
		this.category = id;
	}

	public void setComment(String value) {
		this.comment = value;
	}

	public void setDikaEntry(AwzelDikaEntry awzelDikaEntry) {
		this.dikaEntry = awzelDikaEntry;
	}

	public void setDirInvEntries(List<AwzelDirInvEntry> list) {
		this.dirInvEntries = list;
	}

	public void setEntryReporter(AwzelParticipantContactPerson awzelParticipantContactPerson) {
		this.entryReporter = awzelParticipantContactPerson;
	}

	public void setReportMonth(String value) {
		this.reportMonth = value;
	}

	public void setReportReference(String value) {
		this.reportReference = value;
	}

	public void setServiceCode(String value) {
		this.serviceCode = value;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public void setTransitEntries(List<AwzelTransitEntry> list) {
		this.transitEntries = list;
	}

	public void setType(AwzelEntry.EntryType entryType) {
		this.type = entryType;
	}

	/** The entry's own country, else its DIKA line's. */
	public String getCountryCode() {
		// Only a null own code falls back; an empty string is returned as it stands.
		return countryCode == null && dikaEntry != null ? dikaEntry.getCountryCode() : countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public AwzelEntry.Origin getOrigin() {
		return origin;
	}

	public void setOrigin(AwzelEntry.Origin origin) {
		this.origin = origin;
	}

	public SignedPayment getSignedPayment() {
		return signedPayment;
	}

	public void setSignedPayment(SignedPayment signedPayment) {
		this.signedPayment = signedPayment;
	}

	/**
	 * The sum in euro of the notification's lines, or null if it has none.
	 */
	public Double getTotalAmount() {
		// Starting from null rather than 0 lets an entry with no amounts at all return null.
		Double sum = null;
		if (dikaEntry != null && dikaEntry.getAmountInEur() != null) {
			sum = dikaEntry.getAmountInEur();
		}
		if (transitEntries != null) {
			for (AwzelTransitEntry e : transitEntries) {
				// The first non-null amount replaces null with 0 plus itself: DIKA null and
				// transit 5.0 and 2.5 give 7.5, while DIKA 100.0 and one transit 20.0 give 120.0.
				if (e.getAmountInEur() != null) sum = (sum == null ? 0 : sum) + e.getAmountInEur();
			}
		}
		if (dirInvEntries != null) {
			for (AwzelDirInvEntry e : dirInvEntries) {
				if (e.getAmountInEur() != null) sum = (sum == null ? 0 : sum) + e.getAmountInEur();
			}
		}
		return sum;
	}

	public boolean isExported() {
		return exported;
	}

	public void setCmBooking(CmBooking cmBooking) {
		this.cmBooking = cmBooking;
	}

	/** The entries of the month (of the user's tenants) that the reporter reports; every reporter's if null. */
	public static Query<AwzelEntry> getEntriesForMonthAndReporter(int month, int year, User user, AwzelParticipantContactPerson reporter) {
		Query<AwzelEntry> query = monthQuery(month, year, user);
		// where() adds to the same query object, so the reporter filter stays part of the query
		// that is returned.
		if (reporter != null) query.where().eq("entryReporter", reporter);
		return query;
	}
	
	/** Services: notifications of the kind DIKA in the categories 1 and 2. */
	public static Query<AwzelEntry> getServicesEntriesForMonth(int month, int year, User user) {
		return monthQuery(month, year, user).where().eq("type", EntryType.DIKA).in("category", 1, 2).query();
	}
	
	/** Capital transactions: notifications of the kind DIKA in the categories 3 and 4. */
	public static Query<AwzelEntry> getCapitalEntriesForMonth(int month, int year, User user) {
		return monthQuery(month, year, user).where().eq("type", EntryType.DIKA).in("category", 3, 4).query();
	}
	
	public static Query<AwzelEntry> getTransitEntriesForMonth(int month, int year, User user) {
		return monthQuery(month, year, user).where().eq("type", EntryType.TRANSIT).query();
	}
	
	public static Query<AwzelEntry> getDirInvEntriesForMonth(int month, int year, User user) {
		return monthQuery(month, year, user).where().eq("type", EntryType.DIRINV).query();
	}
	
	/** The entries of the report month (stored as YYYYMM) in the user's visible tenants. */
	private static Query<AwzelEntry> monthQuery(int month, int year, User user) {
		// %04d%02d pads the year to four digits and the month to two, so month 7 comes out as "07"
		// after the year. Ordering by id gives a stable ascending order.
		return DB.find(AwzelEntry.class).where().eq("reportMonth", String.format("%04d%02d", year, month))
				.in("tenant", user.getVisibleTenants()).query().orderBy("id");
	}

	public static enum EntryType {
		DIKA, DIRINV, TRANSIT;
	}

	public static enum Origin {
		ACCOUNT_STATEMENT, PAYMENT, MANUAL;
	}
}

/*
 * Stores payment recipients per tenant, with the kind set by paymentType, plus the last
 * verification-of-payee name, result and time; it takes part in the four-eyes flow of HistoryLog.
 * saveHistoricCopy saves the current data as a separate row marked Version.HISTORIC, with
 * businessId pointing back to the recipient. confirm makes a pending change current, while discard
 * restores from that copy. Because the copies share the table, the searches by name, kind, mandate
 * and account exclude Version.HISTORIC; the lookups by id do not.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pmt_recipient")
public class PaymentRecipient extends HistoryLog {
	private String accountNumber;
	private String bankCode;
	private String bankName;
	private String displayName;
	private String name;
	private PaymentType paymentType;
	private String purpose;
	@Lob
	private byte[] recipientInfo;
	private String reference;
	private String sepaMandateId;
	@ManyToOne
	private Tenant tenant;
	private Timestamp vopDate;
	private String vopName;
	private String vopResult;

	public PaymentRecipient() {
	}

	public static int countRecipientsForPaymentTypes(List<PaymentType> types, List<Tenant> tenants) {
		// Historic copies live in the same table, so excluding them stops a recipient from being
		// counted again for each saved copy.
		return DB.find(PaymentRecipient.class).where().in("paymentType", types).in("tenant", tenants).ne("version", Version.HISTORIC).findCount();
	}

	public static PaymentRecipient findById(int id, User user) {
		// The user must not be null. A user with no visible tenants gets null from the overload.
		return findByIdAndTenants(id, user.getVisibleTenants());
	}

	public static PaymentRecipient findByIdAndTenants(Integer id, List<Tenant> tenants) {
		// Returns null before querying when the id or the tenants are missing, so an empty list
		// never reaches the IN condition. Historic copies are not excluded here, so the id of a
		// copy finds that copy.
		if (id == null || tenants == null || tenants.isEmpty()) return null;
		return DB.find(PaymentRecipient.class).where().idEq(id).in("tenant", tenants).findOne();
	}

	public static List<PaymentRecipient> findByIds(List<Integer> ids, User user) {
		// Null or empty ids give a new empty list without a query. Like the single lookup, rows
		// marked historic are returned too if their tenant is visible.
		if (ids == null || ids.isEmpty()) return new ArrayList<>();
		return DB.find(PaymentRecipient.class).where().in("id", ids).in("tenant", user.getVisibleTenants()).findList();
	}

	public static PaymentRecipient findNonHistoricRecipientByDisplayName(PaymentType paymentType, String displayName, Tenant tenant) {
		return DB.find(PaymentRecipient.class).where().eq("paymentType", paymentType).eq("displayName", displayName).eq("tenant", tenant).ne("version", Version.HISTORIC).setMaxRows(1).findOne();
	}

	public static PaymentRecipient findNonHistoricSepaMandateByMandateId(String mandateId, Tenant tenant) {
		// With setMaxRows(1) and no order, any one match comes back when a mandate id repeats
		// within the tenant; findSepaMandateByMandateId instead takes the highest id.
		return DB.find(PaymentRecipient.class).where().eq("paymentType", PaymentType.MANDATE).eq("sepaMandateId", mandateId).eq("tenant", tenant).ne("version", Version.HISTORIC).setMaxRows(1).findOne();
	}

	/**
	 * The first current recipient of the tenant with the kind and the given parts (null parts are not
	 * compared).
	 */
	public static PaymentRecipient findRecipientByAccountInfo(PaymentType paymentType, String name, String accountNumber, String bankCode, Tenant tenant) {
		// Each optional part is added to the same expression list, so all conditions are AND-ed.
		// ieq compares account number and bank code regardless of case, while the name must match
		// exactly.
		ExpressionList<PaymentRecipient> where = DB.find(PaymentRecipient.class).where().eq("paymentType", paymentType).eq("tenant", tenant).ne("version", Version.HISTORIC);
		if (name != null) where.eq("name", name);
		if (accountNumber != null) where.ieq("accountNumber", accountNumber);
		if (bankCode != null) where.ieq("bankCode", bankCode);
		// Ordering by id and taking one row gives the lowest id: matches with ids 7 and 12 give 7.
		// With all three parts null, this is the tenant's lowest-id current recipient of the kind.
		return where.orderBy("id").setMaxRows(1).findOne();
	}

	public static PaymentRecipient findRecipientByDisplayName(List<PaymentType> types, String displayName, Tenant tenant) {
		return DB.find(PaymentRecipient.class).where().in("paymentType", types).eq("displayName", displayName).eq("tenant", tenant).ne("version", Version.HISTORIC).setMaxRows(1).findOne();
	}

	public static List<PaymentRecipient> findRecipientByName(List<PaymentType> types, String name, Tenant tenant) {
		return DB.find(PaymentRecipient.class).where().in("paymentType", types).eq("name", name).eq("tenant", tenant).ne("version", Version.HISTORIC).findList();
	}

	public static Query<PaymentRecipient> findRecipients(User user) {
		// Returned unexecuted so callers can page or sort. The overload with types adds its
		// condition to this same query.
		return DB.find(PaymentRecipient.class).where().in("tenant", user.getVisibleTenants()).ne("version", Version.HISTORIC).query();
	}

	public static Query<PaymentRecipient> findRecipients(User user, List<PaymentType> types) {
		// where() on the returned query extends its existing expression list, so the kind filter
		// is AND-ed with the tenant and version conditions.
		return findRecipients(user).where().in("paymentType", types).query();
	}

	public static List<PaymentRecipient> findRecipientsByNameOrAccountNumberLike(List<PaymentType> types, String text, List<Tenant> tenants) {
		// The text may occur anywhere and case is ignored: "123" finds account number DE12300 as
		// well as a recipient named "Shop 123". A null text becomes the pattern %null% through
		// string concatenation.
		String like = "%" + text + "%";
		return DB.find(PaymentRecipient.class).where().in("paymentType", types).in("tenant", tenants).ne("version", Version.HISTORIC)
			.or(Expr.or(Expr.ilike("name", like), Expr.ilike("displayName", like)), Expr.ilike("accountNumber", like)).orderBy("displayName").findList();
	}

	public static List<PaymentRecipient> findRecipientsForPaymentType(PaymentType paymentType, List<Tenant> tenants) {
		return DB.find(PaymentRecipient.class).where().eq("paymentType", paymentType).in("tenant", tenants).ne("version", Version.HISTORIC).orderBy("displayName").findList();
	}

	public static PaymentRecipient findSepaMandateByMandateId(String mandateId, Tenant tenant) {
		// Among the current rows with that mandate id, descending id order with one row takes the
		// highest id.
		return DB.find(PaymentRecipient.class).where().eq("paymentType", PaymentType.MANDATE).eq("sepaMandateId", mandateId).eq("tenant", tenant).ne("version", Version.HISTORIC).orderBy("id desc").setMaxRows(1).findOne();
	}

	public static Expression getFilterExpression(String text) {
		// Unlike findRecipientsByNameOrAccountNumberLike, this also matches the SEPA mandate id.
		// It carries no tenant or version condition of its own.
		String like = "%" + text + "%";
		return Expr.or(Expr.or(Expr.ilike("name", like), Expr.ilike("displayName", like)),
			Expr.or(Expr.ilike("accountNumber", like), Expr.ilike("sepaMandateId", like)));
	}

	/**
	 * Keeps the stored data as the historic copy that the edit page shows and a rejected change restores.
	 */
	public void saveHistoricCopy() {
		// The copy is a new bean, so saving it inserts a row with its own id instead of
		// overwriting this one. For a recipient not yet saved, getId() is null, so the link is
		// null and findHistoricRecipient cannot find the copy.
		PaymentRecipient historic = new PaymentRecipient();
		historic.copyDataFrom(this);
		historic.setBusinessId(getId());
		historic.setVersion(Version.HISTORIC);
		DB.save(historic);
	}

	private void copyDataFrom(PaymentRecipient other) {
		// Copies through the setters only; id, version and the HistoryLog fields are not touched,
		// so the target keeps its own identity and state.
		setAccountNumber(other.getAccountNumber());
		setBankCode(other.getBankCode());
		setBankName(other.getBankName());
		setDisplayName(other.getDisplayName());
		setName(other.getName());
		setPaymentType(other.getPaymentType());
		setPurpose(other.getPurpose());
		setRecipientInfo(other.getRecipientInfo());
		setSepaMandateId(other.getSepaMandateId());
		setTenant(other.getTenant());
		setVopDate(other.getVopDate());
		setVopName(other.getVopName());
		setVopResult(other.getVopResult());
	}

	public PaymentRecipient findHistoricRecipient() {
		if (getId() == null) return null;
		// saveHistoricCopy can run more than once for a recipient, so descending id picks the copy
		// with the highest id. An unsaved recipient gives null without a query.
		return DB.find(PaymentRecipient.class).where().eq("businessId", getId()).eq("version", Version.HISTORIC).orderBy("id desc").setMaxRows(1).findOne();
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getBankCode() {
		return bankCode;
	}

	public String getBankName() {
		return bankName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getName() {
		return name;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public String getPurpose() {
		return purpose;
	}

	public byte[] getRecipientInfo() {
		return recipientInfo;
	}

	public String getReference() {
		return reference;
	}

	public String getSepaMandateId() {
		return sepaMandateId;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public Timestamp getVopDate() {
		return vopDate;
	}

	public String getVopName() {
		return vopName;
	}

	public String getVopResult() {
		return vopResult;
	}

	/**
	 * True while another user's change of the recipient waits for confirmation.
	 */
	public boolean isInProcessByOtherUser(User user) {
		// With no creator recorded this is false; otherwise the creator is compared with
		// User.equals.
		return isInProcess() && getCreatedUser() != null && !getCreatedUser().equals(user);
	}

	public void setAccountNumber(String value) {
		this.accountNumber = value;
	}

	public void setBankCode(String value) {
		this.bankCode = value;
	}

	public void setBankName(String value) {
		this.bankName = value;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	public void setPurpose(String value) {
		this.purpose = value;
	}

	public void setRecipientInfo(byte[] value) {
		this.recipientInfo = value;
	}

	public void setSepaMandateId(String value) {
		this.sepaMandateId = value;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public void setVopResult(String value) {
		this.vopResult = value;
	}

	@Override
	public HistoryLog findOriginalEntry() {
		// Looks the row up again by its id; an unsaved recipient gives null.
		return getId() == null ? null : DB.find(PaymentRecipient.class, getId());
	}

	@Override
	public HistoryLog findHistoricEntry() {
		return findHistoricRecipient();
	}

	@Override
	/**
	 * A second user accepts the pending change: it becomes the current version.
	 */
	public void confirm(User user, Integer id, Integer businessId) {
		// The version, the four-eyes flag, the confirming user and the current time are set
		// together, and one save stores them all.
		setVersion(Version.CURRENT);
		setHasFourEyesChange(Boolean.FALSE);
		setConfirmedUser(user);
		setConfirmed(new Timestamp(System.currentTimeMillis()));
		DB.save(this);
	}

	@Override
	/**
	 * A second user rejects the pending change: the recipient gets back the data of its historic copy; a
	 * recipient without one that was never confirmed is deleted; otherwise it stays as it is, no longer pending.
	 */
	public void discard(User user, Integer id, Integer businessId) {
		PaymentRecipient historic = findHistoricRecipient();
		if (historic == null && getConfirmedUser() == null) {
			DB.delete(this);
		} else {
			if (historic != null) {
				// Only the data is copied back: this row keeps its own id, and the historic row
				// stays in the table.
				copyDataFrom(historic);
			}
			setVersion(Version.CURRENT);
			setHasFourEyesChange(Boolean.FALSE);
			DB.save(this);
		}
	}

	public void setVopName(String vopName) {
		this.vopName = vopName;
	}

	/**
	 * Of the tenant's SEPA recipients with this name and account, the one checked last by the
	 * verification of payee; null if none was checked.
	 */
	public static PaymentRecipient findSepaRecipientWithNewestVopResult(String name, String accountNumber, Tenant tenant) {
		// isNotNull on vopDate skips recipients never checked, and descending vopDate with one row
		// gives the newest check. Name and account number must match exactly, unlike the ieq
		// comparison in findRecipientByAccountInfo.
		return DB.find(PaymentRecipient.class).where().eq("tenant", tenant).eq("paymentType", PaymentType.SEPA)
				.eq("name", name).eq("accountNumber", accountNumber).isNotNull("vopDate").ne("version", Version.HISTORIC)
				.orderBy().desc("vopDate").setMaxRows(1).findOne();
	}

	public static PaymentRecipient findRecipientByDisplayName(PaymentType type, String displayName, Tenant tenant) {
		// List.of wraps the single kind; a null type makes List.of throw NullPointerException.
		return findRecipientByDisplayName(List.of(type), displayName, tenant);
	}
	
	public static List<PaymentRecipient> findRecipientByName(PaymentType type, String name, Tenant tenant) {
		return findRecipientByName(List.of(type), name, tenant);
	}
	
	/** The first current recipient of one of the tenants and kinds with the given parts (null parts are not compared). */
	public static PaymentRecipient findRecipientByAccountInfo(List<PaymentType> types, String name, String accountNumber, String bankCode, List<Tenant> tenants) {
		// Empty kinds or tenants return null before any query, and a null list throws
		// NullPointerException on isEmpty.
		if (types.isEmpty() || tenants.isEmpty()) return null;
		ExpressionList<PaymentRecipient> where = DB.find(PaymentRecipient.class).where().in("paymentType", types).in("tenant", tenants)
				.ne("version", Version.HISTORIC);
		if (name != null) where.eq("name", name);
		if (accountNumber != null) where.ieq("accountNumber", accountNumber);
		if (bankCode != null) where.ieq("bankCode", bankCode);
		// Same rule as the single-tenant version: the lowest id among the matches across all given
		// tenants and kinds.
		return where.orderBy("id").setMaxRows(1).findOne();
	}

	public void setVopDate(Timestamp vopDate) {
		this.vopDate = vopDate;
	}
}

/*
 * Persistent record of one HAC entry of a bank: action code, order number, order and file type,
 * customer and user, time, reason and additional information. All finders go through one private
 * helper that scopes by bank, by either the file-type or the order-type column, by order number
 * and by an optional time frame. The public methods add customer, action or additional-information
 * filters and a time-then-id ordering. The setters for order type and file type also keep a
 * derived generalized order type in step.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.ExpressionList;
import io.ebean.Query;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "hac_entry")
public class HacEntry {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * Stored as a plain number; the finders compare it with the action values callers pass in.
	 */
	private Integer action;
	private String additionalInformation;
	@ManyToOne
	private BankSettings bank;
	private String customerId;
	private String fileType;
	/**
	 * Derived, never set directly: recomputed by setOrderType and setFileType.
	 */
	private String generalizedOrderType;
	private Timestamp hacTime;
	private String orderNumber;
	private String orderType;
	private String reason;
	private String userId;

	/** The entries of the bank for the order (file type or order type) within the time frame. */
	private static ExpressionList<HacEntry> entries(BankSettings bank, String typeProperty, String type, String orderNumber, Timestamp from, Timestamp to) {
		// typeProperty names the column to match, fileType or orderType, so one helper serves both
		// kinds of finder.
		ExpressionList<HacEntry> where = DB.find(HacEntry.class).where().eq("bank", bank).eq(typeProperty, type).eq("orderNumber", orderNumber);
		// Both bounds are inclusive and each may be null for an open end; with both null, any time
		// matches.
		if (from != null) where.ge("hacTime", from);
		if (to != null) where.le("hacTime", to);
		// Returned unfinished so that callers can append further conditions before running it.
		return where;
	}

	public HacEntry() {
	}

	public static int countByFileType(BankSettings bank, String fileType, String orderNumber, Timestamp from, Timestamp to) {
		return entries(bank, "fileType", fileType, orderNumber, from, to).findCount();
	}

	public static int countByOrderType(BankSettings bank, String orderType, String orderNumber, Timestamp from, Timestamp to) {
		return entries(bank, "orderType", orderType, orderNumber, from, to).findCount();
	}

	public static int deleteAll(BankSettings bank) {
		return DB.find(HacEntry.class).where().eq("bank", bank).delete();
	}

	public static HacEntry findById(Integer id) {
		return DB.find(HacEntry.class, id);
	}

	public static List<HacEntry> findEntriesWithAdditionalInfoByFileType(BankSettings bank, String fileType, String orderNumber, Timestamp from, Timestamp to, Integer... actions) {
		// The varargs array is cast to Object[] so its elements become the IN values rather than
		// one array value; only entries that carry additional information are returned, oldest
		// first.
		return entries(bank, "fileType", fileType, orderNumber, from, to).isNotNull("additionalInformation").in("action", (Object[]) actions).orderBy("hacTime, id").findList();
	}

	public static List<HacEntry> findEntriesWithAdditionalInfoByOrderType(BankSettings bank, String orderType, String orderNumber, Timestamp from, Timestamp to, Integer... actions) {
		return entries(bank, "orderType", orderType, orderNumber, from, to).isNotNull("additionalInformation").in("action", (Object[]) actions).orderBy("hacTime, id").findList();
	}

	public static Query<HacEntry> queryByFileType(BankSettings bank, String customerId, String fileType, String orderNumber, Timestamp from, Timestamp to) {
		ExpressionList<HacEntry> where = entries(bank, "fileType", fileType, orderNumber, from, to);
		// A null customer id leaves the customer unrestricted.
		if (customerId != null) where.eq("customerId", customerId);
		// Ordering by time and then id keeps entries with the same time in a fixed order across
		// pages.
		return where.query().orderBy("hacTime, id");
	}

	public static Query<HacEntry> queryByFileTypeAndAction(BankSettings bank, String customerId, String fileType, Integer action, String orderNumber, Timestamp from, Timestamp to) {
		ExpressionList<HacEntry> where = entries(bank, "fileType", fileType, orderNumber, from, to);
		if (customerId != null) where.eq("customerId", customerId);
		// A null action leaves the action unrestricted, so the query then matches queryByFileType.
		if (action != null) where.eq("action", action);
		return where.query().orderBy("hacTime, id");
	}

	public static Query<HacEntry> queryByOrderType(BankSettings bank, String customerId, String orderType, String orderNumber, Timestamp from, Timestamp to) {
		ExpressionList<HacEntry> where = entries(bank, "orderType", orderType, orderNumber, from, to);
		if (customerId != null) where.eq("customerId", customerId);
		return where.query().orderBy("hacTime, id");
	}

	public static Query<HacEntry> queryByOrderTypeAndAction(BankSettings bank, String customerId, String orderType, Integer action, String orderNumber, Timestamp from, Timestamp to) {
		ExpressionList<HacEntry> where = entries(bank, "orderType", orderType, orderNumber, from, to);
		if (customerId != null) where.eq("customerId", customerId);
		if (action != null) where.eq("action", action);
		return where.query().orderBy("hacTime, id");
	}

	public Integer getAction() {
		return action;
	}

	public String getAdditionalInformation() {
		return additionalInformation;
	}

	public BankSettings getBank() {
		return bank;
	}

	public String getCustomerId() {
		return customerId;
	}

	public String getFileType() {
		return fileType;
	}

	public String getGeneralizedOrderType() {
		return generalizedOrderType;
	}

	public Timestamp getHacTime() {
		return hacTime;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public String getOrderType() {
		return orderType;
	}

	public String getReason() {
		return reason;
	}

	public String getUserId() {
		return userId;
	}

	/** How the entry names the EBICS user, as the HAC entry does: "customer/user", "" without a user. */
	public String getUserRepresentation() {
		// For example, customer C1 and user U1 give C1/U1, a null customer gives just U1, and a
		// null or empty user gives the empty string whatever the customer.
		return userId == null || userId.isEmpty() ? "" : customerId == null ? userId : customerId + "/" + userId;
	}

	public Integer getId() {
		return id;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setAction(Integer action) {
		this.action = action;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
		// Uses the file type when one is set, so setting the order type after a file type X leaves
		// the generalized type at X.
		this.generalizedOrderType = fileType != null ? fileType : orderType;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	/** The generalized order type is the file type where there is one, else the order type. */
	public void setFileType(String fileType) {
		this.fileType = fileType;
		// Recomputed here as well, so the result does not depend on which of the two setters runs
		// first; clearing the file type to null falls back to the order type.
		this.generalizedOrderType = fileType != null ? fileType : orderType;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setHacTime(Timestamp hacTime) {
		this.hacTime = hacTime;
	}

	public void setAdditionalInformation(String additionalInformation) {
		this.additionalInformation = additionalInformation;
	}
}

/*
 * Stores PTK entries per bank, each with a time, an action code, a result code, customer and user
 * ids, the order type and number, and a data string. queryByOrderType and findByAction both narrow
 * a bank's entries to one order within a time frame, and findByAction also limits them to a set of
 * actions. countByOrderType counts the same rows that queryByOrderType lists.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Query;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "ptk_entry")
public class PtkEntry {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String data;
	private Timestamp ptkTime;
	private Integer result;
	@ManyToOne
	private BankSettings bank;
	private Integer action;
	private String customerId;
	private String userId;
	private String orderType;
	private String orderNumber;

	public PtkEntry() {
	}

	public static int countByOrderType(BankSettings bank, String orderType, String orderNumber, Timestamp from, Timestamp to) {
		// Counts exactly the rows that queryByOrderType would list, so the count and the list stay
		// consistent when the query changes.
		return queryByOrderType(bank, orderType, orderNumber, from, to).findCount();
	}

	public static int deleteAll(BankSettings bank) {
		// Removes every entry of the bank in one delete and returns the number of rows removed.
		return DB.find(PtkEntry.class).where().eq("bank", bank).delete();
	}

	public static PtkEntry findById(Integer id) {
		return DB.find(PtkEntry.class, id);
	}

	public static Query<PtkEntry> queryByOrderType(BankSettings bank, String orderType, String orderNumber, Timestamp from, Timestamp to) {
		// Both time bounds are inclusive. Sorting by id after ptkTime gives entries with the same
		// timestamp a fixed order. The query is returned unexecuted, so callers can page it or
		// count it.
		return DB.find(PtkEntry.class).where().eq("bank", bank).eq("orderType", orderType).eq("orderNumber", orderNumber).ge("ptkTime", from).le("ptkTime", to).query().orderBy("ptkTime, id");
	}

	public String getData() {
		return data;
	}

	public Timestamp getPtkTime() {
		return ptkTime;
	}

	public Integer getResult() {
		return result;
	}

	public Integer getId() {
		return id;
	}

	public BankSettings getBank() {
		return bank;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setPtkTime(Timestamp ptkTime) {
		this.ptkTime = ptkTime;
	}

	public Integer getAction() {
		return action;
	}

	public void setAction(Integer action) {
		this.action = action;
	}

	public void setResult(Integer result) {
		this.result = result;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public void setData(String data) {
		this.data = data;
	}

	/** The bank's PTK entries of the order with one of the actions within the time frame, oldest first. */
	public static List<PtkEntry> findByAction(BankSettings bank, String orderType, String orderNumber, Timestamp from, Timestamp to, int... actions) {
		// The int varargs are boxed into a list because the in condition takes a collection. With
		// actions 3 and 7, only rows whose action is 3 or 7 remain.
		List<Integer> actionList = new ArrayList<>();
		for (int action : actions) actionList.add(action);
		return DB.find(PtkEntry.class).where().eq("bank", bank).eq("orderType", orderType).eq("orderNumber", orderNumber)
				.ge("ptkTime", from).le("ptkTime", to).in("action", actionList).orderBy("ptkTime, id").findList();
	}
}

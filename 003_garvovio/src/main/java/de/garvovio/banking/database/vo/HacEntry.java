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
@Table(name = "hac_entry")
public class HacEntry {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private int action;
	private String additionalInformation;
	@ManyToOne
	private BankSettings bank;
	private String customerId;
	private String fileType;
	private String generalizedOrderType;
	private Timestamp hacTime;
	private String orderNumber;
	private String orderType;
	private String reason;
	private String userId;
	private String userRepresentation;

	public HacEntry() {
	}

	public static int countByFileType(BankSettings bank, String value, String value2, Timestamp date, Timestamp date2) {
		// IMPL-PENDING
		return 0;
	}

	public static int countByOrderType(BankSettings bank, String value, String value2, Timestamp date, Timestamp date2) {
		// IMPL-PENDING
		return 0;
	}

	public static int deleteAll(BankSettings bank) {
		return DB.find(HacEntry.class).where().eq("bank", bank).delete();
	}

	public static HacEntry findById(Integer id) {
		return DB.find(HacEntry.class, id);
	}

	public static List<HacEntry> findEntriesWithAdditionalInfoByFileType(BankSettings bank, String value, String value2, Timestamp date, Timestamp date2, Integer[] integers) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<HacEntry> findEntriesWithAdditionalInfoByOrderType(BankSettings bank, String value, String value2, Timestamp date, Timestamp date2, Integer[] integers) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static Query<HacEntry> queryByFileType(BankSettings bank, String value, String value2, String value3, Timestamp date, Timestamp date2) {
		// IMPL-PENDING
		return null;
	}

	public static Query<HacEntry> queryByFileTypeAndAction(BankSettings bank, String value, String value2, Integer id, String value3, Timestamp date, Timestamp date2) {
		// IMPL-PENDING
		return null;
	}

	public static Query<HacEntry> queryByOrderType(BankSettings bank, String value, String value2, String value3, Timestamp date, Timestamp date2) {
		// IMPL-PENDING
		return null;
	}

	public static Query<HacEntry> queryByOrderTypeAndAction(BankSettings bank, String value, String value2, Integer id, String value3, Timestamp date, Timestamp date2) {
		// IMPL-PENDING
		return null;
	}

	public int getAction() {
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

	public String getUserRepresentation() {
		return userRepresentation;
	}

	public Integer getId() {
		return id;
	}
}

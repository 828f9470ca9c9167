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
@Table(name = "order_type")
public class OrderType {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private BankSettings bank;
	private String description;
	private String fileFormat;
	private String generalizedOrderType;
	private String numSigRequired;
	private String orderFormat;
	private String orderType;
	private OrderType.TransferType transferType;

	public OrderType() {
	}

	public static Expression buildExpressionForOrderTypePermissions(User user, String value, String value2, String value3, String value4) {
		// IMPL-PENDING
		return null;
	}

	public static String buildRawExpressionForOrderTypePermissions(User user, String value, String value2, String value3, String value4) {
		// IMPL-PENDING
		return null;
	}

	public static int deleteAll(BankSettings bank) {
		return DB.find(OrderType.class).where().eq("bank", bank).delete();
	}

	public static List<OrderType> findFetchOrderTypesForBank(BankSettings bank) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static OrderType findOrderType(BankSettings bank, OrderType.TransferType transferType, String value, String value2) {
		// IMPL-PENDING
		return null;
	}

	public static List<OrderType> findSendOrderTypesForBank(BankSettings bank) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public BankSettings getBank() {
		return bank;
	}

	public String getDescription() {
		return description;
	}

	public String getFileFormat() {
		return fileFormat;
	}

	public String getGeneralizedOrderType() {
		return generalizedOrderType;
	}

	public String getOrderType() {
		return orderType;
	}

	public void save() {
		DB.save(this);
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public void setFileFormat(String value) {
		this.fileFormat = value;
	}

	public void setNumSigRequired(String value) {
		this.numSigRequired = value;
	}

	public void setOrderFormat(String value) {
		this.orderFormat = value;
	}

	public void setTransferType(OrderType.TransferType transferType) {
		this.transferType = transferType;
	}

	public Integer getId() {
		return id;
	}

	public String getNumSigRequired() {
		return numSigRequired;
	}

	public String getOrderFormat() {
		return orderFormat;
	}

	public OrderType.TransferType getTransferType() {
		return transferType;
	}

	public static enum TransferType {
		FETCH, SEND;
	}
}

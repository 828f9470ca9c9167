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
	private Integer numSigRequired;
	private String orderFormat;
	private String orderType;
	private OrderType.TransferType transferType;

	public OrderType() {
	}

	/**
	 * The condition that a row's bank and order type (or file type) is one the user may send, or null if
	 * the user may send nothing. The account is checked by the account permissions.
	 */
	public static Expression buildExpressionForOrderTypePermissions(User user, String bankProperty, String orderTypeProperty, String fileTypeProperty, String accountProperty) {
		Map<BankSettings, Set<String>> permitted = permittedOrderTypes(user);
		if (permitted.isEmpty()) return null;
		Expression result = null;
		for (Map.Entry<BankSettings, Set<String>> e : permitted.entrySet()) {
			List<String> types = new ArrayList<>(e.getValue());
			Expression bankExpr = Expr.and(Expr.eq(bankProperty, e.getKey()),
				Expr.or(Expr.in(orderTypeProperty, types), Expr.in(fileTypeProperty, types)));
			result = result == null ? bankExpr : Expr.or(result, bankExpr);
		}
		return result;
	}

	/**
	 * Like buildExpressionForOrderTypePermissions, as SQL on the given columns.
	 */
	public static String buildRawExpressionForOrderTypePermissions(User user, String bankColumn, String orderTypeColumn, String fileTypeColumn, String accountColumn) {
		Map<BankSettings, Set<String>> permitted = permittedOrderTypes(user);
		if (permitted.isEmpty()) return null;
		StringBuilder b = new StringBuilder();
		for (Map.Entry<BankSettings, Set<String>> e : permitted.entrySet()) {
			StringBuilder list = new StringBuilder();
			for (String type : e.getValue()) {
				if (list.length() > 0) list.append(", ");
				list.append('\'').append(type.replace("'", "''")).append('\'');
			}
			if (b.length() > 0) b.append(" or ");
			b.append('(').append(bankColumn).append(" = ").append(e.getKey().getBankId().intValue()).append(" and (")
				.append(orderTypeColumn).append(" in (").append(list).append(") or ")
				.append(fileTypeColumn).append(" in (").append(list).append(")))");
		}
		return b.toString();
	}

	public static int deleteAll(BankSettings bank) {
		return DB.find(OrderType.class).where().eq("bank", bank).delete();
	}

	public static List<OrderType> findFetchOrderTypesForBank(BankSettings bank) {
		return DB.find(OrderType.class).where().eq("bank", bank).eq("transferType", TransferType.FETCH).orderBy("orderType").findList();
	}

	public static OrderType findOrderType(BankSettings bank, OrderType.TransferType transferType, String orderType, String fileFormat) {
		ExpressionList<OrderType> where = DB.find(OrderType.class).where().eq("bank", bank).eq("transferType", transferType).eq("orderType", orderType);
		if (fileFormat == null) where.isNull("fileFormat");
		else where.eq("fileFormat", fileFormat);
		return where.setMaxRows(1).findOne();
	}

	public static List<OrderType> findSendOrderTypesForBank(BankSettings bank) {
		return DB.find(OrderType.class).where().eq("bank", bank).eq("transferType", TransferType.SEND).orderBy("orderType").findList();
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
		generalize();
	}

	/** The generalized order type is the file format (BTF service from H005 on) where there is one, else the order type. */
	private void generalize() {
		this.generalizedOrderType = fileFormat != null ? fileFormat : orderType;
	}

	public void setNumSigRequired(Integer value) {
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

	public Integer getNumSigRequired() {
		return numSigRequired;
	}

	public String getOrderFormat() {
		return orderFormat;
	}

	public OrderType.TransferType getTransferType() {
		return transferType;
	}

	/** Per bank, the order types and file formats the user's switched-on accesses may send. */
	private static Map<BankSettings, Set<String>> permittedOrderTypes(User user) {
		Map<BankSettings, Set<String>> result = new java.util.LinkedHashMap<>();
		for (UserPermission p : DB.find(UserPermission.class).where().eq("bankUser.user", user).eq("bankUser.deactivated", false)
				.eq("orderType.transferType", TransferType.SEND).findList()) {
			OrderType ot = p.getOrderType();
			Set<String> types = result.computeIfAbsent(ot.getBank(), b -> new java.util.LinkedHashSet<>());
			if (ot.getOrderType() != null) types.add(ot.getOrderType());
			if (ot.getFileFormat() != null) types.add(ot.getFileFormat());
		}
		return result;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
		generalize();
	}

	public static enum TransferType {
		FETCH, SEND;
	}
}

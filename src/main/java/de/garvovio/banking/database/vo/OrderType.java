/*
 * Stores the order types a bank offers, each with a transfer direction, formats, a description and
 * a required signature count, plus a generalized order type derived from the file format or the
 * order type. Static finders return a bank's fetch or send types or look up one type by bank,
 * direction, order type and file format. The permission builders read a user's send permissions
 * through permittedOrderTypes, merge them into one Grant per bank and account, and join the grants
 * into an OR of conditions. They return it either as an Ebean Expression or as a raw SQL string.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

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
	/**
	 * Never set directly: setOrderType and setFileFormat both recompute it from both fields, so
	 * call order does not matter. Order type "A" with no file format gives "A"; setFileFormat("B")
	 * then gives "B", and setFileFormat(null) gives "A" again.
	 */
	private String generalizedOrderType;
	private Integer numSigRequired;
	private String orderFormat;
	private String orderType;
	private OrderType.TransferType transferType;

	public OrderType() {
	}

	/**
	 * The condition that a row's bank, order type or file type, and account are covered by one of the
	 * user's send permissions, or null if the user may send nothing. An order type with a file format
	 * (the BTF service from H005 on) grants rows of that file type, one without grants rows of that
	 * order type; a permission bound to an account grants that account only.
	 */
	public static Expression buildExpressionForOrderTypePermissions(User user, String bankProperty, String orderTypeProperty, String fileTypeProperty, String accountProperty) {
		Expression result = null;
		for (Grant g : permittedOrderTypes(user)) {
			List<Expression> types = new ArrayList<>();
			if (!g.fileTypes.isEmpty()) types.add(Expr.in(fileTypeProperty, new ArrayList<>(g.fileTypes)));
			if (!g.orderTypes.isEmpty()) types.add(Expr.in(orderTypeProperty, new ArrayList<>(g.orderTypes)));
			// permittedOrderTypes drops grants with both sets empty, so types holds one or two
			// conditions and types.get(0) always exists; with two, either set matches.
			Expression e = Expr.and(Expr.eq(bankProperty, g.bank), types.size() == 1 ? types.get(0) : Expr.or(types.get(0), types.get(1)));
			// The account is compared by its id below the given relation path, e.g. account.id for
			// accountProperty "account".
			if (g.accountId != null) e = Expr.and(e, Expr.eq(accountProperty + ".id", g.accountId));
			result = result == null ? e : Expr.or(result, e);
		}
		return result;
	}

	/**
	 * Like buildExpressionForOrderTypePermissions, as SQL on the given columns.
	 */
	public static String buildRawExpressionForOrderTypePermissions(User user, String bankColumn, String orderTypeColumn, String fileTypeColumn, String accountColumn) {
		StringBuilder b = new StringBuilder();
		for (Grant g : permittedOrderTypes(user)) {
			if (b.length() > 0) b.append(" or ");
			// The bank is written as its numeric bank id, where the Expression variant compares
			// the entity.
			b.append('(').append(bankColumn).append(" = ").append(g.bank.getBankId().intValue()).append(" and (");
			if (!g.fileTypes.isEmpty()) b.append(fileTypeColumn).append(" in (").append(sqlList(g.fileTypes)).append(')');
			// " or " is needed only when both sets are filled; since a grant's sets are never both
			// empty, the inner parentheses never close on nothing. With columns b, o, f, a, bank
			// id 3, fileTypes {AB} and account 12, the grant yields (b = 3 and (f in ('AB')) and a
			// = 12).
			if (!g.fileTypes.isEmpty() && !g.orderTypes.isEmpty()) b.append(" or ");
			if (!g.orderTypes.isEmpty()) b.append(orderTypeColumn).append(" in (").append(sqlList(g.orderTypes)).append(')');
			b.append(')');
			if (g.accountId != null) b.append(" and ").append(accountColumn).append(" = ").append(g.accountId.intValue());
			b.append(')');
		}
		return b.length() == 0 ? null : b.toString();
	}

	private static String sqlList(Set<String> values) {
		StringBuilder list = new StringBuilder();
		for (String value : values) {
			if (list.length() > 0) list.append(", ");
			// Doubling each single quote keeps a value inside its literal: O'K becomes 'O''K'.
			// Entries come out in the set's insertion order, joined by comma and space.
			list.append('\'').append(value.replace("'", "''")).append('\'');
		}
		return list.toString();
	}

	public static int deleteAll(BankSettings bank) {
		return DB.find(OrderType.class).where().eq("bank", bank).delete();
	}

	public static List<OrderType> findFetchOrderTypesForBank(BankSettings bank) {
		return DB.find(OrderType.class).where().eq("bank", bank).eq("transferType", TransferType.FETCH).orderBy("orderType").findList();
	}

	public static OrderType findOrderType(BankSettings bank, OrderType.TransferType transferType, String orderType, String fileFormat) {
		ExpressionList<OrderType> where = DB.find(OrderType.class).where().eq("bank", bank).eq("transferType", transferType).eq("orderType", orderType);
		// With a null file format only rows without one match, so a type with a file format and a
		// plain type with the same order type stay apart.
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

	/** What the send permissions of one bank and account (null: every account) grant. */
	private static final class Grant {
		final BankSettings bank;
		final Integer accountId;
		final Set<String> fileTypes = new java.util.LinkedHashSet<>();
		final Set<String> orderTypes = new java.util.LinkedHashSet<>();

		Grant(BankSettings bank, Integer accountId) {
			this.bank = bank;
			this.accountId = accountId;
		}
	}

	/** The send permissions of the user's switched-on accesses, by bank and account. */
	private static Collection<Grant> permittedOrderTypes(User user) {
		// Keys are [bankId, accountId] lists, which compare element by element, so permissions for
		// the same bank and account merge into one Grant; a null account id is its own key. The
		// LinkedHashMap keeps first-seen order for the built conditions.
		Map<List<Integer>, Grant> result = new java.util.LinkedHashMap<>();
		// Only permissions of bank users that are not deactivated, on SEND order types, count.
		for (UserPermission p : DB.find(UserPermission.class).where().eq("bankUser.user", user).eq("bankUser.deactivated", false)
				.eq("orderType.transferType", TransferType.SEND).findList()) {
			OrderType ot = p.getOrderType();
			Account account = p.getAccountPermission() != null ? p.getAccountPermission().getAccount() : null;
			Integer accountId = account != null ? account.getId() : null;
			Grant g = result.computeIfAbsent(java.util.Arrays.asList(ot.getBank().getBankId(), accountId), k -> new Grant(ot.getBank(), accountId));
			// An order type with a file format adds only that file format, even when it also has
			// an order type.
			if (ot.getFileFormat() != null) g.fileTypes.add(ot.getFileFormat());
			else if (ot.getOrderType() != null) g.orderTypes.add(ot.getOrderType());
		}
		// Removing through the values view drops the map entries, so grants from order types with
		// neither field set never reach the builders.
		result.values().removeIf(g -> g.fileTypes.isEmpty() && g.orderTypes.isEmpty());
		return result.values();
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
		generalize();
	}

	public static enum TransferType {
		FETCH, SEND;
	}
}

/*
 * Stores one permission of a bank user for an order type, optionally bound to an account
 * permission, an authorisation level and a maximum amount with its currency. The static helpers
 * query through DB: by user, by send transfer type, by exact match of every condition, or by a
 * code that may match the order type, file format or generalised order type.
 * deleteUnknownUserPermissions deletes the user's rows that are not in a reconciled list. grant
 * adds a SINGLE-level permission only when the user has none for that order type.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.ExpressionList;
import io.ebean.Query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "user_permission")
public class UserPermission {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private AccountPermission accountPermission;
	/**
	 * May be null; the exact-match lookup treats null as a value of its own and matches it with IS
	 * NULL.
	 */
	private UserPermission.AuthorizationLevel authLevel;
	@ManyToOne
	private BankUser bankUser;
	private BigDecimal maxAmount;
	private String maxAmountCurrency;
	@ManyToOne
	private OrderType orderType;

	public UserPermission() {
	}

	public static int deleteAll(BankSettings bank) {
		return DB.find(UserPermission.class).where().eq("bankUser.bank", bank).delete();
	}

	/**
	 * Deletes the access's permissions that are not in the list (those the bank no longer grants).
	 */
	public static int deleteUnknownUserPermissions(BankUser bankUser, List<UserPermission> known) {
		// Only saved permissions carry an id, so entries with a null id protect no row from
		// deletion.
		List<Integer> keep = new ArrayList<>();
		for (UserPermission p : known) {
			if (p.getId() != null) keep.add(p.getId());
		}
		ExpressionList<UserPermission> where = DB.find(UserPermission.class).where().eq("bankUser", bankUser);
		// With no ids to keep, notIn is left out and the query deletes every permission of the
		// user. For example, a list holding only unsaved permissions removes all of the user's
		// rows.
		if (!keep.isEmpty()) {
			where.notIn("id", keep);
		}
		return where.delete();
	}

	public static Query<UserPermission> findByBankUser(BankUser bankUser) {
		return DB.find(UserPermission.class).where().eq("bankUser", bankUser).query();
	}

	/** The access's permissions for order types it may send. */
	public static Query<UserPermission> findSendPermissionsForBankUser(BankUser bankUser) {
		return DB.find(UserPermission.class).where().eq("bankUser", bankUser)
				.eq("orderType.transferType", OrderType.TransferType.SEND).query();
	}

	/**
	 * The access's permissions equal to the given one: same order type, account (null: none),
	 * authorisation level and maximum amount.
	 */
	public static List<UserPermission> findUserPermission(BankUser bankUser, OrderType orderType, Account account,
			UserPermission.AuthorizationLevel authorizationLevel, BigDecimal maxAmount) {
		// Each optional argument becomes IS NULL when it is null rather than being dropped, so a
		// null argument matches only rows without that value. For example, maxAmount null finds
		// only permissions with no limit.
		ExpressionList<UserPermission> where = DB.find(UserPermission.class).where().eq("bankUser", bankUser).eq("orderType", orderType);
		if (account == null) where.isNull("accountPermission");
		else where.eq("accountPermission.account", account);
		if (authorizationLevel == null) where.isNull("authLevel");
		else where.eq("authLevel", authorizationLevel);
		if (maxAmount == null) where.isNull("maxAmount");
		else where.eq("maxAmount", maxAmount);
		return where.findList();
	}

	/**
	 * The access's permissions for the order type, given as order type, file format or generalised
	 * order type.
	 */
	public static List<UserPermission> findUserPermission(BankUser bankUser, OrderType.TransferType transferType, String orderType) {
		// The nested or holds when any one of three columns (order type, file format, generalised
		// order type) equals the code. The user and transfer type must still match.
		return DB.find(UserPermission.class).where().eq("bankUser", bankUser).eq("orderType.transferType", transferType)
				.or(Expr.or(Expr.eq("orderType.orderType", orderType), Expr.eq("orderType.fileFormat", orderType)),
						Expr.eq("orderType.generalizedOrderType", orderType))
				.findList();
	}

	/**
	 * Counts rows whose file format equals the argument and returns true when there is at least
	 * one.
	 */
	public static boolean hasPermissionForFileFormat(BankUser bankUser, OrderType.TransferType transferType, String fileFormat) {
		return DB.find(UserPermission.class).where().eq("bankUser", bankUser).eq("orderType.transferType", transferType)
				.eq("orderType.fileFormat", fileFormat).findCount() > 0;
	}

	/**
	 * Same as the file-format check, but compares only the order type column.
	 */
	public static boolean hasPermissionForOrderType(BankUser bankUser, OrderType.TransferType transferType, String orderType) {
		return DB.find(UserPermission.class).where().eq("bankUser", bankUser).eq("orderType.transferType", transferType)
				.eq("orderType.orderType", orderType).findCount() > 0;
	}

	/**
	 * Gives the access a permission for the order type unless it has one.
	 */
	static void grant(BankUser bankUser, OrderType orderType) {
		// The existence check ignores account, level and amount, so any permission for the order
		// type, whatever its limits, keeps the method from adding another.
		if (DB.find(UserPermission.class).where().eq("bankUser", bankUser).eq("orderType", orderType).findCount() == 0) {
			UserPermission permission = new UserPermission();
			permission.setBankUser(bankUser);
			permission.setOrderType(orderType);
			// A new grant gets SINGLE level and no account permission or maximum amount.
			permission.setAuthLevel(AuthorizationLevel.SINGLE);
			DB.save(permission);
		}
	}

	public AccountPermission getAccountPermission() {
		return accountPermission;
	}

	public UserPermission.AuthorizationLevel getAuthLevel() {
		return authLevel;
	}

	public OrderType getOrderType() {
		return orderType;
	}

	public void save() {
		DB.save(this);
	}

	public void setAccountPermission(AccountPermission accountPermission) {
		this.accountPermission = accountPermission;
	}

	public void setAuthLevel(UserPermission.AuthorizationLevel authorizationLevel) {
		this.authLevel = authorizationLevel;
	}

	public void setBankUser(BankUser bankUser) {
		this.bankUser = bankUser;
	}

	public void setMaxAmount(BigDecimal bigDecimal) {
		this.maxAmount = bigDecimal;
	}

	public void setMaxAmountCurrency(String value) {
		this.maxAmountCurrency = value;
	}

	public void setOrderType(OrderType orderType) {
		this.orderType = orderType;
	}

	public Integer getId() {
		return id;
	}

	public BankUser getBankUser() {
		return bankUser;
	}

	public BigDecimal getMaxAmount() {
		return maxAmount;
	}

	public String getMaxAmountCurrency() {
		return maxAmountCurrency;
	}

	public static enum AuthorizationLevel {
		SINGLE, SECOND, TRANSPORT, FIRST;
	}
}

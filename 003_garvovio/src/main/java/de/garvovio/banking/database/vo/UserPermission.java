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
@Table(name = "user_permission")
public class UserPermission {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private AccountPermission accountPermission;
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
		// IMPL-PENDING
		return 0;
	}

	public static int deleteUnknownUserPermissions(BankUser bankUser, List<UserPermission> list) {
		// IMPL-PENDING
		return 0;
	}

	public static Query<UserPermission> findByBankUser(BankUser bankUser) {
		return DB.find(UserPermission.class).where().eq("bankUser", bankUser).query();
	}

	public static Query<UserPermission> findSendPermissionsForBankUser(BankUser bankUser) {
		// IMPL-PENDING
		return null;
	}

	public static Collection<? extends UserPermission> findUserPermission(BankUser bankUser, OrderType orderType, Account account, UserPermission.AuthorizationLevel authorizationLevel, BigDecimal bigDecimal) {
		// IMPL-PENDING
		return null;
	}

	public static boolean hasPermissionForFileFormat(BankUser bankUser, OrderType.TransferType transferType, String value) {
		// IMPL-PENDING
		return false;
	}

	public static boolean hasPermissionForOrderType(BankUser bankUser, OrderType.TransferType transferType, String value) {
		// IMPL-PENDING
		return false;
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

/*
 * Stores periodic payment orders in the pmt_periodic table and provides static queries, bulk
 * updates, counts, sums and deletes over them. Several listing methods start from getDefaultQuery.
 * It limits rows to a folder, can drop salary payments, and always drops rows whose version is
 * HISTORIC. It then limits them by the user's order-type and account permissions or by the user's
 * bank assignments, and sumAmount repeats these filters as native SQL over column names. One
 * fileType column holds either a plain file type or a value matching the BTF service pattern, and
 * separate getters split the two. Property access runs through intercepting accessors keyed by
 * indexes 10 to 30, after the inherited indexes 0 to 9, and _ebean_props must keep that same
 * order.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;
import de.garvovio.iban.IbanUtil;
import de.garvovio.validation.RegularExpressions;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;
import io.ebean.SqlQuery;
import io.ebean.SqlRow;
import io.ebean.Transaction;
import io.ebean.Update;
import io.ebean.annotation.Index;
import io.ebean.bean.EntityBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * periodic payment
 *
 */
@Entity
@Table(name = "pmt_periodic")
public class PeriodicPayment extends HistoryLog implements EntityBean {

	/**
	 * Declared non-optional, so the isNull("bank") restriction used in getDefaultQuery matches no
	 * stored row and serves as an empty result; bulk statements bind this relation by getBankId().
	 */
	@ManyToOne(optional = false)
	private BankSettings bank;

	/**
	 * deleteAll(Account) binds this relation by the account id. getOrderTypeOrBtf reads the
	 * protocol version through this account's bank, not through the bank field.
	 */
	@ManyToOne
	private Account account;

	/**
	 * updateFileTypeAndOrderType selects rows by this value together with the bank.
	 */
	private PaymentTransferType.PmtType pmtType;

	/**
	 * Indexed column of at most three characters. The order-type permission filter reads it, and
	 * getOrderTypeOrBtf returns it for lower protocol versions.
	 */
	@Column(length = 3)
	@Index(name = "ix_pmt_periodic_order_type")
	private String orderType;

	/**
	 * Holds either a plain file type or a BTF value; a value matching
	 * RegularExpressions.BTF_SERVICE_PATTERN counts as the BTF, so read it through getFileType,
	 * getBTF or getFileTypeOrBTF.
	 */
	@Column(length = 50)
	@Index(name = "ix_pmt_periodic_file_type")
	private String fileType;

	/**
	 * Nullable; isCredit reads null as false, and getRecipientWithAccountNumber uses the flag to
	 * decide whether SEPA recipients are searched.
	 */
	@Column(name = "is_credit")
	private Boolean credit;

	/**
	 * Nullable; isUrgent reads null as false.
	 */
	@Column(name = "is_urgent")
	private Boolean urgent;

	@Column(length = 70)
	private String originator;

	/**
	 * Recipient name, also the lookup key for the stored-recipient search in
	 * getRecipientWithAccountNumber.
	 */
	@Column(length = 70)
	private String recipient;


	/**
	 * Up to 38 digits with three decimals; sumAmount adds this column per currency.
	 */
	@Column(precision = 38, scale = 3)
	private BigDecimal amount;

	/**
	 * At most three characters; countByCurrency and sumAmount filter on it by exact match.
	 */
	@Column(length = 3)
	private String amountCurrency;

	/**
	 * setPurpose truncates input to this 140-character limit before storing.
	 */
	@Column(length = 140)
	private String purpose;

	/**
	 * Stored in column exec_ival and declared not null, so an interval has to be set before the
	 * row is written.
	 */
	@Column(name = "exec_ival", nullable = false)
	private ExecutionInterval executionInterval;

	/**
	 * These four dates are only stored and returned here; nothing in this class derives one from
	 * another.
	 */
	private java.sql.Date firstExecutionDate;
	private java.sql.Date lastExecutionDate;
	private java.sql.Date previousExecutionDate;
	private java.sql.Date nextExecutionDate;

	/**
	 * Binary payload mapped as a large object.
	 */
	@Lob
	private byte[] paymentData;

	@Column(length = 150)
	private String genericPurpose;

	/**
	 * Optional; a null folder is what PaymentFolder.NULL_FOLDER selects in getDefaultQuery and
	 * sumAmount.
	 */
	@ManyToOne
	private PaymentFolder folder;

	/**
	 * salary payment
	 */
	private Boolean salaryPayment;

	/**
	 * {@inheritDoc}
	 *
	 * <b>Note:</b> this method is a no-op.
	 */
	@Override
	public void confirm(User user, Integer id, Integer businessId) {}

	/**
	 * {@inheritDoc}
	 *
	 * <b>Note:</b> this method is a no-op.
	 */
	@Override
	public void discard(User user, Integer id, Integer businessId) {}

	/**
	 * Looks up the row with this instance's id; an instance without an id yields null.
	 */
	@Override
	public HistoryLog findOriginalEntry() {
		if(this.getId() != null) {
			return DB.find(PeriodicPayment.class, this.getId());
		}
		return null;
	}

	@Override
	public HistoryLog findHistoricEntry() {
		// not supported
		return null;
	}

	/**
	 * Builds, without running, a query over the rows of one business record. These are the rows
	 * sharing this payment's businessId, or only this row when businessId is null. Only rows
	 * created after MIGRATION_DATE are kept, newest first, so callers can page or count before
	 * executing.
	 */
	public Query<PeriodicPayment> findHistoricEntries() {
		ExpressionList<PeriodicPayment> expr;
		if (this._ebean_get_businessId() != null) {
			expr = DB.find(PeriodicPayment.class).where().eq("businessId", this._ebean_get_businessId());
		}
		else {
			// there are no historic entries
			expr = DB.find(PeriodicPayment.class).where().eq("id", this.getId());
		}
		expr.where().gt("created", MIGRATION_DATE);
		expr.orderBy().desc("created");
		return expr.query();
	}

	/**
	 * Returns null when no row has the id; changeHistoricPaymentsInFolder passes a businessId
	 * here, using it as the id of the current entry.
	 */
	public static PeriodicPayment findById(Integer id) {
		return DB.find(PeriodicPayment.class).where().eq("id", id).findOne();
	}

	/**
	 * No version filter, so historic copies are counted too.
	 */
	public static int countByAccount(Account account) {
		return DB.find(PeriodicPayment.class).where().eq("account", account).findCount();
	}

	/**
	 * Unlike countByAccount, rows whose version is HISTORIC are excluded, so only current entries
	 * in the folder count.
	 */
	public static int getTotalPeriodicPaymentsCount(PaymentFolder folder) {
		return DB.find(PeriodicPayment.class).where().eq("folder", folder).where().ne("version", Version.HISTORIC).findCount();
	}

	/**
	 * Gives each historic copy in the folder the folder of its current entry, found by using
	 * businessId as that entry's id; when no such entry exists the copy's folder is cleared.
	 * Example: a historic copy with businessId 12 takes the folder of payment 12. Each copy is
	 * saved on its own, with no transaction opened here.
	 */
	public static void changeHistoricPaymentsInFolder(PaymentFolder folder) {
		List<PeriodicPayment> historicPayments = DB.find(PeriodicPayment.class).where().eq("folder", folder).where().eq("version", Version.HISTORIC).findList();
		for (PeriodicPayment historicPayment : historicPayments) {
			PeriodicPayment original = findById(historicPayment.getBusinessId());
			if (original != null) {
				historicPayment.setFolder(original.getFolder());
			}
			else {
				historicPayment.setFolder(null);
			}
			DB.save(historicPayment);
		}
	}

	/**
	 * Bulk delete of every row of the account in one statement, historic copies included, with no
	 * call to delete(user) per bean as deletePayments makes; returns the number of rows removed.
	 */
	public static int deleteAll(Account account) {
		Update<PeriodicPayment> delete = DB.createUpdate(PeriodicPayment.class, "DELETE FROM PeriodicPayment WHERE account=:account");
		delete.setParameter("account", account.getId());
		return delete.execute();
	}

	/**
	 * Clears the folder on every row that points at it, in one statement, and returns the number
	 * of changed rows.
	 */
	public static int removeFolderReferences(PaymentFolder folder) {
		Update<PeriodicPayment> update = DB.createUpdate(PeriodicPayment.class, "UPDATE PeriodicPayment SET folder = null WHERE folder=:folder");
		update.setParameter("folder", folder.getId());
		return update.execute();
	}

	/**
	 * Counts every row of the bank, with no version filter.
	 */
	public static int getNumberOfPeriodicPayments(BankSettings bank) {
		return DB.find(PeriodicPayment.class).where().eq("bank", bank).findCount();
	}

	/**
	 * Same bulk delete as deleteAll(Account), keyed by the bank id.
	 */
	public static int deleteAll(BankSettings bank) {
		Update<PeriodicPayment> delete = DB.createUpdate(PeriodicPayment.class, "DELETE FROM PeriodicPayment WHERE bank=:bank");
		delete.setParameter("bank", bank.getBankId());
		return delete.execute();
	}

	/**
	 * Rewrites fileType and orderType on every row of this bank with the given transfer type;
	 * parameters p1 to p4 bind in that order, and the result is the number of rows updated.
	 */
	public static int updateFileTypeAndOrderType(BankSettings bank, PaymentTransferType.PmtType pmtType, String fileType, String orderType) {
		Update<PeriodicPayment> update = DB.createUpdate(PeriodicPayment.class, "UPDATE PeriodicPayment SET fileType =:p1, orderType =:p2 WHERE pmtType =:p3 AND bank =:p4");
		update.setParameter("p1", fileType);
		update.setParameter("p2", orderType);
		update.setParameter("p3", pmtType);
		update.setParameter("p4", bank.getBankId());
		return update.execute();
	}

	/**
	 * Passes a null folder, so no folder filter is applied.
	 */
	public static Query<PeriodicPayment> getDefaultQuery(User user, boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
		return getDefaultQuery(user, null, onlyPaymentsWithPermission, excludeSalaries);
	}

	/**
	 * Count of the rows getDefaultQuery selects.
	 */
	public static int getPeriodicPaymentsCount(User user, PaymentFolder folder, boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
		return getDefaultQuery(user, folder, onlyPaymentsWithPermission, excludeSalaries).findCount();
	}

	/**
	 * Builds the shared listing query, ordered by account. A folder with an id restricts rows to
	 * that folder, NULL_FOLDER selects rows without a folder, and any other folder value, null
	 * included, leaves folder unfiltered. With the permission flag set, a row passes on a manual
	 * account or when it passes both the order-type and the account filter. Without the flag, rows
	 * are limited to the user's banks.
	 */
	@SuppressWarnings("deprecation")
	public static Query<PeriodicPayment> getDefaultQuery(User user, PaymentFolder folder, boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
		Query<PeriodicPayment> query = DB.find(PeriodicPayment.class).orderBy("account");
		if (folder != null && folder.getId() != null) {
			query.where().eq("folder", folder);
		} else if (PaymentFolder.NULL_FOLDER.equals(folder)) {
			query.where().isNull("folder");
		}

		if (excludeSalaries) {
			// A null salary flag counts as not a salary payment, so null and false both pass.
			query.where().or(Expr.isNull("salaryPayment"), Expr.eq("salaryPayment", false));
		}

		query.where().ne("version", Version.HISTORIC);

		// build a list of banks the user has permission for
		List<BankSettings> banksList = new ArrayList<BankSettings>();
		// This list is read only in the else branch below, where it limits rows to the user's
		// banks.
		List<BankUser> bankUsers = BankUser.findBanksForUser(user);
		for (BankUser bankUser : bankUsers) {
			banksList.add(bankUser.getBank());
		}

		if (onlyPaymentsWithPermission) {

			Expression orderTypeFilter = OrderType.buildExpressionForOrderTypePermissions(user, "bank", "orderType", "fileType", "account");
			// A null filter means no matching order-type permission. The returned query keeps its
			// earlier restrictions and adds bank is null, which matches nothing because bank is
			// non-optional.
			if (orderTypeFilter == null) {
				return query.where(Expr.isNull("bank"));
			}

			Expression accountFilter = Account.buildExpressionForAccountPermissions(user, "account");
			// Same empty-result fallback when no account permission exists.
			if (accountFilter == null) {
				return query.where(Expr.isNull("bank"));
			}

			Expression manualAccounts = Account.buildExpressionForManualAccountPermissions(user, "account");

			// Manual-account permission alone lets a row pass; otherwise both the order-type and
			// the account permission must hold.
			query.where().or(manualAccounts, Expr.and(orderTypeFilter, accountFilter));
		} else {

			// No bank assignment gives the empty query, one bank uses eq and several use in.
			// Example: assignments to banks 3 and 7 give bank in (3, 7).
			if (banksList.size() == 0) {
				return query.where(Expr.isNull("bank"));
			} else if (banksList.size() == 1) {
				query.where().eq("bank", banksList.get(0));
			} else {
				query.where().in("bank", banksList);
			}
		}

		return query;
	}

	/**
	 * Takes name, credit flag and originator account from the payment itself.
	 */
	public static String getRecipientWithAccountNumber(PeriodicPayment payment, boolean showRecipientWithAccountNumber, boolean useMandates) {
		return getRecipientWithAccountNumber(payment.getRecipient(), payment.isCredit(), payment.getAccount(), showRecipientWithAccountNumber, useMandates);
	}

	/**
	 * When the display flag is set and the name lookup returns exactly one recipient with an
	 * account number, appends that number formatted by IbanUtil.formatIfIBAN in parentheses.
	 * Otherwise it returns the name unchanged. Example: for name Supplier, a single match gives
	 * "Supplier (" + formatted number + ")", while none or two give "Supplier". With the flag set,
	 * originatorAccount and its bank must be non-null, since the tenant is read from them.
	 */
	public static String getRecipientWithAccountNumber(String recipientName, boolean isCredit, Account originatorAccount, boolean showRecipientWithAccountNumber, boolean useMandates) {
		if (showRecipientWithAccountNumber) {
			Tenant tenant = originatorAccount.getBank().getTenant();
			List<PaymentType> paymentTypes = new ArrayList<PaymentType>();
			paymentTypes.add(PaymentType.MANDATE); // always check for mandate
			if (isCredit || !useMandates) {
				paymentTypes.add(PaymentType.SEPA); // only check for SEPA if it is no debit or if user can't use mandates
			}
			List<PaymentRecipient> paymentRecipients = PaymentRecipient.findRecipientByName(paymentTypes, recipientName, tenant);
			// A null result list is treated like no match.
			if(paymentRecipients != null) {
				int n = paymentRecipients.size();
				if (n == 1) {
					String accNumber = paymentRecipients.get(0).getAccountNumber();
					if (accNumber != null) {
						return recipientName + " (" + IbanUtil.formatIfIBAN(accNumber) + ")";
					}
				}
			}
		}
		return recipientName;
	}

	/**
	 * Deletes each payment through its own delete(user) inside one transaction and commits once
	 * after the loop. If any delete throws, try-with-resources closes the transaction uncommitted,
	 * which Ebean rolls back, so earlier deletes in the loop are undone as well.
	 */
	public static void deletePayments(User user, Collection<PeriodicPayment> payments) {
		try(Transaction t = DB.beginTransaction()) {
			for (PeriodicPayment payment : payments) {
				payment.delete(user);
			}
			t.commit();
		}
	}

	/**
	 * The getDefaultQuery count without a folder filter, narrowed to one currency.
	 */
	public static int countByCurrency(User user, String currency, boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
		return getDefaultQuery(user, onlyPaymentsWithPermission, excludeSalaries).where(Expr.eq("amountCurrency", currency)).findCount();
	}

	/**
	 * Same currency count, with the folder filter of getDefaultQuery.
	 */
	public static int countByCurrency(User user, PaymentFolder folder, String currency, boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
		return getDefaultQuery(user, folder, onlyPaymentsWithPermission, excludeSalaries).where(Expr.eq("amountCurrency", currency)).findCount();
	}


	/**
	 * Passes a null folder, so no folder filter is applied.
	 */
	public static BigDecimal sumAmount(User user, String currency, boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
		return sumAmount(user, null, currency, onlyPaymentsWithPermission, excludeSalaries);
	}

	/**
	 * Native SQL form of getDefaultQuery's filters that sums amount for one currency, using column
	 * names instead of property names. It returns BigDecimal.ZERO without querying when a
	 * permission clause is missing or the user has no bank. A SQL sum over no matching rows is
	 * NULL, so the result can also be null; callers must handle both zero and null.
	 */
	public static BigDecimal sumAmount(User user, PaymentFolder folder, String currency, boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
		StringBuilder queryBuilder = new StringBuilder("select sum(amount) as total_amount from pmt_periodic where amount_currency = :currency");
		if (folder != null && folder.getId() != null) {
			// The folder id, an Integer, is appended straight into the SQL text; currency and the
			// other values are bound as parameters.
			queryBuilder.append(" and folder_id = ").append(folder.getId());
		} else if (PaymentFolder.NULL_FOLDER.equals(folder)) {
			queryBuilder.append(" and folder_id is null");
		}

		if (excludeSalaries) {
			// param1 is bound to false further down only when this clause was added.
			queryBuilder.append(" and (salary_payment is null or salary_payment = :param1)");
		}

		// Historic copies are left out, as in getDefaultQuery.
		queryBuilder.append(" and version <> :historic");

		if (onlyPaymentsWithPermission) {

			// The raw permission helpers receive this table's column names bank_id, order_type,
			// file_type and account_id so their clauses fit the statement.
			String whereClause = OrderType.buildRawExpressionForOrderTypePermissions(user, "bank_id", "order_type", "file_type", "account_id");
			if (whereClause == null) {
				// Without an order-type permission the sum is zero and no query runs.
				return BigDecimal.ZERO;
			}
			queryBuilder.append(" and (").append(whereClause).append(')');

			whereClause = Account.buildRawExpressionForAccountPermission(user, "bank_id", "account_id");
			if (whereClause == null) {
				return BigDecimal.ZERO;
			}
			// Both clauses are joined with AND, so a row must satisfy the order-type clause and
			// the account clause.
			queryBuilder.append(" and ").append(whereClause);

		} else {

			List<BankUser> bankUsers = BankUser.findBanksForUser(user);
			// If the user has no bank assignment, the user sees nothing and the sum is zero.
			if (bankUsers.size() == 0) {
				return BigDecimal.ZERO;
			} else if (bankUsers.size() == 1) {
				queryBuilder.append(" and bank_id = ").append(bankUsers.get(0).getBank().getBankId());
			} else {
				// Bank ids are appended as text. Example: banks 3 and 7 add " and bank_id in (3,
				// 7)".
				queryBuilder.append(" and bank_id in (");
				for (int i=0; i<bankUsers.size(); i++) {
					if (i > 0) {
						queryBuilder.append(", ");
					}
					queryBuilder.append(bankUsers.get(i).getBank().getBankId());
				}
				queryBuilder.append(')');
			}
		}

		SqlQuery query = DB.createSqlQuery(queryBuilder.toString());
		query.setParameter("currency", currency);
		// Version is compared by enum ordinal, so reordering the Version constants would change
		// which value this filter excludes.
		query.setParameter("historic", Version.HISTORIC.ordinal());
		if (excludeSalaries) {
			query.setParameter("param1", Boolean.FALSE);
		}
		// A sum without GROUP BY yields one row; its total_amount is null when no row matched.
		SqlRow row = query.findOne();
		if (row == null) {
			return null;
		}
		return row.getBigDecimal("total_amount");
	}

	/**
	 * Collects the ids of all rows getDefaultQuery selects by streaming them through findEach,
	 * then hands the whole id list to EbeanHelper.deleteById.
	 */
	public static void deleteByFolder(User user, PaymentFolder folder, boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
		Query<PeriodicPayment> query = getDefaultQuery(user, folder, onlyPaymentsWithPermission, excludeSalaries);

		final List<Integer> idsToDelete = new ArrayList<Integer>();
		query.findEach(bean -> idsToDelete.add(bean.getId()));

		EbeanHelper.deleteById(PeriodicPayment.class, idsToDelete);
	}
	/**
	 * Execution interval of a periodic payment. Each constant carries a short code: M with a month
	 * count, U with a month count for the last-day variants, and W with a week count. valueByCode
	 * finds a constant by linear search and returns null for an unknown or null code. Example:
	 * "M3" gives THREE_MONTHS and "M4" gives null.
	 */
	public enum ExecutionInterval {
		/** monthly */	MONTHLY("M1"),
		/** every 2nd month */	TWO_MONTHS("M2"),
		/** every 3rd month */	THREE_MONTHS("M3"),
		/** every 6th month */	SIX_MONTHS("M6"),
		/** yearly */	YEAR("M12"),
		/** last day of month */	MONTH_ULTIMO("U1"),
		/** last day of quarter */	QUARTER_ULTIMO("U3"),
		/** last day of year */	YEAR_ULTIMO("U12"),
		/** weekly */	WEEKLY("W1"),
		/** every 2nd week */	TWO_WEEKS("W2");

    	private final String code;
    	private ExecutionInterval(String code) {
    		this.code = code;
    	}
    	public String getCode() {
    		return code;
    	}

    	public static ExecutionInterval valueByCode (String code) {
    		for (ExecutionInterval e : ExecutionInterval.values()) {
    			if (e.getCode().equals(code)) {
    				return e;
    			}
    		}
    		return null;
    	}
    }


	public BankSettings getBank() {
		return _ebean_get_bank();
	}
	public void setBank(BankSettings bank) {
		_ebean_set_bank(bank);
	}
	public Account getAccount() {
		return _ebean_get_account();
	}
	public void setAccount(Account account) {
		_ebean_set_account(account);
	}
	public PaymentTransferType.PmtType getPmtType() {
		return _ebean_get_pmtType();
	}
	public void setPmtType(PaymentTransferType.PmtType pmtType) {
		_ebean_set_pmtType(pmtType);
	}

	public String getOrderType() {
		return _ebean_get_orderType();
	}

	/**
	 * Prefers a non-BTF file type and falls back to the order type. Because getFileType already
	 * returns null for BTF values, a BTF stored in fileType also leads to the order type.
	 */
	public String getOrderTypeOrFileType () {
		if (getFileType() != null &&
				!RegularExpressions.BTF_SERVICE_PATTERN.matches(getFileType())) {
			return getFileType();
		} else {
			return getOrderType();
		}
	}

	public void setOrderType(String orderType) {
		_ebean_set_orderType(orderType);
	}
	/**
	 * Hides BTF values: returns null when the stored value matches BTF_SERVICE_PATTERN, otherwise
	 * the stored value, which may itself be null.
	 */
	public String getFileType() {
		if (_ebean_get_fileType() != null && RegularExpressions.BTF_SERVICE_PATTERN.matches(_ebean_get_fileType())) {
			return null;
		} else {
			return _ebean_get_fileType();
		}
	}

	/**
	 * Raw column value, whether a file type or a BTF.
	 */
	public String getFileTypeOrBTF() {
		return _ebean_get_fileType();
	}

	/**
	 * Opposite of getFileType: returns the stored value only when it matches the BTF pattern, else
	 * null.
	 */
	public String getBTF() {
		if (_ebean_get_fileType() != null && RegularExpressions.BTF_SERVICE_PATTERN.matches(_ebean_get_fileType())) {
			return _ebean_get_fileType();
		} else {
			return null;
		}
	}

	/**
	 * Chooses by the digit at index 3 of the account's bank protocol version. A digit of 5 or more
	 * returns getBTF, which is null when fileType holds no BTF, and a lower digit returns the
	 * order type. A non-digit there, or a null account, bank or version, also falls back to the
	 * order type. Example: a version whose fourth character is 4 returns orderType.
	 */
	public String getOrderTypeOrBtf () {
		try {
			int h00Version = Integer.parseInt(_ebean_get_account().getBank().getProtocolVersion().substring(3, 4));
			if (h00Version >= 5) {
				return getBTF();
			} else {
				return _ebean_get_orderType();
			}
		} catch (NumberFormatException | NullPointerException e) {
			return _ebean_get_orderType();
		}
	}

	/**
	 * Accepts either kind of value; the getters above tell them apart by pattern.
	 */
	public void setFileType(String fileType) {
		_ebean_set_fileType(fileType);
	}
	/**
	 * A null stored flag reads as false.
	 */
	public boolean isCredit() {
		if(_ebean_get_credit() == null) {
			return false;
		}
		return _ebean_get_credit();
	}
	/**
	 * Always stores a non-null flag; null only appears on rows loaded with a null column.
	 */
	public void setCredit(boolean isCredit) {
		_ebean_set_credit(isCredit);
	}
	/**
	 * Declared Boolean but never returns null.
	 */
	public Boolean isUrgent() {
		if (_ebean_get_urgent() == null) {
			return false;
		}
		return _ebean_get_urgent();
	}
	public void setUrgent(boolean isUrgent) {
		_ebean_set_urgent(isUrgent);
	}
	public String getOriginator() {
		return _ebean_get_originator();
	}
	public void setOriginator(String originator) {
		_ebean_set_originator(originator);
	}
	public String getRecipient() {
		return _ebean_get_recipient();
	}
	public void setRecipient(String recipient) {
		_ebean_set_recipient(recipient);
	}
	public BigDecimal getAmount() {
		return _ebean_get_amount();
	}
	public void setAmount(BigDecimal amount) {
		_ebean_set_amount(amount);
	}
	public String getAmountCurrency() {
		return _ebean_get_amountCurrency();
	}
	public void setAmountCurrency(String amountCurrency) {
		_ebean_set_amountCurrency(amountCurrency);
	}

	public String getPurpose() {
		return _ebean_get_purpose();
	}

	/**
	 * Truncates to the column's 140 characters, so a 150-character purpose keeps its first 140;
	 * null is stored as is.
	 */
	public void setPurpose(String purpose) {
		if(purpose != null && purpose.length() > 140) {
			_ebean_set_purpose(purpose.substring(0, 140));
		}
		else {
			_ebean_set_purpose(purpose);
		}
	}

	public ExecutionInterval getExecutionInterval() {
		return _ebean_get_executionInterval();
	}
	public void setExecutionInterval(ExecutionInterval executionInterval) {
		_ebean_set_executionInterval(executionInterval);
	}
	public java.sql.Date getFirstExecutionDate() {
		return _ebean_get_firstExecutionDate();
	}
	public void setFirstExecutionDate(java.sql.Date firstExecutionDate) {
		_ebean_set_firstExecutionDate(firstExecutionDate);
	}
	public java.sql.Date getLastExecutionDate() {
		return _ebean_get_lastExecutionDate();
	}
	public void setLastExecutionDate(java.sql.Date lastExecutionDate) {
		_ebean_set_lastExecutionDate(lastExecutionDate);
	}
	public java.sql.Date getPreviousExecutionDate() {
		return _ebean_get_previousExecutionDate();
	}
	public void setPreviousExecutionDate(java.sql.Date previousExecutionDate) {
		_ebean_set_previousExecutionDate(previousExecutionDate);
	}
	public java.sql.Date getNextExecutionDate() {
		return _ebean_get_nextExecutionDate();
	}
	public void setNextExecutionDate(java.sql.Date nextExecutionDate) {
		_ebean_set_nextExecutionDate(nextExecutionDate);
	}
	/**
	 * Returns the stored array reference itself.
	 */
	public byte[] getPaymentData() {
		return _ebean_get_paymentData();
	}
	public void setPaymentData(byte[] paymentData) {
		_ebean_set_paymentData(paymentData);
	}

	public String getGenericPurpose() {
		return _ebean_get_genericPurpose();
	}

	public void setGenericPurpose(String genericPurpose) {
		_ebean_set_genericPurpose(genericPurpose);
	}

	public PaymentFolder getFolder() {
		return _ebean_get_folder();
	}

	public void setFolder(PaymentFolder folder) {
		_ebean_set_folder(folder);
	}

	public Boolean getSalaryPayment() {
		return _ebean_get_salaryPayment();
	}

	public void setSalaryPayment(Boolean salaryPayment) {
		_ebean_set_salaryPayment(salaryPayment);
	}


/**
 * Property names by index: positions 0 to 9 are the inherited history-log properties and 10 to 30
 * the fields of this class. They match the numbers passed to the intercept and the switch cases
 * below, so a new property must be added consistently in all of them. Example: index 14 is
 * fileType.
 */
public static String[] _ebean_props = new String[]{"id", "businessId", "createdUser", "created", "confirmedUser", "confirmed", "version", "lockingUser", "deleted", "hasFourEyesChange", "bank", "account", "pmtType", "orderType", "fileType", "credit", "urgent", "originator", "recipient", "amount", "amountCurrency", "purpose", "executionInterval", "firstExecutionDate", "lastExecutionDate", "previousExecutionDate", "nextExecutionDate", "paymentData", "genericPurpose", "folder", "salaryPayment"};

public String[] _ebean_getPropertyNames() {
  return _ebean_props;
}

/**
 * An index outside 0 to 30 throws ArrayIndexOutOfBoundsException.
 */
public String _ebean_getPropertyName(int pos) {
  return _ebean_props[pos];
}

/**
 * Intercepted read: calls preGetter with this property's index 10 before returning the field.
 */
protected BankSettings _ebean_get_bank() {
  _ebean_intercept.preGetter(10);
  return this.bank;
}

/**
 * Intercepted write: hands index, current value and new value to preSetter before assigning, so
 * the change is recorded. The current value is read through the intercepted getter.
 */
protected void _ebean_set_bank(BankSettings v) {
  _ebean_intercept.preSetter(true, 10, _ebean_get_bank(), v);
  this.bank = v;
}

/**
 * Plain read that skips the intercept.
 */
protected BankSettings _ebean_getni_bank() {
  return this.bank;
}

/**
 * Assigns without change notification and only marks property 10 as loaded; _ebean_setField writes
 * through this form.
 */
protected void _ebean_setni_bank(BankSettings v) {
  this.bank = v;
  _ebean_intercept.setLoadedProperty(10);
}

protected Account _ebean_get_account() {
  _ebean_intercept.preGetter(11);
  return this.account;
}

protected void _ebean_set_account(Account v) {
  _ebean_intercept.preSetter(true, 11, _ebean_get_account(), v);
  this.account = v;
}

protected Account _ebean_getni_account() {
  return this.account;
}

protected void _ebean_setni_account(Account v) {
  this.account = v;
  _ebean_intercept.setLoadedProperty(11);
}

protected PaymentTransferType.PmtType _ebean_get_pmtType() {
  _ebean_intercept.preGetter(12);
  return this.pmtType;
}

protected void _ebean_set_pmtType(PaymentTransferType.PmtType v) {
  _ebean_intercept.preSetter(true, 12, _ebean_get_pmtType(), v);
  this.pmtType = v;
}

protected PaymentTransferType.PmtType _ebean_getni_pmtType() {
  return this.pmtType;
}

protected void _ebean_setni_pmtType(PaymentTransferType.PmtType v) {
  this.pmtType = v;
  _ebean_intercept.setLoadedProperty(12);
}

protected String _ebean_get_orderType() {
  _ebean_intercept.preGetter(13);
  return this.orderType;
}

protected void _ebean_set_orderType(String v) {
  _ebean_intercept.preSetter(true, 13, _ebean_get_orderType(), v);
  this.orderType = v;
}

protected String _ebean_getni_orderType() {
  return this.orderType;
}

protected void _ebean_setni_orderType(String v) {
  this.orderType = v;
  _ebean_intercept.setLoadedProperty(13);
}

/**
 * Same accessor pattern for fileType at index 14; the public getters layer the BTF split on top of
 * these raw values.
 */
protected String _ebean_get_fileType() {
  _ebean_intercept.preGetter(14);
  return this.fileType;
}

protected void _ebean_set_fileType(String v) {
  _ebean_intercept.preSetter(true, 14, _ebean_get_fileType(), v);
  this.fileType = v;
}

protected String _ebean_getni_fileType() {
  return this.fileType;
}

protected void _ebean_setni_fileType(String v) {
  this.fileType = v;
  _ebean_intercept.setLoadedProperty(14);
}

protected Boolean _ebean_get_credit() {
  _ebean_intercept.preGetter(15);
  return this.credit;
}

protected void _ebean_set_credit(Boolean v) {
  _ebean_intercept.preSetter(true, 15, _ebean_get_credit(), v);
  this.credit = v;
}

protected Boolean _ebean_getni_credit() {
  return this.credit;
}

protected void _ebean_setni_credit(Boolean v) {
  this.credit = v;
  _ebean_intercept.setLoadedProperty(15);
}

protected Boolean _ebean_get_urgent() {
  _ebean_intercept.preGetter(16);
  return this.urgent;
}

protected void _ebean_set_urgent(Boolean v) {
  _ebean_intercept.preSetter(true, 16, _ebean_get_urgent(), v);
  this.urgent = v;
}

protected Boolean _ebean_getni_urgent() {
  return this.urgent;
}

protected void _ebean_setni_urgent(Boolean v) {
  this.urgent = v;
  _ebean_intercept.setLoadedProperty(16);
}

protected String _ebean_get_originator() {
  _ebean_intercept.preGetter(17);
  return this.originator;
}

protected void _ebean_set_originator(String v) {
  _ebean_intercept.preSetter(true, 17, _ebean_get_originator(), v);
  this.originator = v;
}

protected String _ebean_getni_originator() {
  return this.originator;
}

protected void _ebean_setni_originator(String v) {
  this.originator = v;
  _ebean_intercept.setLoadedProperty(17);
}

protected String _ebean_get_recipient() {
  _ebean_intercept.preGetter(18);
  return this.recipient;
}

protected void _ebean_set_recipient(String v) {
  _ebean_intercept.preSetter(true, 18, _ebean_get_recipient(), v);
  this.recipient = v;
}

protected String _ebean_getni_recipient() {
  return this.recipient;
}

protected void _ebean_setni_recipient(String v) {
  this.recipient = v;
  _ebean_intercept.setLoadedProperty(18);
}

protected BigDecimal _ebean_get_amount() {
  _ebean_intercept.preGetter(19);
  return this.amount;
}

protected void _ebean_set_amount(BigDecimal v) {
  _ebean_intercept.preSetter(true, 19, _ebean_get_amount(), v);
  this.amount = v;
}

protected BigDecimal _ebean_getni_amount() {
  return this.amount;
}

protected void _ebean_setni_amount(BigDecimal v) {
  this.amount = v;
  _ebean_intercept.setLoadedProperty(19);
}

protected String _ebean_get_amountCurrency() {
  _ebean_intercept.preGetter(20);
  return this.amountCurrency;
}

protected void _ebean_set_amountCurrency(String v) {
  _ebean_intercept.preSetter(true, 20, _ebean_get_amountCurrency(), v);
  this.amountCurrency = v;
}

protected String _ebean_getni_amountCurrency() {
  return this.amountCurrency;
}

protected void _ebean_setni_amountCurrency(String v) {
  this.amountCurrency = v;
  _ebean_intercept.setLoadedProperty(20);
}

/**
 * Index 21; this raw setter does not truncate, only setPurpose does.
 */
protected String _ebean_get_purpose() {
  _ebean_intercept.preGetter(21);
  return this.purpose;
}

protected void _ebean_set_purpose(String v) {
  _ebean_intercept.preSetter(true, 21, _ebean_get_purpose(), v);
  this.purpose = v;
}

protected String _ebean_getni_purpose() {
  return this.purpose;
}

protected void _ebean_setni_purpose(String v) {
  this.purpose = v;
  _ebean_intercept.setLoadedProperty(21);
}

/**
 * Same pattern for the execution interval at index 22.
 */
protected ExecutionInterval _ebean_get_executionInterval() {
  _ebean_intercept.preGetter(22);
  return this.executionInterval;
}

protected void _ebean_set_executionInterval(ExecutionInterval v) {
  _ebean_intercept.preSetter(true, 22, _ebean_get_executionInterval(), v);
  this.executionInterval = v;
}

protected ExecutionInterval _ebean_getni_executionInterval() {
  return this.executionInterval;
}

protected void _ebean_setni_executionInterval(ExecutionInterval v) {
  this.executionInterval = v;
  _ebean_intercept.setLoadedProperty(22);
}

protected java.sql.Date _ebean_get_firstExecutionDate() {
  _ebean_intercept.preGetter(23);
  return this.firstExecutionDate;
}

protected void _ebean_set_firstExecutionDate(java.sql.Date v) {
  _ebean_intercept.preSetter(true, 23, _ebean_get_firstExecutionDate(), v);
  this.firstExecutionDate = v;
}

protected java.sql.Date _ebean_getni_firstExecutionDate() {
  return this.firstExecutionDate;
}

protected void _ebean_setni_firstExecutionDate(java.sql.Date v) {
  this.firstExecutionDate = v;
  _ebean_intercept.setLoadedProperty(23);
}

protected java.sql.Date _ebean_get_lastExecutionDate() {
  _ebean_intercept.preGetter(24);
  return this.lastExecutionDate;
}

protected void _ebean_set_lastExecutionDate(java.sql.Date v) {
  _ebean_intercept.preSetter(true, 24, _ebean_get_lastExecutionDate(), v);
  this.lastExecutionDate = v;
}

protected java.sql.Date _ebean_getni_lastExecutionDate() {
  return this.lastExecutionDate;
}

protected void _ebean_setni_lastExecutionDate(java.sql.Date v) {
  this.lastExecutionDate = v;
  _ebean_intercept.setLoadedProperty(24);
}

protected java.sql.Date _ebean_get_previousExecutionDate() {
  _ebean_intercept.preGetter(25);
  return this.previousExecutionDate;
}

protected void _ebean_set_previousExecutionDate(java.sql.Date v) {
  _ebean_intercept.preSetter(true, 25, _ebean_get_previousExecutionDate(), v);
  this.previousExecutionDate = v;
}

protected java.sql.Date _ebean_getni_previousExecutionDate() {
  return this.previousExecutionDate;
}

protected void _ebean_setni_previousExecutionDate(java.sql.Date v) {
  this.previousExecutionDate = v;
  _ebean_intercept.setLoadedProperty(25);
}

protected java.sql.Date _ebean_get_nextExecutionDate() {
  _ebean_intercept.preGetter(26);
  return this.nextExecutionDate;
}

protected void _ebean_set_nextExecutionDate(java.sql.Date v) {
  _ebean_intercept.preSetter(true, 26, _ebean_get_nextExecutionDate(), v);
  this.nextExecutionDate = v;
}

protected java.sql.Date _ebean_getni_nextExecutionDate() {
  return this.nextExecutionDate;
}

protected void _ebean_setni_nextExecutionDate(java.sql.Date v) {
  this.nextExecutionDate = v;
  _ebean_intercept.setLoadedProperty(26);
}

/**
 * Same pattern for the binary payload at index 27.
 */
protected byte[] _ebean_get_paymentData() {
  _ebean_intercept.preGetter(27);
  return this.paymentData;
}

protected void _ebean_set_paymentData(byte[] v) {
  _ebean_intercept.preSetter(true, 27, _ebean_get_paymentData(), v);
  this.paymentData = v;
}

protected byte[] _ebean_getni_paymentData() {
  return this.paymentData;
}

protected void _ebean_setni_paymentData(byte[] v) {
  this.paymentData = v;
  _ebean_intercept.setLoadedProperty(27);
}

protected String _ebean_get_genericPurpose() {
  _ebean_intercept.preGetter(28);
  return this.genericPurpose;
}

protected void _ebean_set_genericPurpose(String v) {
  _ebean_intercept.preSetter(true, 28, _ebean_get_genericPurpose(), v);
  this.genericPurpose = v;
}

protected String _ebean_getni_genericPurpose() {
  return this.genericPurpose;
}

protected void _ebean_setni_genericPurpose(String v) {
  this.genericPurpose = v;
  _ebean_intercept.setLoadedProperty(28);
}

protected PaymentFolder _ebean_get_folder() {
  _ebean_intercept.preGetter(29);
  return this.folder;
}

protected void _ebean_set_folder(PaymentFolder v) {
  _ebean_intercept.preSetter(true, 29, _ebean_get_folder(), v);
  this.folder = v;
}

protected PaymentFolder _ebean_getni_folder() {
  return this.folder;
}

protected void _ebean_setni_folder(PaymentFolder v) {
  this.folder = v;
  _ebean_intercept.setLoadedProperty(29);
}

/**
 * Same pattern for the salary flag at index 30, the last index in _ebean_props.
 */
protected Boolean _ebean_get_salaryPayment() {
  _ebean_intercept.preGetter(30);
  return this.salaryPayment;
}

protected void _ebean_set_salaryPayment(Boolean v) {
  _ebean_intercept.preSetter(true, 30, _ebean_get_salaryPayment(), v);
  this.salaryPayment = v;
}

protected Boolean _ebean_getni_salaryPayment() {
  return this.salaryPayment;
}

protected void _ebean_setni_salaryPayment(Boolean v) {
  this.salaryPayment = v;
  _ebean_intercept.setLoadedProperty(30);
}

/**
 * Reads by index without intercepting: indexes 0 to 9 use the inherited plain getters, 10 to 30
 * read the fields directly, and any other index throws a RuntimeException naming it.
 */
public Object _ebean_getField(int _ebean_fieldIndex) {
  switch (_ebean_fieldIndex) {
  case 0: return this._ebean_getni_id();
  case 1: return this._ebean_getni_businessId();
  case 2: return this._ebean_getni_createdUser();
  case 3: return this._ebean_getni_created();
  case 4: return this._ebean_getni_confirmedUser();
  case 5: return this._ebean_getni_confirmed();
  case 6: return this._ebean_getni_version();
  case 7: return this._ebean_getni_lockingUser();
  case 8: return this._ebean_getni_deleted();
  case 9: return this._ebean_getni_hasFourEyesChange();
  case 10: return this.bank;
  case 11: return this.account;
  case 12: return this.pmtType;
  case 13: return this.orderType;
  case 14: return this.fileType;
  case 15: return this.credit;
  case 16: return this.urgent;
  case 17: return this.originator;
  case 18: return this.recipient;
  case 19: return this.amount;
  case 20: return this.amountCurrency;
  case 21: return this.purpose;
  case 22: return this.executionInterval;
  case 23: return this.firstExecutionDate;
  case 24: return this.lastExecutionDate;
  case 25: return this.previousExecutionDate;
  case 26: return this.nextExecutionDate;
  case 27: return this.paymentData;
  case 28: return this.genericPurpose;
  case 29: return this.folder;
  case 30: return this.salaryPayment;
  default: throw new RuntimeException("Invalid index "+_ebean_fieldIndex);
  }
}

/**
 * Intercepted counterpart: every case goes through the intercepting getter, so preGetter runs for
 * the read.
 */
public Object _ebean_getFieldIntercept(int _ebean_fieldIndex) {
  switch (_ebean_fieldIndex) {
  case 0: return this._ebean_get_id();
  case 1: return this._ebean_get_businessId();
  case 2: return this._ebean_get_createdUser();
  case 3: return this._ebean_get_created();
  case 4: return this._ebean_get_confirmedUser();
  case 5: return this._ebean_get_confirmed();
  case 6: return this._ebean_get_version();
  case 7: return this._ebean_get_lockingUser();
  case 8: return this._ebean_get_deleted();
  case 9: return this._ebean_get_hasFourEyesChange();
  case 10: return this._ebean_get_bank();
  case 11: return this._ebean_get_account();
  case 12: return this._ebean_get_pmtType();
  case 13: return this._ebean_get_orderType();
  case 14: return this._ebean_get_fileType();
  case 15: return this._ebean_get_credit();
  case 16: return this._ebean_get_urgent();
  case 17: return this._ebean_get_originator();
  case 18: return this._ebean_get_recipient();
  case 19: return this._ebean_get_amount();
  case 20: return this._ebean_get_amountCurrency();
  case 21: return this._ebean_get_purpose();
  case 22: return this._ebean_get_executionInterval();
  case 23: return this._ebean_get_firstExecutionDate();
  case 24: return this._ebean_get_lastExecutionDate();
  case 25: return this._ebean_get_previousExecutionDate();
  case 26: return this._ebean_get_nextExecutionDate();
  case 27: return this._ebean_get_paymentData();
  case 28: return this._ebean_get_genericPurpose();
  case 29: return this._ebean_get_folder();
  case 30: return this._ebean_get_salaryPayment();
  default: throw new RuntimeException("Invalid index "+_ebean_fieldIndex);
  }
}

/**
 * Writes by index without change tracking, casting the value to the property's type. A wrongly
 * typed value fails with ClassCastException, and for the fields of this class the plain setter
 * also marks the property loaded.
 */
public void _ebean_setField(int _ebean_fieldIndex, Object _ebean_value) {
  switch (_ebean_fieldIndex) {
  case 0: this._ebean_setni_id((Integer) _ebean_value);break;
  case 1: this._ebean_setni_businessId((Integer) _ebean_value);break;
  case 2: this._ebean_setni_createdUser((User) _ebean_value);break;
  case 3: this._ebean_setni_created((java.util.Date) _ebean_value);break;
  case 4: this._ebean_setni_confirmedUser((User) _ebean_value);break;
  case 5: this._ebean_setni_confirmed((java.util.Date) _ebean_value);break;
  case 6: this._ebean_setni_version((HistoryLog.Version) _ebean_value);break;
  case 7: this._ebean_setni_lockingUser((User) _ebean_value);break;
  case 8: this._ebean_setni_deleted((Boolean) _ebean_value);break;
  case 9: this._ebean_setni_hasFourEyesChange((Boolean) _ebean_value);break;
  case 10: this._ebean_setni_bank((BankSettings) _ebean_value);break;
  case 11: this._ebean_setni_account((Account) _ebean_value);break;
  case 12: this._ebean_setni_pmtType((PaymentTransferType.PmtType) _ebean_value);break;
  case 13: this._ebean_setni_orderType((String) _ebean_value);break;
  case 14: this._ebean_setni_fileType((String) _ebean_value);break;
  case 15: this._ebean_setni_credit((Boolean) _ebean_value);break;
  case 16: this._ebean_setni_urgent((Boolean) _ebean_value);break;
  case 17: this._ebean_setni_originator((String) _ebean_value);break;
  case 18: this._ebean_setni_recipient((String) _ebean_value);break;
  case 19: this._ebean_setni_amount((BigDecimal) _ebean_value);break;
  case 20: this._ebean_setni_amountCurrency((String) _ebean_value);break;
  case 21: this._ebean_setni_purpose((String) _ebean_value);break;
  case 22: this._ebean_setni_executionInterval((ExecutionInterval) _ebean_value);break;
  case 23: this._ebean_setni_firstExecutionDate((java.sql.Date) _ebean_value);break;
  case 24: this._ebean_setni_lastExecutionDate((java.sql.Date) _ebean_value);break;
  case 25: this._ebean_setni_previousExecutionDate((java.sql.Date) _ebean_value);break;
  case 26: this._ebean_setni_nextExecutionDate((java.sql.Date) _ebean_value);break;
  case 27: this._ebean_setni_paymentData((byte[]) _ebean_value);break;
  case 28: this._ebean_setni_genericPurpose((String) _ebean_value);break;
  case 29: this._ebean_setni_folder((PaymentFolder) _ebean_value);break;
  case 30: this._ebean_setni_salaryPayment((Boolean) _ebean_value);break;
  default: throw new RuntimeException("Invalid index "+_ebean_fieldIndex);
  }
}

/**
 * Writes by index through the intercepting setters, so the change is recorded as for a normal
 * setter call.
 */
public void _ebean_setFieldIntercept(int _ebean_fieldIndex, Object _ebean_value) {
  switch (_ebean_fieldIndex) {
  case 0: this._ebean_set_id((Integer) _ebean_value);break;
  case 1: this._ebean_set_businessId((Integer) _ebean_value);break;
  case 2: this._ebean_set_createdUser((User) _ebean_value);break;
  case 3: this._ebean_set_created((java.util.Date) _ebean_value);break;
  case 4: this._ebean_set_confirmedUser((User) _ebean_value);break;
  case 5: this._ebean_set_confirmed((java.util.Date) _ebean_value);break;
  case 6: this._ebean_set_version((HistoryLog.Version) _ebean_value);break;
  case 7: this._ebean_set_lockingUser((User) _ebean_value);break;
  case 8: this._ebean_set_deleted((Boolean) _ebean_value);break;
  case 9: this._ebean_set_hasFourEyesChange((Boolean) _ebean_value);break;
  case 10: this._ebean_set_bank((BankSettings) _ebean_value);break;
  case 11: this._ebean_set_account((Account) _ebean_value);break;
  case 12: this._ebean_set_pmtType((PaymentTransferType.PmtType) _ebean_value);break;
  case 13: this._ebean_set_orderType((String) _ebean_value);break;
  case 14: this._ebean_set_fileType((String) _ebean_value);break;
  case 15: this._ebean_set_credit((Boolean) _ebean_value);break;
  case 16: this._ebean_set_urgent((Boolean) _ebean_value);break;
  case 17: this._ebean_set_originator((String) _ebean_value);break;
  case 18: this._ebean_set_recipient((String) _ebean_value);break;
  case 19: this._ebean_set_amount((BigDecimal) _ebean_value);break;
  case 20: this._ebean_set_amountCurrency((String) _ebean_value);break;
  case 21: this._ebean_set_purpose((String) _ebean_value);break;
  case 22: this._ebean_set_executionInterval((ExecutionInterval) _ebean_value);break;
  case 23: this._ebean_set_firstExecutionDate((java.sql.Date) _ebean_value);break;
  case 24: this._ebean_set_lastExecutionDate((java.sql.Date) _ebean_value);break;
  case 25: this._ebean_set_previousExecutionDate((java.sql.Date) _ebean_value);break;
  case 26: this._ebean_set_nextExecutionDate((java.sql.Date) _ebean_value);break;
  case 27: this._ebean_set_paymentData((byte[]) _ebean_value);break;
  case 28: this._ebean_set_genericPurpose((String) _ebean_value);break;
  case 29: this._ebean_set_folder((PaymentFolder) _ebean_value);break;
  case 30: this._ebean_set_salaryPayment((Boolean) _ebean_value);break;
  default: throw new RuntimeException("Invalid index "+_ebean_fieldIndex);
  }
}

/**
 * There are no embedded properties, so there is nothing to mark.
 */
public void _ebean_setEmbeddedLoaded() {
}

/**
 * Always false, since no embedded properties exist.
 */
public boolean _ebean_isEmbeddedNewOrDirty() {
  return false;
}

/**
 * Returns a new, empty PeriodicPayment.
 */
public Object _ebean_newInstance() {
  return new PeriodicPayment();
}
}

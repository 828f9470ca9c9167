/*
 * Stores pending payments as Ebean entities in the pmt_open table and provides the static queries
 * and bulk updates that work on them. Most listing, counting and deleting runs through
 * getDefaultQuery, which filters by folder, salary flag, non-historic version and either the
 * user's banks or their order-type and account permissions; sumAmount builds its own raw SQL with
 * a similar set of filters. Editing locks are kept in the lockingUser column and are set and
 * cleared with bulk UPDATE statements, split into batches of EbeanHelper.MAX_IDS ids. Rows of
 * version HISTORIC refer back to the entry they copy through businessId, which the folder move,
 * the history lookup and the deletes rely on.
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

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pmt_open")
@SuppressWarnings("WeakerAccess")
public class OpenPayment extends HistoryLog {
    /**
     * Required relation (optional=false), so every stored row has a bank; the bank-scoped counts,
     * deletes and filters depend on this.
     */
    @ManyToOne(optional=false)
    private BankSettings bank;
    @ManyToOne
    private Account account;

    /**
     * Paired with bank by updateFileTypeAndOrderType to retype every payment of one kind at a
     * bank.
     */
    private PaymentTransferType.PmtType pmtType;
    @Column(length = 3)
    @Index(name = "ix_pmt_open_order_type")
    private String orderType;
    /**
     * Holds either a file type or a BTF service string; getFileType, getBTF and getFileTypeOrBTF
     * separate the two using BTF_SERVICE_PATTERN.
     */
    @Column(length = 50)
    @Index(name = "ix_pmt_open_file_type")
    private String fileType;
    /**
     * Nullable column; isCredit reads a null value as false.
     */
    @Column(name="is_credit")
    private Boolean credit;
    @Column(name="is_urgent")
    private Boolean urgent;
    @Column(length = 70)
    private String originator;
    @Column(length = 70)
    private String recipient;
    @Column(precision = 38, scale = 3)
    private BigDecimal amount;
    @Column(length = 3)
    private String amountCurrency;
    @Column(length = 140)
    private String purpose;
    private Timestamp executionDate;
    @Lob
    private byte[] paymentData;
    @Column(length = 150)
    private String genericPurpose;
    @ManyToOne
    private PaymentFolder folder;
    /**
     * Three states: with excludeSalaries set, both null and false count as a non-salary payment.
     */
    private Boolean salaryPayment;


    /**
     * Reloads the stored row by id; an entry that has never been saved has no id and yields null.
     */
    @Override
    public HistoryLog findOriginalEntry() {
        if (getId() != null) {
            return DB.find(OpenPayment.class, getId());
        }
        return null;
    }

    @Override
    public HistoryLog findHistoricEntry() {
        return null;
    }


    /**
     * Matches all rows that share this entry's businessId, or only this row by id when there is no
     * businessId. Only rows created after MIGRATION_DATE are kept, newest first.
     */
    public Query<OpenPayment> findHistoricEntries() {
        ExpressionList<OpenPayment> expr;
        if (getBusinessId() != null) {
            expr = DB.find(OpenPayment.class).where().eq("businessId", getBusinessId());
        } else {
            expr = DB.find(OpenPayment.class).where().eq("id", getId());
        }
        expr.where().gt("created", MIGRATION_DATE);
        expr.orderBy().desc("created");
        return expr.query();
    }

    public static int getOpenPaymentsCount(User user, PaymentFolder folder, boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
        return getDefaultQuery(user, folder, onlyPaymentsWithPermission, excludeSalaries).findCount();
    }

    /**
     * Counts every non-historic payment in the folder without any user or permission filter,
     * unlike getOpenPaymentsCount.
     */
    public static int getTotalOpenPaymentsCount(PaymentFolder folder) {
        return DB.find(OpenPayment.class).where().eq("folder", folder).where().ne("version", HistoryLog.Version.HISTORIC)
                .findCount();
    }

    @SuppressWarnings("null")
    public static void changeHistoricPaymentsInFolder(PaymentFolder folder) {
        for (OpenPayment historicPayment : DB.find(OpenPayment.class).where().eq("folder", folder).where().eq("version", HistoryLog.Version.HISTORIC)
                .findList()) {
            OpenPayment original = findById(historicPayment.getBusinessId());
            if (original != null) {
                historicPayment.setFolder(original.getFolder());
            } else {
                historicPayment.setFolder(null);
            }
            DB.save(historicPayment);
        }
    }

    public static int countByAccount(Account account) {
        return DB.find(OpenPayment.class).where().eq("account", account).findCount();
    }

    /**
     * Bulk delete that skips the per-entity delete(User), so rows sharing a businessId are only
     * removed if they have this account too; returns the number of rows deleted.
     */
    public static int deleteAll(Account account) {
        Update<OpenPayment> delete = DB.createUpdate(OpenPayment.class, "DELETE FROM OpenPayment WHERE account=:account");
        delete.setParameter("account", account.getId());
        return delete.execute();
    }

    public static int getOpenPaymentsCount(BankSettings bank) {
        return DB.find(OpenPayment.class).where().eq("bank", bank).findCount();
    }

    public static int deleteAll(BankSettings bank) {
        Update<OpenPayment> delete = DB.createUpdate(OpenPayment.class, "DELETE FROM OpenPayment WHERE bank=:bank");
        delete.setParameter("bank", bank.getBankId());
        return delete.execute();
    }

    /**
     * Uses the same filters as the list view, so only payments the user could see in that folder
     * are removed. Ids are collected first and then deleted in a separate step.
     */
    public static void deleteByFolder(User user, PaymentFolder folder, boolean onlyPaymentsWithPermission,
                                      boolean excludeSalaries) {
        Query<OpenPayment> query = getDefaultQuery(user, folder, onlyPaymentsWithPermission, excludeSalaries);
        List<Integer> idsToDelete = new ArrayList<>();
        query.findEach(payment -> idsToDelete.add(payment.getId()));
        EbeanHelper.deleteById(OpenPayment.class, idsToDelete);
    }

    /**
     * Stops at the first batch that has a locked payment. With the batch size of 900 noted below,
     * 2000 payments are checked as 900, 900 and then the remaining 200 ids.
     */
    public static User getLockingUser(Collection<OpenPayment> payments) {

        List<Integer> idsToCheck = new ArrayList<>();
        Iterator<OpenPayment> iterator = payments.iterator();
        int counter = 0;
        // check the ids in batches of 900
        while (iterator.hasNext()) {
            counter++;
            idsToCheck.add(iterator.next().getId());
            if (counter == EbeanHelper.MAX_IDS) {
                User lockingUser = getLockingUser(idsToCheck);
                if (lockingUser != null) {
                    return lockingUser;
                }
                counter = 0;
                idsToCheck = new ArrayList<>();
            }
        }
        // Checks the last partial batch, or nothing more if the size was an exact multiple.
        return getLockingUser(idsToCheck);
    }

    /**
     * The query has no ordering, so when several payments are locked, which one's locking user
     * comes back is not fixed.
     */
    private static User getLockingUser(List<Integer> ids) {
        Expression idFilter = Expr.in("id", ids);
        Expression lockedFilter = Expr.isNotNull("lockingUser");
        Expression expr = Expr.and(idFilter, lockedFilter);
        List<OpenPayment> lockedPayments = DB.find(OpenPayment.class).where(expr).findList();
        if (lockedPayments != null && lockedPayments.size() > 0) {
            return lockedPayments.get(0).getLockingUser();
        }
        return null;
    }

    public static OpenPayment reload(OpenPayment payment) {
        return findById(payment.getId());
    }

    /**
     * findOne gives null when no row has this id.
     */
    @SuppressWarnings("null")
    public static OpenPayment findById(int paymentId) {
        return DB.find(OpenPayment.class).where().eq("id", paymentId).findOne();
    }

    /**
     * Sets the lock even if another user already holds it, unlike lock(), which only takes rows
     * that are unlocked.
     */
    public static void lockPayment(User user, OpenPayment payment) {
        Update<OpenPayment> update = DB.createUpdate(OpenPayment.class,
                "UPDATE OpenPayment SET lockingUser = :userId WHERE id = :paymentId");
        update.set("userId", user.getId());
        update.set("paymentId", payment.getId());
        update.execute();
    }

    /**
     * Returns 0 when the payment was not locked, 1 when a lock was cleared.
     */
    public static int unlockPayment(OpenPayment payment) {
        Update<OpenPayment> update = DB.createUpdate(OpenPayment.class,
                "UPDATE OpenPayment SET lockingUser = NULL WHERE lockingUser IS NOT NULL AND id = :paymentId");
        update.set("paymentId", payment.getId());
        return update.execute();
    }

    /**
     * Locks all or none. If any batch locks fewer rows than it has ids, the method returns before
     * commit, and the try-with-resources closes the transaction without committing, so the batches
     * already locked are rolled back. An empty collection skips the loop, commits nothing and
     * returns true.
     */
    public static boolean lockPayments(User user, Collection<OpenPayment> payments) {
        List<Integer> idsToLock = new ArrayList<>();
        for (OpenPayment payment : payments) {
            idsToLock.add(payment.getId());
        }

        int countPayments = idsToLock.size();
        try (Transaction t = DB.beginTransaction()) {
            // With 2000 ids and a batch size of 900: i=0 locks ids 0–899, i=900 locks 900–1799,
            // and i=1800 takes the else branch with ids 1800–1999. A list of 900 ids or fewer is
            // passed whole at i=0.
            for (int i = 0; i < countPayments; i += EbeanHelper.MAX_IDS) {
                if (i + EbeanHelper.MAX_IDS < countPayments) {
                    if (!lock(user, idsToLock.subList(i, i + EbeanHelper.MAX_IDS))) return false;
                } else {
                    List<Integer> ids = i == 0 ? idsToLock : idsToLock.subList(i, countPayments);
                    if (!lock(user, ids)) return false;
                }
            }
            t.commit();
        }
        return true;
    }

    /**
     * Only rows that are still unlocked are updated, so the count differs from the list size when
     * a row is already locked or missing. The same happens with a duplicate id, because it matches
     * only one row.
     */
    private static boolean lock(User user, List<Integer> paymentIds) {
        Update<OpenPayment> update = DB.createUpdate(OpenPayment.class,
                "UPDATE OpenPayment SET lockingUser = :userId WHERE id in (:list) AND lockingUser IS NULL");
        update.set("userId", user.getId());
        update.set("list", paymentIds);
        int locked = update.execute();
        if (locked != paymentIds.size()) {
            return false;
        }
        return true;
    }

    /**
     * Batches the ids like lockPayments but without a transaction, and returns how many rows were
     * actually unlocked, summed over the batches.
     */
    public static int unlockPayments(Collection<OpenPayment> payments) {
        List<Integer> idsToUnlock = new ArrayList<>();
        for (OpenPayment payment : payments) {
            idsToUnlock.add(payment.getId());
        }

        int countPayments = idsToUnlock.size();
        int count = 0;
        for (int i = 0; i < countPayments; i += EbeanHelper.MAX_IDS) {
            if (i + EbeanHelper.MAX_IDS < countPayments) {
                count += unlock(idsToUnlock.subList(i, i + EbeanHelper.MAX_IDS));
            } else if(i > 0) {
                count += unlock(idsToUnlock.subList(i, countPayments));
            } else {
                count += unlock(idsToUnlock);
            }
        }
        return count;
    }

    private static int unlock(List<Integer> paymentIds) {
        Update<OpenPayment> update = DB.createUpdate(OpenPayment.class,
                "UPDATE OpenPayment SET lockingUser = NULL WHERE lockingUser IS NOT NULL AND id in (:list)");
        update.set("list", paymentIds);
        return update.execute();
    }

    /**
     * Clears every lock in the table, whoever holds it.
     */
    public static int unlockPayments() {
        Update<OpenPayment> update = DB.createUpdate(OpenPayment.class, "UPDATE OpenPayment SET lockingUser = NULL WHERE lockingUser IS NOT NULL");
        return update.execute();
    }

    /**
     * Clears only locks held by this user.
     */
    public static int unlockPayments(User user) {
        Update<OpenPayment> update = DB.createUpdate(OpenPayment.class, "UPDATE OpenPayment SET lockingUser = NULL WHERE lockingUser = :user");
        update.setParameter("user", user.getId());
        return update.execute();
    }

    /**
     * Clears the lock column on every payment of the listed banks, whether locked or not.
     */
    public static int unlockPaymentsForBanks(Collection<Integer> bankIds) {
        Update<OpenPayment> update = DB.createUpdate(OpenPayment.class,
                "UPDATE OpenPayment SET lockingUser = NULL WHERE bank in (:banks)");
        update.setParameter("banks", bankIds);
        return update.execute();
    }

    /**
     * Sets the given file type and order type on all payments of one payment type at one bank, and
     * returns the number of rows changed.
     */
    public static int updateFileTypeAndOrderType(BankSettings bank, PaymentTransferType.PmtType pmtType, String fileType,
                                                 String orderType) {
        final String query = "UPDATE OpenPayment SET fileType =:p1, orderType =:p2 WHERE pmtType =:p3 AND bank =:p4";
        Update<OpenPayment> update = DB.createUpdate(OpenPayment.class, query);
        update.setParameter("p1", fileType);
        update.setParameter("p2", orderType);
        update.setParameter("p3", pmtType);
        update.setParameter("p4", bank.getBankId());
        return update.execute();
    }

    /**
     * Adds the currency filter to the default query, so the count follows the same visibility
     * rules as the list.
     */
    public static int countByCurrency(User user, PaymentFolder folder, String currency,
                                      boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
        return getDefaultQuery(user, folder, onlyPaymentsWithPermission, excludeSalaries)
                .where(Expr.eq("amountCurrency", currency)).findCount();
    }

    /**
     * Raw-SQL version of the default query's filters that returns the summed amount. SUM over no
     * matching rows gives SQL NULL, so the result can be null rather than zero; missing permission
     * expressions give BigDecimal.ZERO.
     */
    public static BigDecimal sumAmount(User user, PaymentFolder folder, String currency,
                                       boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
        StringBuilder queryBuilder = new StringBuilder(
                "select sum(amount) as total_amount from pmt_open where version=1 and amount_currency = :currency");

        // A folder with an id filters on that id; NULL_FOLDER selects unfiled payments; any other
        // value adds no folder filter.
        if (folder != null && folder.getId() != null) {
            queryBuilder.append(" and folder_id = ").append(folder.getId());
        } else if (PaymentFolder.NULL_FOLDER.equals(folder)) {
            queryBuilder.append(" and folder_id is null");
        }

        // Only rows with salary_payment false or null are kept here, as in getDefaultQuery.
        if (excludeSalaries) {
            queryBuilder.append(" and (salary_payment is null or salary_payment = :param1)");
        }

        // Both raw expressions must exist. If either is null the user is allowed nothing, and the
        // method returns zero without running a query.
        if (onlyPaymentsWithPermission) {
            String whereClause = OrderType.buildRawExpressionForOrderTypePermissions(user, "bank_id", "order_type",
                    "file_type", "account_id");
            if (whereClause == null) {
                return BigDecimal.ZERO;
            }
            queryBuilder.append(" and (").append(whereClause).append(')');
            whereClause = Account.buildRawExpressionForAccountPermission(user, "bank_id", "account_id");
            if (whereClause == null) {
                return BigDecimal.ZERO;
            }
            queryBuilder.append(" and ").append(whereClause);
        } else {
            // Restricts to the user's banks. A user with no banks matches no payment.
            List<BankUser> bankUsers = BankUser.findBanksForUser(user);
            if (bankUsers.size() != 0) {
                // For banks with ids 3 and 7, the loop appends " and bank_id in (3, 7)"; a single
                // bank appends " and bank_id = 3".
                if (bankUsers.size() == 1) {
                    queryBuilder.append(" and bank_id = ").append(bankUsers.get(0).getBank().getBankId());
                } else {
                    queryBuilder.append(" and bank_id in (");
                    for (int i = 0; i < bankUsers.size(); i++) {
                        if (i > 0) {
                            queryBuilder.append(", ");
                        }
                        queryBuilder.append(bankUsers.get(i).getBank().getBankId());
                    }
                    queryBuilder.append(')');
                }
            } else {
                queryBuilder.append(" and bank_id is null");
            }
        }
        SqlQuery query = DB.createSqlQuery(queryBuilder.toString());
        query.setParameter("currency", currency);
        // Bound only when the salary clause above holds its :param1 placeholder.
        if (excludeSalaries) {
            query.setParameter("param1", false);
        }
        SqlRow row = query.findOne();
        // Guards against a query that returns no row; the SUM itself gives one row even when
        // nothing matches.
        if (row == null) {
            return null;
        }
        return row.getBigDecimal("total_amount");
    }

    @SuppressWarnings("null")
    public static Query<OpenPayment> getDefaultQuery(User user, PaymentFolder folder,
                                                     boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
        Query<OpenPayment> query = DB.find(OpenPayment.class).orderBy("account.name, id");
        if (folder != null && folder.getId() != null) {
            query.where().eq("folder", folder);
        } else if (PaymentFolder.NULL_FOLDER.equals(folder)) {
            query.where().isNull("folder");
        }
        if (excludeSalaries) {
            // Keeps non-salary payments, so rows with a null salary flag stay in.
            query.where().or(Expr.isNull("salaryPayment"), Expr.eq("salaryPayment", false));
        }
        query.where().ne("version", HistoryLog.Version.HISTORIC);
        List<BankSettings> banksList = new ArrayList<>();
        for (BankUser bankUser : BankUser.findBanksForUser(user)) {
            banksList.add(bankUser.getBank());
        }

        if (onlyPaymentsWithPermission) {
            Expression orderTypeFilter = OrderType.buildExpressionForOrderTypePermissions(user, "bank", "orderType",
                    "fileType", "account");
            if (orderTypeFilter == null)
                return query.where(Expr.isNull("bank"));
            Expression accountFilter = Account.buildExpressionForAccountPermissions(user, "account");
            if (accountFilter == null)
                return query.where(Expr.isNull("bank"));

            Expression manualAccounts = Account.buildExpressionForManualAccountPermissions(user, "account");

            // A payment is visible if its account passes the manual-account check, or if it passes
            // both the order-type and the account permission checks.
            query.where().or(manualAccounts, Expr.and(orderTypeFilter, accountFilter));
        } else {
            // Without the permission filter, visibility is limited to the banks the user is linked
            // to.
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
     * Removes the payments and also every row whose businessId equals one of their ids, that is
     * their historic copies. Both statements run in one transaction, so neither delete is kept on
     * its own.
     */
    public static void deletePayments(User user, Collection<OpenPayment> payments) {
        List<Integer> ids = new ArrayList<>();
        for (OpenPayment openPayment : payments) {
            ids.add(openPayment.getId());
        }

        try (Transaction t = DB.beginTransaction()) {
            EbeanHelper.executeUpdateWithList("delete from pmt_open where id in (?)", ids);
            EbeanHelper.executeUpdateWithList("delete from pmt_open where business_id in (?)", ids);
            t.commit();
        }
    }

    public static String getRecipientWithAccountNumber(OpenPayment payment, boolean showRecipientWithAccountNumber,
                                                       boolean useMandates) {
        return getRecipientWithAccountNumber(payment.getRecipient(), payment.isCredit(), payment.getAccount(),
                showRecipientWithAccountNumber, useMandates);
    }

    /**
     * Appends the recipient's account number only when exactly one saved recipient in the
     * originator bank's tenant has this name. No match, several matches or a null account number
     * return the plain name.
     */
    public static String getRecipientWithAccountNumber(String recipientName, boolean isCredit,
                                                       Account originatorAccount, boolean showRecipientWithAccountNumber, boolean useMandates) {
        if (showRecipientWithAccountNumber) {
            Tenant tenant = originatorAccount.getBank().getTenant();
            List<PaymentType> paymentTypes = new ArrayList<>();
            paymentTypes.add(PaymentType.MANDATE);
            // Debits when mandates are used search mandate recipients only; credits, or any
            // payment when mandates are off, also search SEPA recipients.
            if (isCredit || !useMandates) {
                paymentTypes.add(PaymentType.SEPA);
            }
            List<PaymentRecipient> paymentRecipients =
                    PaymentRecipient.findRecipientByName(paymentTypes, recipientName, tenant);
            if (paymentRecipients != null) {
                int n = paymentRecipients.size();
                if (n == 1) {
                    String accNumber = paymentRecipients.get(0).getAccountNumber();
                    if (accNumber != null) {
                        // Account numbers that are IBANs are formatted by IbanUtil before being
                        // put in brackets after the name.
                        return recipientName + " (" + IbanUtil.formatIfIBAN(accNumber) + ")";
                    }
                }
            }
        }
        return recipientName;
    }

    /**
     * Detaches all payments from the folder without deleting them; returns the number of rows
     * changed.
     */
    public static int removeFolderReferences(PaymentFolder folder) {
        Update<OpenPayment> update = DB.createUpdate(OpenPayment.class, "UPDATE OpenPayment SET folder = null WHERE folder=:folder");
        update.setParameter("folder", folder.getId());
        return update.execute();
    }

    public BankSettings getBank() {
        return bank;
    }

    public void setBank(BankSettings bank) {
        this.bank = bank;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public PaymentTransferType.PmtType getPmtType() {
        return pmtType;
    }

    public void setPmtType(PaymentTransferType.PmtType pmtType) {
        this.pmtType = pmtType;
    }

    public String getOrderType() {
        return orderType;
    }

    /**
     * Gives the file type when the column holds a real file type, and otherwise the order type,
     * including when the column holds a BTF service string.
     */
    public String getOrderTypeOrFileType() {
        if (getFileType() != null && !RegularExpressions.BTF_SERVICE_PATTERN.matches(getFileType())) {
            return getFileType();
        } else
            return getOrderType();
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    /**
     * Hides BTF service strings, so callers see only real file types; use getBTF or
     * getFileTypeOrBTF for the stored value.
     */
    public String getFileType() {
        if (fileType == null || RegularExpressions.BTF_SERVICE_PATTERN.matches(fileType)) {
            return null;
        } else {
            return fileType;
        }
    }

    public String getFileTypeOrBTF() {
        return fileType;
    }

    /**
     * Gives the stored value only when it matches the BTF service pattern.
     */
    public String getBTF() {
        if (fileType != null && RegularExpressions.BTF_SERVICE_PATTERN.matches(fileType)) {
            return fileType;
        } else {
            return null;
        }
    }

    /**
     * Reads the character at index 3 of the bank's protocol version as a digit. For a value such
     * as H005 it gives 5, so the BTF is returned, which may be null. Lower versions, a non-digit
     * or a null account, bank or version fall back to the order type.
     */
    public String getOrderTypeOrBtf() {
        try {
            int h00Version = Integer.parseInt(account.getBank().getProtocolVersion().substring(3, 4));
            if (h00Version >= 5)
                return getBTF();
            else
                return orderType;
        } catch (NumberFormatException | NullPointerException e) {
            return orderType;
        }
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Null reads as false, so older rows without the flag count as debits.
     */
    public boolean isCredit() {
        if (this.credit == null)
            return false;
        return this.credit;
    }

    public void setCredit(boolean isCredit) {
        this.credit = isCredit;
    }

    /**
     * Null reads as false, so rows without the flag are not treated as urgent.
     */
    public boolean isUrgent() {
        if (this.urgent == null)
            return false;
        return this.urgent;
    }

    public void setUrgent(boolean isUrgent) {
        this.urgent = isUrgent;
    }

    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getAmountCurrency() {
        return amountCurrency;
    }

    public void setAmountCurrency(String amountCurrency) {
        this.amountCurrency = amountCurrency;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        // A purpose of 150 characters keeps its first 140 characters; null is stored as is.
        if (purpose != null && purpose.length() > 140) {
            // truncate to the column length
            this.purpose = purpose.substring(0, 140);
        } else {
            this.purpose = purpose;
        }
    }

    public Timestamp getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(Timestamp executionDate) {
        this.executionDate = executionDate;
    }

    public byte[] getPaymentData() {
        return paymentData;
    }

    public void setPaymentData(byte[] paymentData) {
        this.paymentData = paymentData;
    }

    @Override
    public void delete(User user) {
        if (getId() == null) {
            return;
        }
        if (getBusinessId() != null) {
            Update<OpenPayment> delete = DB.createUpdate(OpenPayment.class, "DELETE FROM OpenPayment WHERE businessId=:param1");
            delete.setParameter("param1", getBusinessId());
            delete.execute();
        } else {
            DB.delete(this);
        }
    }

    public String getGenericPurpose() {
        return genericPurpose;
    }

    public void setGenericPurpose(String genericPurpose) {
        this.genericPurpose = genericPurpose;
    }

    public PaymentFolder getFolder() {
        return folder;
    }

    public void setFolder(PaymentFolder folder) {
        this.folder = folder;
    }

    public Boolean getSalaryPayment() {
        return salaryPayment;
    }

    public void setSalaryPayment(Boolean salaryPayment) {
        this.salaryPayment = salaryPayment;
    }

    @Override
    public void discard(User user, Integer id, Integer businessId) {}

    @Override
    public void confirm(User user, Integer id, Integer businessId) {}
}

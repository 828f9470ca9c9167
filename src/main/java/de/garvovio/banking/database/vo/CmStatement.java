/*
 * Holds one imported bank file per row (account statements, intraday advices and files listing the
 * single bookings of collective bookings) and offers static finders over these rows. The static
 * type sets sort the Type constants into groups, and both the instance checks such as isStatement
 * and the finders filter by these same sets, so a constant's membership decides where its files
 * show up. Most list and count finders go through query, which filters by account, type set and an
 * inclusive closing-date range; order then sorts by closing date with id as the tie-breaker, and
 * page cuts out one page.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.ExpressionList;
import io.ebean.PagedList;
import io.ebean.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "cm_statement")
public class CmStatement {
	private static final long serialVersionUID = 1L;

	/** Account statements. */
	public static final Set<CmStatement.Type> StatementTypes = java.util.Collections.unmodifiableSet(
			java.util.EnumSet.of(Type.MT940, Type.CAMT053, Type.CFONB120));
	/** Intraday advices (pre-statements). */
	static final Set<CmStatement.Type> AdviceTypes = java.util.Collections.unmodifiableSet(
			java.util.EnumSet.of(Type.MT942, Type.CAMT052, Type.CAMT054Advice));
	/**
	 * Union of StatementTypes and AdviceTypes, filled in the static block below because it is
	 * built from both sets.
	 */
	public static final Set<CmStatement.Type> StatementAndAdviceTypes;
	/** Files with the single transactions of collective bookings. */
	public static final Set<CmStatement.Type> DtiTypes = java.util.Collections.unmodifiableSet(
			java.util.EnumSet.of(Type.DTI, Type.CAMT054, Type.YG2, Type.YWA));
	/** Reports of the Bundesbank. */
	public static final Set<CmStatement.Type> BbkTypes = java.util.Collections.unmodifiableSet(
			java.util.EnumSet.of(Type.YG2, Type.YWA));

	static {
		// Static initialisers run in source order, so both sets are already filled here;
		// EnumSet.copyOf on a general collection throws on an empty one, which cannot happen with
		// the three statement types.
		Set<CmStatement.Type> both = java.util.EnumSet.copyOf(StatementTypes);
		both.addAll(AdviceTypes);
		// Wrapped read-only like the other sets, so callers cannot change which types the finders
		// and checks accept.
		StatementAndAdviceTypes = java.util.Collections.unmodifiableSet(both);
	}
	@Id
	private Integer id;
	/**
	 * The account the file belongs to; all finders except findById and findByBank filter on it.
	 */
	@ManyToOne
	private Account account;
	private String additionalInformation;
	private BigDecimal closingBalance;
	private java.sql.Date closingDate;
	private boolean closingFinal;
	/**
	 * Boxed, unlike the credit and debit counts, so it can stay null; a null count fails the
	 * countBookings > 0 filter in the DTI finders, because SQL treats null > 0 as not true.
	 */
	private Integer countBookings;
	private int countCredit;
	private int countDebit;
	private Timestamp creationDate;
	/**
	 * Kept as the plain code; getCurrency builds the currency object from it on each call.
	 */
	private String currencyCode;
	@ManyToOne
	private WorkspaceFile file;
	private String legalNumber;
	private BigDecimal maxCredit;
	private BigDecimal maxDebit;
	private String md5Hash;
	private BigDecimal minCredit;
	private BigDecimal minDebit;
	private BigDecimal openingBalance;
	private java.sql.Date openingDate;
	private boolean openingFinal;
	private String originalFilename;
	private String pageNumber;
	private String reference1;
	private String reference2;
	private Integer statementNumber;
	private BigDecimal sumCredit;
	private BigDecimal sumDebit;
	/**
	 * Drives every classification: isStatement, isAdvice, isDtiFile, isBbkFile and the type
	 * filters in the finders.
	 */
	private CmStatement.Type type;
	private String uniqueId;

	public CmStatement() {
	}

	/**
	 * A new, unsaved statement of the account read from the named file.
	 */
	public static CmStatement createStatement(String originalFilename, CmStatement.Type type, Account account) {
		CmStatement statement = new CmStatement();
		statement.setOriginalFilename(originalFilename);
		statement.setType(type);
		statement.setAccount(account);
		// The creation time is the moment of this call, not a time read from the file.
		statement.setCreationDate(new Timestamp(System.currentTimeMillis()));
		// A null account leaves the currency unset instead of failing, so callers can still set it
		// with setCurrency.
		if (account != null) statement.currencyCode = account.getCurrency();
		return statement;
	}

	/**
	 * The first account statement of the DTI file's account closing on or after the file's date.
	 */
	public static CmStatement findAccountStatementForDtiFile(CmStatement dti) {
		// Falls back to the opening date when the file has no closing date; with neither date the
		// lower bound is dropped below and the account's earliest statement is returned.
		java.sql.Date date = dti.getClosingDate() != null ? dti.getClosingDate() : dti.getOpeningDate();
		ExpressionList<CmStatement> where = DB.find(CmStatement.class).where().eq("account", dti.getAccount()).in("type", StatementTypes);
		if (date != null) where.ge("closingDate", date);
		// Ascending order with one row gives the earliest match; statements with the same closing
		// date are decided by the lower id.
		return where.orderBy("closingDate, id").setMaxRows(1).findOne();
	}

	/**
	 * The closing balance of the account's statements by closing date.
	 */
	public static Map<java.sql.Date,BigDecimal> findBookingBalanceValueDateMap(Account account) {
		// A TreeMap keeps the dates sorted ascending for the caller.
		Map<java.sql.Date, BigDecimal> result = new java.util.TreeMap<>();
		// Statements without a closing date are skipped because they would have no key.
		for (CmStatement s : DB.find(CmStatement.class).where().eq("account", account).in("type", StatementTypes)
				.isNotNull("closingDate").orderBy("closingDate, id").findList()) {
			// Rows arrive by closing date and then id, so when several statements close on the
			// same day the one with the highest id overwrites the others; a null closing balance
			// is stored as a null value.
			result.put(s.getClosingDate(), s.getClosingBalance());
		}
		return result;
	}

	/**
	 * The account's statements of the types, closing within from and to (each may be null).
	 */
	public static List<CmStatement> findByAccount(Account account, Set<CmStatement.Type> types, boolean descending, java.sql.Date from, java.sql.Date to) {
		// Both bounds are inclusive and a null bound is left open, as query builds it.
		return order(query(account, types, from, to), descending).findList();
	}

	public static CmStatement findByAccountAndUniqueId(Account account, String uniqueId) {
		// setMaxRows(1) keeps findOne from failing when the same unique id appears more than once
		// for the account.
		return DB.find(CmStatement.class).where().eq("account", account).eq("uniqueId", uniqueId).setMaxRows(1).findOne();
	}

	public static Query<CmStatement> findByBank(BankSettings bank) {
		// Filters through the account's bank, so statements without an account are not found.
		return DB.find(CmStatement.class).where().eq("account.bank", bank).query();
	}

	public static CmStatement findById(Integer id) {
		return DB.find(CmStatement.class, id);
	}

	public static int findCountDtiFiles(Account account, java.sql.Date from, java.sql.Date to) {
		return findCountDtiFiles(account, from, to, false);
	}

	/**
	 * Counts only the DTI types, which also include the Bundesbank reports YG2 and YWA.
	 */
	public static int findCountDtiFiles(Account account, java.sql.Date from, java.sql.Date to, boolean onlyWithBookings) {
		Query<CmStatement> query = query(account, DtiTypes, from, to);
		// query.where() adds to the same query, so this condition joins the account, type and date
		// filters.
		if (onlyWithBookings) query.where().gt("countBookings", 0);
		return query.findCount();
	}

	public static int findCountStatementsAndAdvices(Account account, java.sql.Date from, java.sql.Date to) {
		return query(account, StatementAndAdviceTypes, from, to).findCount();
	}

	public static PagedList<CmStatement> findDtiFiles(Account account, int page, int pageSize, boolean descending, java.sql.Date from, java.sql.Date to) {
		return findDtiFiles(account, page, pageSize, descending, from, to, false);
	}

	public static PagedList<CmStatement> findDtiFiles(Account account, int page, int pageSize, boolean descending, java.sql.Date from, java.sql.Date to, boolean onlyWithBookings) {
		Query<CmStatement> query = query(account, DtiTypes, from, to);
		if (onlyWithBookings) query.where().gt("countBookings", 0);
		// The bookings filter is added before order and page, so it narrows the rows that get
		// counted and paged.
		return page(order(query, descending), page, pageSize);
	}

	public static CmStatement findNewestAdvice(Account account, java.sql.Date date) {
		ExpressionList<CmStatement> where = DB.find(CmStatement.class).where().eq("account", account).in("type", AdviceTypes);
		// Takes the newest advice closing on or before the date; descending order with one row
		// picks the latest, and among equal dates the highest id.
		if (date != null) where.le("closingDate", date);
		return where.orderBy("closingDate desc, id desc").setMaxRows(1).findOne();
	}

	/**
	 * The account's last statement closing on or before the date (null: the last one).
	 */
	public static CmStatement findNewestStatement(Account account, java.sql.Date date) {
		ExpressionList<CmStatement> where = DB.find(CmStatement.class).where().eq("account", account).in("type", StatementTypes);
		if (date != null) where.le("closingDate", date);
		return where.orderBy("closingDate desc, id desc").setMaxRows(1).findOne();
	}

	/**
	 * The years of the account's statements and advices, newest first.
	 */
	public static List<Integer> findStatementAndAdvicesYears(Account account) {
		// A reverse-ordered TreeSet drops duplicate years and keeps the newest first; for example,
		// three closings in one year and one in the year before give two entries, the later year
		// first.
		java.util.TreeSet<Integer> years = new java.util.TreeSet<>(java.util.Collections.reverseOrder());
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Only the closing date column is selected, since nothing else is read from these rows.
		for (CmStatement s : DB.find(CmStatement.class).select("closingDate").where().eq("account", account)
				.in("type", StatementAndAdviceTypes).isNotNull("closingDate").findList()) {
			// The year comes from a Calendar in the JVM's default time zone and locale.
			c.setTime(s.getClosingDate());
			years.add(c.get(java.util.Calendar.YEAR));
		}
		return new ArrayList<>(years);
	}

	public static PagedList<CmStatement> findStatements(Account account, int page, int pageSize, boolean descending, java.sql.Date from, java.sql.Date to) {
		// page is zero-based: page 2 with pageSize 50 starts at row 100.
		return page(order(query(account, StatementTypes, from, to), descending), page, pageSize);
	}

	public static PagedList<CmStatement> findStatementsAndAdvices(Account account, int page, int pageSize, boolean descending, java.sql.Date from, java.sql.Date to) {
		return page(order(query(account, StatementAndAdviceTypes, from, to), descending), page, pageSize);
	}

	public static int findTotalCountForAccount(Account account) {
		// Counts every type, including LOGICAL_PAYMENT_FILE, which belongs to none of the type
		// sets.
		return DB.find(CmStatement.class).where().eq("account", account).findCount();
	}

	public static boolean isCamtFormat(CmStatement.Type type) {
		// CAMT054Advice counts as camt here although it is an advice type, while CAMT054 is a DTI
		// type.
		return type == Type.CAMT052 || type == Type.CAMT053 || type == Type.CAMT054 || type == Type.CAMT054Advice;
	}

	public static boolean isMT94xFormat(CmStatement.Type type) {
		return type == Type.MT940 || type == Type.MT942;
	}

	public Account getAccount() {
		return account;
	}

	public String getAdditionalInformation() {
		return additionalInformation;
	}

	public BigDecimal getClosingBalance() {
		return closingBalance;
	}

	public java.sql.Date getClosingDate() {
		return closingDate;
	}

	public Integer getCountBookings() {
		return countBookings;
	}

	public int getCountCredit() {
		return countCredit;
	}

	public int getCountDebit() {
		return countDebit;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public de.garvovio.util.Currency getCurrency() {
		// Returns null rather than calling getInstance when no code is set.
		return currencyCode == null ? null : de.garvovio.util.Currency.getInstance(currencyCode);
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public WorkspaceFile getFile() {
		return file;
	}

	/** The file's format as the pages name it: camt.054, or the type's name (DTI, YG2, YWA). */
	public String getFormatName() {
		// Example: CAMT054 gives "camt.054", DTI gives "DTI", YG2 gives "YG2", and a null type
		// gives null.
		return type == Type.CAMT054 ? "camt.054" : type == null ? null : type.name();
	}

	public Integer getId() {
		return id;
	}

	public BigDecimal getMaxCredit() {
		return maxCredit;
	}

	public BigDecimal getMaxDebit() {
		return maxDebit;
	}

	public String getMd5Hash() {
		return md5Hash;
	}

	public BigDecimal getMinCredit() {
		return minCredit;
	}

	public BigDecimal getMinDebit() {
		return minDebit;
	}

	public BigDecimal getOpeningBalance() {
		return openingBalance;
	}

	public java.sql.Date getOpeningDate() {
		return openingDate;
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

	public String getPageNumber() {
		return pageNumber;
	}

	public String getReference1() {
		return reference1;
	}

	public Integer getStatementNumber() {
		return statementNumber;
	}

	/** The number shown for the statement. */
	public Integer getStatementNumberToDisplay() {
		return statementNumber;
	}

	public BigDecimal getSumCredit() {
		return sumCredit;
	}

	public BigDecimal getSumDebit() {
		return sumDebit;
	}

	/** The sum of the bookings' amounts (debits are stored negative). */
	public BigDecimal getTotalSum() {
		// Example: sumCredit 250.00 and sumDebit -100.00 give 150.00; if either sum is missing the
		// result is null, not a partial total.
		return sumCredit == null || sumDebit == null ? null : sumCredit.add(sumDebit);
	}

	public CmStatement.Type getType() {
		return type;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public boolean isAdvice() {
		// Contains on the enum set is false for a null type, so an untyped row is neither advice,
		// statement nor DTI file.
		return AdviceTypes.contains(type);
	}

	public boolean isBbkFile() {
		// YG2 and YWA are in both BbkTypes and DtiTypes, so a Bundesbank report is also a DTI
		// file.
		return BbkTypes.contains(type);
	}

	public boolean isCFONB120Format() {
		return type == Type.CFONB120;
	}

	public boolean isCreditAdvice() {
		return type == Type.CAMT054Advice;
	}

	public boolean isDtiFile() {
		return DtiTypes.contains(type);
	}

	public boolean isHasPages() {
		// An unsaved statement has no id and so no pages; the check returns false without running
		// the count query.
		return getId() != null && CmPage.findCountForStatement(this) > 0;
	}

	public boolean isMT94xFormat() {
		return isMT94xFormat(type);
	}

	public boolean isStatement() {
		return StatementTypes.contains(type);
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setClosingBalance(BigDecimal bigDecimal) {
		this.closingBalance = bigDecimal;
	}

	public void setClosingDate(java.sql.Date date) {
		this.closingDate = date;
	}

	public void setClosingFinal(boolean flag) {
		this.closingFinal = flag;
	}

	public void setCountBookings(Integer n) {
		this.countBookings = n;
	}

	public void setCountCredit(int n) {
		this.countCredit = n;
	}

	public void setCountDebit(int n) {
		this.countDebit = n;
	}

	public void setCreationDate(Timestamp date) {
		this.creationDate = date;
	}

	public void setCurrency(de.garvovio.util.Currency currency) {
		// Stores only the currency code, so this setter, setCurrency(String) and setCurrencyCode
		// all end in the same field.
		this.currencyCode = currency == null ? null : currency.getCurrencyCode();
	}

	public void setCurrency(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setFile(WorkspaceFile workspaceFile) {
		this.file = workspaceFile;
	}

	public void setLegalNumber(String value) {
		this.legalNumber = value;
	}

	public void setMaxCredit(BigDecimal bigDecimal) {
		this.maxCredit = bigDecimal;
	}

	public void setMaxDebit(BigDecimal bigDecimal) {
		this.maxDebit = bigDecimal;
	}

	public void setMinCredit(BigDecimal bigDecimal) {
		this.minCredit = bigDecimal;
	}

	public void setMinDebit(BigDecimal bigDecimal) {
		this.minDebit = bigDecimal;
	}

	public void setOpeningBalance(BigDecimal bigDecimal) {
		this.openingBalance = bigDecimal;
	}

	public void setOpeningDate(java.sql.Date date) {
		this.openingDate = date;
	}

	public void setOpeningFinal(boolean flag) {
		this.openingFinal = flag;
	}

	public void setOriginalFilename(String value) {
		this.originalFilename = value;
	}

	public void setPageNumber(String value) {
		this.pageNumber = value;
	}

	public void setReference1(String value) {
		this.reference1 = value;
	}

	public void setReference2(String value) {
		this.reference2 = value;
	}

	public void setStatementNumber(Integer statementNumber) {
		this.statementNumber = statementNumber;
	}

	public void setSumCredit(BigDecimal bigDecimal) {
		this.sumCredit = bigDecimal;
	}

	public void setSumDebit(BigDecimal bigDecimal) {
		this.sumDebit = bigDecimal;
	}

	public void setType(CmStatement.Type type) {
		this.type = type;
	}

	public String getLegalNumber() {
		return legalNumber;
	}

	public String getReference2() {
		return reference2;
	}

	public void setMd5Hash(String md5Hash) {
		this.md5Hash = md5Hash;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	private static Query<CmStatement> query(Account account, Set<CmStatement.Type> types, java.sql.Date from, java.sql.Date to) {
		// Every caller passes a non-empty type set, so the IN condition always has values.
		ExpressionList<CmStatement> where = DB.find(CmStatement.class).where().eq("account", account).in("type", types);
		// Both bounds compare the closing date, so rows without a closing date drop out as soon as
		// either bound is given.
		if (from != null) where.ge("closingDate", from);
		if (to != null) where.le("closingDate", to);
		return where.query();
	}

	private static Query<CmStatement> order(Query<CmStatement> query, boolean descending) {
		// The id tie-breaker keeps the order stable between pages when closing dates are equal.
		return query.orderBy(descending ? "closingDate desc, id desc" : "closingDate, id");
	}

	private static PagedList<CmStatement> page(Query<CmStatement> query, int page, int pageSize) {
		// Multiplied as long so that page times pageSize cannot overflow int: page 50,000,000 with
		// pageSize 100 gives 5,000,000,000, which is clamped to Integer.MAX_VALUE below.
		long first = (long) page * pageSize;
		return query.setFirstRow((int) Math.min(first, Integer.MAX_VALUE)).setMaxRows(pageSize).findPagedList();
	}

	public static enum Type {
		CAMT053, CAMT054, LOGICAL_PAYMENT_FILE, DTI, MT940, CFONB120, CAMT054Advice, YG2, YWA, MT942, CAMT052;
	}
}

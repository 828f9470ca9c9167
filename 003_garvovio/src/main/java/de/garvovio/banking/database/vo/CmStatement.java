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
@Table(name = "cm_statement")
public class CmStatement {
	private static final long serialVersionUID = 1L;

	public static Set<CmStatement.Type> BbkTypes;
	public static Set<CmStatement.Type> DtiTypes;
	public static Set<CmStatement.Type> StatementAndAdviceTypes;
	public static Set<CmStatement.Type> StatementTypes;
	@Id
	private Integer id;
	@ManyToOne
	private Account account;
	private String additionalInformation;
	private BigDecimal closingBalance;
	private java.sql.Date closingDate;
	private boolean closingFinal;
	private Integer countBookings;
	private int countCredit;
	private int countDebit;
	private Timestamp creationDate;
	@Transient
	private de.garvovio.util.Currency currency;
	private String currencyCode;
	@ManyToOne
	private WorkspaceFile file;
	private String formatName;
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
	private String statementNumberToDisplay;
	private BigDecimal sumCredit;
	private BigDecimal sumDebit;
	private BigDecimal totalSum;
	private CmStatement.Type type;
	private Integer uniqueId;

	public CmStatement() {
	}

	public static CmStatement createStatement(String value, CmStatement.Type type, Account account) {
		// IMPL-PENDING
		return null;
	}

	public static CmStatement findAccountStatementForDtiFile(CmStatement cmStatement) {
		// IMPL-PENDING
		return null;
	}

	public static Map<java.sql.Date,BigDecimal> findBookingBalanceValueDateMap(Account account) {
		// IMPL-PENDING
		return null;
	}

	public static List<CmStatement> findByAccount(Account account, Set<CmStatement.Type> set, boolean flag, java.sql.Date from, java.sql.Date to) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static CmStatement findByAccountAndUniqueId(Account account, String value) {
		// IMPL-PENDING
		return null;
	}

	public static Query<CmStatement> findByBank(BankSettings bank) {
		// IMPL-PENDING
		return null;
	}

	public static CmStatement findById(Integer id) {
		return DB.find(CmStatement.class, id);
	}

	public static int findCountDtiFiles(Account account, java.sql.Date from, java.sql.Date to) {
		// IMPL-PENDING
		return 0;
	}

	public static int findCountDtiFiles(Account account, java.sql.Date from, java.sql.Date to, boolean flag) {
		// IMPL-PENDING
		return 0;
	}

	public static int findCountStatementsAndAdvices(Account account, java.sql.Date from, java.sql.Date to) {
		// IMPL-PENDING
		return 0;
	}

	public static PagedList<CmStatement> findDtiFiles(Account account, int n, int n2, boolean flag, java.sql.Date date, java.sql.Date date2) {
		// IMPL-PENDING
		return null;
	}

	public static PagedList<CmStatement> findDtiFiles(Account account, int n, int n2, boolean flag, java.sql.Date from, java.sql.Date to, boolean flag2) {
		// IMPL-PENDING
		return null;
	}

	public static CmStatement findNewestAdvice(Account account, java.sql.Date date) {
		// IMPL-PENDING
		return null;
	}

	public static CmStatement findNewestStatement(Account account, java.sql.Date date) {
		// IMPL-PENDING
		return null;
	}

	public static List<Integer> findStatementAndAdvicesYears(Account account) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static PagedList<CmStatement> findStatements(Account account, int n, int n2, boolean flag, java.sql.Date date, java.sql.Date date2) {
		// IMPL-PENDING
		return null;
	}

	public static PagedList<CmStatement> findStatementsAndAdvices(Account account, int n, int n2, boolean flag, java.sql.Date date, java.sql.Date date2) {
		// IMPL-PENDING
		return null;
	}

	public static int findTotalCountForAccount(Account account) {
		// IMPL-PENDING
		return 0;
	}

	public static boolean isCamtFormat(CmStatement.Type type) {
		// IMPL-PENDING
		return false;
	}

	public static boolean isMT94xFormat(CmStatement.Type type) {
		// IMPL-PENDING
		return false;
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
		return currency;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public WorkspaceFile getFile() {
		return file;
	}

	public String getFormatName() {
		return formatName;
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

	public int getStatementNumber() {
		return statementNumber == null ? 0 : statementNumber;
	}

	public String getStatementNumberToDisplay() {
		return statementNumberToDisplay;
	}

	public BigDecimal getSumCredit() {
		return sumCredit;
	}

	public BigDecimal getSumDebit() {
		return sumDebit;
	}

	public BigDecimal getTotalSum() {
		return totalSum;
	}

	public CmStatement.Type getType() {
		return type;
	}

	public Integer getUniqueId() {
		return uniqueId;
	}

	public boolean isAdvice() {
		// IMPL-PENDING
		return false;
	}

	public boolean isBbkFile() {
		// IMPL-PENDING
		return false;
	}

	public boolean isCFONB120Format() {
		// IMPL-PENDING
		return false;
	}

	public boolean isCreditAdvice() {
		// IMPL-PENDING
		return false;
	}

	public boolean isDtiFile() {
		// IMPL-PENDING
		return false;
	}

	public boolean isHasPages() {
		// IMPL-PENDING
		return false;
	}

	public boolean isMT94xFormat() {
		// IMPL-PENDING
		return false;
	}

	public boolean isStatement() {
		// IMPL-PENDING
		return false;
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
		this.currency = currency;
	}

	public void setCurrencyCode(String value) {
		this.currencyCode = value;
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

	public void setStatementNumber(Integer id) {
		this.statementNumber = id;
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

	public boolean isClosingFinal() {
		return closingFinal;
	}

	public boolean isOpeningFinal() {
		return openingFinal;
	}

	public static enum Type {
		CAMT053, CAMT054, LOGICAL_PAYMENT_FILE, DTI, MT940, CFONB120, CAMT054Advice, YG2, YWA, MT942, CAMT052;
	}
}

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
@Table(name = "account")
public class Account {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String accountHolder;
	private String accountHolderHTD;
	@ManyToOne
	private BankSettings bank;
	private String bic;
	private String cmIdentification;
	private BigDecimal creditLimit;
	private String currency;
	private String description;
	@ManyToOne
	private PaymentOriginator dtazvOriginator;
	@ManyToOne
	private CmFolder folder;
	private String frenchAccountNumber;
	private String frenchBankCode;
	private String frenchBranchCode;
	private String frenchCheckCode;
	private String germanAccountNumber;
	private String germanBankCode;
	private String iban;
	private boolean ignoreAccountInformation;
	private String infoText;
	private BigDecimal investmentAmount;
	@ManyToOne
	private PaymentOriginator mt101Originator;
	private String name;
	private String nationalAccountNumber;
	private String nationalBankCode;
	@ManyToOne
	private PaymentOriginator sepaOriginator;
	private Account.Type type;
	private boolean useVirtualBalances;
	@ManyToMany(mappedBy = "accounts")
	private List<CmValueGroup> valueGroups;
	private BigDecimal virtualStartBalance;
	private java.util.Date virtualStartDate;

	public Account() {
	}

	public static Expression buildExpressionForAccountPermissions(User user, String value) {
		// IMPL-PENDING
		return null;
	}

	public static Expression buildExpressionForManualAccountPermissions(User user, String value) {
		// IMPL-PENDING
		return null;
	}

	public static String buildRawExpressionForAccountPermission(User user, String value, String value2) {
		// IMPL-PENDING
		return null;
	}

	public static boolean canBeDeleted(Account account) {
		// IMPL-PENDING
		return false;
	}

	public static void delete(Account account) {
		// IMPL-PENDING
	}

	public static int deleteAll(BankSettings bank) {
		return DB.find(Account.class).where().eq("bank", bank).delete();
	}

	public static Account findAccountByCmIdentification(BankSettings bank, String value) {
		// IMPL-PENDING
		return null;
	}

	public static Account findAccountByIban(BankSettings bank, String value, String value2) {
		// IMPL-PENDING
		return null;
	}

	public static Account findAccountByIbanBic(BankSettings bank, String value, String value2, String value3) {
		// IMPL-PENDING
		return null;
	}

	public static Account findAccountByIdAndUser(Integer id, User user, boolean flag) {
		// IMPL-PENDING
		return null;
	}

	public static Account findAccountByNationalAccountNumber(BankSettings bank, String value, String value2) {
		// IMPL-PENDING
		return null;
	}

	public static List<Account> findAccounts(User user, Expression expression, CmFolder cmFolder, boolean flag) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<Account> findAccountsForBank(BankSettings bank) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static Query<Account> findAccountsQuery(User user, boolean flag) {
		// IMPL-PENDING
		return null;
	}

	public static List<Account> findAllowedAccountsByIds(List<Integer> list, User user, boolean flag) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<String> findBicsForBank(BankSettings bank) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static Account findById(int n) {
		return DB.find(Account.class, n);
	}

	public static Account findById(Integer id) {
		return DB.find(Account.class, id);
	}

	public static Account findGermanAccount(BankSettings bank, String value, String value2, String value3) {
		// IMPL-PENDING
		return null;
	}

	public static Account findNationalAccount(BankSettings bank, String value, String value2, String value3) {
		// IMPL-PENDING
		return null;
	}

	public static String getCmDisplayName(Account account) {
		// IMPL-PENDING
		return null;
	}

	public static String getDefaultDisplayName(Account account) {
		// IMPL-PENDING
		return null;
	}

	public static Expression getFilterExpression(String value, boolean flag) {
		// IMPL-PENDING
		return null;
	}

	public static String getGermanDisplayName(Account account, boolean flag, boolean flag2) {
		// IMPL-PENDING
		return null;
	}

	public static String getInternationalDisplayName(Account account, boolean flag, boolean flag2, boolean flag3) {
		// IMPL-PENDING
		return null;
	}

	public static String getInternationalDisplayName(String value, String value2, String value3, Object value4, boolean flag, boolean flag2, boolean flag3) {
		// IMPL-PENDING
		return null;
	}

	public static String getMT101DisplayName(Account account, boolean flag) {
		// IMPL-PENDING
		return null;
	}

	public static boolean isAccountAllowed(Account account, User user, boolean flag) {
		// IMPL-PENDING
		return false;
	}

	public static Query<Account> queryForPaymentAccounts(User user) {
		// IMPL-PENDING
		return null;
	}

	public String getAccountHolder() {
		return accountHolder;
	}

	public String getAccountHolderHTD() {
		return accountHolderHTD;
	}

	public BankSettings getBank() {
		return bank;
	}

	public String getBic() {
		return bic;
	}

	public String getCmIdentification() {
		return cmIdentification;
	}

	public BigDecimal getCreditLimit() {
		return creditLimit;
	}

	public String getCurrency() {
		return currency;
	}

	public String getDescription() {
		return description;
	}

	public PaymentOriginator getDtazvOriginator() {
		return dtazvOriginator;
	}

	public CmFolder getFolder() {
		return folder;
	}

	public String getFrenchAccountNumber() {
		return frenchAccountNumber;
	}

	public String getFrenchBankCode() {
		return frenchBankCode;
	}

	public String getFrenchBranchCode() {
		return frenchBranchCode;
	}

	public String getGermanAccountNumber() {
		return germanAccountNumber;
	}

	public String getGermanBankCode() {
		return germanBankCode;
	}

	public String getIban() {
		return iban;
	}

	public Integer getId() {
		return id;
	}

	public boolean getIgnoreAccountInformation() {
		return ignoreAccountInformation;
	}

	public String getInfoText() {
		return infoText;
	}

	public BigDecimal getInvestmentAmount() {
		return investmentAmount;
	}

	public PaymentOriginator getMt101Originator() {
		return mt101Originator;
	}

	public String getName() {
		return name;
	}

	public String getNationalAccountNumber() {
		return nationalAccountNumber;
	}

	public String getNationalBankCode() {
		return nationalBankCode;
	}

	public PaymentOriginator getSepaOriginator() {
		return sepaOriginator;
	}

	public Account.Type getType() {
		return type;
	}

	public boolean getUseVirtualBalances() {
		return useVirtualBalances;
	}

	public List<CmValueGroup> getValueGroups() {
		return valueGroups;
	}

	public BigDecimal getVirtualStartBalance() {
		return virtualStartBalance;
	}

	public java.util.Date getVirtualStartDate() {
		return virtualStartDate;
	}

	public boolean isCMAccount() {
		// IMPL-PENDING
		return false;
	}

	public boolean isHTDAccount() {
		// IMPL-PENDING
		return false;
	}

	public boolean isManualAccount() {
		// IMPL-PENDING
		return false;
	}

	public void save() {
		DB.save(this);
	}

	public void setAccountHolder(String value) {
		this.accountHolder = value;
	}

	public void setAccountHolderHTD(String value) {
		this.accountHolderHTD = value;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setBic(String value) {
		this.bic = value;
	}

	public void setCmIdentification(String value) {
		this.cmIdentification = value;
	}

	public void setCreditLimit(BigDecimal bigDecimal) {
		this.creditLimit = bigDecimal;
	}

	public void setCurrency(String value) {
		this.currency = value;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public void setDtazvOriginator(PaymentOriginator paymentOriginator) {
		this.dtazvOriginator = paymentOriginator;
	}

	public void setFolder(CmFolder cmFolder) {
		this.folder = cmFolder;
	}

	public void setFrenchAccountNumber(String value) {
		this.frenchAccountNumber = value;
	}

	public void setFrenchBankCode(String value) {
		this.frenchBankCode = value;
	}

	public void setFrenchBranchCode(String value) {
		this.frenchBranchCode = value;
	}

	public void setFrenchCheckCode(String value) {
		this.frenchCheckCode = value;
	}

	public void setGermanAccountNumber(String value) {
		this.germanAccountNumber = value;
	}

	public void setGermanBankCode(String value) {
		this.germanBankCode = value;
	}

	public void setIban(String value) {
		this.iban = value;
	}

	public void setIgnoreAccountInformation(boolean flag) {
		this.ignoreAccountInformation = flag;
	}

	public void setInfoText(String value) {
		this.infoText = value;
	}

	public void setInvestmentAmount(BigDecimal bigDecimal) {
		this.investmentAmount = bigDecimal;
	}

	public void setMt101Originator(PaymentOriginator paymentOriginator) {
		this.mt101Originator = paymentOriginator;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setNationalAccountNumber(String value) {
		this.nationalAccountNumber = value;
	}

	public void setNationalBankCode(String value) {
		this.nationalBankCode = value;
	}

	public void setSepaOriginator(PaymentOriginator paymentOriginator) {
		this.sepaOriginator = paymentOriginator;
	}

	public void setType(Account.Type type) {
		this.type = type;
	}

	public void setUseVirtualBalances(boolean flag) {
		this.useVirtualBalances = flag;
	}

	public boolean setVirtualBalance(boolean flag, BigDecimal bigDecimal, java.sql.Date date) {
		// IMPL-PENDING
		return false;
	}

	public String getFrenchCheckCode() {
		return frenchCheckCode;
	}

	public boolean isIgnoreAccountInformation() {
		return ignoreAccountInformation;
	}

	public boolean isUseVirtualBalances() {
		return useVirtualBalances;
	}

	public static enum Type {
		CASH_MANAGEMENT, HTD, MANUAL;
	}
}

/*
 * Stores saved payment templates: the payment data as a blob plus the bank, account, amount,
 * folder, and the order and file type it is sent with. getDefaultQuery builds the one selection of
 * templates a user may see in a folder. getPaymentTemplatesCount and deleteByFolder both run it,
 * so counting and deleting work on the same rows. Two bulk updates change many rows at once: one
 * clears a folder from its templates, the other rewrites file and order type for a bank's
 * templates of one payment kind.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.Query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pmt_template")
public class PaymentTemplate {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private Account account;
	private BigDecimal amount;
	private String amountCurrency;
	@ManyToOne
	private BankSettings bank;
	private boolean credit;
	private String fileType;
	private String fileTypeOrBTF;
	@ManyToOne
	private PaymentFolder folder;
	private String name;
	private String orderType;
	private String originator;
	@Lob
	private byte[] paymentData;
	private PaymentTransferType.PmtType pmtType;
	private String recipient;
	private boolean salaryPayment;
	private boolean urgent;
	private String genericPurpose;

	public PaymentTemplate() {
	}

	public static int countByAccount(Account account) {
		return DB.find(PaymentTemplate.class).where().eq("account", account).findCount();
	}

	/**
	 * The template of that name at a bank of the tenant, or null.
	 */
	public static PaymentTemplate findTemplateByNameAndTenant(String name, Tenant tenant) {
		// The tenant is reached through the bank, so a template without a bank never matches.
		// setMaxRows(1) with no order returns any one of them when names repeat.
		return DB.find(PaymentTemplate.class).where().eq("name", name).eq("bank.tenant", tenant).setMaxRows(1).findOne();
	}

	public static int removeFolderReferences(PaymentFolder paymentFolder) {
		// Bound with the folder's id, not the bean. Returns the number of changed rows, so 0 means
		// no template pointed to the folder.
		return DB.createUpdate(PaymentTemplate.class, "UPDATE PaymentTemplate SET folder = null WHERE folder = :folder")
			.setParameter("folder", paymentFolder.getId()).execute();
	}

	public static int updateFileTypeAndOrderType(BankSettings bank, PaymentTransferType.PmtType pmtType, String fileType, String orderType) {
		// Every template of that bank and payment kind gets the new file and order type; the bank
		// is bound through getBankId().
		return DB.createUpdate(PaymentTemplate.class, "UPDATE PaymentTemplate SET fileType = :p1, orderType = :p2 WHERE pmtType = :p3 AND bank = :p4")
			.setParameter("p1", fileType).setParameter("p2", orderType).setParameter("p3", pmtType).setParameter("p4", bank.getBankId()).execute();
	}

	public Account getAccount() {
		return account;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getAmountCurrency() {
		return amountCurrency;
	}

	public BankSettings getBank() {
		return bank;
	}

	public String getFileTypeOrBTF() {
		return fileTypeOrBTF;
	}

	public PaymentFolder getFolder() {
		return folder;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOrderType() {
		return orderType;
	}

	public byte[] getPaymentData() {
		return paymentData;
	}

	public PaymentTransferType.PmtType getPmtType() {
		return pmtType;
	}

	public boolean isUrgent() {
		return urgent;
	}

	public void save() {
		DB.save(this);
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setAmount(BigDecimal bigDecimal) {
		this.amount = bigDecimal;
	}

	public void setAmountCurrency(String value) {
		this.amountCurrency = value;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setCredit(boolean flag) {
		this.credit = flag;
	}

	public void setFileType(String value) {
		this.fileType = value;
	}

	public void setFolder(PaymentFolder paymentFolder) {
		this.folder = paymentFolder;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setOrderType(String value) {
		this.orderType = value;
	}

	public void setOriginator(String value) {
		this.originator = value;
	}

	public void setPaymentData(byte[] bytes) {
		this.paymentData = bytes;
	}

	public void setPmtType(PaymentTransferType.PmtType pmtType) {
		this.pmtType = pmtType;
	}

	public void setRecipient(String value) {
		this.recipient = value;
	}

	public void setSalaryPayment(boolean flag) {
		this.salaryPayment = flag;
	}

	public void setUrgent(boolean flag) {
		this.urgent = flag;
	}

	public String getOriginator() {
		return originator;
	}

	public String getRecipient() {
		return recipient;
	}

	/**
	 * The name, for a user of several tenants with the tenant of the template's bank, as payment
	 * folders and banks are listed.
	 */
	public String getUniqueName(List<Tenant> tenants) {
		// With two tenants, name Rent and the bank's tenant named North, this gives "Rent
		// (North)". With one tenant, or without a bank, it is just the name.
		return tenants.size() > 1 && bank != null ? name + " (" + bank.getTenant().getName() + ")" : name;
	}

	public boolean isCredit() {
		return credit;
	}

	public String getFileType() {
		return fileType;
	}

	public boolean isSalaryPayment() {
		return salaryPayment;
	}

	public String getGenericPurpose() {
		return genericPurpose;
	}

	public void setGenericPurpose(String genericPurpose) {
		this.genericPurpose = genericPurpose;
	}

	/**
	 * The templates of the folder (PaymentFolder.NULL_FOLDER: those without folder; null: all) the
	 * user may see: with onlyPaymentsWithPermission those whose order type and account the user has
	 * permissions for (manual accounts always), else those of the user's banks.
	 */
	public static Query<PaymentTemplate> getDefaultQuery(User user, PaymentFolder folder, boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
		Query<PaymentTemplate> query = DB.find(PaymentTemplate.class).orderBy("name");
		// A folder with an id restricts to its templates, and NULL_FOLDER selects the templates
		// without a folder. A null folder, or any other folder without an id, adds no folder
		// condition.
		if (folder != null && folder.getId() != null) {
			query.where().eq("folder", folder);
		} else if (PaymentFolder.NULL_FOLDER.equals(folder)) {
			query.where().isNull("folder");
		}
		// Each where() call adds to the same expression list, so this condition is AND-ed with the
		// folder condition.
		if (excludeSalaries) {
			query.where().eq("salaryPayment", false);
		}
		if (onlyPaymentsWithPermission) {
			Expression orderTypeFilter = OrderType.buildExpressionForOrderTypePermissions(user, "bank", "orderType", "fileType", "account");
			Expression accountFilter = Account.buildExpressionForAccountPermissions(user, "account");
			// If either permission expression is missing, the query falls back to templates
			// without a bank, keeping the folder and salary conditions already added.
			if (orderTypeFilter == null || accountFilter == null) {
				return query.where(Expr.isNull("bank"));
			}
			// A template passes if its account is a manual account the user may use, or if both
			// its order type and its account pass the permission checks.
			query.where().or(Account.buildExpressionForManualAccountPermissions(user, "account"), Expr.and(orderTypeFilter, accountFilter));
		} else {
			List<BankSettings> banks = BankSettings.findBanksForUser(user);
			// A user with no banks sees only templates without a bank, not every template.
			if (banks.isEmpty()) {
				return query.where(Expr.isNull("bank"));
			}
			query.where().in("bank", banks);
		}
		return query;
	}
	
	public static int getPaymentTemplatesCount(User user, PaymentFolder folder, boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
		return getDefaultQuery(user, folder, onlyPaymentsWithPermission, excludeSalaries).findCount();
	}
	
	/** Deletes exactly the templates getDefaultQuery selects. */
	public static void deleteByFolder(User user, PaymentFolder folder, boolean onlyPaymentsWithPermission, boolean excludeSalaries) {
		List<Integer> ids = new ArrayList<>();
		// findEach streams the matching rows and keeps only their ids; the deletion runs after the
		// iteration has finished.
		getDefaultQuery(user, folder, onlyPaymentsWithPermission, excludeSalaries).findEach(t -> ids.add(t.getId()));
		EbeanHelper.deleteById(PaymentTemplate.class, ids);
	}
}

/*
 * Holds payment settings per bank: file splitting and header flags for the MT101 and DTAZV
 * formats, and SEPA day and count limits. Rows are read and written through the DB helper.
 * findForBank wraps findExistingForBank and fills in defaults when the bank has no row yet.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pmt_properties")
public class PaymentProperties {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * The flags are Boolean wrappers, so a row without a value gives null rather than false, and
	 * unboxing such a getter result throws NullPointerException.
	 */
	private Boolean MT101OneLogicalFilePerOrder;
	private Boolean MT101SwiftHeader;
	@ManyToOne
	private BankSettings bank;
	private Boolean dtazvOneLogicalFilePerOrder;
	private Boolean saveMt101AccountCurrency;
	private Integer sepaLeadTimeForDebits;
	private Integer sepaMaxExecDate;
	private Integer sepaMaxUrgentPaymentsPerFile;

	public PaymentProperties() {
	}

	public static PaymentProperties findExistingForBank(BankSettings bank) {
		// setMaxRows(1) makes findOne return a single row even if the bank has several; with no
		// order, that row is not fixed.
		return DB.find(PaymentProperties.class).where().eq("bank", bank).setMaxRows(1).findOne();
	}

	/**
	 * The bank's payment properties; for a bank without any, new (unsaved) ones with the defaults the
	 * bank details form shows: 15 days for the latest execution date, 1 day lead time for debits, no
	 * limit of urgent payments per file.
	 */
	public static PaymentProperties findForBank(BankSettings bank) {
		PaymentProperties properties = findExistingForBank(bank);
		if (properties == null) {
			// The defaults live only in memory and nothing is stored until save() is called, so
			// each further call for the same bank builds fresh defaults until then.
			properties = new PaymentProperties();
			properties.setBank(bank);
			properties.setSepaMaxExecDate(15);
			properties.setSepaLeadTimeForDebits(1);
			properties.setSepaMaxUrgentPaymentsPerFile(0);
		}
		return properties;
	}

	public BankSettings getBank() {
		return bank;
	}

	public Boolean getDtazvOneLogicalFilePerOrder() {
		return dtazvOneLogicalFilePerOrder;
	}

	public Boolean getMT101OneLogicalFilePerOrder() {
		return MT101OneLogicalFilePerOrder;
	}

	public Boolean getMT101SwiftHeader() {
		return MT101SwiftHeader;
	}

	public Boolean getSaveMt101AccountCurrency() {
		return saveMt101AccountCurrency;
	}

	public Integer getSepaLeadTimeForDebits() {
		return sepaLeadTimeForDebits;
	}

	public Integer getSepaMaxExecDate() {
		return sepaMaxExecDate;
	}

	public Integer getSepaMaxUrgentPaymentsPerFile() {
		return sepaMaxUrgentPaymentsPerFile;
	}

	public void save() {
		DB.save(this);
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setDtazvOneLogicalFilePerOrder(Boolean flag) {
		this.dtazvOneLogicalFilePerOrder = flag;
	}

	public void setMT101OneLogicalFilePerOrder(Boolean flag) {
		this.MT101OneLogicalFilePerOrder = flag;
	}

	public void setMT101SwiftHeader(Boolean flag) {
		this.MT101SwiftHeader = flag;
	}

	public void setSepaLeadTimeForDebits(Integer id) {
		this.sepaLeadTimeForDebits = id;
	}

	public void setSepaMaxExecDate(Integer id) {
		this.sepaMaxExecDate = id;
	}

	public void setSepaMaxUrgentPaymentsPerFile(Integer id) {
		this.sepaMaxUrgentPaymentsPerFile = id;
	}

	public Integer getId() {
		return id;
	}

}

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
@Table(name = "pmt_properties")
public class PaymentProperties {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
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
		return DB.find(PaymentProperties.class).where().eq("bank", bank).setMaxRows(1).findOne();
	}

	public static PaymentProperties findForBank(BankSettings bank) {
		return DB.find(PaymentProperties.class).where().eq("bank", bank).findOne();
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

	public boolean isMT101OneLogicalFilePerOrder() {
		return MT101OneLogicalFilePerOrder;
	}

	public boolean isMT101SwiftHeader() {
		return MT101SwiftHeader;
	}

	public boolean isDtazvOneLogicalFilePerOrder() {
		return dtazvOneLogicalFilePerOrder;
	}
}

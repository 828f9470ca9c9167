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
@Table(name = "pmt_transfer_type")
public class PaymentTransferType {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String btf;
	private String btfVop;
	private String orderType;
	private String orderTypeVop;
	private PaymentTransferType.PmtType pmtType;
	private PaymentTransferType.Scheme scheme;

	public PaymentTransferType() {
	}

	public static int deleteAll(BankSettings bank) {
		// IMPL-PENDING
		return 0;
	}

	public static PaymentTransferType findByBankAndPmtType(BankSettings bank, PaymentTransferType.PmtType pmtType) {
		// IMPL-PENDING
		return null;
	}

	public static Map<PaymentTransferType.PmtType,PaymentTransferType> findMapByBank(BankSettings bank) {
		// IMPL-PENDING
		return null;
	}

	public void delete() {
		DB.delete(this);
	}

	public String getBtf() {
		return btf;
	}

	public String getBtfVop() {
		return btfVop;
	}

	public String getOrderType() {
		return orderType;
	}

	public String getOrderTypeVop() {
		return orderTypeVop;
	}

	public PaymentTransferType.PmtType getPmtType() {
		return pmtType;
	}

	public PaymentTransferType.Scheme getScheme() {
		return scheme;
	}

	public void save() {
		DB.save(this);
	}

	public void setBtf(String value) {
		this.btf = value;
	}

	public void setBtfVop(String value) {
		this.btfVop = value;
	}

	public void setOrderType(String value) {
		this.orderType = value;
	}

	public void setOrderTypeVop(String value) {
		this.orderTypeVop = value;
	}

	public void setScheme(PaymentTransferType.Scheme scheme) {
		this.scheme = scheme;
	}

	public void update() {
		DB.update(this);
	}

	public Integer getId() {
		return id;
	}

	public static enum FormatType {
		pain001, pain008, mt101;
	}

	public static enum PmtType {
		SEPA_TRANSFER, SEPA_FOREIGN_CURRENCY_TRANSFER, AUSTRIAN_URGENT_TAX_PAYMENT, SEPA_INSTANT_TRANSFER, SEPA_URGENT_TRANSFER, SEPA_CORE_DIRECT_DEBIT, SEPA_B2B_DIRECT_DEBIT, MT101_TRANSFER, DTAZV_TRANSFER, AUSTRIAN_POSTBAR_PAYMENT, AUSTRIAN_TAX_PAYMENT, AUSTRIAN_FOREIGN_SEPA_CHEQUE, AUSTRIAN_FOREIGN, SEPA_FOREIGN_CHEQUE, SEPA_FOREIGN_TRANSFER, SEPA_COR1_DIRECT_DEBIT, SEPA_CONFIDENTAL_TRANSFER, SEPA_URGENT_CONFIDENTAL_TRANSFER, SWISS_SEPA_B2B_DIRECT_DEBIT, SWISS_SEPA_CORE_DIRECT_DEBIT, SEPA_NON_SEPA_COUNTRY_TRANSFER, C55_CALLBACK, C55_SDD_CALLBACK, SEPA_URGENT_FOREIGN_TRANSFER, SWISS_DOMESTIC_TRANSFER_3, BBK_HBV_FOREIGN_TRANSFER_EUR, BBK_HBV_FOREIGN_TRANSFER_NON_EUR, BBK_HBV_DOMESTIC_SWIFT_TRANSFER, CFONB320_TRANSFER, CFONB160_TRANSFER, CFONB160_URGENT_TRANSFER, CFONB160_DIRECT_DEBIT, CFONB160_URGENT_DIRECT_DEBIT, CFONB160_BILL_OF_EXCHANGE;


		public PaymentTransferType.FormatType getFormatType() {
			// IMPL-PENDING
			return null;
		}

		public String getHandlerKey() {
			// IMPL-PENDING
			return null;
		}

		public PaymentType getRecipientPaymentType() {
			// IMPL-PENDING
			return null;
		}

		public String getServiceLevel() {
			// IMPL-PENDING
			return null;
		}

		public boolean supportsImport() {
			// IMPL-PENDING
			return false;
		}

		public boolean supportsVop() {
			// IMPL-PENDING
			return false;
		}
	}

	public static enum Scheme {
		NONE, pain00100109, pain00800108, pain00100108, pain00100103, pain00800102, pain00100102, pain00800101, pain00100103dk, pain00800102dk, pain00100303dk, pain00800302dk, pain00100203dk, pain00800202dk, pain00100202dk, pain00800201dk, pain00100103ch, pain00800102ch;
	}
}

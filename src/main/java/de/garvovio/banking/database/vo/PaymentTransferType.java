/*
 * Records, per bank and payment kind, the order type and BTF used to send payments, a second pair
 * used for verification of payee, and a scheme. The nested PmtType enum lists each payment kind
 * with its fixed properties; the entity rows add the per-bank values. findMapByBank gathers a
 * bank's rows into a map keyed by kind, and findByBankAndPmtType reads one row. FormatType and
 * Scheme name the file formats and scheme versions.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pmt_transfer_type")
public class PaymentTransferType {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private BankSettings bank;
	private String btf;
	private String btfVop;
	private String orderType;
	private String orderTypeVop;
	private PaymentTransferType.PmtType pmtType;
	private PaymentTransferType.Scheme scheme;

	public PaymentTransferType() {
	}

	/**
	 * The order types and BTFs (also for verification of payee) with which the bank sends payments of
	 * the kind.
	 */
	public PaymentTransferType(BankSettings bank, PaymentTransferType.PmtType pmtType, String orderType, String btf,
			String orderTypeVop, String btfVop) {
		// scheme is not set here and stays null until setScheme is called.
		this.bank = bank;
		this.pmtType = pmtType;
		this.orderType = orderType;
		this.btf = btf;
		this.orderTypeVop = orderTypeVop;
		this.btfVop = btfVop;
	}

	public static int deleteAll(BankSettings bank) {
		// Bulk delete of every row of the bank; returns the number of rows removed.
		return DB.find(PaymentTransferType.class).where().eq("bank", bank).delete();
	}

	public static PaymentTransferType findByBankAndPmtType(BankSettings bank, PaymentTransferType.PmtType pmtType) {
		// setMaxRows(1) keeps findOne working if a bank has two rows for the kind; with no order,
		// either may come back.
		return DB.find(PaymentTransferType.class).where().eq("bank", bank).eq("pmtType", pmtType).setMaxRows(1).findOne();
	}

	public static Map<PaymentTransferType.PmtType,PaymentTransferType> findMapByBank(BankSettings bank) {
		// EnumMap keeps its keys in PmtType declaration order and rejects null keys, so a row
		// without pmtType makes put throw NullPointerException.
		Map<PaymentTransferType.PmtType, PaymentTransferType> result = new java.util.EnumMap<>(PaymentTransferType.PmtType.class);
		for (PaymentTransferType t : DB.find(PaymentTransferType.class).where().eq("bank", bank).findList()) {
			// If a bank has two rows of one kind, the later row in the list replaces the earlier.
			// The list has no order, so which row stays is not fixed.
			result.put(t.getPmtType(), t);
		}
		return result;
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

	/**
	 * The file formats a PmtType can carry; kinds without one hold null instead.
	 */
	public static enum FormatType {
		pain001, pain008, mt101;
	}

	/**
	 * The kind of a payment. Each carries its handler key (the default order type it is sent with),
	 * the format of its files, the kind of recipient it goes to, its service level and whether it
	 * can be imported from a file and checked by the verification of payee (VOP).
	 */
	public static enum PmtType {
		/**
		 * Handler keys are not unique: CCT serves six kinds, CCU three, and CDD and CDB two each,
		 * so the key alone cannot give back the PmtType. Each of the eleven kinds with VOP support
		 * uses pain001.
		 */
		SEPA_TRANSFER("CCT", FormatType.pain001, PaymentType.SEPA, null, true, true),
		SEPA_FOREIGN_CURRENCY_TRANSFER("CCT_FX", FormatType.pain001, PaymentType.SEPA_FOREIGN, null, true, false),
		AUSTRIAN_URGENT_TAX_PAYMENT("CCU", FormatType.pain001, PaymentType.AUSTRIAN_TAX_OFFICE, "URGP", false, true),
		SEPA_INSTANT_TRANSFER("CIP", FormatType.pain001, PaymentType.SEPA, null, true, true),
		SEPA_URGENT_TRANSFER("CCU", FormatType.pain001, PaymentType.SEPA, "URGP", true, true),
		/**
		 * Every kind with pain008 goes to MANDATE recipients. The CFONB160 debits further down
		 * share that recipient kind but carry no format type.
		 */
		SEPA_CORE_DIRECT_DEBIT("CDD", FormatType.pain008, PaymentType.MANDATE, null, true, false),
		SEPA_B2B_DIRECT_DEBIT("CDB", FormatType.pain008, PaymentType.MANDATE, null, true, false),
		MT101_TRANSFER("RFT", FormatType.mt101, PaymentType.MT101, null, true, false),
		/**
		 * The format type is null here, as for C55, C5N and the BBK and CFONB kinds, so
		 * getFormatType can return null.
		 */
		DTAZV_TRANSFER("AZV", null, PaymentType.DTAZV, null, true, false),
		AUSTRIAN_POSTBAR_PAYMENT("CCT", FormatType.pain001, PaymentType.AUSTRIAN_POSTBAR, null, false, true),
		AUSTRIAN_TAX_PAYMENT("CCT", FormatType.pain001, PaymentType.AUSTRIAN_TAX_OFFICE, null, false, true),
		AUSTRIAN_FOREIGN_SEPA_CHEQUE("XCQ_AT", FormatType.pain001, PaymentType.CHEQUE, null, false, false),
		AUSTRIAN_FOREIGN("XCT_AT", FormatType.pain001, PaymentType.SEPA_FOREIGN, null, false, false),
		SEPA_FOREIGN_CHEQUE("XCQ", FormatType.pain001, PaymentType.CHEQUE, null, false, false),
		SEPA_FOREIGN_TRANSFER("XCT", FormatType.pain001, PaymentType.SEPA_FOREIGN, null, true, false),
		SEPA_COR1_DIRECT_DEBIT("C1C", FormatType.pain008, PaymentType.MANDATE, null, true, false),
		SEPA_CONFIDENTAL_TRANSFER("CCT", FormatType.pain001, PaymentType.SEPA, null, false, true),
		SEPA_URGENT_CONFIDENTAL_TRANSFER("CCU", FormatType.pain001, PaymentType.SEPA, "URGP", false, true),
		SWISS_SEPA_B2B_DIRECT_DEBIT("CDB", FormatType.pain008, PaymentType.MANDATE, null, false, false),
		SWISS_SEPA_CORE_DIRECT_DEBIT("CDD", FormatType.pain008, PaymentType.MANDATE, null, false, false),
		SEPA_NON_SEPA_COUNTRY_TRANSFER("CCT", FormatType.pain001, PaymentType.SEPA, null, false, true),
		/**
		 * These callbacks, like the EMZ kinds and HBV_DTA and HBV_TARGET2, have neither a format
		 * nor a recipient kind and support neither import nor VOP.
		 */
		C55_CALLBACK("C55", null, null, null, false, false),
		C55_SDD_CALLBACK("C5N", null, null, null, false, false),
		SEPA_URGENT_FOREIGN_TRANSFER("XCU", FormatType.pain001, PaymentType.SEPA_FOREIGN, "URGP", false, false),
		SWISS_DOMESTIC_TRANSFER_3("XE3", FormatType.pain001, PaymentType.SEPA_FOREIGN, null, false, false),
		BBK_HBV_FOREIGN_TRANSFER_EUR("HBV_EUR", null, PaymentType.SEPA_FOREIGN, null, false, false),
		BBK_HBV_FOREIGN_TRANSFER_NON_EUR("HBV_FX", null, PaymentType.SEPA_FOREIGN, null, false, false),
		BBK_HBV_DOMESTIC_SWIFT_TRANSFER("HBV_SWIFT", null, PaymentType.SEPA_FOREIGN, null, false, false),
		CFONB320_TRANSFER("VIE", null, PaymentType.SEPA_FOREIGN, null, true, false),
		CFONB160_TRANSFER("VCS", null, PaymentType.SEPA, null, true, false),
		CFONB160_URGENT_TRANSFER("VCU", null, PaymentType.SEPA, "URGP", true, false),
		CFONB160_DIRECT_DEBIT("PRE", null, PaymentType.MANDATE, null, true, false),
		CFONB160_URGENT_DIRECT_DEBIT("PRU", null, PaymentType.MANDATE, null, true, false),
		CFONB160_BILL_OF_EXCHANGE("LCR", null, PaymentType.SEPA, null, true, false),
		SEPA_VIRTUAL_ACCOUNT_TRANSFER("CCT", FormatType.pain001, PaymentType.SEPA, null, false, true),
		SWISS_SEPA_TRANSFER("XCT_CH_SEPA", FormatType.pain001, PaymentType.SEPA, null, true, true),
		SWISS_ESR_TRANSFER("XCT_CH_ESR", FormatType.pain001, PaymentType.SEPA_FOREIGN, null, true, false),
		SWISS_ES1_TRANSFER("XCT_CH_ES1", FormatType.pain001, PaymentType.SEPA_FOREIGN, null, true, false),
		SWISS_ES2_TRANSFER("XCT_CH_ES2", FormatType.pain001, PaymentType.SEPA_FOREIGN, null, true, false),
		SWISS_QR_TRANSFER("XCT_CH_QR", FormatType.pain001, PaymentType.SEPA_FOREIGN, null, true, false),
		SWISS_FOREIGN_TRANSFER("XCT_CH_FOREIGN", FormatType.pain001, PaymentType.SEPA_FOREIGN, null, true, false),
		SWISS_DOMESTIC_TRANSFER_4("XE4", FormatType.pain001, PaymentType.SEPA_FOREIGN, null, false, false),
		BBK_EMZ_DTA_TRANSFER("EMZ_DTA", null, null, null, false, false),
		BBK_EMZ_DTA_DIRECT_DEBIT("EMZ_DTA_DD", null, null, null, false, false),
		BBK_EMZ_PACKED_DTA_TRANSFER("EMZ_PDTA", null, null, null, false, false),
		BBK_EMZ_PACKED_DTA_DIRECT_DEBIT("EMZ_PDTA_DD", null, null, null, false, false),
		BBK_EMZ_STEP2_TRANSFER("EMZ_STEP2", null, null, null, false, false),
		BBK_EMZ_PACKED_STEP2_TRANSFER("EMZ_PSTEP2", null, null, null, false, false),
		BBK_HBV_DOMESTIC_DTA_TRANSFER("HBV_DTA", null, null, null, false, false),
		BBK_HBV_TARGET2_TRANSFER("HBV_TARGET2", null, null, null, false, false);

		private final String handlerKey;
		private final PaymentTransferType.FormatType formatType;
		private final PaymentType recipientPaymentType;
		/**
		 * Non-null for five kinds, all with the same value. It is null for the rest, including
		 * CFONB160_URGENT_DIRECT_DEBIT.
		 */
		private final String serviceLevel;
		private final boolean importSupported;
		private final boolean vopSupported;

		PmtType(String handlerKey, PaymentTransferType.FormatType formatType, PaymentType recipientPaymentType, String serviceLevel,
				boolean importSupported, boolean vopSupported) {
			this.handlerKey = handlerKey;
			this.formatType = formatType;
			this.recipientPaymentType = recipientPaymentType;
			this.serviceLevel = serviceLevel;
			this.importSupported = importSupported;
			this.vopSupported = vopSupported;
		}

		public PaymentTransferType.FormatType getFormatType() {
			return formatType;
		}

		public String getHandlerKey() {
			return handlerKey;
		}

		public PaymentType getRecipientPaymentType() {
			return recipientPaymentType;
		}

		public String getServiceLevel() {
			return serviceLevel;
		}

		public boolean supportsImport() {
			return importSupported;
		}

		public boolean supportsVop() {
			return vopSupported;
		}
	}

	/**
	 * Besides NONE, getScheme also returns null for a row whose scheme was never set.
	 */
	public static enum Scheme {
		NONE, pain00100109, pain00800108, pain00100108, pain00100103, pain00800102, pain00100102, pain00800101, pain00100103dk, pain00800102dk, pain00100303dk, pain00800302dk, pain00100203dk, pain00800202dk, pain00100202dk, pain00800201dk, pain00100103ch, pain00800102ch;
	}
}

/*
 * Holds one booking entry from an account statement: amounts in several currencies, dates,
 * references, counter and local party data, codes, and links to its account, statement, page and
 * charges. Bookings form two levels. A single booking points to its collective booking through
 * parentBooking, and top-level rows have no parent. The page and statement listings return only
 * top-level rows, and the single-booking lookups return the children of one parent. orderBy turns
 * a BookingSorting into the sort text, always ending with pos and id. Currency fields hold code
 * strings and become Currency objects only when read.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.ExpressionList;
import io.ebean.Query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.OneToMany;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "cm_booking")
public class CmBooking {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private Account account;
	private String additionalInformation;
	private BigDecimal amount;
	private BigDecimal balance;
	private String bankReference;
	private java.sql.Date bookingDate;
	private String bookingKey;
	private String bookingText;
	/**
	 * mappedBy means CmCharge's booking field owns the link. With cascade ALL, saving or deleting
	 * the booking carries on to the charges in this list.
	 */
	@OneToMany(mappedBy = "booking", cascade = CascadeType.ALL)
	private List<CmCharge> charges;
	private BigDecimal chargesAmount;
	private String chargesCurrency;
	/**
	 * The collective flag is stored apart from the parent links. The queries here select by
	 * parentBooking and never look at this flag.
	 */
	private boolean collective;
	private BigDecimal convertedAmount;
	private String convertedCurrency;
	private Integer countTransactions;
	private String counterParty;
	private String counterPartyAccountNumber;
	private String counterPartyBankCode;
	private String counterPartyCreditorId;
	private String counterPartyMandateReference;
	private String currencyCode;
	private String customerReference;
	private java.sql.Date customerReferenceDate;
	private boolean debit;
	private String domainCode;
	private String endToEndId;
	private String entryNumber;
	private BigDecimal exchangeRate;
	private java.sql.Date exchangeRateDate;
	/**
	 * The boxed Boolean fields (exemption, signedPayments, unavailabiltyRating) have three states:
	 * true, false, and null when never set. The primitive flags such as debit and reversal start
	 * as false.
	 */
	private Boolean exemption;
	private String familyCode;
	private String feeType;
	private String gvc;
	private String instrId;
	private String interbankTransactionCode;
	private String localParty;
	private String localPartyAccountNumber;
	private String localPartyBankCode;
	private String localPartyCreditorId;
	private String localPartyMandateReference;
	private String msgId;
	private String ntryRef;
	private BigDecimal originalAmount;
	private String originalCurrency;
	@ManyToOne
	private CmPage page;
	/**
	 * A null parentBooking marks a top-level booking. Setting it turns this row into a single
	 * booking that the listings by page and statement then leave out.
	 */
	@ManyToOne
	private CmBooking parentBooking;
	private String pmtInfId;
	/**
	 * pos orders the single bookings of one parent, with id breaking ties. In the other listings
	 * it comes after the chosen sort key.
	 */
	private int pos;
	private String primanota;
	private String purpose;
	private String purposeCode;
	private String purposeOverview;
	private String rejectionCauseCode;
	private boolean reversal;
	private BigDecimal settlementAmount;
	private String settlementCurrency;
	private Boolean signedPayments;
	@ManyToOne
	private CmStatement statement;
	private String sts;
	private String subFamilyCode;
	private String textKeyAppendix;
	private String transactionCode;
	private String transactionId;
	private String ultimateCounterParty;
	private String ultimateLocalParty;
	private Boolean unavailabiltyRating;
	private java.sql.Date valueDate;

	public CmBooking() {
	}

	/**
	 * This int overload sits next to the Integer one; both look the booking up by its primary key.
	 */
	public static CmBooking findById(int n) {
		return DB.find(CmBooking.class, n);
	}

	public static CmBooking findById(Integer id) {
		return DB.find(CmBooking.class, id);
	}

	public static List<CmBooking> findByMsgId(String msgId, Account account) {
		return findByMsgId(msgId, account, null, null);
	}

	public static List<CmBooking> findByMsgId(String msgId, Account account, java.sql.Date from, java.sql.Date to) {
		// The account is matched through the booking's statement, not the booking's own account
		// field, so a booking without a statement never matches.
		ExpressionList<CmBooking> where = DB.find(CmBooking.class).where().eq("msgId", msgId).eq("statement.account", account);
		// from and to bound the statement's closing date. Both are inclusive and optional, and
		// rows are returned by ascending id.
		if (from != null) where.ge("statement.closingDate", from);
		if (to != null) where.le("statement.closingDate", to);
		return where.orderBy("id").findList();
	}

	public static Query<CmBooking> findByPage(CmPage page, CmBooking.BookingSorting sorting) {
		// Returns an unexecuted Query so the caller can page, count or fetch it.
		return DB.find(CmBooking.class).where().eq("page", page).isNull("parentBooking").query().orderBy(orderBy(sorting));
	}

	/**
	 * The statement's bookings (single bookings of collective bookings left out) in the order chosen;
	 * with byPage page by page.
	 */
	public static Query<CmBooking> findByStatement(CmStatement statement, CmBooking.BookingSorting sorting, boolean byPage) {
		// The isNull("parentBooking") condition leaves out single bookings, so each collective
		// booking appears once as its own row.
		Query<CmBooking> query = DB.find(CmBooking.class).where().eq("statement", statement).isNull("parentBooking").query();
		// With byPage the rows are grouped by page id first, then sorted within each page.
		// Example: AMOUNT with byPage gives "page.id, amount, pos, id"; without byPage it gives
		// "amount, pos, id".
		return query.orderBy(byPage ? "page.id, " + orderBy(sorting) : orderBy(sorting));
	}

	/**
	 * The kinds of the files the single bookings of the collective booking come from, each once.
	 */
	public static List<CmStatement.Type> findChildStatementTypes(CmBooking parent) {
		List<CmStatement.Type> types = new ArrayList<>();
		// All children are loaded, and their order is not fixed because the query has no sort.
		for (CmBooking child : findSingleBookingsQuery(parent).findList()) {
			// A child without a statement, or whose statement has no type, adds nothing.
			CmStatement.Type type = child.getStatement() == null ? null : child.getStatement().getType();
			// The contains check keeps each type once, in the order the children were read. A
			// parent with no children gives an empty list, never null.
			if (type != null && !types.contains(type)) types.add(type);
		}
		return types;
	}

	public static List<CmBooking> findSingleBookings(CmBooking parent, boolean ascending) {
		// Descending reverses both keys, so ties on pos still break by id in the same direction as
		// pos.
		return findSingleBookingsQuery(parent).orderBy(ascending ? "pos, id" : "pos desc, id desc").findList();
	}

	public static List<CmBooking> findSingleBookings(CmBooking parent, boolean ascending, CmStatement.Type type) {
		// Only children whose statement has the given type are returned; children without a
		// statement drop out of the join.
		return DB.find(CmBooking.class).where().eq("parentBooking", parent).eq("statement.type", type)
			.orderBy(ascending ? "pos, id" : "pos desc, id desc").findList();
	}

	public static Query<CmBooking> findSingleBookingsQuery(CmBooking parent) {
		// This unsorted query is the base for findChildStatementTypes and the two-argument
		// findSingleBookings.
		return DB.find(CmBooking.class).where().eq("parentBooking", parent).query();
	}

	/**
	 * Of the kinds of files with single bookings, the one to show: camt.054 before DTI before the
	 * Bundesbank reports.
	 */
	public static CmStatement.Type getPreferredChildStatementType(List<CmStatement.Type> types, CmBooking parent) {
		// The four types are tried in a fixed order and the first one present wins. Example: [YWA,
		// DTI] gives DTI, and [YG2, YWA] gives YG2.
		for (CmStatement.Type preferred : new CmStatement.Type[] {CmStatement.Type.CAMT054, CmStatement.Type.DTI, CmStatement.Type.YG2, CmStatement.Type.YWA}) {
			if (types.contains(preferred)) return preferred;
		}
		// When none of the four is present, the list's first entry is returned; an empty list
		// gives null.
		return types.isEmpty() ? null : types.get(0);
	}

	public Account getAccount() {
		return account;
	}

	public String getAdditionalInformation() {
		return additionalInformation;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public BigDecimal getBalance() {
		return balance;
	}

	public String getBankReference() {
		return bankReference;
	}

	public java.sql.Date getBookingDate() {
		return bookingDate;
	}

	public String getBookingKey() {
		return bookingKey;
	}

	public String getBookingText() {
		return bookingText;
	}

	public List<CmCharge> getCharges() {
		return charges;
	}

	public BigDecimal getChargesAmount() {
		return chargesAmount;
	}

	public de.garvovio.util.Currency getChargesCurrency() {
		// The Currency getters build the object from the stored code on every call, and a null
		// code gives null.
		return chargesCurrency == null ? null : de.garvovio.util.Currency.getInstance(chargesCurrency);
	}

	public BigDecimal getConvertedAmount() {
		return convertedAmount;
	}

	public de.garvovio.util.Currency getConvertedCurrency() {
		return convertedCurrency == null ? null : de.garvovio.util.Currency.getInstance(convertedCurrency);
	}

	public Integer getCountTransactions() {
		return countTransactions;
	}

	public String getCounterParty() {
		return counterParty;
	}

	public String getCounterPartyAccountNumber() {
		return counterPartyAccountNumber;
	}

	public String getCounterPartyBankCode() {
		return counterPartyBankCode;
	}

	public String getCounterPartyCreditorId() {
		return counterPartyCreditorId;
	}

	public String getCounterPartyMandateReference() {
		return counterPartyMandateReference;
	}

	public de.garvovio.util.Currency getCurrency() {
		return currencyCode == null ? null : de.garvovio.util.Currency.getInstance(currencyCode);
	}

	public String getCustomerReference() {
		return customerReference;
	}

	public java.sql.Date getCustomerReferenceDate() {
		return customerReferenceDate;
	}

	public String getDomainCode() {
		return domainCode;
	}

	public String getEndToEndId() {
		return endToEndId;
	}

	public String getEntryNumber() {
		return entryNumber;
	}

	public BigDecimal getExchangeRate() {
		return exchangeRate;
	}

	public java.sql.Date getExchangeRateDate() {
		return exchangeRateDate;
	}

	public Boolean getExemption() {
		return exemption;
	}

	public String getFamilyCode() {
		return familyCode;
	}

	public String getFeeType() {
		return feeType;
	}

	public String getGvc() {
		return gvc;
	}

	public Integer getId() {
		return id;
	}

	public String getInstrId() {
		return instrId;
	}

	public String getInterbankTransactionCode() {
		return interbankTransactionCode;
	}

	public String getLocalParty() {
		return localParty;
	}

	public String getLocalPartyAccountNumber() {
		return localPartyAccountNumber;
	}

	public String getLocalPartyBankCode() {
		return localPartyBankCode;
	}

	public String getLocalPartyCreditorId() {
		return localPartyCreditorId;
	}

	public String getLocalPartyMandateReference() {
		return localPartyMandateReference;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getNtryRef() {
		return ntryRef;
	}

	public BigDecimal getOriginalAmount() {
		return originalAmount;
	}

	public de.garvovio.util.Currency getOriginalCurrency() {
		return originalCurrency == null ? null : de.garvovio.util.Currency.getInstance(originalCurrency);
	}

	public CmPage getPage() {
		return page;
	}

	public CmBooking getParentBooking() {
		return parentBooking;
	}

	public String getPmtInfId() {
		return pmtInfId;
	}

	public int getPos() {
		return pos;
	}

	public String getPrimanota() {
		return primanota;
	}

	public String getPurpose() {
		return purpose;
	}

	public String getPurposeCode() {
		return purposeCode;
	}

	public String getRejectionCauseCode() {
		return rejectionCauseCode;
	}

	public BigDecimal getSettlementAmount() {
		return settlementAmount;
	}

	public de.garvovio.util.Currency getSettlementCurrency() {
		return settlementCurrency == null ? null : de.garvovio.util.Currency.getInstance(settlementCurrency);
	}

	public CmStatement getStatement() {
		return statement;
	}

	public String getSts() {
		return sts;
	}

	public String getSubFamilyCode() {
		return subFamilyCode;
	}

	public String getTextKeyAppendix() {
		return textKeyAppendix;
	}

	public String getTransactionCode() {
		return transactionCode;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getUltimateCounterParty() {
		return ultimateCounterParty;
	}

	public String getUltimateLocalParty() {
		return ultimateLocalParty;
	}

	public Boolean getUnavailabiltyRating() {
		return unavailabiltyRating;
	}

	public java.sql.Date getValueDate() {
		return valueDate;
	}

	public boolean isCollective() {
		return collective;
	}

	public boolean isDebit() {
		return debit;
	}

	public boolean isReversal() {
		return reversal;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setAdditionalInformation(String value) {
		this.additionalInformation = value;
	}

	public void setAmount(BigDecimal bigDecimal) {
		this.amount = bigDecimal;
	}

	public void setBalance(BigDecimal bigDecimal) {
		this.balance = bigDecimal;
	}

	public void setBankReference(String value) {
		this.bankReference = value;
	}

	public void setBookingDate(java.sql.Date date) {
		this.bookingDate = date;
	}

	public void setBookingDate(java.util.Date date) {
		// Keeps the millisecond value of any java.util.Date, for example a Timestamp, in a
		// java.sql.Date; null stays null.
		this.bookingDate = date == null ? null : new java.sql.Date(date.getTime());
	}

	public void setBookingKey(String value) {
		this.bookingKey = value;
	}

	public void setBookingText(String value) {
		this.bookingText = value;
	}

	public void setChargesAmount(BigDecimal bigDecimal) {
		this.chargesAmount = bigDecimal;
	}

	public void setChargesCurrency(String value) {
		this.chargesCurrency = value;
	}

	public void setCollective(boolean flag) {
		this.collective = flag;
	}

	public void setConvertedAmount(BigDecimal bigDecimal) {
		this.convertedAmount = bigDecimal;
	}

	public void setConvertedCurrency(String value) {
		this.convertedCurrency = value;
	}

	public void setCounterParty(String value) {
		this.counterParty = value;
	}

	public void setCounterPartyAccountNumber(String value) {
		this.counterPartyAccountNumber = value;
	}

	public void setCounterPartyBankCode(String value) {
		this.counterPartyBankCode = value;
	}

	public void setCounterPartyCreditorId(String value) {
		this.counterPartyCreditorId = value;
	}

	public void setCounterPartyMandateReference(String value) {
		this.counterPartyMandateReference = value;
	}

	public void setCurrency(de.garvovio.util.Currency currency) {
		// setCurrency(Currency), setCurrency(String) and setCurrencyCode all write currencyCode;
		// the Currency overload stores only the object's code.
		this.currencyCode = currency == null ? null : currency.getCurrencyCode();
	}

	public void setCurrency(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setCustomerReference(String value) {
		this.customerReference = value;
	}

	public void setCustomerReferenceDate(java.sql.Date date) {
		this.customerReferenceDate = date;
	}

	public void setDebit(boolean flag) {
		this.debit = flag;
	}

	public void setDomainCode(String value) {
		this.domainCode = value;
	}

	public void setEndToEndId(String value) {
		this.endToEndId = value;
	}

	public void setEntryNumber(String value) {
		this.entryNumber = value;
	}

	public void setExchangeRate(BigDecimal bigDecimal) {
		this.exchangeRate = bigDecimal;
	}

	public void setExchangeRateDate(java.sql.Date date) {
		this.exchangeRateDate = date;
	}

	public void setExemption(Boolean value) {
		this.exemption = value;
	}

	public void setFamilyCode(String value) {
		this.familyCode = value;
	}

	public void setFeeType(String value) {
		this.feeType = value;
	}

	public void setGvc(String value) {
		this.gvc = value;
	}

	public void setInstrId(String value) {
		this.instrId = value;
	}

	public void setInterbankTransactionCode(String value) {
		this.interbankTransactionCode = value;
	}

	public void setLocalParty(String value) {
		this.localParty = value;
	}

	public void setLocalPartyAccountNumber(String value) {
		this.localPartyAccountNumber = value;
	}

	public void setLocalPartyBankCode(String value) {
		this.localPartyBankCode = value;
	}

	public void setLocalPartyCreditorId(String value) {
		this.localPartyCreditorId = value;
	}

	public void setLocalPartyMandateReference(String value) {
		this.localPartyMandateReference = value;
	}

	public void setMsgId(String value) {
		this.msgId = value;
	}

	public void setOriginalAmount(BigDecimal bigDecimal) {
		this.originalAmount = bigDecimal;
	}

	public void setOriginalCurrency(String value) {
		this.originalCurrency = value;
	}

	public void setPage(CmPage cmPage) {
		this.page = cmPage;
	}

	public void setParentBooking(CmBooking cmBooking) {
		this.parentBooking = cmBooking;
	}

	public void setPmtInfId(String value) {
		this.pmtInfId = value;
	}

	public void setPos(int n) {
		this.pos = n;
	}

	public void setPrimanota(String value) {
		this.primanota = value;
	}

	public void setPurpose(String value) {
		this.purpose = value;
	}

	public void setPurposeCode(String value) {
		this.purposeCode = value;
	}

	public void setPurposeOverview(String value) {
		this.purposeOverview = value;
	}

	public void setRejectionCauseCode(String value) {
		this.rejectionCauseCode = value;
	}

	public void setReversal(boolean flag) {
		this.reversal = flag;
	}

	public void setSettlementAmount(BigDecimal bigDecimal) {
		this.settlementAmount = bigDecimal;
	}

	public void setSettlementCurrency(String value) {
		this.settlementCurrency = value;
	}

	public void setSignedPayments(Boolean value) {
		this.signedPayments = value;
	}

	public void setStatement(CmStatement cmStatement) {
		this.statement = cmStatement;
	}

	public void setSts(String value) {
		this.sts = value;
	}

	public void setSubFamilyCode(String value) {
		this.subFamilyCode = value;
	}

	public void setTextKeyAppendix(String value) {
		this.textKeyAppendix = value;
	}

	public void setTransactionCode(String value) {
		this.transactionCode = value;
	}

	public void setTransactionId(String value) {
		this.transactionId = value;
	}

	public void setUltimateCounterParty(String value) {
		this.ultimateCounterParty = value;
	}

	public void setUltimateLocalParty(String value) {
		this.ultimateLocalParty = value;
	}

	public void setUnavailabiltyRating(Boolean value) {
		this.unavailabiltyRating = value;
	}

	public void setValueDate(java.sql.Date date) {
		this.valueDate = date;
	}

	/**
	 * These return the raw stored codes, where getCurrency, getOriginalCurrency and
	 * getSettlementCurrency return Currency objects.
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}

	public String getOriginalCurrencyCode() {
		return originalCurrency;
	}

	public String getSettlementCurrencyCode() {
		return settlementCurrency;
	}

	/** The counter party, or the local party where the bank gave none. */
	public String getCounterOrLocalParty() {
		// Falls back to the local party only when the counter party is null; an empty counter
		// party string is still returned as it is.
		return getCounterParty() != null ? getCounterParty() : getLocalParty();
	}
	
	public String getCustomerReferenceOrPmtInfId() {
		// Returns the customer reference when set, otherwise pmtInfId, and null when both are
		// missing.
		return getCustomerReference() != null ? getCustomerReference() : getPmtInfId();
	}
	
	/** The purpose on one line, for tables. */
	public String getPurposeOverview() {
		// Each line break, together with the whitespace around it, becomes one space, and trim
		// removes spaces at the ends. Example: "Invoice 42\r\n  March\n" gives "Invoice 42 March".
		// Spaces and tabs inside a line stay as they are.
		return getPurpose() == null ? null : getPurpose().replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
	}

	public Boolean getSignedPayments() {
		return signedPayments;
	}

	private static String orderBy(CmBooking.BookingSorting sorting) {
		// VALUE_DATE and AMOUNT have their own keys. BOOKING_DATE, and null too, fall through to
		// booking date. pos and id always follow, so bookings with equal keys keep a fixed order.
		if (sorting == BookingSorting.VALUE_DATE) return "valueDate, pos, id";
		if (sorting == BookingSorting.AMOUNT) return "amount, pos, id";
		return "bookingDate, pos, id";
	}

	public static enum BookingSorting {
		BOOKING_DATE, VALUE_DATE, AMOUNT;
	}

}

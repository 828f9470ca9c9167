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
@Table(name = "pmt_recipient")
public class PaymentRecipient extends HistoryLog {
	private String accountNumber;
	private String bankCode;
	private String bankName;
	private String displayName;
	private String name;
	private PaymentType paymentType;
	private String purpose;
	@Lob
	private byte[] recipientInfo;
	private String reference;
	private String sepaMandateId;
	@ManyToOne
	private Tenant tenant;
	private Timestamp vopDate;
	private String vopName;
	private String vopResult;

	public PaymentRecipient() {
	}

	public static int countRecipientsForPaymentTypes(List<PaymentType> list, List<Tenant> list2) {
		// IMPL-PENDING
		return 0;
	}

	public static PaymentRecipient findById(int n, User user) {
		// IMPL-PENDING
		return null;
	}

	public static PaymentRecipient findByIdAndTenants(Integer id, List<Tenant> list) {
		// IMPL-PENDING
		return null;
	}

	public static List<PaymentRecipient> findByIds(List<Integer> list, User user) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static PaymentRecipient findNonHistoricRecipientByDisplayName(PaymentType paymentType, String value, Tenant tenant) {
		// IMPL-PENDING
		return null;
	}

	public static PaymentRecipient findNonHistoricSepaMandateByMandateId(String value, Tenant tenant) {
		// IMPL-PENDING
		return null;
	}

	public static PaymentRecipient findRecipientByAccountInfo(PaymentType paymentType, String value, String value2, String value3, Tenant tenant) {
		// IMPL-PENDING
		return null;
	}

	public static PaymentRecipient findRecipientByDisplayName(List<PaymentType> list, String value, Tenant tenant) {
		// IMPL-PENDING
		return null;
	}

	public static List<PaymentRecipient> findRecipientByName(List<PaymentType> list, String value, Tenant tenant) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static Query<PaymentRecipient> findRecipients(User user) {
		// IMPL-PENDING
		return null;
	}

	public static Query<PaymentRecipient> findRecipients(User user, List<PaymentType> list) {
		// IMPL-PENDING
		return null;
	}

	public static List<PaymentRecipient> findRecipientsByNameOrAccountNumberLike(List<PaymentType> list, String value, List<Tenant> list2) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<PaymentRecipient> findRecipientsForPaymentType(PaymentType paymentType, List<Tenant> list) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static PaymentRecipient findSepaMandateByMandateId(String value, Tenant tenant) {
		// IMPL-PENDING
		return null;
	}

	public static Expression getFilterExpression(String value) {
		// IMPL-PENDING
		return null;
	}

	public PaymentRecipient findHistoricRecipient() {
		// IMPL-PENDING
		return null;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getBankCode() {
		return bankCode;
	}

	public String getBankName() {
		return bankName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getName() {
		return name;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public String getPurpose() {
		return purpose;
	}

	public byte[] getRecipientInfo() {
		return recipientInfo;
	}

	public String getReference() {
		return reference;
	}

	public String getSepaMandateId() {
		return sepaMandateId;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public Timestamp getVopDate() {
		return vopDate;
	}

	public String getVopName() {
		return vopName;
	}

	public String getVopResult() {
		return vopResult;
	}

	public boolean isInProcessByOtherUser(User user) {
		// IMPL-PENDING
		return false;
	}

	public void setAccountNumber(String value) {
		this.accountNumber = value;
	}

	public void setBankCode(String value) {
		this.bankCode = value;
	}

	public void setBankName(String value) {
		this.bankName = value;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	public void setPurpose(String value) {
		this.purpose = value;
	}

	public void setRecipientInfo(byte[] value) {
		this.recipientInfo = value;
	}

	public void setSepaMandateId(String value) {
		this.sepaMandateId = value;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public void setVopResult(String value) {
		this.vopResult = value;
	}

	@Override
	public HistoryLog findOriginalEntry() {
		return getId() == null ? null : DB.find(PaymentRecipient.class, getId());
	}

	@Override
	public HistoryLog findHistoricEntry() {
		// IMPL-PENDING
		return null;
	}

	@Override
	public void confirm(User user, Integer id, Integer businessId) {
		// IMPL-PENDING
	}

	@Override
	public void discard(User user, Integer id, Integer businessId) {
		// IMPL-PENDING
	}

	public void setVopName(String vopName) {
		this.vopName = vopName;
	}

	/**
	 * Of the tenant's SEPA recipients with this name and account, the one checked last by the
	 * verification of payee; null if none was checked.
	 */
	public static PaymentRecipient findSepaRecipientWithNewestVopResult(String name, String accountNumber, Tenant tenant) {
		return DB.find(PaymentRecipient.class).where().eq("tenant", tenant).eq("paymentType", PaymentType.SEPA)
				.eq("name", name).eq("accountNumber", accountNumber).isNotNull("vopDate")
				.orderBy().desc("vopDate").setMaxRows(1).findOne();
	}
}

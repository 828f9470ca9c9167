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
@Table(name = "pmt_originator")
public class PaymentOriginator {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private Account defaultAccount;
	private String name;
	@Lob
	private byte[] originatorInfo;
	private PaymentType paymentType;
	@ManyToOne
	private Tenant tenant;

	public PaymentOriginator() {
	}

	public static void delete(List<PaymentOriginator> list) {
		// IMPL-PENDING
	}

	public static PaymentOriginator findById(int n, User user) {
		// IMPL-PENDING
		return null;
	}

	public static PaymentOriginator findById(Integer id, User user) {
		// IMPL-PENDING
		return null;
	}

	public static List<PaymentOriginator> findByIdList(List<Integer> list, User user) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static PaymentOriginator findOriginatorByName(PaymentType paymentType, String value, Tenant tenant) {
		// IMPL-PENDING
		return null;
	}

	public static List<PaymentOriginator> findOriginatorsForPaymentType(PaymentType paymentType, List<Tenant> list) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<PaymentOriginator> findOriginatorsForPaymentTypes(List<PaymentType> list, List<Tenant> list2) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static Query<PaymentOriginator> findQueryforUser(User user) {
		// IMPL-PENDING
		return null;
	}

	public static List<PaymentOriginator> findSEPAOriginators(List<Tenant> list) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public Account getDefaultAccount() {
		return defaultAccount;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public byte[] getOriginatorInfo() {
		return originatorInfo;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void save() {
		DB.save(this);
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setOriginatorInfo(byte[] value) {
		this.originatorInfo = value;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public void setDefaultAccount(Account defaultAccount) {
		this.defaultAccount = defaultAccount;
	}
}

/*
 * Stores named payment originators per tenant and payment kind, each with an optional default
 * account and a binary info blob, and looks them up through the DB helper. The lookups by id and
 * findQueryforUser limit rows to user.getVisibleTenants(). The lookups by name and by type take
 * the tenant or tenant list from the caller, so there the caller sets the scope.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Query;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pmt_originator")
public class PaymentOriginator {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private Account defaultAccount;
	private String name;
	/**
	 * Held as a large object column; the getter and setter pass the same array reference, so
	 * changing the array changes the entity.
	 */
	@Lob
	private byte[] originatorInfo;
	private PaymentType paymentType;
	@ManyToOne
	private Tenant tenant;

	public PaymentOriginator() {
	}

	public static void delete(List<PaymentOriginator> originators) {
		DB.deleteAll(originators);
	}

	public static PaymentOriginator findById(int id, User user) {
		// Boxes the id and delegates, so both overloads apply the same tenant filter.
		return findById(Integer.valueOf(id), user);
	}

	public static PaymentOriginator findById(Integer id, User user) {
		// A null id gives null without a query; for any other id the user must not be null, since
		// its visible tenants feed the filter.
		if (id == null) return null;
		return DB.find(PaymentOriginator.class).where().idEq(id).in("tenant", user.getVisibleTenants()).findOne();
	}

	public static List<PaymentOriginator> findByIdList(List<Integer> ids, User user) {
		if (ids == null || ids.isEmpty()) return new ArrayList<>();
		// A null or empty list gives a new empty list without a query. Ids outside the user's
		// visible tenants drop out, so the result can be shorter than ids.
		return DB.find(PaymentOriginator.class).where().in("id", ids).in("tenant", user.getVisibleTenants()).findList();
	}

	public static PaymentOriginator findOriginatorByName(PaymentType paymentType, String name, Tenant tenant) {
		// setMaxRows(1) keeps findOne from failing when several originators share type, name and
		// tenant; no order is set, so which one comes back is not fixed.
		return DB.find(PaymentOriginator.class).where().eq("paymentType", paymentType).eq("name", name).eq("tenant", tenant).setMaxRows(1).findOne();
	}

	public static List<PaymentOriginator> findOriginatorsForPaymentType(PaymentType paymentType, List<Tenant> tenants) {
		return DB.find(PaymentOriginator.class).where().eq("paymentType", paymentType).in("tenant", tenants).orderBy("name").findList();
	}

	public static List<PaymentOriginator> findOriginatorsForPaymentTypes(List<PaymentType> types, List<Tenant> tenants) {
		return DB.find(PaymentOriginator.class).where().in("paymentType", types).in("tenant", tenants).orderBy("name").findList();
	}

	public static Query<PaymentOriginator> findQueryforUser(User user) {
		// Returned unexecuted, so callers can add conditions, paging or ordering before running
		// it.
		return DB.find(PaymentOriginator.class).where().in("tenant", user.getVisibleTenants()).query();
	}

	public static List<PaymentOriginator> findSEPAOriginators(List<Tenant> tenants) {
		return findOriginatorsForPaymentType(PaymentType.SEPA, tenants);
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

/*
 * Stores one row per bank user with a name, an address (street, post code, city, region, country),
 * a user id, a user name, a host id and a timestamp set through setHtdTime. Rows are reached
 * through their BankUser link. A single user's row is read with findForBankUser, and deleteAll
 * removes the rows of every user of one bank at once. Callers fill the fields with the setters and
 * then call save, because the setters only change this object.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "bank_user_htd_info")
public class BankUserHtdInfo {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * Nothing here limits a user to one row, but findForBankUser relies on there being at most
	 * one.
	 */
	@ManyToOne
	private BankUser bankUser;
	private String city;
	private String country;
	private Timestamp htdTime;
	private String name;
	private String postCode;
	private String region;
	private String street;
	private String userId;
	private String userName;
	private String ebicsHostId;

	public BankUserHtdInfo() {
	}

	public static int deleteAll(BankSettings bank) {
		// The condition follows the path bankUser.bank, so one bulk delete covers the rows of all
		// users of that bank without loading them. It returns how many rows were removed, or 0
		// when none matched.
		return DB.find(BankUserHtdInfo.class).where().eq("bankUser.bank", bank).delete();
	}

	public static BankUserHtdInfo findForBankUser(BankUser bankUser) {
		// Ebean's findOne returns null when the user has no row and throws when it finds more than
		// one. Unlike CmBank.get there is no setMaxRows(1) to pick one of several rows.
		return DB.find(BankUserHtdInfo.class).where().eq("bankUser", bankUser).findOne();
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void save() {
		DB.save(this);
	}

	public void setBankUser(BankUser bankUser) {
		this.bankUser = bankUser;
	}

	public void setCity(String value) {
		this.city = value;
	}

	public void setCountry(String value) {
		this.country = value;
	}

	public void setHtdTime(Timestamp date) {
		this.htdTime = date;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setPostCode(String value) {
		this.postCode = value;
	}

	public void setRegion(String value) {
		this.region = value;
	}

	public void setStreet(String value) {
		this.street = value;
	}

	public void setUserId(String value) {
		this.userId = value;
	}

	public void setUserName(String value) {
		this.userName = value;
	}

	public BankUser getBankUser() {
		return bankUser;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getPostCode() {
		return postCode;
	}

	public String getRegion() {
		return region;
	}

	public String getStreet() {
		return street;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEbicsHostId() {
		return ebicsHostId;
	}

	public void setEbicsHostId(String ebicsHostId) {
		this.ebicsHostId = ebicsHostId;
	}
}

/*
 * Persistent record of one signer of an open DS order: the signer's customer and user ids, user
 * name, permission character and signing time, linked many-to-one to its DsOpenOrder. It holds no
 * logic, only plain accessors, and the id has a getter but no setter.
 */
package de.garvovio.banking.database.vo;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "ds_open_order_signer")
public class DsOpenOrderSigner {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String customerId;
	/**
	 * A single character stored as given; nothing here checks which values are allowed.
	 */
	private Character permission;
	private Timestamp signDate;
	private String userId;
	private String userName;
	@ManyToOne
	private DsOpenOrder openOrder;

	public DsOpenOrderSigner() {
	}

	public String getCustomerId() {
		return customerId;
	}

	public Character getPermission() {
		return permission;
	}

	public Timestamp getSignDate() {
		return signDate;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setCustomerId(String value) {
		this.customerId = value;
	}

	public void setSignDate(Timestamp date) {
		this.signDate = date;
	}

	public void setUserId(String value) {
		this.userId = value;
	}

	public void setUserName(String value) {
		this.userName = value;
	}

	public Integer getId() {
		return id;
	}

	public void setPermission(Character permission) {
		this.permission = permission;
	}
}

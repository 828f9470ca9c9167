/*
 * Persistent record of one signature on a DS order: the signer's customer and user ids, name,
 * permission character, signing time and IP address. It is the owning side of
 * DsOrderDetails.signingInfos, so the link to the order is written from here through
 * setDsOrderDetails.
 */
package de.garvovio.banking.database.vo;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "ds_signing_info")
public class DsSigningInfo {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String customerId;
	/**
	 * Many signing infos point to one order; this is the property DsOrderDetails.signingInfos is
	 * mapped by.
	 */
	@ManyToOne
	private DsOrderDetails dsOrderDetails;
	private String ipAddress;
	private Character permission;
	private Timestamp signDate;
	private String userId;
	private String userName;

	public DsSigningInfo() {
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

	public void setDsOrderDetails(DsOrderDetails dsOrderDetails) {
		this.dsOrderDetails = dsOrderDetails;
	}

	public void setIpAddress(String value) {
		this.ipAddress = value;
	}

	public void setPermission(Character c) {
		this.permission = c;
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
}

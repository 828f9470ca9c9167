/*
 * Stores one payment-information block of a status report: the original payment information id,
 * its status, and the original transaction count and control sum, linked to its Notification. find
 * lists a notification's blocks in ascending id, and Notification.delete uses it to remove them
 * before the notification.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "notification_pmt_inf")
public class NotificationPmtInf {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private Notification notification;
	private BigDecimal orgnlCtrlSum;
	/**
	 * As a primitive int, an unset count is stored as 0 rather than null.
	 */
	private int orgnlNbOfTxs;
	private String orgnlPmtInfId;
	private String pmtInfSts;

	public NotificationPmtInf() {
	}

	public static List<NotificationPmtInf> find(Notification notification) {
		return DB.find(NotificationPmtInf.class).where().eq("notification", notification).orderBy("id").findList();
	}

	public int getOrgnlNbOfTxs() {
		return orgnlNbOfTxs;
	}

	public String getOrgnlPmtInfId() {
		return orgnlPmtInfId;
	}

	public String getPmtInfSts() {
		return pmtInfSts;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

	public void setOrgnlCtrlSum(BigDecimal bigDecimal) {
		this.orgnlCtrlSum = bigDecimal;
	}

	public void setOrgnlNbOfTxs(int n) {
		this.orgnlNbOfTxs = n;
	}

	public void setOrgnlPmtInfId(String value) {
		this.orgnlPmtInfId = value;
	}

	public void setPmtInfSts(String value) {
		this.pmtInfSts = value;
	}

	public Integer getId() {
		return id;
	}

	public Notification getNotification() {
		return notification;
	}

	public BigDecimal getOrgnlCtrlSum() {
		return orgnlCtrlSum;
	}
}

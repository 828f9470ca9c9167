/*
 * Stores an exchange rate for a currency code at a given time; getLatestExchangeRateDate reports
 * the time of the most recent stored rate.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pmt_exchange_rate")
public class PaymentExchangeRate {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * BigDecimal keeps the rate's decimal digits exact.
	 */
	private BigDecimal exchangeRate;
	private Timestamp rateTime;
	private String currencyCode;

	public PaymentExchangeRate() {
	}

	public static java.util.Date getLatestExchangeRateDate() {
		// Loads only the one row with the latest rateTime; an empty table yields null, and the
		// Timestamp is returned as the java.util.Date it extends.
		PaymentExchangeRate newest = DB.find(PaymentExchangeRate.class).orderBy("rateTime desc").setMaxRows(1).findOne();
		return newest == null ? null : newest.getRateTime();
	}

	public BigDecimal getExchangeRate() {
		return exchangeRate;
	}

	public Timestamp getRateTime() {
		return rateTime;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public Integer getId() {
		return id;
	}

	public void setExchangeRate(BigDecimal exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public void setRateTime(Timestamp rateTime) {
		this.rateTime = rateTime;
	}
}

/*
 * Persists one charge with its amount, currency code and bank identification, linked to a booking,
 * statement and page, any of which may be absent.
 */
package de.garvovio.banking.database.vo;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "cm_charge")
public class CmCharge {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private BigDecimal amount;
	private String bankIdentification;
	private String currencyCode;
	/**
	 * Only statement and page have setters; amount, bank identification, currency code and booking
	 * are only read through getters.
	 */
	@ManyToOne
	private CmBooking booking;
	@ManyToOne
	private CmStatement statement;
	@ManyToOne
	private CmPage page;

	public CmCharge() {
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getBankIdentification() {
		return bankIdentification;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public CmBooking getBooking() {
		return booking;
	}

	public CmStatement getStatement() {
		return statement;
	}

	public void setStatement(CmStatement statement) {
		this.statement = statement;
	}

	public CmPage getPage() {
		return page;
	}

	public void setPage(CmPage page) {
		this.page = page;
	}

	public Integer getId() {
		return id;
	}
}

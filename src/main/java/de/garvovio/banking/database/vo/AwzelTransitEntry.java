/*
 * Persists one transit line of an entry: goods code and name, country, amount in euro, reference
 * amount and a settlement key. The key is kept as a one-letter string, and its accessors convert
 * it to and from Character.
 */
package de.garvovio.banking.database.vo;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "awv_transit_entry")
public class AwzelTransitEntry {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private AwzelEntry abstractEntry;
	private Double amountInEur;
	private String countryCode;
	private String referenceAmount;
	/** One letter; stored as text, since Ebean keeps no Character column. */
	private String settlementKey;
	private String wareCode;
	private String wareName;

	public AwzelTransitEntry() {
	}

	/**
	 * Returns the same field as getAmountInEur; the two names give one value.
	 */
	public Double getAmountInEurDouble() {
		return amountInEur;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public Integer getId() {
		return id;
	}

	public String getReferenceAmount() {
		return referenceAmount;
	}

	/**
	 * A null or empty stored text gives null; otherwise only the first character is returned, e.g.
	 * stored "K" reads back as 'K'.
	 */
	public Character getSettlementKey() {
		return settlementKey == null || settlementKey.isEmpty() ? null : settlementKey.charAt(0);
	}

	public String getWareCode() {
		return wareCode;
	}

	public String getWareName() {
		return wareName;
	}

	public void setAbstractEntry(AwzelEntry awzelEntry) {
		this.abstractEntry = awzelEntry;
	}

	public void setAmountInEur(Double value) {
		this.amountInEur = value;
	}

	public void setCountryCode(String value) {
		this.countryCode = value;
	}

	public void setReferenceAmount(String value) {
		this.referenceAmount = value;
	}

	/**
	 * A null Character stores null. Otherwise the stored text is exactly one letter, which the
	 * getter turns back into the same Character.
	 */
	public void setSettlementKey(Character c) {
		this.settlementKey = c == null ? null : c.toString();
	}

	public void setWareCode(String value) {
		this.wareCode = value;
	}

	public void setWareName(String value) {
		this.wareName = value;
	}

	public Double getAmountInEur() {
		return amountInEur;
	}
}

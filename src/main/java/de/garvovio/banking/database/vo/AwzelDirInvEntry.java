/*
 * AwzelDirInvEntry is one direct-investment line of an AwzelEntry, and an entry can hold many of
 * them. It keeps ISIN, label, stock number, euro amount, country, reference amount and a
 * one-letter settlement key. The abstractEntry field holds the link that the parent's
 * dirInvEntries list maps by mappedBy with cascade.
 */
package de.garvovio.banking.database.vo;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "awv_dir_inv_entry")
public class AwzelDirInvEntry {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * Many lines point to one entry; this column ties each to its parent, so it must be set before
	 * the line is saved through the parent.
	 */
	@ManyToOne
	private AwzelEntry abstractEntry;
	private Double amountInEur;
	private String countryCode;
	private String isin;
	private String label;
	private String referenceAmount;
	/** One letter; stored as text, since Ebean keeps no Character column. */
	private String settlementKey;
	private Integer stockNumber;

	public AwzelDirInvEntry() {
	}

	/**
	 * Returns the same value as getAmountInEur, which AwzelEntry.getTotalAmount reads when
	 * summing.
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

	public String getIsin() {
		return isin;
	}

	public String getLabel() {
		return label;
	}

	public String getReferenceAmount() {
		return referenceAmount;
	}

	public Character getSettlementKey() {
		// Null or empty stored text gives null, else the first character: "B" becomes 'B'.
		return settlementKey == null || settlementKey.isEmpty() ? null : settlementKey.charAt(0);
	}

	public Integer getStockNumber() {
		return stockNumber;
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

	public void setIsin(String value) {
		this.isin = value;
	}

	public void setLabel(String value) {
		this.label = value;
	}

	public void setReferenceAmount(String value) {
		this.referenceAmount = value;
	}

	public void setSettlementKey(Character c) {
		// Null clears the key; otherwise the character is kept as a one-letter string.
		this.settlementKey = c == null ? null : c.toString();
	}

	public void setStockNumber(Integer id) {
		this.stockNumber = id;
	}

	public Double getAmountInEur() {
		return amountInEur;
	}
}

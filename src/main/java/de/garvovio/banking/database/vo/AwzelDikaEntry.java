/*
 * AwzelDikaEntry is the single DIKA line of an AwzelEntry, holding the euro amount, country,
 * purpose, reference amount and a one-letter settlement key. Its abstractEntry field carries the
 * link that AwzelEntry.dikaEntry maps by mappedBy, so the parent's cascades reach this row.
 */
package de.garvovio.banking.database.vo;

import javax.persistence.OneToOne;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "awv_dika_entry")
public class AwzelDikaEntry {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * This side holds the link column, so the parent must be set here for the line to be tied to
	 * its entry.
	 */
	@OneToOne
	private AwzelEntry abstractEntry;
	private Double amountInEur;
	private String countryCode;
	private String purpose;
	private String referenceAmount;
	/** One letter; stored as text, since Ebean keeps no Character column. */
	private String settlementKey;

	public AwzelDikaEntry() {
	}

	public Double getAmountInEur() {
		return amountInEur;
	}

	/**
	 * Returns the same value as getAmountInEur.
	 */
	public Double getAmountInEurDouble() {
		return amountInEur;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getPurpose() {
		return purpose;
	}

	public String getReferenceAmount() {
		return referenceAmount;
	}

	public Character getSettlementKey() {
		// Null or empty text gives null; otherwise the first character is returned, so stored "A"
		// yields 'A'.
		return settlementKey == null || settlementKey.isEmpty() ? null : settlementKey.charAt(0);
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

	public void setPurpose(String value) {
		this.purpose = value;
	}

	public void setReferenceAmount(String value) {
		this.referenceAmount = value;
	}

	public void setSettlementKey(Character c) {
		// A null character clears the key; any other is stored as a one-letter string.
		this.settlementKey = c == null ? null : c.toString();
	}

	public Integer getId() {
		return id;
	}
}

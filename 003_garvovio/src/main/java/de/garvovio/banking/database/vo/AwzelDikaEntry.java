package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.PagedList;
import io.ebean.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.OneToOne;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "awv_dika_entry")
public class AwzelDikaEntry {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@OneToOne
	private AwzelEntry abstractEntry;
	private Double amountInEur;
	private String countryCode;
	private String purpose;
	private String referenceAmount;
	private Character settlementKey;

	public AwzelDikaEntry() {
	}

	public Double getAmountInEur() {
		return amountInEur;
	}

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
		return settlementKey;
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
		this.settlementKey = c;
	}

	public Integer getId() {
		return id;
	}

	public AwzelEntry getAbstractEntry() {
		return abstractEntry;
	}
}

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

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "ptk_entry")
public class PtkEntry {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String data;
	private Timestamp ptkTime;
	private Integer result;

	public PtkEntry() {
	}

	public static int countByOrderType(BankSettings bank, String value, String value2, Timestamp date, Timestamp date2) {
		// IMPL-PENDING
		return 0;
	}

	public static int deleteAll(BankSettings bank) {
		// IMPL-PENDING
		return 0;
	}

	public static PtkEntry findById(Integer id) {
		return DB.find(PtkEntry.class, id);
	}

	public static Query<PtkEntry> queryByOrderType(BankSettings bank, String value, String value2, Timestamp date, Timestamp date2) {
		// IMPL-PENDING
		return null;
	}

	public String getData() {
		return data;
	}

	public Timestamp getPtkTime() {
		return ptkTime;
	}

	public Integer getResult() {
		return result;
	}

	public Integer getId() {
		return id;
	}
}

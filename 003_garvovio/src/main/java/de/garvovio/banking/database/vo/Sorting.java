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
@Table(name = "sorting")
public class Sorting {
	private static final long serialVersionUID = 1L;

	public static int MAX_RESULT_SIZE;
	@Id
	private Integer id;
	private String additionalInformation;
	@Transient
	private int[] columnOrder;
	private String columnSizes;
	private int pageSize;
	private boolean sortAscending;
	private int sortingColumn;
	private Sorting.Table table;
	@ManyToOne
	private User user;

	public Sorting() {
	}

	public static int deleteByUserAndTable(User user, Sorting.Table table) {
		// IMPL-PENDING
		return 0;
	}

	public static Sorting getSorting(User user, Sorting.Table table) {
		// IMPL-PENDING
		return null;
	}

	public String getAdditionalInformation() {
		return additionalInformation;
	}

	public int[] getColumnOrder() {
		return columnOrder;
	}

	public String getColumnSizes() {
		return columnSizes;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getSortingColumn() {
		return sortingColumn;
	}

	public Sorting.Table getTable() {
		return table;
	}

	public User getUser() {
		return user;
	}

	public boolean isSortAscending() {
		return sortAscending;
	}

	public void save() {
		DB.save(this);
	}

	public void setAdditionalInformation(String value) {
		this.additionalInformation = value;
	}

	public void setColumnOrder(int[] ints) {
		this.columnOrder = ints;
	}

	public void setColumnSizes(String value) {
		this.columnSizes = value;
	}

	public void setPageSize(int n) {
		this.pageSize = n;
	}

	public void setSortAscending(boolean flag) {
		this.sortAscending = flag;
	}

	public void setSortingColumn(int n) {
		this.sortingColumn = n;
	}

	public Integer getId() {
		return id;
	}

	public static enum Table {
		YUBIKEYS, PMT_OPEN, DIRECTORY_SCANNER, DIRECTORY_SCANNER_FILES, CM_STATEMENT, PMT_SIGNED, PMT_TEMPLATE, PMT_PERIODIC, PMT_RECIPIENT, PMT_MANDATES, CM_BOOKING_TREE, DS_OPEN, DS_SIGNED, DS_REJECTED, FETCH, SEND, CM_DTI, CM_EXPORT, CM_PDF_STATEMENT, AWZEL_ENTRY, TENANT, BANK_LIST, ACCOUNT, USERS, SCHEDULER, CM_EXPORT_FILES, TENANT_USERS, START_PAGE_USERS, PMT_ORIGINATOR, CM_CONVERTER, CM_VALUE_BALANCES, NOTIFICATION, NOTIFICATION_TRX, AWZEL_PARTICIPANT, CM_VALUE_BALANCES2, LOGS;
	}
}

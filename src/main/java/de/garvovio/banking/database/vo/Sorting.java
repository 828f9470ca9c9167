/*
 * Stores one user's layout for one table: sort column and direction, column order, column sizes,
 * page size and extra text. getSorting returns the stored row or an unsaved default, the setters
 * change it and save writes it. deleteByUserAndTable resets a table by removing its row. The
 * column order is kept as a comma separated string and converted to and from int arrays.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "sorting")
public class Sorting {
	private static final long serialVersionUID = 1L;

	/** The most rows a sorted table query fetches. */
	public static final int MAX_RESULT_SIZE = 10000;
	@Id
	private Integer id;
	private String additionalInformation;
	/** The column order as comma separated column numbers, null for the table's own order. */
	private String columnOrder;
	private String columnSizes;
	private Integer pageSize;
	private boolean sortAscending;
	private Integer sortingColumn;
	@Column(name = "table_name", nullable = false)
	private Sorting.Table table;
	@ManyToOne(optional = false)
	private User user;

	public Sorting() {
	}

	public static int deleteByUserAndTable(User user, Sorting.Table table) {
		// Returns the number of rows removed; after that, getSorting yields the unsaved default
		// again.
		return DB.find(Sorting.class).where().eq("user", user).eq("table", table).delete();
	}

	/**
	 * The user's stored sorting of the table, or a new unsaved one (first column ascending).
	 */
	public static Sorting getSorting(User user, Sorting.Table table) {
		// setMaxRows(1) limits the lookup to one row for the user and table pair.
		Sorting sorting = DB.find(Sorting.class).where().eq("user", user).eq("table", table).setMaxRows(1).findOne();
		if (sorting == null) {
			sorting = new Sorting();
			sorting.user = user;
			sorting.table = table;
			sorting.setSortAscending(true);
		}
		return sorting;
	}

	public String getAdditionalInformation() {
		return additionalInformation;
	}

	public int[] getColumnOrder() {
		// An empty string is treated the same as null.
		if (columnOrder == null || columnOrder.isEmpty()) return null;
		// Example: "2, 0,1" gives [2, 0, 1]. trim allows spaces, but a part that is not a number
		// throws NumberFormatException.
		String[] parts = columnOrder.split(",");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) result[i] = Integer.parseInt(parts[i].trim());
		return result;
	}

	public String getColumnSizes() {
		return columnSizes;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public Integer getSortingColumn() {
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

	public void setColumnOrder(int[] order) {
		// Null clears the order; an empty array stores an empty string, which getColumnOrder also
		// reads as null.
		if (order == null) {
			this.columnOrder = null;
			return;
		}
		StringBuilder b = new StringBuilder();
		for (int column : order) {
			// Puts a comma before every number except the first; for example, [2, 0, 1] is stored
			// as "2,0,1".
			if (b.length() > 0) b.append(',');
			b.append(column);
		}
		this.columnOrder = b.toString();
	}

	public void setColumnSizes(String value) {
		this.columnSizes = value;
	}

	public void setPageSize(Integer n) {
		this.pageSize = n;
	}

	public void setSortAscending(boolean flag) {
		this.sortAscending = flag;
	}

	public void setSortingColumn(Integer n) {
		this.sortingColumn = n;
	}

	public Integer getId() {
		return id;
	}

	public static enum Table {
		/**
		 * Each constant identifies one table whose settings are stored per user.
		 */
		YUBIKEYS, PMT_OPEN, DIRECTORY_SCANNER, DIRECTORY_SCANNER_FILES, CM_STATEMENT, PMT_SIGNED, PMT_TEMPLATE, PMT_PERIODIC, PMT_RECIPIENT, PMT_MANDATES, CM_BOOKING_TREE, DS_OPEN, DS_SIGNED, DS_REJECTED, FETCH, SEND, CM_DTI, CM_EXPORT, CM_PDF_STATEMENT, AWZEL_ENTRY, TENANT, BANK_LIST, ACCOUNT, USERS, SCHEDULER, CM_EXPORT_FILES, TENANT_USERS, START_PAGE_USERS, PMT_ORIGINATOR, CM_CONVERTER, CM_VALUE_BALANCES, NOTIFICATION, NOTIFICATION_TRX, AWZEL_PARTICIPANT, CM_VALUE_BALANCES2, LOGS;
	}
}

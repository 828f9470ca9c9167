/*
 * Stores one free-text filter and its on/off state for each user and view. getFilter loads the row
 * for that pair or builds an unsaved one, and save persists it.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "simple_text_filter")
public class SimpleTextFilter {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne(optional = false)
	private User user;
	@Column(name = "view_name", nullable = false)
	private SimpleTextFilter.View view;
	private boolean filterActive;
	private String filterText;

	public SimpleTextFilter() {
	}

	/**
	 * The user's filter of the view, or a new unsaved, inactive one.
	 */
	public static SimpleTextFilter getFilter(User user, SimpleTextFilter.View view) {
		// setMaxRows(1) limits the lookup for the user and view pair to a single row.
		SimpleTextFilter filter = DB.find(SimpleTextFilter.class).where().eq("user", user).eq("view", view).setMaxRows(1).findOne();
		if (filter == null) {
			filter = new SimpleTextFilter();
			filter.user = user;
			filter.view = view;
		}
		return filter;
	}

	public String getFilterText() {
		return filterText;
	}

	public boolean isFilterActive() {
		return filterActive;
	}

	public void save() {
		DB.save(this);
	}

	public void setFilterActive(boolean flag) {
		this.filterActive = flag;
	}

	public void setFilterText(String value) {
		this.filterText = value;
	}

	public Integer getId() {
		return id;
	}

	public static enum View {
		/**
		 * Each constant selects a separately stored filter for one list.
		 */
		CM_OVERVIEW, SCHEDULER, TENANTS, USERS, ACCOUNTS, MANDATES, RECIPIENTS;
	}
}

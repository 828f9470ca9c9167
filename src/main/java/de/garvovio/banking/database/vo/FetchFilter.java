/*
 * Holds one user's saved fetch filter and builds an Ebean expression from it. The bank and
 * order-type criteria come from BaseFilterWithOrderTypeBank. To those it adds the fetched date
 * range and a text match on the fetcher. getFilter returns the stored row or a new instance that
 * defaults to CONTAINS. The setters map empty text and comparator indexes that are out of range to
 * null. deleteByBank clears the bank reference in every filter that points at the given bank.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.Update;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "fe_filter")
public class FetchFilter extends BaseFilterWithOrderTypeBank
{
	private static final long serialVersionUID = 1L;

	private boolean fetchActive;
	private String fetcher;
	
	@Column(name = "fetcher_comp")
	private FilterComparator.Text fetcherComparator;
	
	public static FetchFilter getFilter(final User user)
	{
		final FetchFilter f = DB.find(FetchFilter.class).where().eq("user", user).findOne();
		if (f == null) return new FetchFilter(user);
		return f;
	}
	
	public static int deleteByUser(final User user)
	{
		final FetchFilter fetchFilter = DB.find(FetchFilter.class).where().eq("user", user).findOne();
		if (fetchFilter != null) {
			DB.delete(fetchFilter);
			return 1;
		}
		return 0;
	}
	
	public static int deleteByBank(final BankSettings bank)
	{
		// Rather than removing rows, this bulk update sets bank to NULL on each filter that uses
		// this bank id, and it returns how many rows changed.
		final Update<FetchFilter> delete = DB.createUpdate(FetchFilter.class, "UPDATE FetchFilter SET bank=NULL WHERE bank=:bank");
		delete.setParameter("bank", bank.getBankId());
		return delete.execute();
	}
	
	/**
	 * Used only by getFilter, to give new filters the CONTAINS default.
	 */
	private FetchFilter(final User user)
	{
		super(user);
		this.fetcherComparator = FilterComparator.Text.CONTAINS;
	}
	
	/**
	 * The comparator plays no part here; only values that are actually set make the filter
	 * non-empty.
	 */
	public final boolean isEmpty()
	{
		return isDateFilterEmpty() 
				&& getBank() == null
				&& getOrderType() == null
				&& fetcher == null;
	}

	public boolean isFetchActive() {
		return fetchActive;
	}

	public void setFetchActive(boolean fetchActive) {
		this.fetchActive = fetchActive;
	}

	public String getFetcher()
	{
		return fetcher;
	}
	
	public void setFetcher(final String fetcher)
	{
		if (fetcher == null || fetcher.length() == 0) this.fetcher = null;
		else this.fetcher = fetcher;
	}
	
	public FilterComparator.Text getFetcherComparator()
	{
		return fetcherComparator;
	}
	
	/**
	 * Same mapping as Text.values(): 0 gives CONTAINS and 3 gives ENDS_WITH, while any other value
	 * gives null.
	 */
	public void setFetcherComparator(final int fetcherComparator)
	{
		if (fetcherComparator < 0 || fetcherComparator >= FilterComparator.Text.values().length) setFetcherComparator(null);
		else setFetcherComparator(FilterComparator.Text.values()[fetcherComparator]);
	}
	
	public void setFetcherComparator(final FilterComparator.Text fetcherComparator)
	{
		this.fetcherComparator = fetcherComparator;
	}
	
	/**
	 * Matches without regard to case; a null comparator falls through to the contains branch.
	 */
	private Expression getFetcherExpression()
	{
		if (this.fetcher != null) {
			if (fetcherComparator == FilterComparator.Text.STARTS_WITH) {
				return Expr.istartsWith("fetcher", fetcher);
			}
			else if (fetcherComparator == FilterComparator.Text.ENDS_WITH) {
				return Expr.iendsWith("fetcher", fetcher);
			}
			else {
				final String masked = "%" + fetcher + "%";
				Expression expression = Expr.ilike("fetcher", masked);
				// CONTAINS_NOT reuses the contains pattern and only negates it.
				if (fetcherComparator == FilterComparator.Text.CONTAINS_NOT) {
					expression = Expr.not(expression);
				}
				return expression;
			}
		}
		else {
			return null;
		}
	}

	public Expression getExpression()
	{
		// The date range applies to the fetched property; each criterion that follows is merged in
		// through addFilter only when it is non-null.
		Expression toReturn = getDateExpression("fetched");
		
		final Expression bankExpression = getBankExpression("bank");
		if (bankExpression != null) toReturn = addFilter(toReturn, bankExpression);
		
		// The base helper is given both the orderType and the fileType property names.
		final Expression orderTypeExpression = getOrderTypeExpression("orderType", "fileType");
		if (orderTypeExpression != null) toReturn = addFilter(toReturn, orderTypeExpression);
		
		
		final Expression fetcherExpression = getFetcherExpression();
		if (fetcherExpression != null) toReturn = addFilter(toReturn, fetcherExpression);
		
		return toReturn;
	}
	
	// Needed for Ebean for retrieving
	public FetchFilter()
	{
	}

}

/*
 * Carries the fetch page search criteria between a stored FetchFilter and the form. The
 * constructor turns the filter into form values, storing comparators as ordinals and a negative
 * date comparator index as null. validate writes the form values back into the passed FetchFilter
 * as a side effect and also returns the form with any errors. A bank id is only accepted when
 * BankSettings finds it for the filter's user.
 */
package models;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.FetchFilter;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.database.vo.User;

import java.util.Date;

import play.data.Form;

/**
 * Form for the search criteria of the fetch page
 */
public final class FetchFilterForm {
    
    /** null for "all" */
    public Integer bank;
    
    /** ordinal of the order type comparator or null */
    public Integer orderTypeComparator;
    
    public String orderType;

    /** ordinal of the fetcher comparator or null */
    public Integer fetcherComparator;
    
    public String fetcher;
    
    /**
     * Index of result of {@link FilterComparator.Date#ordinal()}, null or negative for no date filter
     */
    public Integer dateComparator;

    public Date dateFrom;

    public Date dateTo;

    public FetchFilterForm() {}
    
    /**
     * Creates a form for the given fetch filter.
     * 
     * @param fetchFilter the fetch filter
     */
    public FetchFilterForm(FetchFilter fetchFilter) {
        User user = fetchFilter.getUser();
        if (fetchFilter.getBank() != null) {
            // The bank is looked up again for the filter's user; if it is not found, the field
            // stays null, meaning all banks.
            BankSettings b = BankSettings.getByIdAndUser(fetchFilter.getBank().getBankId(), user);
            if (b != null) bank = b.getBankId();
        }
        if (fetchFilter.getOrderTypeComparator() != null) {
            orderTypeComparator = fetchFilter.getOrderTypeComparator().ordinal();
        }
        this.orderType = fetchFilter.getOrderType();
        if (fetchFilter.getFetcherComparator() != null) {
            fetcherComparator = fetchFilter.getFetcherComparator().ordinal();
        }
        this.fetcher = fetchFilter.getFetcher();
        dateComparator = fetchFilter.getDateComparatorIndex();
        // A negative index means no date filter, which the form represents as null.
        if (dateComparator < 0) dateComparator = null;
        dateFrom = fetchFilter.getFromDate();
        dateTo = fetchFilter.getToDate();
    }
    
    /**
     * The filter is updated even when errors are added, so the caller must check the returned form
     * before using the filter.
     */
    public Form<FetchFilterForm> validate(Form<FetchFilterForm> formData, FetchFilter fetchFilter) {
        User user = fetchFilter.getUser();
        
        // A null or negative bank removes the bank restriction.
        if (bank == null || bank < 0) {
            fetchFilter.setBank(null);
        }
        else {
            BankSettings b = BankSettings.getByIdAndUser(bank, user);
            if (b != null) fetchFilter.setBank(b);
            else formData = formData.withError("bank", "error.invalid");
        }
        
        fetchFilter.setOrderTypeComparator(orderTypeComparator);
        fetchFilter.setOrderType(orderType);
        
        fetchFilter.setFetcherComparator(fetcherComparator);
        fetchFilter.setFetcher(fetcher);
        
        if (dateComparator == null || dateComparator < 0) {
            fetchFilter.setDateComparator(null);
            fetchFilter.setFromDate(null);
            fetchFilter.setToDate(null);
            // Dates without a comparator are invalid
            if (dateFrom != null || dateTo != null) {
                formData = formData.withError("dateComparator", "error.invalid");
            }
        }
        else {
            fetchFilter.setDateComparatorIndex(dateComparator);
            // BETWEEN is narrowed by which dates are given: with none, the date filter is cleared;
            // with only the from date, it becomes GREATER; with only the to date, it becomes LESS
            // and the to date is stored as the from date; with both, it stays BETWEEN.
            if (fetchFilter.getDateComparator() == FilterComparator.Date.BETWEEN) {
                if (dateFrom == null && dateTo == null) {
                    fetchFilter.setFromDate(null);
                    fetchFilter.setToDate(null);
                    fetchFilter.setDateComparator(null);
                }
                else {
                    // Dates are stored as java.sql.Date built from the millisecond value of the
                    // form date.
                    if (dateFrom == null) fetchFilter.setFromDate(null);
                    else fetchFilter.setFromDate(new java.sql.Date(dateFrom.getTime()));
                    
                    if (dateTo == null) {
                        // dateFrom != null is certain because of outer if clause
                        fetchFilter.setDateComparator(FilterComparator.Date.GREATER);
                        fetchFilter.setToDate(null);
                    }
                    else {
                        if (dateFrom == null) {
                            fetchFilter.setDateComparator(FilterComparator.Date.LESS);
                            fetchFilter.setFromDate(new java.sql.Date(dateTo.getTime()));
                        }
                        else {
                            fetchFilter.setToDate(new java.sql.Date(dateTo.getTime()));
                        }
                    }
                }
            }
            else {
                // Every other comparator uses only the from date, so that date is required and any
                // to date is dropped.
                if (dateFrom == null) {
                    formData = formData.withError("dateFrom", "error.invalid");
                    fetchFilter.setFromDate(null);
                }
                else fetchFilter.setFromDate(new java.sql.Date(dateFrom.getTime()));
                
                fetchFilter.setToDate(null);
            }
        }
        
        return formData;
    }
    
}

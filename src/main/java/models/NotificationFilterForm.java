/*
 * Copies a notification filter's bank, order-type and date settings into flat form fields, and
 * writes checked form input back into the filter. The copying constructor turns enum values into
 * ordinal indexes and a negative date-comparator index into null. validate reverses this: it looks
 * up the bank only among the filter user's bank settings, normalizes the date range, and returns
 * the form with any field errors added. The filter is changed even when errors are added.
 */
package models;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.database.vo.NotificationFilter;
import de.garvovio.banking.database.vo.User;

import java.util.Date;

import play.data.Form;

/**
 * Form bean for notification filter data
 */
public final class NotificationFilterForm {

	public Integer bank;
	public Integer orderTypeComparator;
	public String orderType; 
	public Integer dateComparator;
	
	public Date dateFrom;
	public Date dateTo;
	
	public NotificationFilterForm() {
		
	}
	
	public NotificationFilterForm(NotificationFilter notificationFilter) {
		User user = notificationFilter.getUser();
		if(notificationFilter.getBank() != null) {
			// The bank is copied only if it still resolves for the filter's user; otherwise bank
			// stays null.
			BankSettings b = BankSettings.getByIdAndUser(notificationFilter.getBank().getBankId(), user);
			if(b != null) {
				this.bank = b.getBankId();
			}
		}
		if(notificationFilter.getOrderTypeComparator() != null) {
			orderTypeComparator = notificationFilter.getOrderTypeComparator().ordinal();
		}
		orderType = notificationFilter.getOrderType(); 
		dateComparator = notificationFilter.getDateComparatorIndex();
		// A negative index means no date condition and becomes null, the same way validate reads a
		// null or negative value.
		if(dateComparator < 0) {
			dateComparator = null;
		}
		dateFrom = notificationFilter.getFromDate();
		dateTo = notificationFilter.getToDate();
	}
	
	public Form<NotificationFilterForm> validate(Form<NotificationFilterForm> filledForm, NotificationFilter notificationFilter) {
		User user = notificationFilter.getUser();
		// A null or negative id removes the bank restriction instead of raising an error.
		if(bank==null || bank<0) {
			notificationFilter.setBank(null);
		} else {
			BankSettings b = BankSettings.getByIdAndUser(bank, user);
			if(b != null) {
				notificationFilter.setBank(b);
			} else {
				// An id that does not resolve for this user adds an error and leaves the filter's
				// current bank in place.
				filledForm = filledForm.withError("bank", "error.invalid");
			}
		}
		
		notificationFilter.setOrderTypeComparator(orderTypeComparator);  
		notificationFilter.setOrderType(orderType);
		
		if(dateComparator == null || dateComparator<0) {
			notificationFilter.setDateComparator(null);
			notificationFilter.setFromDate(null);
			notificationFilter.setToDate(null);
			// The filter dates are already cleared, but dates sent without a comparator are still
			// reported as invalid.
			if(dateFrom!=null || dateTo !=null) {
				filledForm = filledForm.withError("dateComparator", "error.invalid");
			} 
		} else {
			notificationFilter.setDateComparatorIndex(dateComparator);
			// BETWEEN is reduced to the bounds actually given. With both dates empty there is no
			// date condition. With only dateFrom set it becomes GREATER on fromDate. With only
			// dateTo set it becomes LESS, with that date stored in fromDate. With both set it
			// stays BETWEEN from..to.
			if(notificationFilter.getDateComparator() == FilterComparator.Date.BETWEEN) {			
				if(dateFrom == null && dateTo == null) {
					notificationFilter.setFromDate(null);
					notificationFilter.setToDate(null);
					notificationFilter.setDateComparator(null);
				} else {
					if(dateFrom == null) {
						notificationFilter.setFromDate(null);
					} else {
						// Converts to java.sql.Date through the millisecond timestamp.
						notificationFilter.setFromDate(new java.sql.Date(dateFrom.getTime()));
					}
					
					if(dateTo == null) {
						notificationFilter.setDateComparator(FilterComparator.Date.GREATER);
						notificationFilter.setToDate(null);
					} else {
						if(dateFrom == null) {
							notificationFilter.setDateComparator(FilterComparator.Date.LESS);
							// Single-bound comparisons always keep their bound in fromDate.
							notificationFilter.setFromDate(new java.sql.Date(dateTo.getTime()));
						} else {
							notificationFilter.setToDate(new java.sql.Date(dateTo.getTime()));
						}
					}
				}
			} else {
				// Other comparators need a single date taken from dateFrom; dateTo is ignored and
				// cleared.
				if(dateFrom==null) {
					filledForm = filledForm.withError("dateFrom", "error.invalid");
					notificationFilter.setFromDate(null);
					
				} else {
					notificationFilter.setFromDate(new java.sql.Date(dateFrom.getTime()));
				}
				notificationFilter.setToDate(null);
			}
		}
		return filledForm;
	}

}

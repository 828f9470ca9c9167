/*
 * Moves booking filter criteria between a CmBookingFilter and the form fields. getData copies a
 * filter into a new form. saveData writes the form back, then either saves the filter or resets it
 * when no criterion is actually set. The comparator fields select how each date, text or amount
 * criterion is compared.
 */
package models;

import de.garvovio.banking.database.vo.CmBookingFilter;

import java.math.BigDecimal;
import java.util.Date;

public class BookingFilterForm {
    
    public Date bookingDateFrom;
    public Date bookingDateTo;
    public Date bookingDateSingle;
    public int bookingDateComparator;
    
    public Date valueDateFrom;
    public Date valueDateTo;
    public Date valueDateSingle;
    public int valueDateComparator;
    
    public String text;
    public int textComparator;
    
    
    public BigDecimal amountFrom;
    public BigDecimal amountTo;
    public BigDecimal amountSingle;
    public int amountComparator;
    
    public int bookingDirection;
    
    public String bookingTypeText;
    public int bookingType;
    
    
    /**
     * A null filter yields a form with every field at its default, null or 0.
     */
    public static BookingFilterForm getData(CmBookingFilter filter) {
        BookingFilterForm data = new BookingFilterForm();
        if (filter != null) {
            data.bookingDateFrom = filter.getBookingDateFrom();
            data.bookingDateTo = filter.getBookingDateTo();
            // The single date is taken from the From date; saveData writes back only From and To
            // and never reads the Single fields.
            data.bookingDateSingle = filter.getBookingDateFrom();
            data.bookingDateComparator = filter.getBookingDateComparatorId();
            data.valueDateFrom = filter.getValueDateFrom();
            data.valueDateTo = filter.getValueDateTo();
            data.valueDateSingle = filter.getValueDateFrom();
            data.valueDateComparator = filter.getValueDateComparatorId();
            data.text = filter.getText();
            data.textComparator = filter.getTextComparatorId();
            data.amountFrom = filter.getAmountFrom();
            data.amountTo = filter.getAmountTo();
            data.amountSingle = filter.getAmountFrom();
            data.amountComparator = filter.getAmountComparatorId();
            // A null direction maps to 0, the same value saveData treats as no direction chosen.
            data.bookingDirection = (filter.getBookingDirection() == null)? 0 : filter.getBookingDirection().ordinal();
            data.bookingTypeText = filter.getBookingTypeText();
            data.bookingType = filter.getBookingTypeId();
        }
        return data;
    }
    
    public void saveData(CmBookingFilter filter) {
        // Every value is written to the filter first, and empty tracks whether any criterion
        // remains. Comparators and the booking type text never count on their own, e.g. a form
        // with only textComparator set ends in filter.reset().
        boolean empty = true;
        
        if (bookingDateFrom != null) {
            // Converts to a java.sql.Date that holds the same millisecond value.
            filter.setBookingDateFrom(new java.sql.Date(bookingDateFrom.getTime()));
            empty = false;
        } 
        else {
            filter.setBookingDateFrom(null);
        }
        if (bookingDateTo != null) {
            filter.setBookingDateTo(new java.sql.Date(bookingDateTo.getTime()));
            empty = false;
        } 
        else {
            filter.setBookingDateTo(null);
        }
        filter.setBookingDateComparator(bookingDateComparator);
        
        if (valueDateFrom != null) {
            filter.setValueDateFrom(new java.sql.Date(valueDateFrom.getTime()));
            empty = false;
        } 
        else {
            filter.setValueDateFrom(null);
        }
        if (valueDateTo != null) {
            filter.setValueDateTo(new java.sql.Date(valueDateTo.getTime()));
            empty = false;
        } 
        else {
            filter.setValueDateTo(null);
        }
        filter.setValueDateComparator(valueDateComparator);
        
        filter.setText(text);
        // An empty string is still written to the filter but does not count as a criterion.
        if (text != null && text.length() > 0) {
            empty = false;
        }
        filter.setTextComparator(textComparator);
        
        filter.setAmountFrom(amountFrom);
        if (amountFrom != null) {
            empty = false;
        }
        filter.setAmountTo(amountTo);
        if (amountTo != null) {
            empty = false;
        }
        filter.setAmountComparator(amountComparator);
        
        filter.setBookingDirection(bookingDirection);
        if (bookingDirection != 0) {
            empty = false;
        }
        
        filter.setBookingTypeText(bookingTypeText);
        filter.setBookingType(bookingType);
        // A booking type other than ALL counts as a criterion; a type that needs a text field
        // counts only when that text is non-empty.
        if (filter.getBookingType() != null &&
                !filter.getBookingType().equals(CmBookingFilter.BookingType.ALL)) {
            if (CmBookingFilter.isBookingTypeWithTextField(filter.getBookingType())) {
                // Booking textfield must not be empty if the selected booking type needs a textfield
                if (bookingTypeText != null && bookingTypeText.length() > 0) {
                    empty = false; 
                }
            }
            else {
                empty = false;
            }
        }
        
        // With no criterion set, the filter is reset instead of saved.
        if (empty) {
            filter.reset();
        }
        else {
            filter.save();
        }
    }

}

/*
 * Copies a stored LogFilter into bindable form fields and writes the edited fields back. A filter
 * left without any criterion is reset rather than saved.
 */
package models;

import de.garvovio.banking.database.vo.LogFilter;

import java.util.Date;

public class LogFilterForm {

    public String type;
    public Integer account;
    public Date dateFrom;
    public Date dateTo;
    public Date dateSingle;
    public int dateComparator;
    public Integer filterUser;


    public LogFilterForm() {

    }

    /**
     * A null filter leaves every field at its default. dateSingle and dateFrom both come from the
     * stored from date.
     */
    public LogFilterForm(LogFilter filter) {

        if (filter != null) {
            type = filter.getType();
            account = filter.getAccountId();
            dateFrom = filter.getFromDate();
            dateTo = filter.getToDate();
            dateSingle = filter.getFromDate();
            dateComparator = filter.getDateCompatorId();
            filterUser = filter.getFilterUserId();
        }

    }

    /**
     * Each criterion is either written or cleared to null. empty stays true only when type is null
     * or blank and every other criterion is null.
     */
    public void saveData(LogFilter filter) {
        boolean empty = true;
        if (type != null && !type.isEmpty()) {
            filter.setType(type);
            empty = false;
        } else {
            filter.setType(null);
        }

        if (account != null) {
            filter.setAccountId(account);
            empty = false;
        } else {
            filter.setAccountId(null);
        }

        // dateFrom wins over dateSingle: with both set, only dateFrom is stored. The conversion to
        // java.sql.Date keeps the millisecond value.
        if (dateFrom != null) {
            filter.setFromDate(new java.sql.Date(dateFrom.getTime()));
            empty = false;
        } else {
            if (dateSingle != null) {
                filter.setFromDate(new java.sql.Date(dateSingle.getTime()));
                empty = false;
            } else {
                filter.setFromDate(null);
            }
        }

        if (dateTo != null) {
            filter.setToDate(new java.sql.Date(dateTo.getTime()));
            empty = false;
        } else {
            filter.setToDate(null);
        }

        // The comparator is always written but does not count as a criterion, so it alone does not
        // stop a reset.
        filter.setDateCompator(dateComparator);

        if (filterUser != null) {
            filter.setFilterUserId(filterUser);
            empty = false;
        } else {
            filter.setFilterUserId(null);
        }

        // Wir prüfen mal, ob der Filter noch Daten enthält, ansonsten wird er zurückgesetzt
        if (empty) {
            filter.reset();
        } else {
            filter.save();
        }
    }

}

/*
 * Holds a date range, the selected account ids and the print choice, which defaults to the same
 * value as RADIO_ALL.
 */
package models;

import java.util.Date;

public class CmDateRangeForm {

    public static final String RADIO_ALL = "all";
    public static final String RADIO_TIME_RANGE = "timerange";
    
    public Date fromDate;
    public Date toDate;
    public String accountIds;
    public String printradio = "all";

}

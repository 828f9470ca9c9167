/*
 * Holds a start date and a day count bound from a date picker form.
 */
package models;

import java.util.Date;

public class BalancelistsDatepickerForm {

    public Date dateFrom;
    public Integer dateCount;

}

/*
 * Holds the schedule of a periodic payment, and the no-argument constructor defaults the first
 * execution to now, the interval to monthly and the count to zero.
 */
package models;

import de.garvovio.banking.database.vo.PeriodicPayment;

import java.util.Date;

public class PeriodicParametersForm {

  public Date firstExecution;
  public Date previousExecution;
  public Date nextExecution;
  public Date lastExecution;
  public String executionInterval;
  public Integer executionCount;

  public PeriodicParametersForm() {
    this.firstExecution = new Date();
    this.executionInterval = PeriodicPayment.ExecutionInterval.MONTHLY.name();
    this.executionCount = 0;
  }
}

/*
 * Carries payment-list filter criteria between a PaymentFilter and a bound web form. The filter
 * constructor copies the filter's values into the public fields, turning enums into names and
 * ordinals. Each of the four public save methods writes the fields back through saveData with its
 * own list flags, which decide whether execution dates and the user criterion are applied.
 * saveData then saves the filter, or resets it when no criterion was given.
 */
package models;

import de.garvovio.banking.database.vo.PaymentFilter;
import de.garvovio.banking.database.vo.PaymentTransferType;

import java.math.BigDecimal;
import java.util.Date;

public class PaymentFilterForm {
  public Integer account;
  public String text;
  public int textComparator;
  public BigDecimal amountFrom;
  public BigDecimal amountTo;
  public BigDecimal amountSingle;
  public int amountComparator;
  public Date executionDateFrom;
  public Date executionDateTo;
  public Date executionDateSingle;
  public int executionDateComparator;
  public Integer filterUser;
  public String filterPmtType;
  public Integer filterPmtTypeComparator;
  /**
   * Package-private copy of the enum parsed from filterPmtType in saveData; the binder fills only
   * the string.
   */
  PaymentTransferType.PmtType pmtType;
  public String filterState;
  PaymentFilter.State state;

  public PaymentFilterForm() {
    // Required for form binder.
  }
  
  /**
   * A null filter leaves every field at its default, so the form opens with no criteria.
   */
  public PaymentFilterForm(PaymentFilter filter) {
    if (filter != null) {
      this.account = filter.getAccountId();
      if (filter.getPmtTypeComparator() != null) {
        this.filterPmtTypeComparator = filter.getPmtTypeComparator().ordinal();
      }
      if (filter.getPmtType() != null) {
        this.filterPmtType = filter.getPmtType().name();
      }
      this.text = filter.getText();
      this.textComparator = filter.getTextComparatorId();
      this.amountFrom = filter.getAmountFrom();
      this.amountTo = filter.getAmountTo();
      // Both the single amount and the lower bound start from the stored lower bound, so either
      // comparator layout shows the same number; execution dates are seeded the same way.
      this.amountSingle = filter.getAmountFrom();
      this.amountComparator = filter.getAmountComparatorId();
      this.executionDateFrom = filter.getFromExecutionDate();
      this.executionDateTo = filter.getToExecutionDate();
      this.executionDateSingle = filter.getFromExecutionDate();
      this.executionDateComparator = filter.getExecutionDateCompatorId();
      this.filterUser = filter.getFilterUserId();
      if(filter.getState() != null) this.filterState = filter.getState().name();
    }    
  }
  
  /**
   * Periodic lists skip execution dates but keep the user criterion.
   */
  public void saveDataPeriodic(PaymentFilter filter) {
    saveData(filter, false, true,false);
  }
  
  /**
   * Template lists skip both the execution dates and the user criterion.
   */
  public void saveDataTemplate(PaymentFilter filter) {
    saveData(filter, false,false,true);
  }
  
  /**
   * Open lists apply every criterion.
   */
  public void saveDataOpen(PaymentFilter filter) {
    saveData(filter, false,false,false);
  }
  
  /**
   * Signed lists apply execution dates but leave the stored user criterion untouched.
   */
  public void saveDataSigned(PaymentFilter filter) {
    saveData(filter, true,false,false);
  }
  
  /**
   * Writes every applicable field into the filter and tracks whether any criterion was given.
   * Example: account, type, state, text, amounts, dates and user all null means nothing is set, so
   * the filter is reset instead of saved.
   */
  private void saveData(PaymentFilter filter, boolean signedList, boolean periodicList, boolean templatesList) {
    boolean openList = !signedList && !templatesList && !periodicList;
    // Only a chosen account starts the filter as non-empty; each later criterion that is set also
    // clears this flag, while comparator values never do.
    boolean empty = this.account == null;
    filter.setAccountId(this.account);
    if (this.filterPmtTypeComparator != null) {
      filter.setPmtTypeComparator(this.filterPmtTypeComparator);
    } else {
      // A missing type comparator is stored as ordinal 0.
      filter.setPmtTypeComparator(0);
    }
    
    if (this.filterPmtType != null && !this.filterPmtType.isEmpty()) {
      // valueOf throws IllegalArgumentException for a name that is no constant of the enum.
      this.pmtType = PaymentTransferType.PmtType.valueOf(this.filterPmtType);
      filter.setPmtType(pmtType);
      empty = false;
    } else {
      filter.setPmtType(null);
    }

    if (this.filterState != null && !this.filterState.isEmpty()) {
      this.state = PaymentFilter.State.valueOf(this.filterState);
      filter.setState(state);
      empty = false;
    } else {
      filter.setState(null);
    }

    filter.setText(this.text);
    if (this.text != null && this.text.length() > 0) {
      empty = false;
    }
    filter.setTextComparator(this.textComparator);
    // A single amount wins over the lower bound. Example: single 50 and from 10 store 50 as the
    // lower bound.
    if (this.amountSingle == null) {
      filter.setAmountFrom(this.amountFrom);
      if (this.amountFrom != null) {
        empty = false;
      }
    } else {
      filter.setAmountFrom(this.amountSingle);
      if (this.amountSingle != null) {
        empty = false;
      }
    }
    filter.setAmountTo(this.amountTo);
    if (this.amountTo != null) {
      empty = false;
    }
    filter.setAmountComparator(this.amountComparator);
    
    // Periodic and template lists leave the filter's execution dates and comparator as they were.
    if (!periodicList && !templatesList) {
      if (this.executionDateFrom != null) {
        filter.setFromExecutionDate(new java.sql.Date(this.executionDateFrom.getTime()));
        empty = false;
      } else if (this.executionDateSingle != null) {
        filter.setFromExecutionDate(new java.sql.Date(this.executionDateSingle.getTime()));
        empty = false;
      } else {
        filter.setFromExecutionDate(null);
      }
      if (this.executionDateTo != null) {
        filter.setToExecutionDate(new java.sql.Date(this.executionDateTo.getTime()));
        empty = false;
      } else {
        filter.setToExecutionDate(null);
      }
      filter.setExecutionDateCompator(this.executionDateComparator);
    }
    
    // Signed and template lists leave the filter's user id unchanged.
    if (openList || periodicList) {
      if (this.filterUser != null) {
        filter.setFilterUserId(this.filterUser);
        empty = false;
      } else {
        filter.setFilterUserId(null);
      }
    }

    // reset discards the criteria; save persists the fields written above.
    if (empty) {
      filter.reset();
    } else {
      filter.save();
    }
  }
}

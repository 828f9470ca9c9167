/*
 * Maps a PDF statement filter to and from a bound form. The constructor reads bank, account, date
 * range and type from the filter. validate writes the submitted values back into the same filter
 * and collects problems as field errors on the returned form. The filter is changed even when
 * errors are added, and date comparators with only one bound are rewritten into a one-sided
 * comparison.
 */
package models;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmPdfStatement;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.database.vo.PdfStatementsFilter;
import de.garvovio.banking.database.vo.User;

import java.util.Date;

import play.data.Form;

public final class PdfStatementFilterForm {

  public Integer bank;
  public Integer account;
  public Integer dateComparator;
  public Date dateFrom;
  public Date dateTo;
  public CmPdfStatement.Type type;

  public PdfStatementFilterForm() {
    // Required for form binder.
  }

  /**
   * The bank is shown only if getByIdAndUser still finds it for the filter's user; otherwise the
   * field stays null.
   */
  public PdfStatementFilterForm(PdfStatementsFilter filter) {
    User user = filter.getUser();
    if (filter.getBank() != null) {
      BankSettings b = BankSettings.getByIdAndUser(filter.getBank().getBankId(), user);
      if (b != null) {
        this.bank = b.getBankId();
      }
    }
    this.account = filter.getAccountId();
    this.dateComparator = filter.getDateComparatorIndex();
    // A negative comparator index means no comparator and becomes null for the form.
    if (this.dateComparator < 0) {
      this.dateComparator = null;
    }
    this.dateFrom = filter.getFromDate();
    this.dateTo = filter.getToDate();
    this.type = filter.getType();
  }
  
  /**
   * The returned form must replace the caller's form, since withError returns a new form each
   * time.
   */
  public Form<PdfStatementFilterForm> validate(Form<PdfStatementFilterForm> form, PdfStatementsFilter filter) {
    User user = filter.getUser();
    // A null or negative bank id clears the bank; an id the user cannot reach adds an error and
    // leaves the filter's bank unchanged.
    if (this.bank != null && this.bank >= 0) {
      BankSettings b = BankSettings.getByIdAndUser(this.bank, user);
      if (b != null) {
        filter.setBank(b);
      } else {
        form = form.withError("bank", "error.invalid");
      }
    } else {
      filter.setBank(null);
    }
    filter.setAccountId(this.account);
    if (this.dateComparator != null && this.dateComparator >= 0) {
      filter.setDateComparatorIndex(this.dateComparator);
      // A between range with one missing bound turns into a one-sided comparison: only a from date
      // D becomes GREATER than D, and only a to date D becomes LESS than D, with D moved into the
      // from date.
      if (filter.getDateComparator() == FilterComparator.Date.BETWEEN) {
        // With neither bound given, the date criterion is dropped entirely.
        if (this.dateFrom == null && this.dateTo == null) {
          filter.setFromDate(null);
          filter.setToDate(null);
          filter.setDateComparator(null);
        } else {
          if (this.dateFrom == null) {
            filter.setFromDate(null);
          } else {
            filter.setFromDate(new java.sql.Date(this.dateFrom.getTime()));
          }
          if (this.dateTo == null) {
            filter.setDateComparator(FilterComparator.Date.GREATER);
            filter.setToDate(null);
          } else if (this.dateFrom == null) {
            filter.setDateComparator(FilterComparator.Date.LESS);
            filter.setFromDate(new java.sql.Date(this.dateTo.getTime()));
            filter.setToDate(null);
          } else {
            filter.setToDate(new java.sql.Date(this.dateTo.getTime()));
          }
        }
      } else {
        // Comparators other than between use only the from date; the to date is always cleared,
        // and a missing from date adds an error.
        if (this.dateFrom == null) {
          form = form.withError("dateFrom", "error.invalid");
          filter.setFromDate(null);
        } else {
          filter.setFromDate(new java.sql.Date(this.dateFrom.getTime()));
        }
        filter.setToDate(null);
      }
    } else {
      filter.setDateComparator(null);
      filter.setFromDate(null);
      filter.setToDate(null);
      // Dates entered without a comparator are cleared from the filter and flagged on the
      // comparator field.
      if (this.dateFrom != null || this.dateTo != null) {
        form = form.withError("dateComparator", "error.invalid");
      }
    }
    if (this.type != null) {
      filter.setType(this.type);
    } else {
      filter.setType(null);
    }
    return form;
  }
}

/*
 * Wraps an Account for a reporting period and lazily loads its newest statement, newest advice and
 * value balances for the period end date and the two days after. Once a lookup returns a value, it
 * is kept for the life of the instance; a null result is looked up again on the next call. Two
 * user preferences read in the constructor decide how free liquidity is computed: from today's
 * value balance, with or without advice, or from the newest statement's closing balance, plus
 * credit limit and investment amount. Equality and hash code depend only on the wrapped account.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmBalance;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.CmPreferenceConstants;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;

public class CMAccount {

   private final Account account;
   private final Date periodStartDate;
   private final Date periodEndDate;
   private CmStatement newestStatement;
   private CmStatement newestAdvice;
   /**
    * Stays null when no base balance is found or the account has neither credit limit nor
    * investment amount, so getFreeLiquidity tries again on each call in that case.
    */
   private BigDecimal freeLiquidity;
   private CmBalance vbToday;
   private CmBalance vbTomorrow;
   private CmBalance vbAfterTomorrow;
   /**
    * Read once from the CM preferences of the given user; later preference changes do not affect
    * this instance.
    */
   private final boolean valueBalanceWithAdvice;
   private final boolean relateFreeLiquidityToValueBalance;

   public CMAccount(Account account, User user) {
      // Without period dates the lookups pass a null end date.
      this(account, null, null, user);
   }

   public CMAccount(Account account, Date periodStartDate, Date periodEndDate, User user) {
      this.account = account;
      this.periodStartDate = periodStartDate;
      this.periodEndDate = periodEndDate;
      DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
      this.valueBalanceWithAdvice = store.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO);
      this.relateFreeLiquidityToValueBalance = store.getBoolean(CmPreferenceConstants.RELATE_FREE_LIQUIDITY_TO_VALUE_BALANCE);
   }

   public String getDisplayName() {
      return Account.getDefaultDisplayName(account);
   }

   public Account getAccount() {
      return account;
   }

   public CmStatement getNewestAdvice() {
      if (newestAdvice == null) {
         // Looked up for the period end date, not the start date.
         newestAdvice = CmStatement.findNewestAdvice(account, periodEndDate);
      }
      return newestAdvice;
   }

   public CmStatement getNewestStatement() {
      if (newestStatement == null) {
         newestStatement = CmStatement.findNewestStatement(account, periodEndDate);
      }
      return newestStatement;
   }

   public BigDecimal getFreeLiquidity() {
      if (freeLiquidity == null) {
         // Free liquidity starts from today's value balance when this preference is set, otherwise
         // from the newest statement's closing balance.
         if (relateFreeLiquidityToValueBalance) {
            CmBalance cmBalance = getVbToday();
            if (cmBalance != null) {
               addToFreeLiquidity(valueBalanceWithAdvice ? cmBalance.getValueBalanceWithAdvice() : cmBalance.getValueBalance());
            }
         } else {
            if (newestStatement == null) {
               newestStatement = CmStatement.findNewestStatement(account, periodEndDate);
            }
            if (newestStatement != null) {
               addToFreeLiquidity(newestStatement.getClosingBalance());
            }
         }
      }
      return freeLiquidity;
   }

   private void addToFreeLiquidity(BigDecimal start) {
      if (start == null) {
         return;
      }
      // Without a credit limit and without an investment amount no free liquidity is set. Example:
      // closing balance -500, credit limit 1000 and investment 200 give 700.
      if ((account.getInvestmentAmount() == null) && (account.getCreditLimit() == null)) {
         return;
      }
      if (account.getCreditLimit() != null) {
         start = start.add(account.getCreditLimit());
      }
      if (account.getInvestmentAmount() != null) {
         start = start.add(account.getInvestmentAmount());
      }
      this.freeLiquidity = start;
   }

   @Override
   public int hashCode() {
      return account.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      CMAccount other = (CMAccount) obj;
      return account.equals(other.account);
   }

   public CmBalance getVbToday() {
      if (vbToday == null) {
         vbToday = CmBalance.getForDate(account, periodEndDate);
      }
      return vbToday;
   }

   public CmBalance getVbTomorrow() {
      if (vbTomorrow == null) {
         vbTomorrow = CmBalance.getForDate(account, getDayAfterPeriodEndDate(1));
      }
      return vbTomorrow;
   }

   public CmBalance getVbAfterTomorrow() {
      if (vbAfterTomorrow == null) {
         vbAfterTomorrow = CmBalance.getForDate(account, getDayAfterPeriodEndDate(2));
      }
      return vbAfterTomorrow;
   }

   public Date getPeriodStartDate() {
      return periodStartDate;
   }

   public Date getPeriodEndDate() {
      return periodEndDate;
   }

   /**
    * Counts from the period end date, or from the current time when none is set; Calendar rolls
    * over month ends, so 31 January plus 1 gives 1 February.
    */
   private Date getDayAfterPeriodEndDate(int numberOfDays) {
      Calendar cal = Calendar.getInstance();
      if (periodEndDate != null) {
         cal.setTimeInMillis(periodEndDate.getTime());
      }
      cal.add(Calendar.DAY_OF_MONTH, numberOfDays);
      return new Date(cal.getTimeInMillis());
   }

}

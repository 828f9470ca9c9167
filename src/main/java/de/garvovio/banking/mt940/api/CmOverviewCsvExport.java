/*
 * Writes a CSV overview with one row per cash management account. Each row holds the account's
 * name, display name and currency, followed by the statement number, closing date, opening
 * balance, credit sum, debit sum and closing balance of that account's newest statement.
 * writeHeader and writeItem are called by the AbstractCsvExport base. They use its addCell and
 * formatting helpers with the locale given at construction. The private getters protect every
 * statement cell against an account that has no statement.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.AbstractCsvExport;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.util.Currency;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

/**
 * Export cash data with one row per CmAccount, i.e., cash management account.
 *
 *
 */
public class CmOverviewCsvExport extends AbstractCsvExport<CMAccount> {

    /**
     * Used both for the localized column titles and for formatting dates and amounts, so one
     * export stays in a single language.
     */
    private final Locale locale;

    public CmOverviewCsvExport(Locale locale) {
        this.locale = locale;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.garvovio.banking.api.AbstractCsvExport#writeHeader(java.io.Writer
     * )
     */
    @Override
    protected boolean writeHeader(Writer writer) throws IOException {
        // Nine column titles. Their order must match the nine addCell calls in writeItem, or
        // values will land under the wrong heading.
        addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.account"));
        addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.standardName"));
        addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.currency"));
        addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.accountStatement"));
        addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.statementDate"));
        addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.openingBalance"));
        addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.sumCredits"));
        addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.sumDebits"));
        addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.bookingBalance"));

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.garvovio.banking.api.AbstractCsvExport#writeItem(java.io.Writer,
     * java.lang.Object)
     */
    @Override
    protected boolean writeItem(Writer writer, CMAccount cmAccount) throws IOException {
        // The first three cells depend only on the account and are filled even when no statement
        // exists.
        addCell(writer, cmAccount.getAccount().getName());
        addCell(writer, Account.getCmDisplayName(cmAccount.getAccount()));
        addCell(writer, cmAccount.getAccount().getCurrency());

        Currency currency = Currency.getInstance(cmAccount.getAccount().getCurrency());
        // Null when the account has no statement. Each getter below then returns null, so every
        // statement column still receives an addCell call.
        CmStatement newest = cmAccount.getNewestStatement();

        addCell(writer, getStatementNumber(newest));
        addCell(writer, formatDate(getClosingDate(newest), locale));
        // All four amounts are formatted with the account's currency and passed with the extra
        // true flag. The text cells before them are not.
        addCell(writer, formatAmount(getOpeningBalance(newest), currency, locale), true);
        addCell(writer, formatAmount(getSumCredit(newest), currency, locale), true);
        addCell(writer, formatAmount(getSumDebit(newest), currency, locale), true);
        addCell(writer, formatAmount(getClosingBalance(newest), currency, locale), true);

        return true;
    }

    private String getStatementNumber(CmStatement stmt) {
        // Also returns null when a statement exists but has no display number.
        if (stmt != null && stmt.getStatementNumberToDisplay() != null) {
            return stmt.getStatementNumberToDisplay().toString();
        }
        return null;
    }

    private Date getClosingDate(CmStatement stmt) {
        if (stmt != null) {
            return stmt.getClosingDate();
        }
        return null;
    }

    private BigDecimal getOpeningBalance(CmStatement stmt) {
        if (stmt != null) {
            return stmt.getOpeningBalance();
        }
        return null;
    }

    private BigDecimal getSumCredit(CmStatement stmt) {
        if (stmt != null) {
            return stmt.getSumCredit();
        }
        return null;
    }

    private BigDecimal getSumDebit(CmStatement stmt) {
        if (stmt != null) {
            return stmt.getSumDebit();
        }
        return null;
    }

    private BigDecimal getClosingBalance(CmStatement stmt) {
        if (stmt != null) {
            return stmt.getClosingBalance();
        }
        return null;
    }

}

/*
 * Builds display text and PDF output for cash-management statements, pages and bookings, using
 * only static helpers. The label helpers choose a localized caption from a booking's amount sign
 * and debit flag, or from a statement's kind and format type. The id and name helpers map null or
 * unknown input to a fixed fallback instead of failing. The four print entry points check their
 * input, then delegate to printCmFile. printCmFile writes a temporary PDF with a CmPrinter, closes
 * it in a finally block, and only then applies user preferences and the branding footer to the
 * finished file.
 */
package models.cm;

import com.google.common.collect.ImmutableSet;

import controllers.branding.Branding;
import controllers.routes;
import controllers.util.AwvBookingsCollector;
import controllers.util.GeneralUtils;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.GeneralMessages;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.CmValueGroup;
import de.garvovio.banking.database.vo.ExportFile;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.CmPrinter;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.banking.mt940.api.EclipseFreeHelper;
import de.garvovio.banking.mt940.report.api.StatementBookingReportHandler;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.pdf.PDFException;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import play.api.mvc.Call;
import play.i18n.Messages;

public final class CmUtils {

    /**
     * Picks the caption for the account holder's side of a booking from two facts: the amount sign
     * and the debit flag. Positive debit gives payee, positive credit gives recipient,
     * non-positive debit gives payer and non-positive credit gives originator. A zero amount
     * therefore takes the non-positive branch.
     */
    public static String localPartyLabel(final CmBooking b, final Messages messages) {
        if (b.getAmount().signum() > 0) {
            if (b.isDebit()) {
                return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.payee");
            } else {
                return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipient");
            }
        } else {
            if (b.isDebit()) {
                return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.payer");
            } else {
                return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.originator");
            }
        }
    }

    /**
     * Mirror of localPartyLabel with the same four keys swapped. On any booking the local and
     * counterparty captions therefore differ; a positive debit, for example, reads payee for the
     * local side and payer here.
     */
    public static String counterPartyLabel(final CmBooking b, final Messages messages) {
        if (b.getAmount().signum() > 0) {
            if (b.isDebit()) {
                return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.payer");
            } else {
                return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.originator");
            }
        } else {
            if (b.isDebit()) {
                return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.payee");
            } else {
                return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.recipient");
            }
        }
    }

    /**
     * Starts from the helper's display text and appends bracketed details. An advice gets its type
     * name only when the type differs from the bank's default advice type. Any other statement
     * first gets its closing date in MEDIUM format if one is set, then its type name if that
     * differs from the bank's default statement type. Such a statement can therefore end with two
     * suffixes, date first.
     */
    public static String getStatementText(final CmStatement stmt, final Locale locale) {
        String toReturn = EclipseFreeHelper.getDisplayText(stmt, locale);

        final CMBank bank = CMBank.get(stmt.getAccount().getBank());

        if (stmt.isAdvice()) {
            if (!bank.getAdviceType().equals(stmt.getType())) {
                toReturn += " (" + stmt.getType().name() + ")";
            }
        } else {
            if (stmt.getClosingDate() != null) {
                toReturn += " (" + DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(stmt.getClosingDate()) + ")";
            }

            if (!bank.getStatementType().equals(stmt.getType())) {
                toReturn += " (" + stmt.getType().name() + ")";
            }
        }

        return toReturn;
    }

    /**
     * The checks run in a fixed order: isStatement, then isAdvice, then the camt.054 and
     * logical-payment-file types, then a generic "format-file" caption. A statement that matches
     * an earlier check never reaches the type-based branches.
     */
    public static String statementLabel(final CmStatement statement, final Messages messages) {
        if (statement.isStatement()) {
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.statement");
        } else if (statement.isAdvice()) {
            return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.advice");
        } else if (CmStatement.Type.CAMT054.equals(statement.getType())) {
            return "camt.054-" + BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.file");
        } else if (CmStatement.Type.LOGICAL_PAYMENT_FILE.equals(statement.getType())) {
            return EclipseFreeHelper.getDisplayText(statement, messages.lang().toLocale());
        } else {
            return statement.getFormatName() + "-" + BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.file");
        }
    }

    /**
     * Uses the same branch order as statementLabel, but takes its own message keys for statements
     * and advices.
     */
    public static String stmtDetailsTitle(final CmStatement s, final boolean newest, final Messages messages) {
        String result;

        if (s.isStatement()) {
            result = messages.at("bookings.stmtdetails.stmtTitle");
        } else if (s.isAdvice()) {
            result = messages.at("bookings.stmtdetails.adviceTitle");
        } else if (CmStatement.Type.CAMT054.equals(s.getType())) {
            result = "camt.054-" + BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.file");
        } else if (CmStatement.Type.LOGICAL_PAYMENT_FILE.equals(s.getType())) {
            result = EclipseFreeHelper.getDisplayText(s, messages.lang().toLocale());
        } else {
            result = s.getFormatName() + "-" + BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.file");
        }

        if (newest) {
            // The suffix is made of HTML entities (em spaces and an em dash), so the title only
            // renders correctly where it is output without escaping.
            result += "&emsp;&mdash;&emsp;" + messages.at("bookings.stmtdetails.newest");
        }

        return result;
    }

    /**
     * Both file cases share one message key and receive the format name as its argument; camt.054
     * passes the literal name because its branch runs before the generic one.
     */
    public static String stmtDeleteLabel(final CmStatement s, final Messages messages) {
        if (s.isStatement()) {
            return messages.at("bookings.stmtdetails.deletestmt.stmtLabel");
        } else if (s.isAdvice()) {
            return messages.at("bookings.stmtdetails.deletestmt.adviceLabel");
        } else if (CmStatement.Type.CAMT054.equals(s.getType())) {
            return messages.at("bookings.stmtdetails.deletestmt.fileLabel", "camt.054");
        } else if (CmStatement.Type.LOGICAL_PAYMENT_FILE.equals(s.getType())) {
            return EclipseFreeHelper.getDisplayText(s, messages.lang().toLocale());
        } else {
            return messages.at("bookings.stmtdetails.deletestmt.fileLabel", s.getFormatName());
        }

    }

    /**
     * Returns the caption for the first reference number when ref1 is true, or for the second when
     * it is false. A null result means no caption should be shown.
     */
    public static String stmtReferenceNumbers(final boolean ref1, final CmStatement s, final String ref,
                                              final Messages messages) {
        // DTI and BBK files have only a first reference, and it is labelled only when a value
        // exists.
        if (s.getType() == CmStatement.Type.DTI) {
            if (ref1) {
                if (ref != null) {
                    return GeneralMessages.getInstance(messages.lang().toLocale()).REFERENCE_NUMBER;
                } else {
                    return null;
                }
            } else { // !ref1
                return null; // no second reference number
            }
        } else if (CmStatement.BbkTypes.contains(s.getType())) {
            if (ref1) {
                if (ref != null) {
                    return GeneralMessages.getInstance(messages.lang().toLocale()).SEQUENTIAL_NUMBER;
                } else {
                    return null;
                }
            } else { // !ref1
                return null; // no second reference number
            }
        } else if (CmStatement.isMT94xFormat(s.getType())) {
            if (ref1) {
                return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.orderRef");
            } else { // !ref1
                if (ref != null && ref.trim().length() > 0) {
                    return messages.at("bookings.stmtdetails.ref2");
                } else {
                    return null;
                }
            }
        } else if (CmStatement.isCamtFormat(s.getType())) {
            if (ref1) {
                return GeneralMessages.getInstance(messages.lang().toLocale()).MESSAGE_ID;
            } else { // !ref1
                return GeneralMessages.getInstance(messages.lang().toLocale()).REFERENCE_NUMBER;
            }
        } else { // other format
            return null;
        }
    }

    /**
     * MT940 never gets a creation-date caption. Every other type gets it exactly when ts is
     * non-null.
     */
    public static String stmtCreationDate(final CmStatement s, final Timestamp ts, final Locale locale) {
        if (s.getType() == CmStatement.Type.MT940) {
            return null;
        } else {
            if (s.getType() == CmStatement.Type.DTI || s.isBbkFile()) {
                if (ts != null) {
                    return GeneralMessages.getInstance(locale).CREATION_DATE;
                } else {
                    return null;
                }
            } else {
                if (ts != null) {
                    return GeneralMessages.getInstance(locale).CREATION_DATE;
                } else {
                    return null;
                }
            }
        }
    }


    /**
     * A sum counts only when its count is non-zero, and a null sum is treated as zero. The result
     * is never null. Example: counts 2 and 0 with sums 100 and -30 give 100, because the debit sum
     * is dropped when there are no debits.
     */
    public static BigDecimal getCreditandDebitSum(final int countCredits, final int countDebits,
                                                  BigDecimal sumCredits, BigDecimal sumDebits) {

        if (countCredits == 0) {
            sumCredits = null;
        }

        if (countDebits == 0) {
            sumDebits = null;
        }

        BigDecimal totalSum = BigDecimal.ZERO;

        if (sumCredits != null) {
            totalSum = totalSum.add(sumCredits);
        }
        if (sumDebits != null) {
            totalSum = totalSum.add(sumDebits);
        }
        return totalSum;
    }

    /**
     * Unlike the other id helpers, a null account maps to -1 rather than null.
     */
    public static Integer accountId(final Account a) {
        if (a == null) {
            return -1;
        } else {
            return a.getId();
        }
    }

    public static Integer stmtId(final CmStatement s) {
        if (s == null) {
            return null;
        } else {
            return s.getId();
        }
    }
    public static Integer pageId(final CmPage p) {
        if (p == null) {
            return null;
       } else {
            return p.getId();
        }
    }

    public static Integer folderId(final CmFolder folder) {
        if (folder == null) {
            return null;
        } else {
            return folder.getId();
        }
    }

    /**
     * Returns an empty string both for a null id and when the lookup for this user finds no
     * folder, so callers cannot tell these cases apart.
     */
    public static String getCmFolderName(final Integer folderId, final User user) {
        if (folderId != null) {
            CmFolder folder = CmFolder.findById(folderId, user);
            if (folder == null) {
                return "";
            } else {
                return folder.getName();
            }
        } else {
            return "";
        }
    }

    /**
     * The tenant name is appended only when the user can see more than one tenant. A group called
     * Salaries then reads "Salaries (TenantName)"; for a single-tenant user it reads just
     * "Salaries". An unknown group yields an empty string.
     */
    public static String getGroupName(final int groupId, final User user) {
        CmValueGroup valueGroup = CmValueGroup.findById(groupId, user);
        String suffix = "";
        if (valueGroup == null) {
            return "";
        }
        if (user.getVisibleTenants().size() > 1) {
            suffix = " (" + valueGroup.getTenant().getName() + ")";
        }
        return valueGroup.getName() + suffix;
    }

    /**
     * Runs the single-bookings query for the booking, limited to one row, and follows the hit to
     * its statement. Null is returned if no booking matches or its statement cannot be loaded.
     */
    public static Call getDTILink(final CmBooking booking) {
        CmBooking b = CmBooking.findSingleBookingsQuery(booking).setMaxRows(1).findOne();
        if (b != null) {
            CmStatement s = CmStatement.findById(b.getStatement().getId());
            if (s != null) {
                // DTI files link to the statement view, everything else links via the booking
                if (s.isDtiFile()) {
                    return routes.DtiView.dti(s.getAccount().getId(), s.getId(), null);
                } else {
                    return routes.DtiView.dtiByBooking(booking.getId());
                }
            }
        }
        return null;
    }

    /**
     * Reads the user's CM preference that restricts display to accounts with payment permissions.
     */
    public static boolean checkAccountPermission(final User user) {
        return new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
    }

    /**
     * Resolves the export's workspace file to a local File and returns only its name, without the
     * directory.
     */
    public static String nameForFile(final ExportFile file){
        return WorkspaceFileSystem.toFile(file.getWorkspaceFile()).getName();
    }

    /**
     * Same resolution as nameForFile, returning the parent directory path; this can be null if the
     * resolved File has no parent.
     */
    public static String directoryForFile(final ExportFile file){
        return WorkspaceFileSystem.toFile(file.getWorkspaceFile()).getParent();
    }

    /**
     * Each collection argument may be null, which the single-item print wrappers rely on. The
     * caller receives the temporary PDF file and handles it from there.
     */
    public static File printCmFile(
        final Collection<Account> accounts,
        final Collection<Account> dtiAccounts,
        final Collection<CmStatement> statements,
        final Collection<CmPage> pages,
        final Map<CmStatement, Collection<CmBooking>> bookings,
        final Date printPeriodStartDate,
        final Date printPeriodEndDate,
        final User user,
        final String prefix,
        final Locale locale
    ) throws IOException, PDFException {
        // The footer may be null. Its presence is passed to the printer as a flag and also decides
        // which post-processing call runs below.
        final String[] additionalFooter = Branding.getBranding().getPrintedStatementFooter();
        final File temp = Util.createTempFile(prefix, ".pdf", true);
        final DatabasePreferenceStore p = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
        final boolean withLogo = GeneralUtils.printLogo(user);

        // The printer writes into the temp file created above, with the user's CM preference store
        // and the logo setting computed from the user.
        final CmPrinter printer = new CmPrinter(temp, prefix, p, true, null, withLogo, locale, (additionalFooter != null));

        // Period bounds are converted to java.sql.Date; a null bound stays null instead of
        // failing.
        final java.sql.Date start = (printPeriodStartDate == null) ? null : new java.sql.Date(printPeriodStartDate.getTime());
        final java.sql.Date end = (printPeriodEndDate == null) ? null : new java.sql.Date(printPeriodEndDate.getTime());

        // Closing in finally releases the printer even when printing throws. The exception still
        // propagates, so no file is returned in that case.
        try {
            printer.print(
                accounts,
                dtiAccounts,
                statements,
                pages,
                bookings,
                start,
                end
            );
        } finally {
            printer.close();
        }

        // Post-processing runs only after close, on the completed PDF. Only the first two footer
        // lines are used, and the second is optional.
        if (additionalFooter != null) {
            final String s1 = additionalFooter[0];
            final String s2 = (additionalFooter.length > 1 ? additionalFooter[1] : null);
            Util.applyPreferencesToPdf(temp, user, null, locale, s1, s2, withLogo);
        } else {
            Util.applyPreferencesToPdf(temp, user, null, locale, null, null, withLogo);
        }

        return temp;
    }

    /**
     * A null or empty account collection returns null and creates no file.
     */
    public static File printAccounts(
            final Collection<Account> accounts,
            final Date statementsPeriodStartDate,
            final Date statementsPeriodEndDate,
            final User user,
            final String prefix,
            final Locale locale
    ) throws IOException, PDFException {
        if (accounts != null && accounts.size() > 0) {
            return printCmFile(
                    accounts,
                    null,
                    null,
                    null,
                    null,
                    statementsPeriodStartDate,
                    statementsPeriodEndDate,
                    user,
                    prefix,
                    locale
            );
        } else {
            return null;
        }
    }

    /**
     * Counts bookings across all statements, skipping null collections. A map whose lists are all
     * empty totals 0 and returns null, just like a null map.
     */
    public static File printBookings(
            final Map<CmStatement, Collection<CmBooking>> bookings,
            final User user,
            final String prefix,
            final Date bookingsPeriodStartDate,
            final Date bookingsPeriodEndDate,
            final Locale locale
    ) throws IOException, PDFException {
        if (bookings != null) {
            int countBookings = 0;
            for (final Collection<CmBooking> c : bookings.values()) {
                if (c != null) {
                    countBookings += c.size();
                }
            }

            if (countBookings > 0) {
                return printCmFile(
                        null,
                        null,
                        null,
                        null,
                        bookings,
                        bookingsPeriodStartDate,
                        bookingsPeriodEndDate,
                        user,
                        prefix,
                        locale
                );
            }
        }

        return null;
    }

    /**
     * Wraps the statement in a one-element immutable set. No period is passed, so both bounds are
     * null.
     */
    public static File printStatement(
            final CmStatement statement,
            final User user,
            final String prefix,
            final Locale locale
    ) throws IOException, PDFException {
        if (statement != null) {
            return printCmFile(
                    null,
                    null,
                    ImmutableSet.of(statement),
                    null,
                    null,
                    null,
                    null,
                    user,
                    prefix,
                    locale
            );
        } else {
            return null;
        }
    }

    /**
     * Wraps the page in a one-element immutable set and, as with printStatement, passes no period
     * bounds.
     */
    public static File printPage(
        final CmPage page,
        final User user,
        final String prefix,
        final Locale locale
    ) throws IOException, PDFException {
        if (page != null) {
            return printCmFile(
                    null,
                    null,
                    null,
                    ImmutableSet.of(page),
                    null,
                    null,
                    null,
                    user,
                    prefix,
                    locale
            );
        } else {
            return null;
        }
    }

    /**
     * Builds a new mutable list on each call holding one AWV bookings collector. A caller's
     * changes to the list therefore do not affect later calls.
     */
    public static List<StatementBookingReportHandler> getReportHandlers() {
        final List<StatementBookingReportHandler> handlers = new ArrayList<>(1);
        handlers.add(new AwvBookingsCollector());
        return handlers;
    }

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * methods.
     */
    private CmUtils() { }
}

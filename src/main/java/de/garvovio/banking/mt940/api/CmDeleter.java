package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBalance;
import de.garvovio.banking.database.vo.CmBank;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmCharge;
import de.garvovio.banking.database.vo.CmCheck;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.mt940.BundesbankOrderTypes;
import de.garvovio.util.IProgressMonitorWrapper;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.SqlUpdate;
import io.ebean.Transaction;
import io.ebean.Update;

import java.io.File;
import java.util.List;

/**
 * Removes cash management statements, pages and bank data, clearing rows that refer to their
 * bookings before those bookings are deleted.
 */
public class CmDeleter {



    /**
     * Delete a statement or advice.
     *
     * @param s
     */
    public static void delete(CmStatement s) {

        // fetch all ids for this statement
        Expression expr1 = Expr.eq("statement", s);
        // expr1 matches every booking of the statement. Adding collective=true narrows it to
        // parent bookings, whose children refer to them through parent_booking_id.
        Expression expr2 = Expr.eq("collective", true);

        // fetch all first level booking ids for this statement
        Expression expr = Expr.and(expr1, expr2);

        // first remove reference in AwzelEntry for all bookings
        AwzelEntry.removeBookingReferences(DB.find(CmBooking.class).where(expr1).findIds());
        // then remove reference in CmBooking
        removeParentBookingReferences(DB.find(CmBooking.class).where(expr).findIds());

        // remove reference in SEPA

        // fetch all first level booking ids for this statement - we want to
        // remove the reference of signed payment to booking
        expr1 = Expr.eq("statement", s);
        // Only bookings flagged signedPayments are referenced from pmt_signed. That booking_id is
        // cleared here so the bulk booking delete below leaves no pointer to a removed row.
        expr2 = Expr.eq("signedPayments", true);
        expr = Expr.and(expr1, expr2);

        removeReferencesInSignedPaymentTable(DB.find(CmBooking.class).where(expr).findIds());

        // This must run before the bookings are deleted, because getParentBooking finds the parent
        // through a booking of this statement.
        if (s.isDtiFile()) {
            // delete collective booking of this statement if there are no other
            // statements
            CmBooking parentBooking = getParentBooking(s);
            if (parentBooking != null) {

                List<CmStatement.Type> statementTypes = CmBooking.findChildStatementTypes(parentBooking);
                // At most one child statement type is left, and that is this statement's own type.
                if (statementTypes.size() <= 1) {
                    // we are the only file for this parent. Remove the collective
                    // indicator of the parent.
                    parentBooking.setCollective(false);
                    DB.update(parentBooking);
                }
            }
        }

        // fetch all bookings of this statement and delete them
        Update<CmCharge> deleteCharges = DB.createUpdate(CmCharge.class, "DELETE FROM CmCharge WHERE statement=:statement");
        // Bulk deletes keyed by the statement id. The references cleared above must already be
        // gone when these run.
        deleteCharges.setParameter("statement", s.getId());
        deleteCharges.execute();

        Update<CmBooking> deleteBooking = DB.createUpdate(CmBooking.class, "DELETE FROM CmBooking WHERE statement=:statement");
        deleteBooking.setParameter("statement", s.getId());
        deleteBooking.execute();


        // A paged statement keeps one file per page. Each delete(p) removes its page's file and
        // rows; the statement's own file is handled only when there are no pages.
        if (s.isHasPages()) {
            // delete each page file
            for (CmPage p : CmPage.findByStatement(s, true)) {
                delete(p);
            }
        } else if (s.getFile() != null) {
            if (s.isDtiFile()) {
                // if there is a converted version of the file, we will
                // delete it here too
                File workspaceFile = WorkspaceFileSystem.getFile(s.getFile());
                String fileName = workspaceFile.getName();
                String otherFileName = null;

                // Companion file names: "X.ORIGINAL" gives "X", "X.DTI" gives
                // "X.DTI.CONVERTED_MCV", and a valid DTA order type such as "X.<type>" gives
                // "X.<type>.CONVERTED". A name with no dot, or a dot only at index 0, gets no
                // companion.
                if (fileName.endsWith(".ORIGINAL")) {
                    // the other file has the same name without the .ORIGINAL suffix
                    otherFileName = fileName.substring(0, fileName.lastIndexOf("."));
                } else if (fileName.lastIndexOf(".") > 0) {
                    String orderType = fileName.substring(fileName.lastIndexOf(".") + 1);

                    if ("DTI".equals(orderType)) {
                        otherFileName = fileName + ".CONVERTED_MCV";
                    } else if (BundesbankOrderTypes.isValidDtaOrderType(orderType)) {
                        otherFileName = fileName + ".CONVERTED";
                    }
                }

                if (otherFileName != null) {
                    File otherFile = new File(workspaceFile.getParentFile(), otherFileName);
                    // If the immediate delete fails, deletion is deferred to JVM exit. The
                    // statement is still removed either way.
                    if (!otherFile.delete()) {
                        otherFile.deleteOnExit();
                    }
                }
            }
            WorkspaceFileSystem.delete(s.getFile());
        }

        // fetch all checks of this statement and delete them
        Update<CmCheck> deleteCheck = DB.createUpdate(CmCheck.class, "DELETE FROM CmCheck WHERE statement=:statement");
        deleteCheck.setParameter("statement", s.getId());
        deleteCheck.execute();

        // remove the cash management statement
        DB.delete(CmStatement.class, s.getId());
    }

    /**
     * Delete a page of a statement.
     *
     * @param p
     */
    public static void delete(CmPage p) {

        // fetch all ids for this page
        Expression expr1 = Expr.eq("page", p);
        Expression expr2 = Expr.eq("collective", true);

        // fetch all first level booking ids for this page
        Expression expr = Expr.and(expr1, expr2);

        // first remove reference in AwzelEntry for all bookings
        AwzelEntry.removeBookingReferences(DB.find(CmBooking.class).where(expr1).findIds());
        // then remove reference in CmBooking
        removeParentBookingReferences(DB.find(CmBooking.class).where(expr).findIds());

        // The page file is removed before its charges, bookings and checks.
        WorkspaceFileSystem.delete(p.getFile());

        // delete all charges, bookings and checks of this page
        Update<CmCharge> deleteCharge = DB.createUpdate(CmCharge.class, "DELETE FROM CmCharge WHERE page=:page");
        deleteCharge.setParameter("page", p.getId());
        deleteCharge.execute();
        Update<CmBooking> deleteBooking = DB.createUpdate(CmBooking.class, "DELETE FROM CmBooking WHERE page=:page");
        deleteBooking.setParameter("page", p.getId());
        deleteBooking.execute();
        Update<CmCheck> deleteCheck = DB.createUpdate(CmCheck.class, "DELETE FROM CmCheck WHERE page=:page");
        deleteCheck.setParameter("page", p.getId());
        deleteCheck.execute();

        DB.delete(CmPage.class, p.getId());
    }

    /**
     * Removes all references to the given parent booking from
     * {@link CmBooking#getParentBooking()}.
     *
     * @param parentBookingIds
     */
    private static void removeParentBookingReferences(List<Object> parentBookingIds) {
        // A single parameterised statement is executed once per id. An empty list runs nothing.
        SqlUpdate update = DB.sqlUpdate("update cm_booking set parent_booking_id=null where parent_booking_id=:id");
        for (Object bookingId : parentBookingIds) {
            update.setParameter("id", bookingId);
            update.execute();
        }
    }

    private static void removeReferencesInSignedPaymentTable(List<Object> parentBookingIds) {
        SqlUpdate update = DB.sqlUpdate("update pmt_signed set booking_id=null where booking_id=:id");
        for (Object bookingId : parentBookingIds) {
            update.setParameter("id", bookingId);
            update.execute();
        }
    }

    private static CmBooking getParentBooking(CmStatement s) {
        // Only one booking is read, and its parent stands for the whole statement. The result is
        // null when the statement has no bookings.
        CmBooking b = DB.find(CmBooking.class).where().eq("statement", s).setMaxRows(1).findOne();

        if (b != null) {
            return b.getParentBooking();
        }
        return null;
    }

    /**
     * A null or empty list does nothing, and ids with no statement are skipped. All deletions
     * share one transaction that commits only after every id is processed. An exception skips the
     * commit, and closing the transaction then discards the work.
     */
    public static void deleteObsoleteAdvices(List<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }

        try (Transaction t = DB.beginTransaction()) {
            for (Integer id : ids) {
                CmStatement statement = DB.find(CmStatement.class, id);
                if (statement != null) {
                    CmDeleter.delete(statement);
                }
            }
            t.commit();
        }
    }

    /**
     * Statements are deleted in batches of 100, re-querying each time because deleted rows drop
     * out of the result. Cancellation is checked after each statement. A cancel returns false and
     * leaves the remaining statements, balances and bank rows in place.
     */
    public static boolean deleteBank(BankSettings bank, IProgressMonitorWrapper progress) {
        List<CmStatement> statementList;
        do {
            statementList = CmStatement.findByBank(bank).setMaxRows(100).findList();

            if (!statementList.isEmpty()) {
                for (CmStatement statement : statementList) {
                    CmDeleter.delete(statement);
                    if (progress.isCanceled()) {
                        return false;
                    }
                }
            }
        } while (!statementList.isEmpty());

        List<Account> list = Account.findAccountsForBank(bank);
        for (Account account : list) {
            Update<CmBalance> update = DB.createUpdate(CmBalance.class, "DELETE FROM CmBalance WHERE account=:account");
            update.setParameter("account", account.getId());
            update.execute();
        }

        CmBank.deleteAll(bank);

        return true;
    }

}

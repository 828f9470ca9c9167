/*
 * Abstract base that collects the statements and pages created during one import, fetch or
 * migration run and then runs their follow-up work. newStatement records each item and immediately
 * passes its bookings to the report handlers. Later, finishProcessing reloads the collected items
 * from the database and first lets an advice sub-reporter finish. It then runs the steps chosen by
 * mode: automatic exports, value-balance recalculation, view refreshes and a completion notice.
 * Subclasses supply the exports, the view refreshes, the notices, error handling and the
 * sub-reporter, and must set mode and reportHandlers before use.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.AutomaticExport;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.mt940.report.api.StatementBookingReportHandler;

import io.ebean.Query;
import io.ebean.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Collects newly created statements and pages and runs the follow-up
 * processing (automatic exports, value balances, view refreshes) for them.
 */
public abstract class CmReporter {

    /**
     * Selects which follow-up steps finishProcessing runs. The DTI modes skip value balances, and
     * MIGRATE skips exports and notices.
     */
    public enum Mode {
        IMPORT_STATEMENT, FETCH_STATEMENT, MIGRATE, IMPORT_ADVICE, FETCH_ADVICE, IMPORT_DTI, FETCH_DTI;
    }

    /**
     * LinkedHashSets drop duplicates but keep insertion order, so exports and balance updates see
     * items in the order they arrived.
     */
    protected LinkedHashSet<CmStatement> newStatements = new LinkedHashSet<CmStatement>();
    protected LinkedHashSet<CmPage> newPages = new LinkedHashSet<CmPage>();
    protected Mode mode = null;
    protected String format = null;
    /**
     * Both flags default to true. Their setters let a caller skip exports or balance recalculation
     * in finishProcessing.
     */
    protected boolean doAutomaticExports = true;
    protected boolean recalculateValueBalances = true;

    // external report handlers to be executed during processing
    protected List<StatementBookingReportHandler> reportHandlers;

    /**
     * A null page records the whole statement. A page is recorded only if its statement is not
     * already present. If a statement is added after some of its pages, those pages remain in
     * newPages as well.
     */
    public void newStatement(CmStatement s, CmPage p) {
        if (p == null) {
            newStatements.add(s);
        } else {
            // if complete statement was added, we don't need it also for all
            // pages
            if (!newStatements.contains(s)) {
                newPages.add(p);
            }
        }

        // reportHandlers is dereferenced unconditionally here, so a subclass must assign it before
        // the first call.
        if (!reportHandlers.isEmpty()) {
            Query<CmBooking> query = DB.find(CmBooking.class);

            if (p == null) {
                query.where().eq("statement", s);
            } else {
                // With a page given, only the bookings of that page are handed on; otherwise all
                // bookings of the statement are.
                query.where().eq("statement", s).eq("page", p);
            }

            List<CmBooking> bookings = query.findList();

            for (CmBooking cmBooking : bookings) {

                for (StatementBookingReportHandler handler : reportHandlers) {
                    try {
                        // Each handler sees each booking. A failure of any kind goes to
                        // handleStatus and does not stop the remaining handlers or bookings.
                        handler.handle(cmBooking);
                    } catch (Throwable t) {
                        handleStatus(t);
                    }
                }
            }
        }
    }

    protected abstract void handleStatus(Throwable t);

    /**
     * Runs the follow-up processing for all collected statements and pages
     * according to the current mode.
     *
     * @param deleteOldAdvices passed on to the value balance calculation
     */
    public void finishProcessing(boolean deleteOldAdvices) {

        // refresh all pages and statements. They might have been removed
        // by obsolete advice check
        try (Transaction t = DB.beginTransaction()) {
            // The sets are swapped for fresh ones and refilled by id. Rows deleted meanwhile are
            // dropped, and surviving items are replaced by current database copies in their
            // original order.
            LinkedHashSet<CmPage> oldPages = newPages;
            newPages = new LinkedHashSet<CmPage>();
            for (CmPage page : oldPages) {
                CmPage fresh = DB.find(CmPage.class, page.getId());
                if (fresh != null) {
                    newPages.add(fresh);
                }
            }

            LinkedHashSet<CmStatement> oldStatements = newStatements;
            newStatements = new LinkedHashSet<CmStatement>();
            for (CmStatement stmt : oldStatements) {
                CmStatement fresh = DB.find(CmStatement.class, stmt.getId());
                if (fresh != null) {
                    newStatements.add(fresh);
                }
            }

            t.commit();
        }


        // The sub-reporter finishes before this reporter's own steps. The equals check stops a
        // reporter that is its own sub-reporter from recursing into itself.
        if (adviceSubReporter != null && !adviceSubReporter.equals(this)) {
            adviceSubReporter.finishProcessing(deleteOldAdvices);
        }

        // The MIGRATE and both advice cases return here, so only the statement and DTI modes reach
        // the handler info messages below.
        switch (mode) {
            case IMPORT_STATEMENT:
                automaticExports();
                valueBalances(deleteOldAdvices);
                refreshStatementView();
                newStatementsImported();
                break;
            case FETCH_STATEMENT:
                automaticExports();
                valueBalances(deleteOldAdvices);
                refreshStatementView();
                newStatementsFetched();
                break;
            case MIGRATE:
                valueBalances(deleteOldAdvices);
                refreshStatementView();
                return;
            case IMPORT_ADVICE:
                automaticExports();
                valueBalances(deleteOldAdvices);
                refreshStatementView();
                newAdvicesImported();
                return;
            case FETCH_ADVICE:
                automaticExports();
                valueBalances(deleteOldAdvices);
                refreshStatementView();
                newAdvicesFetched();
                return;
            case IMPORT_DTI:
                automaticExports();
                refreshDTIView();
                newDtiFilesImported();
                break;
            case FETCH_DTI:
                automaticExports();
                refreshDTIView();
                newDtiFilesFetched();
                break;
            default:
                break;
        }

        // size is taken after the reload, so if every collected item has been deleted, no handler
        // shows its message.
        if (size() > 0) {
            for (StatementBookingReportHandler handler : reportHandlers) {
                handler.showInfoMessage();
            }
        }
    }

    // statements and pages of one tenant
    private static class Tuple {
        /**
         * Both lists fill in the order of the collected sets, so each tenant's export receives
         * items in arrival order.
         */
        List<CmStatement> statements = new ArrayList<CmStatement>();
        List<CmPage> pages = new ArrayList<CmPage>();
    }

    private void automaticExports() {
        if (!doAutomaticExports) {
            return;
        }

        // group statements and pages by tenant
        Map<Tenant, Tuple> map = new HashMap<Tenant, CmReporter.Tuple>();
        // A statement's tenant is reached through its account's bank. Pages take their tenant
        // through their statement, so one tenant's statements and pages end up in one Tuple.
        for (CmStatement s : newStatements) {
            Tenant tenant = s.getAccount().getBank().getTenant();
            Tuple tuple = map.get(tenant);
            if (tuple == null) {
                tuple = new Tuple();
                map.put(tenant, tuple);
            }
            tuple.statements.add(s);
        }
        for (CmPage p : newPages) {
            Tenant tenant = p.getStatement().getAccount().getBank().getTenant();
            Tuple tuple = map.get(tenant);
            if (tuple == null) {
                tuple = new Tuple();
                map.put(tenant, tuple);
            }
            tuple.pages.add(p);
        }

        // doExport runs once per tenant, and only for tenants that have at least one active
        // automatic export.
        for (Tenant t : map.keySet()) {
            List<AutomaticExport> list = AutomaticExport.findActive(t);
            if (!list.isEmpty()) {
                Tuple tuple = map.get(t);
                doExport(list, tuple.statements, tuple.pages);
            }
        }
    }

    protected abstract void doExport(Collection<AutomaticExport> exports, List<CmStatement> statements, List<CmPage> pages);


    /**
     * Statement modes, advice modes and MIGRATE each call a different calculator method. The DTI
     * modes fall to default and change nothing. After a calculation, both value-balance views are
     * refreshed.
     */
    private void valueBalances(boolean deleteOldAdvices) {
        if (!recalculateValueBalances) {
            return;
        }
        switch (mode) {
            case IMPORT_STATEMENT:
            case FETCH_STATEMENT:
                ValueBalanceCalculator.updateStatements(newStatements, newPages, deleteOldAdvices);
                refreshValueBalanceView();
                refreshValueBalancesView();
                break;
            case IMPORT_ADVICE:
            case FETCH_ADVICE:
                ValueBalanceCalculator.updateAdvices(newStatements, newPages, deleteOldAdvices);
                refreshValueBalanceView();
                refreshValueBalancesView();
                break;
            case MIGRATE:
                ValueBalanceCalculator.updateFull(newStatements, newPages);
                refreshValueBalanceView();
                refreshValueBalancesView();
                break;
            default:
                break;
        }
    }

    /**
     * Counts statements and pages separately, so a statement plus two of its pages counts as 3.
     */
    public int size() {
        return newStatements.size() + newPages.size();
    }

    public boolean isImportMode() {
        // False when mode is null, and true only for the three import modes.
        return mode != null && (Mode.IMPORT_STATEMENT.equals(mode) || Mode.IMPORT_ADVICE.equals(mode) || Mode.IMPORT_DTI.equals(mode));
    }

    protected abstract void refreshStatementView();

    protected abstract void refreshDTIView();

    protected abstract void refreshValueBalanceView();

    protected abstract void refreshValueBalancesView();

    protected abstract void newStatementsFetched();

    protected abstract void newStatementsImported();

    protected abstract void newAdvicesFetched();

    protected abstract void newAdvicesImported();

    protected abstract void newDtiFilesFetched();

    protected abstract void newDtiFilesImported();

    /**
     * Stays null unless a subclass sets it. finishProcessing skips it when it is null or this
     * reporter itself.
     */
    protected CmReporter adviceSubReporter = null;

    /**
     * Return reference to sub-reporter if available, otherwise return reference to myself.
     *
     * @return reference to sub-reporter or reference to myself if it has no advice sub-reporter
     */
    public abstract CmReporter getAdviceSubReporter();

    /**
     * @return flag if finishProcessing should automatically export data based on
     * active automatic exports
     */
    public boolean isDoAutomaticExports() {
        return doAutomaticExports;
    }

    /**
     *
     * @param doAutomaticExports determines if finishProcessing should automatically export data based on
     * active automatic exports
     */
    public void setDoAutomaticExports(boolean doAutomaticExports) {
        this.doAutomaticExports = doAutomaticExports;
    }

    /**
     * @return if calculation of value balances should happen or not
     */
    public boolean isRecalculateValueBalances() {
        return recalculateValueBalances;
    }

    /**
     * @param recalculateValueBalance determines if finishProcessing should calculate value balances
     */
    public void setRecalculateValueBalances(boolean recalculateValueBalance) {
        this.recalculateValueBalances = recalculateValueBalance;
    }

    /**
     * Returns true when both collections are empty. A page counts through its statement's
     * credit-advice flag, and the method stops at the first item that is not a credit advice.
     */
    protected boolean containOnlyCreditAdvices(Collection<CmStatement> statements, Collection<CmPage> pages) {
        Iterator<CmStatement> iStatements = statements.iterator();
        while (iStatements.hasNext()) {
            CmStatement statement = iStatements.next();

            if (!statement.isCreditAdvice()) {
                return false;
            }
        }

        Iterator<CmPage> iPages = pages.iterator();
        while (iPages.hasNext()) {
            CmPage page = iPages.next();

            if (!page.getStatement().isCreditAdvice()) {
                return false;
            }
        }

        return true;
    }
}

package controllers;

import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmCheck;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Holds the ids of the statements and pages that are still checked (i.e. new) for a user.
 */
public class CheckedState {

    private final User user;
    private final HashSet<Integer> statementIds = new HashSet<>();
    private final HashSet<Integer> pageIds = new HashSet<>();

    private final Integer accountId;

    private final boolean markAccountAsRead;

    /**
     * Creates a new CheckedState for the given statement, page and bookings of the given user.
     *
     * The state can be used to determine whether a booking is new; <code>markAsRead</code> deletes the
     * collected checks.
     *
     * @param user          the user for which the state is to be determined
     * @param statement     the statement to check (if any)
     * @param page          the page to check (if any)
     * @param bookings      the list of bookings whose statements and pages are to be checked
     * @param accountId     the accountId, if bookings should be marked as read for an account, in addition to
     *                      statement or page
     */
    public CheckedState(User user, CmStatement statement, CmPage page, List<CmBooking> bookings, Integer accountId) {
        this.user = user;
        // The account's checks are deleted only when no single statement was given and accountId
        // is positive.
        markAccountAsRead = (statement == null && accountId != null && accountId > 0);
        this.accountId = accountId;

        // These local maps shadow the fields. Keyed by id, they merge statements and pages shared
        // by several bookings, so each is checked only once.
        HashMap<Integer, CmStatement> statementIds = new HashMap<>();
        HashMap<Integer, CmPage> pageIds = new HashMap<>();
        if (statement != null) {
            statementIds.put(statement.getId(), statement);
        }
        if (page != null) {
            pageIds.put(page.getId(), page);
        }
        for (CmBooking booking : bookings) {
            final CmPage bookingPage = booking.getPage();
            if(bookingPage != null) {
                pageIds.put(bookingPage.getId(), bookingPage);
            }
            // Every booking must have a statement; its page is optional.
            statementIds.put(booking.getStatement().getId(), booking.getStatement());
        }

        // Only the ids still checked for the user at construction are kept. Later changes to the
        // checks are not seen by isNewBooking.
        for (CmStatement s : statementIds.values()) {
            if (CmCheck.isChecked(user, s)) {
                this.statementIds.add(s.getId());
            }
        }
        for (CmPage p : pageIds.values()) {
            if (CmCheck.isChecked(user, p)) {
                this.pageIds.add(p.getId());
            }
        }
    }

    /**
     * @return true, if the booking's page (or its statement, if it has no page) was checked for the user when the
     * object was initialized, false otherwise
     */
    public boolean isNewBooking(CmBooking b) {
        // A booking with a page is judged only by its page, even if its statement is checked.
        if(b.getPage() != null) {
            return pageIds.contains(b.getPage().getId());
        } else {
            return statementIds.contains(b.getStatement().getId());
        }
    }

    /**
     * Deletes the checks of the contained statements and pages, and of the account if applicable, for the user.
     */
    public void markAsRead() {
        // Empty sets skip the delete calls.
        if (!statementIds.isEmpty()) {
            CmCheck.deleteForUserAndStatement(user, statementIds);
        }
        if (!pageIds.isEmpty()) {
            CmCheck.deleteForUserAndPage(user, pageIds);
        }
        if (accountId != null && accountId > 0 && markAccountAsRead) {
            CmCheck.deleteForUserAndAccountId(user, accountId);
        }
    }
}

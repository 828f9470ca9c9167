package models.cm;

/**
 * Carries raw comma-separated id strings for marking items as read. Nothing here parses or
 * validates them; that is left to whoever reads the form.
 */
public class MarkAsReadForm {

    /**
     * One or many account ids, separated by comma, to mark all statements of that/those account(s) as read
	 *
     * If one of bookingIds or pageIds is also set, statements for the accounts will NOT be marked as read
     */
    public String accountIds;

    /**
     * One or many booking ids, separated by comma, to mark all individual bookings as read
	 *
     * If set, the statement of the booking will be automatically marked as read. So when giving only one booking id,
	 * the statement becomes not new anymore
     */
    public String bookingIds;
    
    /**
     * One or many posting page ids, separated by comma, to mark all individual pages as read
	 *
     * If set, the statement of the page will be automatically marked as read. So when giving only one page id,
	 * the statement becomes not new anymore
     */
    public String pageIds;

}

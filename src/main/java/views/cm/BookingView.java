package views.cm;

/**
 * The two pages that share the booking table template: the bookings of statements and the
 * batched transactions (DTI).
 */
public enum BookingView {
	Bookings, Dti
}

package de.garvovio.banking.awzel.api;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.CmBooking;

import java.math.BigDecimal;

/**
 * Collects bookings of account statements that have to be reported: payments from or to a
 * foreign counter party above the reporting limit.
 */
public abstract class StatementBookingReportCollector {

	/**
	 * @return whether the booking is a foreign payment above the limit; an amount that can not be
	 *         converted to euros counts as above
	 */
	public boolean checkBooking(CmBooking booking) {
		if (booking.getAmount() == null) {
			return false;
		}
		String country = country(booking);
		if (country == null || "DE".equals(country)) {
			return false;
		}
		BigDecimal euro = AwzelApi.getAmountInEuro(booking.getAmount(), booking.getCurrency());
		return euro == null || euro.abs().compareTo(AwzelApi.REPORTING_LIMIT) > 0;
	}

	private static String country(CmBooking booking) {
		String country = AwzelApi.countryOf(booking.getCounterPartyAccountNumber());
		return country != null ? country : AwzelApi.countryOf(booking.getCounterPartyBankCode());
	}

	/**
	 * Stores an entry for the booking, unless there is one already.
	 *
	 * @return the new entry, or null
	 */
	public AwzelEntry storeStatementBooking(CmBooking booking) {
		if (DB.find(AwzelEntry.class).where().eq("cmBooking", booking).findCount() > 0) {
			return null;
		}
		AwzelEntry entry = AwzelApi.newDikaEntry(booking.getAccount().getBank().getTenant(), booking.getBookingDate(), booking.getAmount().signum() > 0,
				AwzelApi.getAmountInEuro(booking.getAmount(), booking.getCurrency()), country(booking), booking.getPurpose(), booking.getEndToEndId());
		entry.setOrigin(AwzelEntry.Origin.ACCOUNT_STATEMENT);
		entry.setCmBooking(booking);
		entry.save();
		return entry;
	}
}

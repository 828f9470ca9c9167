package controllers.util;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.awzel.PreferenceConstants;
import de.garvovio.banking.awzel.api.AwzelApi;
import de.garvovio.banking.awzel.api.StatementBookingReportCollector;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.mt940.report.api.StatementBookingReportHandler;

/**
 * Diese Klasse sammelt eingehende Buchungen für die AWV-Meldung.
 */
public final class AwvBookingsCollector extends StatementBookingReportCollector implements StatementBookingReportHandler {

	/**
	 * Initialisiert den Report Handler; hier ist nichts zu tun.
	 */
	public void initialize() {
	}

	/**
	 * Wird aufgerufen, wenn eine neue Buchung eingeht. Die Buchung wird für eine spätere AWZ Meldung gespeichert,
	 * sofern das Sammeln aus Kontoauszügen eingestellt ist und die Buchung meldefähig ist.
	 * 
	 * @param booking Eine neue Buchung.
	 */
	public void handle(final CmBooking booking) {
		// Preferences are read at tenant level, with no user, for every booking.
		final DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.AWZEL, null, booking.getAccount().getBank().getTenant());
		if (!preferenceStore.getBoolean(PreferenceConstants.COLLECT_FROM_STATEMENTS)) {
			return;
		}
		if (!checkBooking(booking)) {
			return;
		}
		// A null euro amount means no conversion was possible. Such bookings are stored only when
		// REPORT_WITHOUT_CONVERSION is exactly "always".
		if (AwzelApi.getAmountInEuro(booking.getAmount(), booking.getCurrency()) == null) {
			// Ohne Umrechnungskurs nur speichern, wenn immer gemeldet werden soll ...
			if (!"always".equals(preferenceStore.getString(PreferenceConstants.REPORT_WITHOUT_CONVERSION))) {
				return;
			}
		}
		storeStatementBooking(booking);
	}
	
	public void showInfoMessage() {
	}

}

/*
 * When the PAYMENTS "onlyAllSignedPayments" flag turns on, asks BankOrder to create signed
 * payments for the tenant's and user's send orders not yet known. The result handler it passes is
 * built from the Messages that Finder injects. Turning the flag off does nothing, and failures are
 * logged rather than thrown to the caller.
 */
package models.preferences;

import controllers.util.BLLoggerPlay;
import controllers.util.BankOrder;
import controllers.util.BankOrderResultHandler;

import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import java.io.IOException;

import play.i18n.Messages;
import play.libs.ws.WSClient;

@PreferenceChangedOperation(application = Preference.ApplicationId.PAYMENTS, preferenceIds = "onlyAllSignedPayments")
public class ShowAllSignedPaymentsPreferenceChangedOperation implements PreferenceChangedHandler {
	/**
	 * Set by setMessages, which Finder calls before preferenceChanged, so it is available when the
	 * result handler is built.
	 */
	private Messages messages;

	@Override
	public void preferenceChanged(final User user, final Tenant tenant, final String oldValue, final String newValue) {
		// Only a move to true qualifies. For example, null to "true" runs it, while "true" to
		// "false" and "true" to "true" do not.
		if (Boolean.valueOf(oldValue) != Boolean.valueOf(newValue) && Boolean.parseBoolean(newValue)) {
			try {
				BankOrder.createSignedPaymentsForAllUnknownSendOrders(tenant, user, new BankOrderResultHandler(messages, null), null);
			} catch (DisplayFileException | KnownFormatException | IOException e) {
				// The error is logged and the preference change itself still stands.
				BLLoggerPlay.error("Failed to generate signed payments for unknown send orders!", e);
			}
		}
	}

	@Override
	public void setWSClient(WSClient wsClient) {
	}

	@Override
	public void setMessages(Messages messages) {
		this.messages = messages;
	}
}

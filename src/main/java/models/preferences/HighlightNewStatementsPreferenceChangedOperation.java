/*
 * Deletes the user's CmCheck records when the CM "highlightNewStatements" preference moves to or
 * from "NONE". Any other change, or no change, leaves them in place.
 */
package models.preferences;

import de.garvovio.banking.database.vo.CmCheck;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import java.util.Objects;

import play.i18n.Messages;
import play.libs.ws.WSClient;

@PreferenceChangedOperation(application = Preference.ApplicationId.CM, preferenceIds = "highlightNewStatements")
public class HighlightNewStatementsPreferenceChangedOperation implements PreferenceChangedHandler {
	@Override
	public void preferenceChanged(final User user, final Tenant tenant, final String oldValue, final String newValue) {
		// Objects.equals counts two nulls as equal. For example, "NONE" to "X" deletes the
		// records, "X" to "Y" keeps them, and null to "NONE" deletes them.
		if (!Objects.equals(oldValue, newValue) &&
			(
				"NONE".equals(newValue) ||
				"NONE".equals(oldValue)
			)) {
			CmCheck.deleteByUser(user);
		}
	}

	@Override
	public void setWSClient(WSClient wsClient) {
	}

	@Override
	public void setMessages(Messages messages) {
	}
}

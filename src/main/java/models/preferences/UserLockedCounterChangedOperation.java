/*
 * Applies the BANKING "PasswordUserLocked" preference to the static User.LIMIT_ERROR_COUNTER on
 * this node. It then sends a GET to /cluster/pwdRequirements to each other cluster node, with that
 * node's secret in the header.
 */
package models.preferences;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.ClusterNode;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import play.i18n.Messages;
import play.libs.ws.WSClient;
import play.libs.ws.WSRequest;

@PreferenceChangedOperation(application = Preference.ApplicationId.BANKING, preferenceIds = "PasswordUserLocked")
public final class UserLockedCounterChangedOperation implements PreferenceChangedHandler {
	private WSClient wsClient;

	@Override
	public void preferenceChanged(final User user, final Tenant tenant, final String oldValue, final String newValue) {
		// Integer.valueOf parses, for example, "5" into 5. A null or non-numeric value throws
		// NumberFormatException before any peer is contacted.
		User.LIMIT_ERROR_COUNTER = Integer.valueOf(newValue);

		ClusterNode thisNode = ClusterNode.getThisNode();
		for (ClusterNode node : DB.find(ClusterNode.class).findList()) {
			if (node.getId().equals(thisNode.getId())) {
				continue;
			}
			String url = node.getBaseURL();
			// This reuses the same peer endpoint as
			// PasswordRequirementsPreferenceChangedOperation, and the response is not awaited.
			WSRequest request = wsClient.url(url + "/cluster/pwdRequirements");
			request.addHeader("secret", node.getSecret());
			request.execute("GET");
		}
	}

	@Override
	public void setWSClient(WSClient wsClient) {
		this.wsClient = wsClient;
	}

	@Override
	public void setMessages(Messages messages) {
	}
}

/*
 * A change to any of eight BANKING password-policy preferences reloads the requirements on this
 * node. It then sends a GET to /cluster/pwdRequirements to every other registered cluster node,
 * with that node's secret in the header. Old and new values are never compared, so an unchanged
 * value still triggers the reload and the broadcast.
 */
package models.preferences;

import de.garvovio.banking.api.PasswordRequirement;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.ClusterNode;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import play.i18n.Messages;
import play.libs.ws.WSClient;
import play.libs.ws.WSRequest;

@PreferenceChangedOperation(application = Preference.ApplicationId.BANKING, preferenceIds = {
		"PasswordMinLength",
		"PasswordNeedLetter",
		"PasswordNeedLower",
		"PasswordNeedUpper",
		"PasswordNeedNumber",
		"PasswordNeedSpecial",
		"PasswordChangeInDays",
		"PasswordCheckHistory"})
public final class PasswordRequirementsPreferenceChangedOperation implements PreferenceChangedHandler {
	private WSClient wsClient;

	@Override
	public void preferenceChanged(final User user, final Tenant tenant, final String oldValue, final String newValue) {
		// This node is reloaded directly, which is why its own id is skipped in the loop below.
		PasswordRequirement.reloadRequirements();

		ClusterNode thisNode = ClusterNode.getThisNode();
		for (ClusterNode node : DB.find(ClusterNode.class).findList()) {
			if (node.getId().equals(thisNode.getId())) {
				continue;
			}
			String url = node.getBaseURL();
			// The request depends on wsClient, so Finder must call setWSClient before this method.
			WSRequest request = wsClient.url(url + "/cluster/pwdRequirements");
			request.addHeader("secret", node.getSecret());
			// The returned stage is not awaited, so peer errors are neither seen nor retried here.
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

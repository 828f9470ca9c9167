/*
 * Handles a change of the BANKING "EncyptData" flag by sending each other cluster node a GET to
 * /cluster/changeEncryption/<newValue> with that node's secret header, then converting this node's
 * files. updateEncryption, which is public and static, stops the FetchScheduler for up to two
 * minutes and obtains an EncryptData for the target mode. It then rewrites every WorkspaceFile
 * recorded for this node. The finally block resets the scheduler whether the conversion finishes
 * or throws.
 */
package models.preferences;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.ClusterNode;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.transfer.api.FetchScheduler;

import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import play.i18n.Messages;
import play.libs.ws.WSClient;
import play.libs.ws.WSRequest;

@PreferenceChangedOperation(application = Preference.ApplicationId.BANKING, preferenceIds = "EncyptData")
public final class EncryptionPreferenceChangedOperation implements PreferenceChangedHandler {
	/**
	 * Injected by Finder through setWSClient before preferenceChanged runs; it is used only for
	 * the peer requests.
	 */
	private WSClient wsClient;

	@Override
	public void preferenceChanged(final User user, final Tenant tenant, final String oldValue, final String newValue) {
		if (Boolean.valueOf(oldValue) == Boolean.valueOf(newValue)) {
			return;
		}

		BLLoggerPlay.warning("Encrypting Preference Changed from " + oldValue + " to " + newValue);

		ClusterNode thisNode = ClusterNode.getThisNode();
		// This node is skipped by id so that its files are converted once, by the local
		// updateEncryption call below.
		for (ClusterNode node : DB.find(ClusterNode.class).findList()) {
			if (node.getId().equals(thisNode.getId())) {
				continue;
			}
			String url = node.getBaseURL();
			WSRequest request = wsClient.url(url + "/cluster/changeEncryption/" + newValue);
			request.addHeader("secret", node.getSecret());
			// The returned response stage is not awaited, so a failure on a peer does not stop
			// this node's conversion.
			request.execute("GET");
		}

		updateEncryption(newValue);
	}

	public static void updateEncryption(String newValue) {
		EncryptData encrypt;
		try {
			try {
				// Fetching is stopped first so that scheduled jobs do not use files while they are
				// being rewritten. Checked failures here are rethrown unchecked, and the finally
				// block still resets the scheduler.
				FetchScheduler.shutdown(2, TimeUnit.MINUTES);
				encrypt = EncryptData.getInstance(Boolean.valueOf(newValue));
			} catch (GeneralSecurityException | IOException | InterruptedException e) {
				throw new RuntimeException(e);
			}
			ClusterNode thisNode = ClusterNode.getThisNode();
			Query<WorkspaceFile> query = WorkspaceFile.findFilesByNode(thisNode);
			// An error on one file is logged and the loop moves on to the rest; a missing file
			// only produces a warning.
			query.findStream().forEach(workspaceFile -> {
				File file = WorkspaceFileSystem.toFile(workspaceFile);
				try {
					BLLoggerPlay.debug("Change encryption to " + (Boolean.parseBoolean(newValue) ? "encrypted" : "plain") + " for file: " + file.getAbsolutePath());
					if (file.isFile()) {
						encrypt.updateFile(file, Util.WORKSPACEDIR);
					} else {
						BLLoggerPlay.warning("Encryption/Decryption failed for file: " + file.getAbsolutePath() + " as the file does not exist");
					}
				} catch (IOException | GeneralSecurityException e1) {
					BLLoggerPlay.error("Failed to " + (Boolean.parseBoolean(newValue) ? "encrypt" : "decrypt") + " file: " + file.getAbsolutePath());
				}
			});
		} finally {
			try {
				FetchScheduler.reset();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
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

package de.garvovio.banking.api;

/**
 * Is told once per message of the bank that announces downloadable data.
 */
public interface DownloadableNotificationsListener {

	void notificationsReceived();
}

package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.banking.transfer.api.NotificationSettings;
import de.garvovio.util.BLLogger;

/**
 * Moves the stored settings of a bank that has just been switched to EBICS 3.0: the fetch types of
 * statements and notifications, kept as order types so far, are stored in their BTF form.
 */
public class Ebics30Migrator {

	private final BankSettings bank;
	private final BLLogger logger;

	public Ebics30Migrator(BankSettings bank, BLLogger logger) {
		this.bank = bank;
		this.logger = logger;
	}

	/**
	 * The bank's protocol version must already be EBICS 3.0, as the fetch types are read in the
	 * form of the bank's protocol version.
	 */
	public void migrate() {
		CMBank cmBank = CMBank.get(bank);
		cmBank.setStatementFetchType(cmBank.getStatementFetchType());
		cmBank.setAdviceFetchType(cmBank.getAdviceFetchType());
		cmBank.setCreditAdviceFetchType(cmBank.getCreditAdviceFetchType());
		cmBank.setC54FetchType(cmBank.getC54FetchType());
		cmBank.setBkaFetchType(cmBank.getBkaFetchType());
		cmBank.setBkiFetchType(cmBank.getBkiFetchType());
		cmBank.save();
		NotificationSettings notifications = NotificationSettings.getForBank(bank);
		notifications.setFetchTypeForCreditNotifications(notifications.getFetchTypeForCreditNotifications());
		notifications.setFetchTypeForForeignNotifications(notifications.getFetchTypeForForeignNotifications());
		notifications.setFetchTypeForInstantNotifications(notifications.getFetchTypeForInstantNotifications());
		notifications.setFetchTypeForDebitNotifications(notifications.getFetchTypeForDebitNotifications());
		notifications.setFetchTypeForVopNotifications(notifications.getFetchTypeForVopNotifications());
		notifications.setFetchTypeForCallbackNotifications(notifications.getFetchTypeForCallbackNotifications());
		notifications.save();
		logger.logInfo("Fetch types of bank " + bank.getDisplayName() + " migrated to EBICS 3.0");
	}
}

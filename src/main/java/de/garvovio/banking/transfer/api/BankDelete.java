/*
 * Reports and removes what is stored for a bank before the bank itself is deleted. The two
 * checkDataToBeDeleted methods count sent, fetched and notification records and turn each non-zero
 * count into a localized message. They return null when nothing would be lost, so a caller only
 * has to warn when there is data. deleteBank removes the bank's fetches, notifications, send
 * orders and per-bank settings in a fixed sequence while reporting progress, then removes its
 * fetched, sent and notification workspace files.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.BankDeleteNotifier;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.DirectoryScanner;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.NotificationSetting;
import de.garvovio.banking.database.vo.ProtocolSetting;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SendFilter;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.transfer.gui.Messages;
import de.garvovio.util.IProgressMonitorWrapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;

public class BankDelete implements BankDeleteNotifier  {
	
	@Override
	public String[] checkDataToBeDeleted(BankSettings bank, Locale locale) {
		// Messages are added in the order sent, fetched, notifications, and only for counts above
		// zero; for example 3 sent, 0 fetched and 2 notifications gives a two-element array, each
		// entry with its count formatted into the pattern.
		int send = Send.countByBank(bank);
		ArrayList<String> toReturn=new ArrayList<String>();
		if(send>0) {
			toReturn.add(MessageFormat.format(Messages.getString(locale, "BankDelete.sentFiles"), send));
		}
		int fetch = Fetch.countByBank(bank);
		if(fetch>0) {
			toReturn.add(MessageFormat.format(Messages.getString(locale, "BankDelete.fetchedFiles"), fetch));
		}
		int notification = Notification.countByBank(bank);
		if(notification>0) {
			toReturn.add(MessageFormat.format(Messages.getString(locale, "BankDelete.notificationFiles"), notification));
		}
		if(toReturn.isEmpty()) {
			return null;
		}
		return toReturn.toArray(new String[toReturn.size()]);
	}
	
	@Override
	public String[] checkDataToBeDeleted(BankSettings[] banks, Locale locale) {
		// Counts are summed over all banks before formatting, so the result has at most three
		// entries however many banks are passed; an empty array leaves every sum at zero and
		// yields null.
		int send = 0;
		int fetched = 0;
		int notification = 0;
		for (int i = 0; i < banks.length; i++) {
			send += Send.countByBank(banks[i]);
			fetched += Fetch.countByBank(banks[i]);
			notification += Notification.countByBank(banks[i]);
		}
		ArrayList<String> toReturn=new ArrayList<String>();
		if(send>0) {
			toReturn.add(MessageFormat.format(Messages.getString(locale, "BankDelete.sentFiles"), send));
		}
		if(fetched>0) {
			toReturn.add(MessageFormat.format(Messages.getString(locale, "BankDelete.fetchedFiles"), fetched));
		}
		if(notification>0) {
			toReturn.add(MessageFormat.format(Messages.getString(locale, "BankDelete.notificationFiles"), notification));
		}
		if(toReturn.isEmpty()) {
			return null;
		}
		return toReturn.toArray(new String[toReturn.size()]);
	}
	
	@Override
	public void deleteBank(BankSettings bank, IProgressMonitorWrapper monitor) {
		
		// The task is sized at seven units: six worked(1) calls follow and done() closes the last
		// step, so the monitor reaches its total once the notification settings are removed.
		monitor.beginTask("", 7);
		
		FetchDeleteHandler.delete(bank);
		
		monitor.worked(1);

		NotificationDeleteHandler.delete(bank);
		
		monitor.worked(1);
		
		SendOrderHandler.delete(bank);

		monitor.worked(1);
		
		ProtocolSetting.deleteByBank(bank);

		monitor.worked(1);
		
		SendFilter.deleteByBank(bank);

		monitor.worked(1);

		DirectoryScanner.deleteByBank(bank);
		
		monitor.worked(1);
		
		NotificationSetting.deleteByBank(bank);
		
		monitor.done();
		
		// These three workspace deletions run after done(), so they are not reflected in the
		// progress.
		WorkspaceFile.deleteByBankAndType(WorkspaceFile.Prefix.DATA_FETCHED, bank);
		WorkspaceFile.deleteByBankAndType(WorkspaceFile.Prefix.DATA_SENT, bank);
		WorkspaceFile.deleteByBankAndType(WorkspaceFile.Prefix.NOTIFICATIONS, bank);
	}
	
}

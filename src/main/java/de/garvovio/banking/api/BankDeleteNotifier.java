package de.garvovio.banking.api;

import java.util.Locale;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.util.IProgressMonitorWrapper;

/**
 * A part of the application that keeps data of banks and removes it when a bank is deleted.
 */
public interface BankDeleteNotifier {

	/**
	 * @return texts that tell the user which data the deletion of the bank removes (empty if none)
	 */
	String[] checkDataToBeDeleted(BankSettings bank, Locale locale);

	/**
	 * @return texts that tell the user which data the deletion of the banks removes (empty if none)
	 */
	String[] checkDataToBeDeleted(BankSettings[] banks, Locale locale);

	void deleteBank(BankSettings bank, IProgressMonitorWrapper monitor);
}

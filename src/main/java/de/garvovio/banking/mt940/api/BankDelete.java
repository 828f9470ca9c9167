/*
 * Tells the caller how many statements hang on one or more banks before they are deleted, and
 * passes the deletion itself to `CmDeleter`. Both check methods count `CmStatement` rows whose
 * account belongs to the given bank or banks. They return a one-element array holding a localized
 * hint with that count, or null when the count is zero.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.BankDeleteNotifier;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.mt940.Messages;
import de.garvovio.util.IProgressMonitorWrapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class BankDelete implements BankDeleteNotifier {

	public BankDelete() {

	}

	@Override
	public String[] checkDataToBeDeleted(BankSettings bank, Locale locale) {
		return getMessage(DB.find(CmStatement.class).where().eq("account.bank", bank).findCount(), locale);
	}

	/**
	 * Despite the parameter name, this receives the statement count from the queries above. A
	 * positive count is inserted into the hint text; any other value yields null.
	 */
	private String[] getMessage(int accountCount, Locale locale) {
		if (accountCount > 0) {
			return new String[] { MessageFormat.format(Messages.getString(locale, "BankDelete.hint"), accountCount) };
		}
		return null;
	}

	@Override
	public String[] checkDataToBeDeleted(BankSettings[] banks, Locale locale) {
		ArrayList<BankSettings> b = new ArrayList<>();
		// The array is copied into a list so it can be used in the `in` condition on the account's
		// bank.
		Collections.addAll(b, banks);
		return getMessage(DB.find(CmStatement.class).where().in("account.bank", b).findCount(), locale);
	}

	@Override
	public void deleteBank(BankSettings bank, IProgressMonitorWrapper monitor) {
		CmDeleter.deleteBank(bank, monitor);
	}

}

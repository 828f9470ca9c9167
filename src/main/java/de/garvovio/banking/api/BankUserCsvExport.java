package de.garvovio.banking.api;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;

/**
 * The user overview as CSV: a row per bank, a column per user, each cell holding the user's EBICS
 * user id at the bank (empty without access).
 */
public class BankUserCsvExport extends AbstractCsvExport<BankSettings> {

	private final Locale locale;
	private final List<User> users;

	public BankUserCsvExport(Locale locale, List<User> users) {
		this.locale = locale;
		this.users = users;
	}

	@Override
	protected boolean writeHeader(Writer writer) throws IOException {
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.bank"));
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.customerId"));
		for (User user : users) {
			addCell(writer, user.getName());
		}
		return true;
	}

	@Override
	protected boolean writeItem(Writer writer, BankSettings bank) throws IOException {
		addCell(writer, bank.getDisplayName());
		addCell(writer, bank.getCustomerId());
		for (User user : users) {
			BankUser bankUser = BankUser.findBankUser(bank, user);
			addCell(writer, bankUser == null ? "" : bankUser.getDefaultUser());
		}
		return true;
	}
}

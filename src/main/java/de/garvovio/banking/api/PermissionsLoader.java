package de.garvovio.banking.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AccountPermission;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserPermission;

/**
 * The accounts a user may use, as his bank accesses grant them: an account permission of the bank
 * user for the account, and for order types a signature permission for the order type, either for
 * all accounts or for that account.
 */
public class PermissionsLoader {

	/**
	 * The kinds of account identification a payment needs.
	 */
	public enum AccountType {
		/** accounts with an IBAN */
		IBAN,
		/** accounts with a German account number and bank code */
		GERMAN,
		/** German accounts in euro */
		GERMAN_EUR,
		/** accounts with an IBAN, or a national account number and a BIC */
		IBAN_OR_NAT_ACC_NUMBER_AND_BIC;

		boolean matches(Account account) {
			boolean iban = notEmpty(account.getIban());
			boolean german = notEmpty(account.getGermanAccountNumber()) && notEmpty(account.getGermanBankCode());
			switch (this) {
			case IBAN:
				return iban;
			case GERMAN:
				return german;
			case GERMAN_EUR:
				return german && "EUR".equals(account.getCurrency());
			default:
				return iban || (notEmpty(account.getGermanAccountNumber()) && notEmpty(account.getBic()));
			}
		}

		private static boolean notEmpty(String s) {
			return s != null && !s.trim().isEmpty();
		}
	}

	private final User user;

	public PermissionsLoader(User user) {
		this.user = user;
	}

	/**
	 * @param orderTypesOrBtfs order types or BTF strings of which the user needs one; null for
	 *            none
	 * @param accountType the identification the accounts need; null for any
	 * @return the accounts of all the user's active bank accesses
	 */
	public List<Account> loadAccounts(String[] orderTypesOrBtfs, AccountType accountType) {
		List<Account> result = new ArrayList<>();
		if (user == null) {
			return result;
		}
		for (BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
			result.addAll(loadAccounts(orderTypesOrBtfs, bankUser, accountType));
		}
		return result;
	}

	/**
	 * @return the accounts of the bank access the bank user may use for one of the order types
	 */
	public List<Account> loadAccounts(String[] orderTypesOrBtfs, BankUser bankUser, AccountType accountType) {
		List<Account> result = new ArrayList<>();
		List<UserPermission> permissions = orderTypesOrBtfs == null ? null : UserPermission.findByBankUser(bankUser).findList();
		for (AccountPermission ap : AccountPermission.findByBankUser(bankUser).findList()) {
			Account account = ap.getAccount();
			if (account == null || (accountType != null && !accountType.matches(account))) {
				continue;
			}
			if (orderTypesOrBtfs == null || !getOrderTypes(permissions, account, orderTypesOrBtfs).isEmpty()) {
				result.add(account);
			}
		}
		return result;
	}

	/**
	 * @return the accounts the user may use for the payment type (its transfer type at each bank)
	 */
	public List<Account> loadAccounts(PaymentTransferType.PmtType pmtType, User forUser, AccountType accountType) {
		List<Account> result = new ArrayList<>();
		for (BankUser bankUser : BankUser.findActiveBanksForUser(forUser)) {
			String transferType = SendParameters.getTransferTypeByBank(bankUser.getBank(), pmtType);
			if (transferType != null) {
				result.addAll(loadAccounts(new String[] { transferType }, bankUser, accountType));
			}
		}
		return result;
	}

	/**
	 * @return those of the order types the user may sign for the account
	 */
	public Collection<String> getAccountOrderTypes(Account account, String[] orderTypesOrBtfs) {
		BankUser bankUser = BankUser.findBankUser(account.getBank(), user);
		if (bankUser == null || AccountPermission.findAccountPermissionForBank(bankUser, account) == null) {
			return new ArrayList<>();
		}
		return getOrderTypes(UserPermission.findByBankUser(bankUser).findList(), account, orderTypesOrBtfs);
	}

	/**
	 * @return true if the user may use the account for the order type or the file type / BTF
	 */
	public boolean hasPermissionForAccount(Account account, String orderType, String fileTypeOrBtf) {
		List<String> types = new ArrayList<>();
		if (orderType != null) {
			types.add(orderType);
		}
		if (fileTypeOrBtf != null) {
			types.add(fileTypeOrBtf);
		}
		return !getAccountOrderTypes(account, types.toArray(new String[0])).isEmpty();
	}

	private static Set<String> getOrderTypes(List<UserPermission> permissions, Account account, String[] orderTypesOrBtfs) {
		Set<String> wanted = new LinkedHashSet<>(Arrays.asList(orderTypesOrBtfs));
		Set<String> result = new LinkedHashSet<>();
		for (UserPermission p : permissions) {
			if (p.getAuthLevel() == null || p.getOrderType() == null) {
				continue;
			}
			String type = p.getOrderType().getGeneralizedOrderType();
			if (wanted.contains(type) && (p.getAccountPermission() == null
					|| Objects.equals(p.getAccountPermission().getAccount().getId(), account.getId()))) {
				result.add(type);
			}
		}
		return result;
	}
}

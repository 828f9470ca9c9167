/*
 * Decides whether a user may send orders for given accounts, based on the user's bank user record
 * and its account and order-type permissions. Each public entry point takes the bank, the order
 * type or file type, and the accounts from a send record, several send records, order details or
 * an open order, and then checks them. Failures are reported through the abstract callbacks before
 * false is returned. When checkAccountPermissions returns false, every check grants permission.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AccountPermission;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.ebics.client.BTFTranslator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractPermissionChecker {

	protected abstract void noAccountPermission(final int accountCount);
	protected abstract void noBankPermission();
	protected abstract void noAccountPermissionInOrder();
	protected abstract void noBankPermissionInOrder(final int bankCount);
	protected abstract boolean checkAccountPermissions();
	

	/**
	 * Tries two order-type forms and reports a failure only from the last attempt. For banks on
	 * protocol H005 or newer, the file type or BTF is tried first without a callback, then the
	 * order type. For older banks the order type goes first, reporting its failure only when no
	 * BTF is set, and then the BTF is tried.
	 */
	public boolean hasAccountPermissions(final User user, final Send sendVO) {
		final BankSettings bank = sendVO.getBank();
		final boolean isEbics30Bank = BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion());
		boolean hasPermission = false;
		if (isEbics30Bank) {
			if (sendVO.getFileTypeOrBTF()!=null) {
				hasPermission = checkAccountPermission(user, bank, sendVO.getFileTypeOrBTF(), sendVO.getAccounts(), false);
			}
			if (!hasPermission) {
				hasPermission = checkAccountPermission(user, bank, getOrderType(sendVO), sendVO.getAccounts());
			}
		} else {
			hasPermission = checkAccountPermission(user, sendVO.getBank(), getOrderType(sendVO), sendVO.getAccounts(), sendVO.getFileTypeOrBTF()==null);
			if (!hasPermission && sendVO.getFileTypeOrBTF()!=null) {
				hasPermission = checkAccountPermission(user, bank, sendVO.getFileTypeOrBTF(), sendVO.getAccounts());
			}
		}
		return hasPermission;
	}

	private String getOrderType(final Send sendVO) {
		final String orderType = sendVO.getOrderType();
		// BTU is replaced by the order type that SendParameters derives from the bank and payment
		// type.
		if( "BTU".equals(orderType) )
			return SendParameters.getOrderType(sendVO.getBank(), sendVO.getPmtType());
		return orderType;
	}

	private boolean checkAccountPermission(final User user, final BankSettings bank, final String generalizedOrderType, final Collection<Account> accounts) {
		return checkAccountPermission(user, bank, generalizedOrderType, accounts, true);
	}
	
	private boolean checkAccountPermission(final User user, final BankSettings bank, final String generalizedOrderType, final Collection<Account> accounts, boolean withCallback) {
		
		if (!checkAccountPermissions())
			return true;
		
		// Null or all-null account lists need no permission. Null entries are removed from the
		// caller's collection itself, so that collection must support Iterator.remove; the later
		// size check and callback counts then see only real accounts.
		if (accounts == null) {
			return true;
		}
		for (Iterator<Account> accountsIterator = accounts.iterator(); accountsIterator.hasNext();) {
			Account account = accountsIterator.next();
	    	if (account == null) {
	    		accountsIterator.remove();
	    	}
		}
		if (accounts.size() == 0) {
			return true;
		}
		final BankUser bankUser = BankUser.findBankUser(bank, user);
		if (bankUser!=null) {
			// Fetched once for the bank user and order type, then reused for each HTD account.
			final List<UserPermission> list = UserPermission.findUserPermission(bankUser, OrderType.TransferType.SEND, generalizedOrderType);
			for (Account account : accounts) {
				final AccountPermission ap = AccountPermission.findAccountPermissionForBank(bankUser, account);
				// Every account needs an account permission with this bank user; the first miss
				// ends the check.
				if (ap==null) {
					if (withCallback) {
						noAccountPermission(accounts.size());						
					}
					return false;
				}
				
				// HTD accounts also need a user permission for the order type that either has no
				// account permission, which covers every account, or is tied to this very account.
				// For example, a permission bound to account A does not cover HTD account B.
				if (account.getType() == Account.Type.HTD) {
					boolean foundUP = false;
					for (UserPermission up : list) {
						if (up.getAccountPermission() == null) {
							foundUP = true;
							break;
						} else if (up.getAccountPermission().getAccount().equals(account)) {
							foundUP = true;
							break;
						}
					}
					if (!foundUP) {
						if (withCallback) {
							noAccountPermission(accounts.size());
						}
						return false;
					}
				}
			}
		} else {
			if (withCallback) {
				noBankPermission();
			}
			return false;
		}
		return true;
	}

	public boolean hasAccountPermissions(final User user, final Collection<Send> sendVOs) {

		
		if (!checkAccountPermissions())
			return true;

		if (sendVOs.size() == 1) {
			return hasAccountPermissions(user, sendVOs.iterator().next());
		}
		// With two or more sends, accounts are merged per bank into sets, so each bank user is
		// looked up once and duplicate accounts are checked once. This path only requires account
		// permissions; it checks neither order types nor HTD user permissions. An empty collection
		// passes.
		final Map<BankSettings, Set<Account>> bankAccounts = new HashMap<BankSettings, Set<Account>>();
		for (Send sendVO : sendVOs) {
			final BankSettings bank = sendVO.getBank();
			if( bankAccounts.containsKey(bank) )
				bankAccounts.get(bank).addAll(sendVO.getAccounts());
			else {
				final Set<Account> accounts = new HashSet<Account>(sendVO.getAccounts());
				bankAccounts.put(bank, accounts);
			}
		}
		for (BankSettings bank : bankAccounts.keySet())  {
			final BankUser bankUser = BankUser.findBankUser(bank, user);
			if (bankUser == null) {
				// The callback receives the number of distinct banks.
				noBankPermissionInOrder(bankAccounts.size());
				return false;
			}
			for (Account account : bankAccounts.get(bank)) {
				if (AccountPermission.findAccountPermissionForBank(bankUser, account) == null) {
					noAccountPermissionInOrder();
					return false;
				}
			}
		}
		return true;
	}

	public boolean hasAccountPermissions(final User user, final DsOrderDetails dsOrderDetails) {
		// The file type is tried first without a callback. If that fails and a payment type is
		// set, the other form is derived from the payment type: a BTF file type falls back to the
		// order type, and anything else falls back to the BTF; that second check reports failures.
		// Without a payment type, false is returned with no callback.
		boolean toReturn = checkAccountPermission(user, dsOrderDetails.getBank(), dsOrderDetails.getFileType(), dsOrderDetails.getAccounts(), false);
		if (!toReturn) {
			final PaymentTransferType.PmtType type = dsOrderDetails.getPmtType();
			if (type != null) {
				if (BTFTranslator.isBTFString(dsOrderDetails.getFileType())) {
					final String orderType = SendParameters.getOrderType(dsOrderDetails.getBank(), type);
					return checkAccountPermission(user, dsOrderDetails.getBank(), orderType, dsOrderDetails.getAccounts());
				} else {
					final String btf = SendParameters.getBTF(dsOrderDetails.getBank(), type);
					return checkAccountPermission(user, dsOrderDetails.getBank(), btf, dsOrderDetails.getAccounts());
				}
			}
		}
		return toReturn;
	}

	public boolean hasAccountPermissions(final User user, final DsOpenOrder dsOpenOrder, final Collection<Account> accounts) {
		// The bank comes from the open order's bank user; failures trigger the callbacks.
		return checkAccountPermission(user, dsOpenOrder.getBankUser().getBank(), dsOpenOrder.getFileType(), accounts);
	}
}

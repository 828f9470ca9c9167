/*
 * Builds and sorts the rows of a table of daily account balances, with one column per day starting
 * at a given day. getData picks the user's accounts, optionally narrowed to a value group, and
 * fills each account row with one CmBalance per day. It also totals the balances per currency, and
 * where enabled adds credit-limit and free-liquidity rows. It returns null if the progress monitor
 * is canceled. sort then orders these rows in place by a chosen column, always keeping account
 * rows above the currency rows.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmBalance;
import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.CmValueGroup;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.Messages;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.util.IProgressMonitorWrapper;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Data rows are inner instances, so each one takes its column count from the provider that created
 * it.
 */
public class ValueBalancesDataProvider {
	
	/**
	 * 
	 * In case sortColumn >= 3 the corresponding balance array index is sortColumn - 3;
	 * 
	 * @param data to sort
	 * @param sortColumn Sorting by column:<br /> 0 = default display name<br /> 1 = content manager display name<br /> 2 = description<br /> 3-n (n-3) = index of data entry in balances array<br /> 
	 *  
	 *  
	 * @param sortAsc true for ascending order
	 * 
	 * @return the sorted array (same instance)
	 */
	public static Data[] sort(Data[] data, final Integer sortColumn, final boolean sortAsc) {
		Integer column = sortColumn;
		int columnOffset = 3;
		// A balance column past the first row's balances array falls back to the default order.
		// For example, with 7 day columns, sortColumn 10 gives index 7, which does not exist.
		if (sortColumn != null && sortColumn >= columnOffset && data.length > 0) {
			Data first = data[0];
			if (first.balances.length <= sortColumn - columnOffset) {
				column = null;
			}
		}
		final Integer finalSortColumn = column;
		Arrays.sort(data, new Comparator<Data>() {
			@Override
			public int compare(Data o1, Data o2) {
				int toReturn = 0;
				// Rows with a currency (sum, credit-limit, free-liquidity rows and the blank
				// separator) always follow account rows, because this return bypasses the sortAsc
				// inversion.
				if (o1.currency != null && o2.currency == null) return 1;
				if (o1.currency == null && o2.currency != null) return -1;
				
				if (o1.currency != null && o2.currency != null) {
					// Leerzeile vor die Währungszeilen sortieren
					if (o1.currency.length() == 0) return -1;
					if (o2.currency.length() == 0) return 1;
					// Currency rows compare in reverse currency order, and are flipped again below
					// when sortAsc is false.
					toReturn = o2.currency.compareTo(o1.currency);
				} else {
					// The default order is by bank id, then by default display name. It is
					// returned directly, so sortAsc has no effect on it.
					if (finalSortColumn == null) {
						if (o1.account == null) return 1;
						if (o2.account == null) return -1;
						
						int i = o1.account.getBank().getBankId().compareTo(o2.account.getBank().getBankId());
						if (i == 0) { // Wir benutzen den Standard-Anzeigenamen als Tiebreaker, falls zwei Konten die gleiche BLZ benutzen.
							return Account.getDefaultDisplayName(o1.account).compareTo(Account.getDefaultDisplayName(o2.account));
						} else return i;
					}
					
					switch (finalSortColumn) {
						case 0: // Display Name
							if (o1.account == null) return 1;
							if (o2.account == null) return -1;
							toReturn = Account.getDefaultDisplayName(o1.account).compareTo(Account.getDefaultDisplayName(o2.account));
							break;
						case 1: // CM-Anzeigename
							if (o1.account == null) return 1;
							if (o2.account == null) return -1;
							toReturn = Account.getCmDisplayName(o1.account).compareTo(Account.getCmDisplayName(o2.account));
							break;
						case 2: // Beschreibung
							if (o1.account == null) {
								toReturn = 1;
								break;
							}
							if (o2.account == null) {
								toReturn = -1;
								break;
							}
							String d1 = o1.account.getDescription();
							String d2 = o2.account.getDescription();
							if (d1 == null) {
								toReturn = d2 == null ? 0 : 1;
								break;
							}
							if (d2 == null) {
								toReturn = -1;
								break;
							}
							toReturn = d1.compareTo(d2);
							break;

						default:
							// A missing balance counts as zero, and a missing value balance falls
							// back to the booking balance, so rows without data sort among the
							// zero amounts.
							CmBalance b1 = o1.balances[finalSortColumn - columnOffset];
							CmBalance b2 = o2.balances[finalSortColumn - columnOffset];
							BigDecimal a1 = BigDecimal.ZERO;
							if (b1 != null) {
								a1 = b1.getValueBalance();
								if (a1 == null) a1 = b1.getBookingBalance();
							}
							BigDecimal a2 = BigDecimal.ZERO;
							if (b2 != null) {
								a2 = b2.getValueBalance();
								if (a2 == null) a2 = b2.getBookingBalance();
							}
							toReturn = a1.compareTo(a2);
							break;
					}
				}
				
				if (sortAsc) {
					return toReturn;
				} else {
					return -toReturn;
				}
			}
		});
		return data;
	}
	
	/**
	 * One table row: an account row has account set and currency null, while summary rows have
	 * account null and a currency set. The flags mark how summary rows are to be shown.
	 */
	public class Data {
		public Account account;
		public String currency;
		public boolean onlyOneSum = false;
		public boolean creditLimit = false;
		public boolean freeLiquidity = false;
		public CmBalance[] balances;
		
		public Data() {
			balances = new CmBalance[dateColumns];
		}
	}
	
	private final CmValueGroup group;
	private final Calendar startDay;
	/**
	 * The number of day columns, which is also the length of every Data.balances array.
	 */
	private final int dateColumns;
	private boolean displayValueBalances = true;
	private final DatabasePreferenceStore preferences;
	private final IProgressMonitorWrapper monitor;
	
	public ValueBalancesDataProvider(CmValueGroup group, Calendar startDay, int dateColumns, boolean displayValueBalances, DatabasePreferenceStore preferences, IProgressMonitorWrapper monitor) {
		this.group = group;
		this.startDay = startDay;
		this.dateColumns = dateColumns;
		this.displayValueBalances = displayValueBalances;
		this.preferences = preferences;
		this.monitor = monitor;
	}
	
	public Data[] getData(User currentUser) {
		
		List<Account> accounts = Account.findAccounts(currentUser, null, null, preferences.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS));
		// An account stays only if it is listed in the group directly or its folder is one of the
		// group's folders.
		if (group != null) {
			HashSet<Integer> accountIds = new HashSet<Integer>();
			HashSet<Integer> groupIds = new HashSet<Integer>();
			for (Account a : group.getAccounts()) {
				accountIds.add(a.getId());
			}
			for (CmFolder f : group.getFolders()) {
				groupIds.add(f.getId());
			}
			for (Iterator<Account> iterator = accounts.iterator(); iterator.hasNext();) {
				Account a = iterator.next();
				if (accountIds.contains(a.getId()) || (a.getFolder() != null && groupIds.contains(a.getFolder().getId()))) {
					continue;
				}
				iterator.remove();
			}
		}
		
		Map<String, BigDecimal> creditLimitMap = new HashMap<String, BigDecimal>();
		Date startDate = new Date(startDay.getTime().getTime());
		Calendar c2 = Calendar.getInstance();
		c2.setTime(startDate);
		// The range runs from the start day to start day plus dateColumns days.
		c2.add(Calendar.DAY_OF_MONTH, dateColumns);
		Date endDate = new Date(c2.getTime().getTime());
		List<Data> data = new ArrayList<Data>();
		Map<String, Data> sums = new HashMap<String, Data>();
		
		monitor.beginTask(Messages.getString("ValueBalancesView.jobName"), accounts.size()); //$NON-NLS-1$
		for (Account a : accounts) {
			monitor.subTask(Account.getDefaultDisplayName(a));
			// On cancel the method returns null rather than a partial array, so callers must
			// handle null.
			if (monitor.isCanceled()) return null;
			
			Data d = new Data();
			d.account = a;
			List<CmBalance> b = CmBalance.findByDateRange(a, startDate, endDate, displayValueBalances);
			
			// With no balance in the range, the latest balance known at the start day fills every
			// column. Accounts with no such balance are left out entirely, including from the
			// sums.
			if (b.isEmpty()) {
				CmBalance balance = CmBalance.getForDate(a, startDate, displayValueBalances);
				if (balance == null) continue;
				for (int i = 0; i < d.balances.length; i++) {
					d.balances[i] = balance;
				}
			} else {
				// Walks a day cursor along the balances found. Days before the next balance's date
				// carry the previous balance. For example, with 3 columns and a single balance on
				// day two, column 0 gets the balance for day one, column 1 the found balance, and
				// column 2 a copy of column 1.
				int i = 0;
				CmBalance previous = null;
				c2.setTime(startDate);
				for (CmBalance balance : b) {
					if (monitor.isCanceled()) return null;
					Date date = new Date(c2.getTime().getTime());
					while (balance.getVauleDate().after(date)) {
						if (monitor.isCanceled()) return null;
						if (previous == null) {
							// Before the first balance in the range, the balance for that earlier
							// day is looked up once and then reused for all leading gaps.
							previous = CmBalance.getForDate(a, date, displayValueBalances);
						}
						d.balances[i] = previous;
						
						i++;
						c2.add(Calendar.DAY_OF_MONTH, 1);
						date = new Date(c2.getTime().getTime());
					}
					// Balances dated past the last column advance the cursor but are not stored.
					if (i < d.balances.length) {
						d.balances[i] = balance;
					}
					previous = balance;
					i++;
					c2.add(Calendar.DAY_OF_MONTH, 1);
				}
				// Trailing days after the last balance repeat the preceding column.
				if (i < d.balances.length) {
					while (i < d.balances.length) {
						if (monitor.isCanceled()) return null;
						d.balances[i] = d.balances[i - 1];
						i++;
					}
				}
			}
			data.add(d);
			
			// Per-currency totals are kept in fresh CmBalance objects, so adding never changes the
			// account's own balances.
			String currency = d.account.getCurrency();
			Data sum = sums.get(currency);
			
			boolean bwa = preferences.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO);
			
			if (sum == null) {
				sum = new Data();
				sum.account = null;
				sum.currency = currency;
				// The first account of a currency seeds the sum row, with zero for empty columns.
				for (int i = 0; i < d.balances.length; i++) {
					sum.balances[i] = new CmBalance();
					if (d.balances[i] == null) {
						setBalance(sum.balances[i], BigDecimal.ZERO);
					} else {
						setBalance(sum.balances[i], EclipseFreeHelper.getBalance(d.balances[i], displayValueBalances, bwa));
					}
				}
				sums.put(currency, sum);
			} else {
				// Later accounts add their amount to the running total. Columns where this account
				// has no balance keep the previous total.
				for (int i = 0; i < d.balances.length; i++) {
					if (d.balances[i] != null) {
						setBalance(sum.balances[i], EclipseFreeHelper.getBalance(sum.balances[i], bwa).add(EclipseFreeHelper.getBalance(d.balances[i], displayValueBalances, bwa)));
					}
				}
			}
			BigDecimal creditLimit = d.account.getCreditLimit();
			String accountCurrency = d.account.getCurrency();
			// Credit limits are summed per currency, skipping accounts without a limit or
			// currency.
			if (creditLimit != null && accountCurrency != null) {
				BigDecimal creditLimitSum = creditLimitMap.get(accountCurrency);
				if (creditLimitSum == null) {
					creditLimitMap.put(accountCurrency, creditLimit);
				} else {
					creditLimitMap.put(accountCurrency, creditLimitSum.add(creditLimit));
				}
			}
			monitor.worked(1);
		}
		// A blank row with an empty currency separates account rows from sum rows. sort places it
		// first among the currency rows.
		Data emptyLine = new Data();
		emptyLine.currency = "";
		data.add(emptyLine);
		// "Currency only" rendering if only one currency
		if (sums.size() == 1) {
			Data d = sums.get(sums.keySet().iterator().next());
			d.onlyOneSum = true;
		}
		for (String s : sums.keySet()) {
			Data sumRow = sums.get(s);
			data.add(sumRow);
			BigDecimal creditLimitSum = creditLimitMap.get(sumRow.currency);
			// The credit-limit and free-liquidity rows are appended right after their currency's
			// sum row, and only when the preference is set and that currency has a limit.
			if (preferences.getBoolean(CmPreferenceConstants.DISPLAY_COLUMNS_WITH_CREDIT_LIMIT) && creditLimitSum != null) {
				addAdditionalSumRows(data, sumRow, creditLimitSum);
			}
		}
		return data.toArray(new Data[data.size()]);
	}
	
	/**
	 * Adds two rows for one currency. One shows the summed credit limit in every column. The other
	 * shows the free liquidity, which is the limit plus that day's balance sum.
	 */
	private void addAdditionalSumRows(List<Data> dataList, Data sumEntry, BigDecimal creditLimitSum) {
		Data creditLimitRow = new Data();
		creditLimitRow.currency = sumEntry.currency;
		creditLimitRow.onlyOneSum = sumEntry.onlyOneSum;
		creditLimitRow.creditLimit = true;
		Data freeLiquidityRow = new Data();
		freeLiquidityRow.currency = sumEntry.currency;
		freeLiquidityRow.onlyOneSum = sumEntry.onlyOneSum;
		freeLiquidityRow.freeLiquidity = true;
		BigDecimal sum;
		// All credit-limit columns share this one CmBalance instance.
		CmBalance b = new CmBalance();
		setBalance(b, creditLimitSum);
		
		for (int i = 0; i < creditLimitRow.balances.length; i++) {
			creditLimitRow.balances[i] = b;
			sum = EclipseFreeHelper.getBalance(sumEntry.balances[i], displayValueBalances, preferences.getBoolean(CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO));
			// For example, a limit of 5000 and a day sum of -1200 give 3800. A null sum leaves
			// just the limit.
			BigDecimal freeLiquidity = sum != null ? creditLimitSum.add(sum) : creditLimitSum;
			CmBalance b2 = new CmBalance();
			setBalance(b2, freeLiquidity);
			freeLiquidityRow.balances[i] = b2;
		}
		dataList.add(creditLimitRow);
		dataList.add(freeLiquidityRow);
	}
	
	/**
	 * Writes the same amount to the value, value-with-advice and booking fields, so the row shows
	 * that amount whichever field a reader picks.
	 */
	private void setBalance(CmBalance balance, BigDecimal amount) {
		balance.setValueBalance(amount);
		balance.setValueBalanceWithAdvice(amount);
		balance.setBookingBalance(amount);
	}
}

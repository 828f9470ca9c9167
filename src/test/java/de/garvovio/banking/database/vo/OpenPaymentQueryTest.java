/*
 * Builds one shared data set in @BeforeAll. The user has READY access to one bank, which holds two
 * HTD accounts and a MANUAL one; a second bank's account stays out of the user's reach. Order-type
 * permissions differ per account. Each test saves OpenPayment or PeriodicPayment rows through
 * small helpers and compares what the query methods return. Since the data outlives each test,
 * every test keeps its rows apart, by currency, entity or the unseen bank, so the assertions hold
 * whatever order the tests run in.
 */
package de.garvovio.banking.database.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.garvovio.banking.database.TestDatabase;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.api.DatabaseConnection;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Which open payments a user sees (the payment list, its counts and sums): those of the user's banks, and with
 * "only payments with permission" those whose order type and account the user's bank permissions cover; and the
 * removal of the payments an order has sent.
 */
class OpenPaymentQueryTest {

	/**
	 * Owner of every saved payment, and the user whose view the queries compute.
	 */
	private static User user;
	private static Account a1;
	private static Account a2;
	private static Account manual;
	private static Account other;

	@BeforeAll
	static void data() throws Exception {
		TestDatabase.start();
		Tenant tenant = Tenant.ensureDefaultTenant();
		user = new User();
		user.setName("payer");
		user.setTenants(List.of(tenant));
		user.save();

		BankSettings bank = new BankSettings();
		bank.save();
		BankSettings otherBank = new BankSettings();
		otherBank.save();
		BankUser access = new BankUser();
		access.setUser(user);
		access.setBank(bank);
		// Only this bank gets a BankUser, so the second bank's account stays invisible to the
		// user.
		access.setState(BankUser.UserState.READY);
		access.save();

		a1 = account(bank, "a1", Account.Type.HTD);
		a2 = account(bank, "a2", Account.Type.HTD);
		manual = account(bank, "manual", Account.Type.MANUAL);
		other = account(otherBank, "other", Account.Type.HTD);

		AccountPermission onA1 = accountPermission(access, a1);
		// a2 gets an account permission, but the manual account gets none.
		accountPermission(access, a2);
		// Credit transfers (an order type without file format) from every account; direct debits (an H005
		// service) from a1 only.
		permission(access, orderType(bank, "CCT", null), null);
		permission(access, orderType(bank, "BTU", "SDD"), onA1);
		// An SCT order type exists for the bank, but no permission refers to it.
		orderType(bank, "BTU", "SCT");
	}

	@AfterAll
	static void close() {
		DatabaseConnection.shutdown();
	}

	private static Account account(BankSettings bank, String name, Account.Type type) {
		Account account = new Account();
		account.setBank(bank);
		account.setName(name);
		account.setType(type);
		account.save();
		return account;
	}

	private static AccountPermission accountPermission(BankUser access, Account account) {
		AccountPermission p = new AccountPermission();
		p.setBankUser(access);
		p.setAccount(account);
		p.save();
		return p;
	}

	private static OrderType orderType(BankSettings bank, String orderType, String fileFormat) {
		OrderType ot = new OrderType();
		ot.setBank(bank);
		ot.setOrderType(orderType);
		ot.setFileFormat(fileFormat);
		ot.setTransferType(OrderType.TransferType.SEND);
		ot.save();
		return ot;
	}

	private static void permission(BankUser access, OrderType orderType, AccountPermission account) {
		UserPermission p = new UserPermission();
		p.setBankUser(access);
		p.setOrderType(orderType);
		p.setAccountPermission(account);
		p.save();
	}

	private static void payment(String name, Account account, String orderType, String fileType, Boolean salary,
			HistoryLog.Version version) {
		OpenPayment p = new OpenPayment();
		p.setBank(account.getBank());
		p.setAccount(account);
		p.setOrderType(orderType);
		p.setFileType(fileType);
		p.setSalaryPayment(salary);
		// The amount is the recipient name's length, which makes the sums checkable; for example,
		// cct-a1 counts 6.
		p.setAmount(new BigDecimal(name.length()));
		p.setRecipient(name);
		p.setAmountCurrency("EUR");
		p.setVersion(version);
		p.save(user, false);
	}

	private static Set<String> names(boolean onlyWithPermission, boolean excludeSalaries) {
		Set<String> names = new TreeSet<>();
		for (OpenPayment p : OpenPayment.getDefaultQuery(user, null, onlyWithPermission, excludeSalaries).findList()) {
			names.add(p.getRecipient());
		}
		return names;
	}

	@Test
	void userSeesThePaymentsOfHisBanksAndWithPermissionOnlyThoseHisPermissionsCover() {
		payment("cct-a1", a1, "CCT", null, false, null);
		// A null salary flag still counts as no salary payment in the checks below.
		payment("cct-a2", a2, "CCT", null, null, null);
		payment("sdd-a1", a1, "BTU", "SDD", false, null);
		payment("sdd-a2", a2, "BTU", "SDD", false, null);
		payment("sct-a1", a1, "BTU", "SCT", false, null);
		payment("any-manual", manual, "XYZ", null, false, null);
		payment("salary-a1", a1, "CCT", null, true, null);
		payment("old-a1", a1, "CCT", null, false, HistoryLog.Version.HISTORIC);
		payment("cct-other", other, "CCT", null, false, null);

		assertEquals(Set.of("cct-a1", "cct-a2", "sdd-a1", "sdd-a2", "sct-a1", "any-manual", "salary-a1"), names(false, false));
		// Excluding salaries drops only salary-a1; the historic copy and the other bank's payment
		// are missing from both lists.
		assertEquals(Set.of("cct-a1", "cct-a2", "sdd-a1", "sdd-a2", "sct-a1", "any-manual"), names(false, true));
		// sdd-a2 drops out because SDD is allowed on a1 only, and sct-a1 because SCT has no
		// permission; any-manual stays although the manual account has no permission.
		assertEquals(Set.of("cct-a1", "cct-a2", "sdd-a1", "any-manual", "salary-a1"), names(true, false));
		// Permissions without salaries leave cct-a1, cct-a2, sdd-a1 and any-manual; the sum below
		// adds the name lengths 6 + 6 + 6 + 9 = 27.
		assertEquals(4, OpenPayment.getOpenPaymentsCount(user, null, true, true));
		// The sum (raw SQL) takes the same permissions, but no manual accounts: cct-a1, cct-a2, sdd-a1, salary-a1.
		assertEquals(0, new BigDecimal(27).compareTo(OpenPayment.sumAmount(user, null, "EUR", true, false)));
	}

	@Test
	void standingOrderSumLeavesHistoricCopiesOutAsTheListDoes() {
		// The second copy is HISTORIC, and CHF keeps both rows out of the EUR figures of the other
		// test.
		for (HistoryLog.Version version : new HistoryLog.Version[] { null, HistoryLog.Version.HISTORIC }) {
			PeriodicPayment p = new PeriodicPayment();
			p.setBank(a1.getBank());
			p.setAccount(a1);
			p.setOrderType("CCT");
			p.setAmount(new BigDecimal("10.00"));
			p.setAmountCurrency("CHF");
			p.setExecutionInterval(PeriodicPayment.ExecutionInterval.MONTHLY);
			p.setVersion(version);
			p.save(user, false);
		}
		// Only the current copy counts, so count and sum both reflect one payment of 10.00.
		assertEquals(1, PeriodicPayment.countByCurrency(user, "CHF", false, false));
		assertEquals(0, new BigDecimal("10.00").compareTo(PeriodicPayment.sumAmount(user, "CHF", false, false)));
	}

	private static List<OpenPayment> paymentsOf(Account account) {
		// No version filter is applied, so historic copies are listed too, ordered by id.
		return DB.find(OpenPayment.class).where().eq("account", account).orderBy("id").findList();
	}

	@Test
	void sentPaymentsAreDeletedWithTheirHistoricVersionsAndNoOthers() {
		// On a bank the user doesn't see, so the lists above are not touched.
		payment("sent-1", other, "CCT", null, false, null);
		payment("sent-2", other, "CCT", null, false, null);
		payment("kept", other, "CCT", null, false, null);
		List<OpenPayment> sent = paymentsOf(other);
		// Ordered by id, sent holds sent-1 and then sent-2.
		sent.removeIf(p -> p.getRecipient().equals("kept"));
		payment("sent-1-before", other, "CCT", null, false, HistoryLog.Version.HISTORIC);
		OpenPayment historic = paymentsOf(other).stream().filter(p -> p.getRecipient().equals("sent-1-before")).findFirst().get();
		// Links the historic copy to sent-1 by business id; the check below expects it deleted
		// along with sent-1 while kept survives.
		historic.setBusinessId(sent.get(0).getId());
		historic.save(user, false);

		OpenPayment.deletePayments(user, sent);
		assertEquals(List.of("kept"), paymentsOf(other).stream().map(OpenPayment::getRecipient).toList());
	}
}

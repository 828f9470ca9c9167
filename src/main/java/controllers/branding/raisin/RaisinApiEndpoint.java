/*
 * Mirrors deposit accounts and their transactions from a remote deposit REST API into the local
 * banking database, and acts as the Play controller that receives that API's signed event
 * callbacks. Everything is switched by USE_RAISIN_BANK and hangs off one BankSettings row found by
 * two fixed IDs; createOrUpdateRaisinBank must have stored that row before accounts, statements or
 * the callback secret can be resolved. processApiEvent checks the rsb-secret header against the
 * stored secret, then routes account events to account update and close logic, and payment events
 * to createNewBookingForTransaction, which files each transaction as a CmBooking on a per-account,
 * per-day CAMT053 statement. Outgoing calls go through makeApiCallWithRetries, which retries only
 * HTTP 429 answers.
 */
package controllers.branding.raisin;

import com.fasterxml.jackson.databind.JsonNode;

import controllers.cm.CmCheckReporter;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AccountPermission;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.DsBank;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.BookingStatistics;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.banking.mt940.api.CMProcessingDb;
import de.garvovio.banking.mt940.api.ValueBalanceCalculator;
import de.garvovio.banking.transfer.api.CustomerProtocolSettings;
import de.garvovio.banking.transfer.api.NotificationSettings;
import de.garvovio.util.Currency;
import de.garvovio.util.StringUtils;

import io.ebean.Transaction;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Only processApiEvent is an instance method and serves as the entry point; every other member is
 * static and reads the shared static configuration fields below at call time.
 */
public class RaisinApiEndpoint extends Controller {

	/**
	 * Together these two values identify the single BankSettings row used for all deposit
	 * accounts: getRaisinBank queries by both and createOrUpdateRaisinBank writes both into a new
	 * row, so changing either makes the next setup create a second row.
	 */
	private static final String HOST_ID_PLACEHOLDER = "RAISINAPI";
	private static final String CUSTOMER_ID_PLACEHOLDER = "RAISINAPI";
	/**
	 * Written as the BIC of every deposit account in createOrUpdateDepositAccount, whatever the
	 * IBAN's country.
	 */
	private static final String RAISIN_BIC = "MHBFDEFFXXX";
	private static final String LOGGER_PREFIX = "Raisin API: ";
	/**
	 * Parses the creationDate and bookingDate strings of transactions; the 'Z' is matched as
	 * literal text, so the UTC zone set below is what makes the parsed instant UTC.
	 * SimpleDateFormat is not thread-safe, so it is only used through parseDate, which
	 * synchronizes on it.
	 */
	private static final DateFormat UTC_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		UTC_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Parses valueDate strings; unlike UTC_DATE_FORMAT it keeps the JVM default time zone, and it
	 * is also only used through parseDate.
	 */
	private static final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Master switch: while false, every public entry point returns null, does nothing, or answers
	 * 204 without touching the database or the API. These public static fields are read on every
	 * call, so a change takes effect on the next call.
	 */
	public static boolean USE_RAISIN_BANK = false;
	/**
	 * Sent as the x-api-key header on every outgoing request.
	 */
	public static String RAISIN_API_KEY = null;
	/**
	 * Identifies the notification subscription whose secret is fetched and whose missed events can
	 * be re-sent; when it is null or empty both operations log an error and do nothing.
	 */
	public static String SUBSCRIPTION_ID = null;
	/**
	 * Fallback base URL when the bank row is missing or has no URL, and the value copied onto the
	 * bank row by createOrUpdateRaisinBank whenever the two differ.
	 */
	public static String RAISIN_API_URL = "https://rsb-api.com";
	/**
	 * Name of the tenant a newly created bank row is attached to; creation fails unless exactly
	 * one tenant has this name.
	 */
	public static String RAISIN_TENANT_NAME = null;
	/**
	 * Retry policy for HTTP 429: wait the Retry-After seconds capped at the maximum, or the
	 * default when the header is absent or not an integer, for at most MAX_RETRIES attempts in
	 * total.
	 */
	public static int API_THROTTLED_DEFAULT_WAIT_TIME_SECONDS = 2;
	public static int API_THROTTLED_MAX_WAIT_TIME_SECONDS = 10;
	public static int API_THROTTLED_MAX_RETRIES = 10;
	/**
	 * Limit per request when paging through /deposits; a page shorter than this ends the paging
	 * loop.
	 */
	public static int PAGED_API_REQUEST_PAGE_SIZE = 200;



	/**
	 * Looks the bank row up by the two fixed IDs; findOne gives null when none exists, and callers
	 * treat that as not set up yet.
	 */
	public static BankSettings getRaisinBank() {
	    if (!USE_RAISIN_BANK) {
	    	return null;
	    }

	    return DB.find(BankSettings.class)
	    			.where()
	    			.eq("customer_id", CUSTOMER_ID_PLACEHOLDER)
	    			.eq("host_id", HOST_ID_PLACEHOLDER)
	    			.findOne();
	}

	/**
	 * Base URL for every outgoing request: the URL stored on the bank row, else the configured
	 * RAISIN_API_URL, with a warning logged on each fallback.
	 */
	private static String getRaisinBankUrl() {
		BankSettings raisinBank = getRaisinBank();
		if (raisinBank == null) {
			BLLoggerPlay.warning(LOGGER_PREFIX + "Could not find Raisin bank in database!");
			return RAISIN_API_URL;
		}

		String url = raisinBank.getUrl();
		if (url == null || url.isEmpty()) {
			BLLoggerPlay.warning(LOGGER_PREFIX + "URL of Raisin bank in database is null/empty!");
			return RAISIN_API_URL;
		}

		return url;
	}

	/**
	 * Resolves a deposit ID to its local Account, which keeps that ID in its CM identification
	 * field as set in createOrUpdateDepositAccount. Returns null when the feature is off, the bank
	 * row is missing, the ID is null or empty, or no account matches.
	 */
	public static Account getRaisinAccount(String depositRaisinApiId) {
	    if (!USE_RAISIN_BANK) {
	    	return null;
	    }

	    BankSettings raisinBank = getRaisinBank();
	    if (raisinBank == null) {
	    	BLLoggerPlay.warning(LOGGER_PREFIX + "Attempt to find Raisin Account with API ID '" + depositRaisinApiId + "', but Raisin bank does not exist!");
	    	return null;
	    }

	    // Handle case if depositRaisinApiId isn't a valid value:
	    if (depositRaisinApiId == null || depositRaisinApiId.isEmpty()) {
	    	BLLoggerPlay.warning(LOGGER_PREFIX + "Attempt to find Raisin Account with an empty deposit API ID!");
	    	return null;
	    }

	    return Account.findAccountByCmIdentification(raisinBank, depositRaisinApiId);
	}

	/**
	 * Fallback used when the deposit cannot be loaded from the API: creates and saves an account
	 * from the transaction's own IBAN and currency, with an empty holder name.
	 */
	public static Account getOrCreateRaisinAccount(String raisinApiDepositId, String iban, String currencyCode) {
		Account accountInDatabase = getRaisinAccount(raisinApiDepositId);
		if (accountInDatabase != null) {
			return accountInDatabase;
		}

		// The account holder name is not loaded from the API here:
		String accountHolderName = "";

		return createOrUpdateDepositAccount(raisinApiDepositId, accountHolderName, iban, currencyCode, true);
	}

	/**
	 * Finds the booking whose message ID equals the transaction ID on the given account;
	 * createNewBookingForTransaction stores the transaction ID there, so a hit means the event was
	 * already processed. With several matches it logs their database IDs and returns the first one
	 * in the list.
	 */
	public static CmBooking getRaisinBooking(Account forAccount, String transactionRaisinApiId) {
	    if (!USE_RAISIN_BANK) {
	    	return null;
	    }

	    if (forAccount == null) {
	    	BLLoggerPlay.warning(LOGGER_PREFIX + "Attempt to find Raisin CmBooking with account==null!");
	    	return null;
	    }

	    // Handle case if transactionRaisinApiId isn't a valid value:
	    if (transactionRaisinApiId == null || transactionRaisinApiId.isEmpty()) {
	    	BLLoggerPlay.warning(LOGGER_PREFIX + "Attempt to find Raisin CmBooking with an empty transaction API ID!");
	    	return null;
	    }

	    List<CmBooking> bookings = CmBooking.findByMsgId(transactionRaisinApiId, forAccount);
	    if (bookings.isEmpty()) {
	    	return null;
	    } else if (bookings.size() > 1) {
	    	BLLoggerPlay.warning(LOGGER_PREFIX + "Found multiple CmBookings for transaction ID '" + transactionRaisinApiId + "'! "
	    						+ "Database ids of these bookings: " + bookings.stream()
																		.map(b -> b.getId().toString())
																		.reduce((i, j) -> i + "," + j));
	    }

	    return bookings.get(0);
	}

	/**
	 * Returns the statement whose closing date is the given day. Ordering by id descending makes
	 * the most recently created statement win when duplicates exist; the duplicate case is only
	 * logged.
	 */
	private static CmStatement getStatementForAccountAndDay(Account account, Date date) {
		// Find all statements of the day, starting with the latest one:
		List<CmStatement> statements = DB
											.find(CmStatement.class)
											.where()
											.eq("account", account)
											.eq("closingDate", date)
											.orderBy("id desc")
											.findList();
		if (statements.size() == 0) {
			BLLoggerPlay.info(LOGGER_PREFIX + "No Statements exist yet for Raisin account " + account.getIban() + " for date " + date);
			return null;
		} else {
			if (statements.size() > 1) {
				BLLoggerPlay.warning(LOGGER_PREFIX + "Found multiple Statements for Raisin account '" + account.getIban()
										+ "' for the date " + date + " (there should be only one statement per account per day)");
			}
			return statements.get(0);
		}
	}

	@Deprecated
	@SuppressWarnings("unused")
	private static Integer getNextRaisinStatementNumber(Account account) {
		Date startOfCurrentYear = Date.valueOf(LocalDate.now()
														.withMonth(1)
														.withDayOfMonth(1));
		CmStatement statement = DB.find(CmStatement.class)
				.where()
				.eq("account", account)
				.ge("closingDate", startOfCurrentYear)
				.orderBy("statement_number desc")
				.setMaxRows(1)
				.findOne();
		if (statement != null) {
			return statement.getStatementNumber() + 1;
		} else {
			return 1;
		}
	}

	/**
	 * Get a Raisin Statement number specific to the current day.
	 */
	private static Integer getRaisinStatementNumber() {
		// Formats today as yyyyMMdd and parses it as an integer, giving an eight-digit number that
		// grows with each calendar day and is equal for every statement created on the same day,
		// across all accounts; it also goes into the statement's unique ID.
		return Integer.parseInt(
									LocalDate.now()
											 .format(DateTimeFormatter.ofPattern("yyyyMMdd"))
								);
	}

	/**
	 * Repeatable setup of the bank row: creates it with every other protocol switched off when
	 * missing, keeps its URL in line with RAISIN_API_URL, grants it to each tenant admin lacking
	 * it, then refreshes the callback secret. Returns null when the feature is off or no unique
	 * tenant exists, otherwise the bank row.
	 */
	public static BankSettings createOrUpdateRaisinBank() {
		if (!USE_RAISIN_BANK) {
			return null;
		}

		// Read before the transaction begins, so the null check below picks between the create
		// path and the update-only path.
		BankSettings raisinBank = getRaisinBank();
		boolean createdRaisinBank = false;
		// The writes up to t.commit() share this transaction; the early return for a missing
		// tenant leaves it uncommitted, and try-with-resources then closes it without storing
		// anything from this call.
		try (Transaction t = DB.beginTransaction()) {
			if (raisinBank == null) {
				// Create Raisin bank:
				createdRaisinBank = true;
				raisinBank = new BankSettings();

				raisinBank.setUrl(RAISIN_API_URL);

				// Find tenant to which the Raisin bank should belong:
				Tenant raisinBankTenant = null;
				// Counting first means findOne only runs when exactly one tenant carries the name;
				// zero or several matches both lead to the error below.
				if (RAISIN_TENANT_NAME != null && DB.find(Tenant.class).where().eq("name", RAISIN_TENANT_NAME).findCount() == 1) {
					raisinBankTenant = DB.find(Tenant.class).where().eq("name", RAISIN_TENANT_NAME).findOne();
				}
				if (raisinBankTenant == null) {
					BLLoggerPlay.error(LOGGER_PREFIX + "No (unique) tenant found for the specified bl.raisin.tenant_name='" + RAISIN_TENANT_NAME + "'!)");
					return null;
				}
				raisinBank.setTenant(raisinBankTenant);

				raisinBank.setCountryCode("DE");
				raisinBank.setCustomerId(CUSTOMER_ID_PLACEHOLDER);
				raisinBank.setDisplayName("Raisin Bank");
				raisinBank.setHostId(HOST_ID_PLACEHOLDER);
				raisinBank.setIcon("raisin.ico");
				raisinBank.setProtocolVersion("H005");
				// Saved before the CMBank, protocol, notification and DsBank settings below are
				// fetched, since each of those is obtained for this bank object.
				raisinBank.save();

				// Deactivate all other protocols and fetching for the Raisin bank:

				// Disable document fetching:
				CMBank cmBank = CMBank.get(raisinBank);
				// Every document fetch flag offered by CMBank is switched off for this bank.
				cmBank.setStatementFetchActivated(false);
				cmBank.setAdviceFetchActivated(false);
				cmBank.setCreditAdviceFetchActivated(false);
				cmBank.setC54FetchActivated(false);
				cmBank.setBkaFetchActivated(false);
				cmBank.setBkiFetchActivated(false);
				cmBank.save();

				// Deactivate customer protocol fetching:
				CustomerProtocolSettings protocolHandler = CustomerProtocolSettings.byBank(raisinBank);
				protocolHandler.set(false);

				// Deactivate notification fetching:
				NotificationSettings notificationsHandler = NotificationSettings.getForBank(raisinBank);
				notificationsHandler.setIsActivated(false);
				notificationsHandler.setFetchBundesbankNotifications(false);
				notificationsHandler.setFetchCreditNotifications(false);
				notificationsHandler.setFetchCallbackNotifications(false);
				notificationsHandler.setFetchDebitNotifications(false);
				notificationsHandler.setFetchInstantNotifications(false);
				notificationsHandler.save();

				// Deactivate DSBank protocol:
				DsBank dsBank = DsBank.get(raisinBank);
				dsBank.setActivated(false);
				dsBank.save();
			}

			// If needed, update URL with latest (config) value:
			if (RAISIN_API_URL != null && !RAISIN_API_URL.equals(raisinBank.getUrl())) {
				// Reached for new and existing rows alike; a new row already holds RAISIN_API_URL,
				// so only an existing row whose stored URL differs is changed, and a null
				// configured URL leaves the stored one untouched.
				raisinBank.setUrl(RAISIN_API_URL);
				raisinBank.save();
				BLLoggerPlay.info(LOGGER_PREFIX + "Updated Raisin bank API URL from configuration.");
			}

			// Assign the Raisin bank to all tenant admins that do not have it yet:
			for (User adminUser : User.getAllTenantAdmins(raisinBank.getTenant())) {
				// Checking findBankUser first keeps repeated setup calls from creating duplicate
				// BankUser rows.
				if (BankUser.findBankUser(raisinBank, adminUser) == null) {
					BankUser.createBankUser(raisinBank, adminUser);
				}
			}

			t.commit();

			if (createdRaisinBank) {
				BLLoggerPlay.info(LOGGER_PREFIX + "Created Raisin bank from configuration with id=" + raisinBank.getBankId());
			}

			// Called after commit, so the bank row that setApiSecret re-reads through
			// getRaisinBank is already stored.
			updateApiSecret();
		}

		return raisinBank;
	}

	/**
	 * Get or create the statement of the current day for the given account.
	 */
	private static CmStatement getOrCreateTodaysStatementForAccount(Account account, BigDecimal openingBalance) {
		// Passing null as the date makes the callee use today's date.
		return getOrCreateStatementForAccount(account, null, openingBalance);
	}

	/**
	 * Get or create the statement of the given day for the given account.
	 *
	 * @param forDate if null, then this statement is created for today
	 */
	private static CmStatement getOrCreateStatementForAccount(
												Account account,
												Date forDate,
												BigDecimal openingBalance) {


		// Supplies both the default day and the statement's creation timestamp; the day is taken
		// in the JVM default time zone.
		Timestamp now = new Timestamp(Calendar.getInstance().getTime().getTime());
		if (forDate == null) {
			forDate = Date.valueOf(now.toLocalDateTime().toLocalDate());
		}

		// Use existing statement for the day if there is one:
		CmStatement todaysStatement = getStatementForAccountAndDay(account, forDate);
		// An existing statement is returned as it is and openingBalance is then ignored, so only
		// the first caller on a day sets the opening balance.
		if (todaysStatement != null) {
			return todaysStatement;
		}

		// else: create new statement:
		todaysStatement = new CmStatement();
		// A null opening balance starts the statement at zero.
		if (openingBalance == null) {
			openingBalance = BigDecimal.ZERO;
		}

		// The new statement is filled completely, then saved and committed in its own transaction.
		try (Transaction t = DB.beginTransaction()) {
			// Statement number is derived from the current date:
			Integer statementNumber = getRaisinStatementNumber();

			todaysStatement.setAccount(account);
			todaysStatement.setType(CmStatement.Type.CAMT053);
			todaysStatement.setCreationDate(now);
			todaysStatement.setReference1(null);
			todaysStatement.setReference2(null);
			todaysStatement.setOpeningDate(forDate);
			// Opening and closing balance start equal; createNewBookingForTransaction then adds
			// each booking's amount to the closing balance.
			todaysStatement.setOpeningBalance(openingBalance);
			todaysStatement.setOpeningFinal(true);
			todaysStatement.setClosingDate(forDate);
			todaysStatement.setClosingBalance(openingBalance);
			todaysStatement.setClosingFinal(true);
			todaysStatement.setCurrencyCode(account.getCurrency());
			// The same number is used for every statement created on one calendar day, whichever
			// day forDate names.
			todaysStatement.setStatementNumber(statementNumber);
			todaysStatement.setPageNumber(null);
			todaysStatement.setLegalNumber(null);
			// The unique ID is built from the day, the statement number and a fixed suffix by
			// CMProcessingDb.getUniqueStatementId.
			todaysStatement.setUniqueId(CMProcessingDb.getUniqueStatementId(
												forDate,
												statementNumber.toString(),
												"_RaisinStatement"));
			// Counts and sums start at zero and are updated through BookingStatistics as bookings
			// arrive.
			todaysStatement.setCountCredit(0);
			todaysStatement.setCountDebit(0);
			todaysStatement.setSumCredit(BigDecimal.ZERO);
			todaysStatement.setSumDebit(BigDecimal.ZERO);
			// FIXME: calculate/set min/max credit/debit?
			todaysStatement.setMaxCredit(null);
			todaysStatement.setMaxDebit(null);
			todaysStatement.setMinCredit(null);
			todaysStatement.setMinDebit(null);
			todaysStatement.setOriginalFilename(null);
			todaysStatement.setFile(null);
			DB.save(todaysStatement);

			t.commit();

			BLLoggerPlay.info("Raisin API: Created statement for account '" + account.getIban() + "' and date "+ forDate);
		}
		return todaysStatement;
	}

	/**
	 * Positions are zero-based per statement: the next one is the highest existing pos plus one,
	 * so bookings at 0 to 4 give 5, and a statement without bookings gives 0.
	 */
	private static int getBookingPositionForStatement(CmStatement statement) {
		// Find last booking position for given statement.
		CmBooking bookingWithRecentPosition =
				DB.find(CmBooking.class).where()
						.eq("statement", statement)
						.orderBy("pos desc")
						.setMaxRows(1)
						.findOne();

		if (bookingWithRecentPosition != null) {
			return bookingWithRecentPosition.getPos() + 1;
		} else {
			// no positions yet:
			return 0;
		}
	}

	/**
	 * Creates or updates the account for a Deposit.
	 */
	public static Account createOrUpdateDepositAccountForDeposit(JsonNode depositJson, boolean saveAccountInDatabase) {
		// Returns null when the feature is off, the deposit is not active, it has no IBAN, or a
		// mandatory field is missing (id, accountHolderId, and balance when saving); otherwise the
		// created or updated Account, stored only when saveAccountInDatabase is true.
		if (USE_RAISIN_BANK) {
			try {
				String raisinApiDepositId = getMandatoryJsonField(depositJson, "id");

				// Skip non-active deposit accounts:
				String state = getOptionalJsonField(depositJson, "state", "ACTIVE");
				// A missing or JSON-null state defaults to ACTIVE and is processed; only APPROVED
				// and ACTIVE pass, and any other value, including other letter case, is skipped.
				boolean isActive = "APPROVED".equals(state) || "ACTIVE".equals(state);
				if (!isActive) {
					BLLoggerPlay.warning(LOGGER_PREFIX + "Deposit account with API ID '" + raisinApiDepositId + "' is not in an "
											+ "active state and will not be processed! (state = '" + state + "')");
					return null;
				}

				// Skip deposits without IBAN:
				String iban = getOptionalJsonField(depositJson, "iban", "");
				if (iban.isEmpty()) {
					BLLoggerPlay.warning(LOGGER_PREFIX + "Deposit account with API ID '" + raisinApiDepositId + "' has no iban "
											+ "and will not be processed!");
					return null;
				}

				// A missing currency defaults to EUR; createOrUpdateDepositAccount cuts it to
				// three characters.
				String currency = getOptionalJsonField(depositJson, "currencyCode", "EUR");

				String accountHolderId = getMandatoryJsonField(depositJson, "accountHolderId");
				// Costs one extra API call per deposit, also during the full paging load; a failed
				// lookup yields null.
				String accountHolderName = loadAccountHolderFromAPI(accountHolderId);

				Account depositAccount = createOrUpdateDepositAccount(raisinApiDepositId, accountHolderName, iban, currency, saveAccountInDatabase);

				// The initial statement is only created when the account has no statement at all
				// and uses the deposit's current balance as opening balance; later statements are
				// opened by transactions with their own computed opening balance.
				if (saveAccountInDatabase) {
					// Create an initial statement if the account has none yet:
					if (DB.find(CmStatement.class).where().eq("account", depositAccount).setMaxRows(1).findOne() == null) {
						getOrCreateTodaysStatementForAccount(
								depositAccount,
								getMandatoryJsonDecimal(depositJson, "balance"));
					}
				}

				return depositAccount;

			} catch (MandatoryFieldMissingException e) {
				logError(e);
				return null;

			}
		}
		return null;
	}

	/**
	 * Builds or refreshes the Account for a deposit ID: reuses the account found by
	 * getRaisinAccount or starts a new one, then overwrites every mapped field with the given
	 * data. With saveAccountInDatabase false the object is filled but never stored, which is how
	 * counterparty accounts are built just to read their holder, IBAN and BIC.
	 */
	private static Account createOrUpdateDepositAccount(
										String depositRaisinApiId,
										String accountHolderName,
										String iban,
										String currency,
										boolean saveAccountInDatabase) {

		String description = "API ID: " + depositRaisinApiId;
		Account account = getRaisinAccount(depositRaisinApiId);
		if (account == null) {
            account = new Account();
        }

		// Each field below is overwritten on every call, including name and folder, which are
		// reset to null.
		account.setType(Account.Type.HTD);
		// NOTE: we use the Deposit id value as the custom ID to load an existing bank account.
		account.setCmIdentification(StringUtils.shorten(depositRaisinApiId, 256));
		account.setBank(getRaisinBank());
		account.setDescription(StringUtils.shorten(description, 256));
		account.setAccountHolder(StringUtils.shorten(accountHolderName, 256));
		account.setAccountHolderHTD(null);
		account.setFolder(null);
		account.setUseVirtualBalances(false);
		account.setIgnoreAccountInformation(true);

		account.setBic(RAISIN_BIC);

		account.setCurrency(StringUtils.shorten(currency, 3));
		account.setName(null);

		// An IBAN is at most 34 characters, so a longer value is cut.
		account.setIban(StringUtils.shorten(iban, 34));
		// Derive the national bank code and account number from the IBAN:
		String nationalBankCode = null;
		String nationalAccountNumber = null;
		// Only FR and DE IBANs get national parts; any other country leaves both national fields
		// null.
		if (iban.startsWith("FR")) {
			// French IBAN: bank code (5), branch code (5), account number (11), check key (2)
			nationalBankCode = iban.substring(4, 9);
			// French slices after the four-character country and check-digit prefix: bank code at
			// 4 to 8, branch code at 9 to 13, account number at 14 to 24 and key at 25 to 26,
			// which assumes the full 27-character French form.
			account.setFrenchBankCode(nationalBankCode);

			nationalAccountNumber = iban.substring(14, 25);
			account.setFrenchAccountNumber(nationalAccountNumber);

			account.setFrenchBranchCode(iban.substring(9, 14));
			account.setFrenchCheckCode(iban.substring(25, 27));
		} else if (iban.startsWith("DE")) {
			// Take the national german bank code:
			nationalBankCode = iban.substring(4, 12);
			// A 22-character German IBAN splits into the 8-digit bank code at 4 to 11 and the
			// 10-digit account number from 12 on.
			account.setGermanBankCode(nationalBankCode);

			// Take the normal german account number:
			nationalAccountNumber = iban.substring(12);
			account.setGermanAccountNumber(nationalAccountNumber);
		}
		// else leave code and account number null
		account.setNationalAccountNumber(nationalAccountNumber);
		account.setNationalBankCode(nationalBankCode);

		// Permissions and value balances are set up only for stored accounts; unsaved counterparty
		// objects skip them.
		if (saveAccountInDatabase) {
			account.save();
			AccountPermission.createPermissionForAllUsers(account);
			// Calculate value balances
			ValueBalanceCalculator.recalculate(account);
		}
		return account;
	}

	/**
	 * The four payment callbacks differ only in the cancellation flag; null from
	 * createNewBookingForTransaction, which covers missing fields and processing errors, becomes
	 * 400, and anything else, including an already existing booking, becomes 204.
	 */
	@SuppressWarnings("unused")
	private static Result apiCallback_incomingTransaction(
								JsonNode transactionJson) {
		BLLoggerPlay.info(LOGGER_PREFIX + "Start processing incoming payment transaction ...");
		CmBooking booking = createNewBookingForTransaction(transactionJson, false);

		// Send appropriate http response:
		return booking == null ? badRequest() : noContent();
	}

	/**
	 * With the cancellation flag set, the booking is stored as a reversal whatever its type string
	 * says.
	 */
	@SuppressWarnings("unused")
	private static Result apiCallback_incomingTransactionCancellation(
								JsonNode transactionJson) {
		BLLoggerPlay.info(LOGGER_PREFIX + "Start processing incoming payment cancellation transaction ...");
		CmBooking booking = createNewBookingForTransaction(transactionJson, true);

		// Send appropriate http response:
		return booking == null ? badRequest() : noContent();
	}

	/**
	 * Same path as incoming payments; the debit flag comes from the sign of the amount, not from
	 * the event type.
	 */
	@SuppressWarnings("unused")
	private static Result apiCallback_outgoingTransaction(
										JsonNode transactionJson) {
		BLLoggerPlay.info(LOGGER_PREFIX + "Start processing outgoing payment transaction ...");
		CmBooking booking = createNewBookingForTransaction(transactionJson, false);

		// Send appropriate http response:
		return booking == null ? badRequest() : noContent();
	}

	@SuppressWarnings("unused")
	private static Result apiCallback_outgoingTransactionCancellation(
								JsonNode transactionJson) {
		BLLoggerPlay.info(LOGGER_PREFIX + "Start processing outgoing payment cancellation transaction ...");
		CmBooking booking = createNewBookingForTransaction(transactionJson, true);

		// Send appropriate http response:
		return booking == null ? badRequest() : noContent();
	}

	/**
	 * Turns one transaction event into a CmBooking on the local account's statement for the
	 * transaction's creation day, then updates that statement's closing balance and statistics and
	 * the account's value balances. Returns the new booking, the existing one when the transaction
	 * ID is already booked for the account, or null when the feature is off, a mandatory field is
	 * missing or unparsable, or any step inside the database transaction fails.
	 */
	private static CmBooking createNewBookingForTransaction(
										JsonNode transactionJson,
										boolean isCancellation) {

		if (USE_RAISIN_BANK) {

			// Declared outside the try so both error logs can name the transaction; it stays null
			// when the id field itself is missing.
			String transactionId = null;
			try {
				transactionId = getMandatoryJsonField(transactionJson, "id");
				BigDecimal amount = getMandatoryJsonDecimal(transactionJson, "amount");
				// balance is the account balance after this transaction, while amount is signed
				// and negative for debits.
				BigDecimal balanceAfterTransaction = getMandatoryJsonDecimal(transactionJson, "balance");

				String localPartyIban = getMandatoryJsonField(transactionJson, "iban");
				String localPartyDepositId = getMandatoryJsonField(transactionJson, "depositId");

				String transactionType = getMandatoryJsonField(transactionJson, "type");
				String creationDateString = getMandatoryJsonField(transactionJson, "creationDate"); 			// UTC format (yyyy-MM-dd'T'HH:mm:ss'Z')
				String bookingDateString = getMandatoryJsonField(transactionJson, "bookingDate"); 			// UTC format (yyyy-MM-dd'T'HH:mm:ss'Z')
				String valueDateString = getMandatoryJsonField(transactionJson, "valueDate"); 				// simple format (yyyy-MM-dd)

				String currencyCode = getMandatoryJsonField(transactionJson, "currencyCode");

				String endToEndId = getOptionalJsonField(transactionJson, "endToEndId", null);
				String purpose = getOptionalJsonField(transactionJson, "purpose", "");
				String counterPartyName = getOptionalJsonField(transactionJson, "counterpartyName", null);
				String counterPartyIban = getOptionalJsonField(transactionJson, "counterpartyIban", null);
				String counterPartyBic = getOptionalJsonField(transactionJson, "counterpartyBic", null);
				String counterPartyAccountId = getOptionalJsonField(transactionJson, "counterpartyAccountId", null);

				// Runs only when name or IBAN is missing and an account ID is given; an unsaved
				// account is freshly loaded from the API, and its holder, its IBAN or account
				// number, and its BIC or bank code replace all three counterparty values.
				if ((counterPartyName == null || counterPartyIban == null) && counterPartyAccountId != null) {
					// Look up missing counterparty data from the counterparty account:
					try {
						Account counterpartyAccount = loadCounterPartyAccountFromAPI(counterPartyAccountId);
						if (counterpartyAccount != null) {
							counterPartyName = counterpartyAccount.getAccountHolder();
							counterPartyIban = getIbanOrAccountNumber(counterpartyAccount);
							counterPartyBic = getBicOrBankcode(counterpartyAccount);
						}
					} catch (Exception e) {
						// Do not stop processing the whole transaction in case loading counterparty data fails:
						logError("Failed to load counterparty account with ID " + counterPartyAccountId + " from API!", e);
					}
				}

				// Everything from account resolution to the statement and booking updates runs in
				// this transaction; any exception is caught below, logged, and null returned
				// without commit.
				try (Transaction t = DB.beginTransaction()) {
					// Uses the local account when one exists and only otherwise queries the API,
					// storing the result.
					Account localPartyAccount = loadLocalPartyAccountFromAPI(localPartyDepositId, false);
					if (localPartyAccount == null) {
						// If loading from API failed, use a fallback creation mechanism for account creation:
						BLLoggerPlay.error(LOGGER_PREFIX + "Could not load local party account from API for new transaction!");
						localPartyAccount = getOrCreateRaisinAccount(localPartyDepositId, localPartyIban, currencyCode);
					}
					// Compared with spaces removed, so formatting differences alone do not trigger
					// the correction.
					if (!localPartyAccount.getIban().replaceAll(" ", "").equals(localPartyIban.replaceAll(" ", ""))) {
						BLLoggerPlay.warning(LOGGER_PREFIX + "Local party IBAN '" + localPartyIban + "' of new transaction is not equal to the IBAN '"
												+ localPartyAccount.getIban() + "' of the local party account!");
						// Fix IBAN value of account:
						localPartyAccount.setIban(localPartyIban);
					}

					// Check if transaction already exists:
					CmBooking existingBooking = getRaisinBooking(localPartyAccount, transactionId);
					// A repeated event ends here and is answered with 204, so it does not add a
					// second booking for the same transaction ID.
					if (existingBooking != null) {
						BLLoggerPlay.warning(LOGGER_PREFIX + "CmBooking already exists in database for transaction ID '" + transactionId + "'!");
						return existingBooking;
					}

					// Get or create statement for booking creation date:
					BigDecimal balanceBeforeTransaction = balanceAfterTransaction.subtract(amount);
					// The statement's day comes from creationDate, not from bookingDate.
					Date transactionCreationDate = new Date(parseDate(UTC_DATE_FORMAT, creationDateString).getTime());
					// The opening balance is derived from the after-balance: balance 1000.00 and
					// amount -250.00 give 1250.00. It is only used if this call creates the day's
					// statement.
					CmStatement statementForBooking =
							getOrCreateStatementForAccount(localPartyAccount,
											transactionCreationDate,
											balanceBeforeTransaction);

					// Get others params needed for booking creation:
					boolean isReversal = isCancellation || isReversalBooking(transactionType);
					// A reversal is marked by the callback's cancellation flag or by a type ending
					// in CANCELLATION; an amount of zero counts as credit.
					boolean isDebit = amount.compareTo(BigDecimal.ZERO) < 0;
					// Unknown types make both mappers log a warning and return null, but the
					// booking is still stored.
					String bookingKey = getBookingKeyForTransactionType(transactionType);
					String gvc = getGvcForTransactionType(transactionType);

					CmBooking booking = new CmBooking();

					booking.setStatement(statementForBooking);
					booking.setPage(null);
					booking.setAccount(localPartyAccount);
					booking.setParentBooking(null);
					// Computed before save from the statement's current highest position.
					booking.setPos(getBookingPositionForStatement(statementForBooking));

					booking.setBookingDate(new Date(parseDate(UTC_DATE_FORMAT, bookingDateString).getTime()));
					booking.setValueDate(new Date(parseDate(SIMPLE_DATE_FORMAT, valueDateString).getTime()));
					booking.setSts("BOOK");
					booking.setBookingKey(bookingKey);

					// The full purpose keeps up to 400 characters and the overview the first 140.
					booking.setPurpose(StringUtils.shorten(purpose, 400));
					booking.setPurposeOverview(StringUtils.shorten(purpose, 140));
					booking.setGvc(gvc);
					booking.setAmount(amount);
					booking.setCurrency(Currency.getInstance(currencyCode));
					booking.setBalance(balanceAfterTransaction);
					booking.setCollective(false);
					// set debit flag
					booking.setDebit(isDebit);
					// cancellations are reversal bookings
					booking.setReversal(isReversal);

					// Stays null when the event carries no endToEndId.
					booking.setEndToEndId(StringUtils.shorten(endToEndId, 35));


					// Determine booking parties:

					// -->Local party:
					String localPartyAccountNumber = getIbanOrAccountNumber(localPartyAccount);
					String localPartyBankCode = getBicOrBankcode(localPartyAccount);
					booking.setLocalParty(StringUtils.shorten(localPartyAccount.getAccountHolder(), 140));
					booking.setLocalPartyBankCode(StringUtils.shorten(localPartyBankCode, 30));
					booking.setLocalPartyAccountNumber(StringUtils.shorten(localPartyAccountNumber, 40));
					booking.setLocalPartyMandateReference(null);
					booking.setLocalPartyCreditorId(null);
					booking.setUltimateLocalParty(null);

					// -->Counter party:
					booking.setCounterParty(StringUtils.shorten(counterPartyName, 140));
					booking.setCounterPartyAccountNumber(StringUtils.shorten(counterPartyIban, 40));
					booking.setCounterPartyBankCode(StringUtils.shorten(counterPartyBic, 30));
					booking.setCounterPartyMandateReference(null);
					booking.setCounterPartyCreditorId(null);
					booking.setUltimateCounterParty(null);

					// Additional fields:
					// Note: transactionType is e.g. "INCOMING_PAYMENT", "OUTGOING_PAYMENT"
					booking.setAdditionalInformation(transactionType);
					booking.setMsgId(transactionId);
					booking.setTransactionId(transactionId);
					booking.setRejectionCauseCode(null);
					booking.setBankReference(null);     // Reference der Bank
					booking.setOriginalAmount(null);    // Umsatz-Betrag ursprünglich
					booking.setOriginalCurrency(null);
					booking.setSettlementAmount(null);
					booking.setSettlementCurrency(null);
					booking.setChargesAmount(null);
					booking.setChargesCurrency(null);
					booking.setFeeType(null);
					booking.setConvertedAmount(null);
					booking.setConvertedCurrency(null);
					booking.setExchangeRate(null);
					booking.setExchangeRateDate(null);
					booking.setBookingText(null); 	    // Buchungstext
					booking.setPrimanota(null);  	    // MatchCodePrimanota
					booking.setTextKeyAppendix(null); 	// Textschluessel Nr.
					booking.setCustomerReference(null);
					booking.setCustomerReferenceDate(null);
					booking.setInstrId(null);
					booking.setPmtInfId(null);
					booking.setTransactionCode(null);
					booking.setDomainCode(null);
					booking.setFamilyCode(null);
					booking.setSubFamilyCode(null);
					booking.setInterbankTransactionCode(null);
					booking.setEntryNumber(null);
					booking.setExemption(null);
					booking.setUnavailabiltyRating(null);
					booking.setSignedPayments(null);

					DB.save(booking);

					// Update closing balance of statement:
					BigDecimal newClosingBalance = statementForBooking.getClosingBalance().add(amount);
					// Adds to the statement's current closing balance, so bookings on one
					// statement accumulate: a statement opened at 500.00 with bookings of +100.00
					// and -30.00 closes at 570.00.
					statementForBooking.setClosingBalance(newClosingBalance);

					// Update statement statistics:
					BookingStatistics statistics = new BookingStatistics();
					// Feeds the statement and this booking's amount through BookingStatistics and
					// stores the result for the same statement.
					statistics.addStatement(statementForBooking);
					statistics.addBooking(amount);
					statistics.storeStatistics(statementForBooking);

					// Update value balances:
					ValueBalanceCalculator.recalculate(localPartyAccount);

					// mark the statement:
					CmCheckReporter.markNewStatements(Collections.singletonList(statementForBooking), null, false);

					t.commit();

					BLLoggerPlay.info(LOGGER_PREFIX + "finished processing transaction with ID " + transactionId + ".");
					return booking;
				} catch (Exception e) {
					// Catches everything inside the transaction, including a ParseException from
					// the date fields and runtime exceptions; the transaction then closes without
					// commit.
					BLLoggerPlay.warning(LOGGER_PREFIX + "finished processing transaction with ID " + transactionId + " with errors!");
					logError(e);
					return null;
				}
			} catch (MandatoryFieldMissingException e) {
				// Reached for missing or unparsable mandatory fields, before any database work has
				// started.
				BLLoggerPlay.warning(LOGGER_PREFIX + "finished processing transaction with ID " + transactionId + " with errors!");
				logError(e);
				return null;

			}
		}
		return null;
	}

	/**
	 * Forces a fresh load of the deposit from the API, which creates or updates and stores the
	 * local account and opens a first statement if it has none. A name ending in ' (closed)' loses
	 * that suffix and the type goes back to HTD. A missing id gives 400; an inactive or unloadable
	 * deposit still gives 204.
	 */
	public static Result apiCallback_accountApproved(JsonNode accountApprovedJson) {
		if (USE_RAISIN_BANK) {
			BLLoggerPlay.info(LOGGER_PREFIX + "Start processing 'account approved' event ...");
			try {
				String raisinApiDepositId = getMandatoryJsonField(accountApprovedJson, "id");
				// Important: this call will ALSO create the newly approved (local party) account:
				Account approvedAccount = loadLocalPartyAccountFromAPI(raisinApiDepositId, true);

				if (approvedAccount != null) {
					String name = Objects.toString(approvedAccount.getName(), "");
					String closedAccountNameSuffix = " (closed)";
					// Cuts exactly the suffix length, so 'Savings (closed)' becomes 'Savings'.
					if (name.endsWith(closedAccountNameSuffix)) {
						approvedAccount.setName(name.substring(0, name.length() - closedAccountNameSuffix.length()));

						// Set account type back to HTD:
						approvedAccount.setType(Account.Type.HTD);

						// Save approve account (reactivated now if it was formerly closed):
						approvedAccount.save();
					}
				}

				return noContent();
			} catch (MandatoryFieldMissingException e) {
				logError(e);
				return badRequest();
			}
		}
		return noContent();
	}

	/**
	 * Marks the local account as closed by appending ' (closed)' to its name and switching its
	 * type to MANUAL; the suffix check makes a repeated close event change nothing. An unknown
	 * deposit ID still answers 204.
	 */
	public static Result apiCallback_accountClosed(JsonNode accountClosedJson) {
		if (USE_RAISIN_BANK) {
			BLLoggerPlay.info(LOGGER_PREFIX + "Start processing 'account closed' event ...");
			try {
				String raisinApiDepositId = getMandatoryJsonField(accountClosedJson, "id");
				Account closedAccount = getRaisinAccount(raisinApiDepositId);

				if (closedAccount != null) {
					String name = Objects.toString(closedAccount.getName(), "");
					String closedAccountNameSuffix = " (closed)";
					if (!name.endsWith(closedAccountNameSuffix)) {
						closedAccount.setName(name + closedAccountNameSuffix);

						// Make sure we do not try to fetch documents for the now closed account anymore:
						closedAccount.setType(Account.Type.MANUAL);

						// Save closed account:
						closedAccount.save();
					}

					// TODO: What to do with open payments? Should create booking?
				}

				return noContent();
			} catch (MandatoryFieldMissingException e) {
				logError(e);
				return badRequest();
			}
		}
		return noContent();
	}

	/**
	 * Local account first, and the API only when none exists, with the result stored.
	 */
	private static Account loadLocalPartyAccountFromAPI(String raisinApiDepositId, boolean forceFreshLoadFromAPI) {
		return loadAccountFromAPI(raisinApiDepositId, forceFreshLoadFromAPI, true);
	}

	/**
	 * Always loaded fresh and never stored, since counterparty data is only copied into the
	 * booking.
	 */
	private static Account loadCounterPartyAccountFromAPI(String raisinApiDepositId) {
		return loadAccountFromAPI(raisinApiDepositId, true, false);
	}

	/**
	 * Returns the locally stored account for the deposit if there is one, without querying the API.
	 *
	 * If forceFreshLoadFromAPI is 'true', or no local account exists, the deposit is fetched from the API
	 * and used to create or update the account.
	 */
	private static Account loadAccountFromAPI(String raisinApiDepositId, boolean forceFreshLoadFromAPI, boolean saveAccountInDatabase) {
		if (!forceFreshLoadFromAPI) {
			Account accountInDatabase = getRaisinAccount(raisinApiDepositId);
			if (accountInDatabase != null) {
				return accountInDatabase;
			}
		}

		// get deposit from API
		String downloadUrlPath = "/deposits/" + raisinApiDepositId;

		String depositJsonString;
		try {
			// Any HTTP failure, including exhausted 429 retries, yields null;
			// createNewBookingForTransaction then falls back to getOrCreateRaisinAccount.
			depositJsonString = makeApiGetRequestWithRetries(downloadUrlPath);
		} catch (IOException | InterruptedException e) {
			logError("Failed to load deposit from URL '" + getRaisinBankUrl() + downloadUrlPath + "'", e);
			return null;
		}

		// The response is handled as a single deposit object.
		JsonNode depositJson = Json.parse(depositJsonString);

		// create or update account for deposit:
		return createOrUpdateDepositAccountForDeposit(depositJson, saveAccountInDatabase);
	}

	/**
	 * (Re-)Loads all existing Deposit accounts from the API, updating the corresponding local copies
	 * of these Deposit accounts (if existing) with current data from the API and creating the
	 * deposits locally if needed.
	 */
	public static void loadAllAccountsFromAPI() {
		// Does nothing when the feature is off; otherwise pages through /deposits and stores every
		// active deposit that has an IBAN.
		if (!USE_RAISIN_BANK) return;

		String downloadUrlPath = null;
		try {
			int pageLimit = PAGED_API_REQUEST_PAGE_SIZE;
			int pageOffset = 0;
			// Primed with pageLimit so the loop runs at least once. With 450 deposits and a limit
			// of 200, offsets 0, 200 and 400 return 200, 200 and 50 items and the 50 ends the
			// loop; with exactly 400, a third request at offset 400 returns 0 and ends it.
			int numberOfDepositsFound = pageLimit; // continue loading as long as full pages are returned
			while (numberOfDepositsFound == pageLimit) {
				// get the next page of deposit accounts from API
				downloadUrlPath = "/deposits?limit=" + pageLimit + "&offset=" + pageOffset;

				String depositJsonString = makeApiGetRequestWithRetries(downloadUrlPath);
				JsonNode jsonListOfDeposits = Json.parse(depositJsonString);
				// size() of the parsed JSON array is the number of deposits on this page.
				numberOfDepositsFound = jsonListOfDeposits.size();

				// create or update account for each deposit:
				for (JsonNode depositJson : jsonListOfDeposits) {
					createOrUpdateDepositAccountForDeposit(depositJson, true);
				}

				// increase offset by number of deposits fetched in this call:
				pageOffset += numberOfDepositsFound;
			}
		} catch (Exception e) {
			// Any failure, including a runtime exception for a single deposit, stops the remaining
			// pages; accounts processed before stay stored, and downloadUrlPath names the page
			// that failed.
			logError("Failed to load deposits from URL '" + getRaisinBankUrl() + downloadUrlPath + "'", e);
		}
	}

	/**
	 * Fetches /businesses/{id} and returns its name field, or null when the feature is off, the
	 * request fails or the field is missing.
	 */
	public static String loadAccountHolderFromAPI(String raisinApiAccountHolderId) {
		if (!USE_RAISIN_BANK) {
			return null;
		}

		String downloadUrlPath = "/businesses/" + raisinApiAccountHolderId;
		try {
			String resultJsonString = makeApiGetRequestWithRetries(downloadUrlPath);

			JsonNode businessCustomerJson = Json.parse(resultJsonString);
			return getMandatoryJsonField(businessCustomerJson, "name");
		} catch (IOException | InterruptedException e) {
			logError("Failed to load account holder from URL '" + getRaisinBankUrl() + downloadUrlPath + "'", e);
			return null;
		} catch (MandatoryFieldMissingException e) {
			logError(e);
			return null;
		}
	}

	/**
	 * POSTs to the subscription's missed-events endpoint so the API delivers those events again;
	 * the response body is ignored and errors are only logged.
	 */
	public static void triggerMissedEvents() {
		if (!USE_RAISIN_BANK) {
			return;
		}

		// Ask the Raisin API to re-send the events that were missed for this subscription:
		if (SUBSCRIPTION_ID != null && !SUBSCRIPTION_ID.isEmpty()) {
			String postUrlPath = "/notifications/" + SUBSCRIPTION_ID + "/missed-events";
			try {
				// The POST carries a fresh idempotency key from makeApiPostRequestWithRetries.
				makeApiPostRequestWithRetries(postUrlPath);
				BLLoggerPlay.info(LOGGER_PREFIX + "Successfully triggered the re-sending of missed events.");
			} catch (IOException | InterruptedException e) {
				logError("Failed to trigger the re-sending of missed events by POSTing to '"
							+ getRaisinBankUrl() + postUrlPath + "'!", e);
			}
		} else {
			BLLoggerPlay.error(LOGGER_PREFIX + "Attempt to trigger re-sending of missed API events, but subscription ID is null/empty!");
		}
	}

	/**
	 * Fetches the subscription's current secretKey and stores it on the bank row when it differs
	 * from the stored one; failures are logged and leave the stored secret unchanged.
	 */
	public static void updateApiSecret() {
		if (!USE_RAISIN_BANK) {
			return;
		}

		if (SUBSCRIPTION_ID == null || SUBSCRIPTION_ID.isEmpty()) {
			BLLoggerPlay.error(LOGGER_PREFIX + "Attempt to update API secret, but subscription ID is null/empty!");
			return;
		}

		String requestUrlPath = "/notifications/" + SUBSCRIPTION_ID + "/secrets";
		try {
			String resultJsonString = makeApiGetRequestWithRetries(requestUrlPath);

			String oldApiSecret = getApiSecret();
			String newApiSecret = getMandatoryJsonField(
										Json.parse(resultJsonString),
										"secretKey");

			// Set new API secret in bank (if it has changed):
			boolean apiSecretChanged = !Objects.equals(oldApiSecret, newApiSecret);
			// Objects.equals also covers a null old secret, the case when none has been stored
			// yet.
			if (apiSecretChanged) {
				setApiSecret(newApiSecret);
				BLLoggerPlay.info(LOGGER_PREFIX + "Fetched the recent API secret and stored it in database.");
			} else {
				BLLoggerPlay.info(LOGGER_PREFIX + "Fetched the recent API secret, current version in database is already up-to-date.");
			}
		} catch (MandatoryFieldMissingException e) {
			logError(e);
		} catch (IOException | InterruptedException e) {
			logError("Failed to fetch the recent API secret from '"
							+ getRaisinBankUrl() + requestUrlPath + "'!", e);
		}
	}

	/**
	 * The callback secret lives in the bank row's ExpectedDigestX001 field; null when the feature
	 * is off or the row is missing.
	 */
	public static String getApiSecret() {
		if (USE_RAISIN_BANK) {
			BankSettings raisinBank = getRaisinBank();
			if (raisinBank != null) {
				return raisinBank.getExpectedDigestX001();
			}

			BLLoggerPlay.warning(LOGGER_PREFIX + "Could not find Raisin Bank in database for reading the API secret!");
		}

		return null;
	}

	private static void setApiSecret(String newApiSecret) {
		if (USE_RAISIN_BANK) {
			BankSettings raisinBank = getRaisinBank();
			if (raisinBank != null) {
				raisinBank.setExpectedDigestX001(newApiSecret);
				raisinBank.save();
			} else {
				BLLoggerPlay.warning(LOGGER_PREFIX + "Could not find Raisin Bank in database for storing the API secret!");
			}
		}
	}

	/**
	 * Matches every type ending in CANCELLATION, also ones not listed in the mapping switches.
	 */
	private static boolean isReversalBooking(String transactionType) {
		return transactionType.endsWith("CANCELLATION");
	}

	@SuppressWarnings("unused")
	private static boolean isInternalTransaction(String transactionType) {
		return transactionType.contains("INTERNAL");
	}

	/**
	 * Maps the transaction type to a booking key: transfers, interest, fees and tax each get their
	 * own key, all listed cancellation types share one, and the administrative types and unknown
	 * values get null, the latter with a warning.
	 */
	private static String getBookingKeyForTransactionType(String transactionType) {
		switch (transactionType) {
		// transfers
		case "INCOMING_PAYMENT":
		case "INCOMING_INTERNAL_TRANSFER":
		case "OUTGOING_PAYMENT":
		case "OUTGOING_INTERNAL_TRANSFER":
			return "TRF";
		case "INTEREST_APPLIED":
			return "INT";
		case "FEE_APPLIED": // charges
			return "CHG";
		case "WITHHOLDING_TAX":
			return "TAX";

		// no booking key for these types
		case "FEES_DUE_REDUCED":
			return null;
		case "INTEREST_RATE_CHANGED":
			return null;
		case "LOAN_REPAID":
			return null;
		case "MIGRATION":
			return null;
		case "OTHER":
			return null;
		case "OVERDRAFT_INTEREST_RATE_CHANGED":
			return null;
		case "OVERDRAFT_LIMIT_CHANGED":
			return null;
		case "WRITE_OFF":
			return null;

		// cancellations
		case "FEE_APPLIED_CANCELLATION":
		case "FEES_DUE_REDUCED_CANCELLATION":
		case "INCOMING_INTERNAL_TRANSFER_CANCELLATION":
		case "INCOMING_PAYMENT_CANCELLATION":
		case "INTEREST_APPLIED_CANCELLATION":
		case "LOAN_REPAID_CANCELLATION":
		case "OUTGOING_INTERNAL_TRANSFER_CANCELLATION":
		case "OUTGOING_PAYMENT_CANCELLATION":
		case "WITHHOLDING_TAX_CANCELLATION":
		case "WRITE_OFF_CANCELLATION":
			return "RTI";

		default:
			BLLoggerPlay.warning(LOGGER_PREFIX + "Received transaction with unknown transaction type '" + transactionType + "'");
			return null;
		}
	}

	/**
	 * Same type list as getBookingKeyForTransactionType, but INTEREST_APPLIED and WITHHOLDING_TAX
	 * get no GVC here, and an unknown type is logged a second time by this switch.
	 */
	private static String getGvcForTransactionType(String transactionType) {
		switch (transactionType) {
		// transfers
		case "INCOMING_PAYMENT":
		case "INCOMING_INTERNAL_TRANSFER":
		case "OUTGOING_PAYMENT":
		case "OUTGOING_INTERNAL_TRANSFER":
			return "201";

		case "INTEREST_APPLIED":
		case "WITHHOLDING_TAX":
			return null;

		case "FEE_APPLIED":
			// charges
			return "807";

		// no GVC for these types
		case "FEES_DUE_REDUCED":
			return null;
		case "INTEREST_RATE_CHANGED":
			return null;
		case "LOAN_REPAID":
			return null;
		case "MIGRATION":
			return null;
		case "OTHER":
			return null;
		case "OVERDRAFT_INTEREST_RATE_CHANGED":
			return null;
		case "OVERDRAFT_LIMIT_CHANGED":
			return null;
		case "WRITE_OFF":
			return null;

		// cancellations
		case "FEE_APPLIED_CANCELLATION":
		case "FEES_DUE_REDUCED_CANCELLATION":
		case "INCOMING_INTERNAL_TRANSFER_CANCELLATION":
		case "INCOMING_PAYMENT_CANCELLATION":
		case "INTEREST_APPLIED_CANCELLATION":
		case "LOAN_REPAID_CANCELLATION":
		case "OUTGOING_INTERNAL_TRANSFER_CANCELLATION":
		case "OUTGOING_PAYMENT_CANCELLATION":
		case "WITHHOLDING_TAX_CANCELLATION":
		case "WRITE_OFF_CANCELLATION":
			return "399";

		default:
			BLLoggerPlay.warning(LOGGER_PREFIX + "Received transaction with unknown transaction type '" + transactionType + "'");
			return null;
		}
	}

	/**
	 * Account number for booking parties: the IBAN when set, else the national account number,
	 * which is null for accounts that are neither FR nor DE.
	 */
	private static String getIbanOrAccountNumber(Account account) {
		return account.getIban() != null && !account.getIban().isEmpty() ? account.getIban() : account.getNationalAccountNumber();
	}

	/**
	 * Bank code for booking parties: the BIC when set, else the national bank code.
	 */
	private static String getBicOrBankcode(Account account) {
		return account.getBic() != null && !account.getBic().isEmpty() ? account.getBic() : account.getNationalBankCode();
	}

	/**
	 * Synchronizes on the shared DateFormat because SimpleDateFormat keeps parse state in the
	 * instance, and concurrent callers would otherwise corrupt each other's results.
	 */
	private static java.util.Date parseDate(DateFormat format, String value) throws ParseException {
		synchronized (format) {
			return format.parse(value);
		}
	}

	/**
	 * An absent key and a key present with JSON null both fall back to the default.
	 */
	private static String getOptionalJsonField(JsonNode json, String jsonKey, String defaultValue) {
		// asText gives the text form of numbers and booleans too, so a numeric field is read as a
		// string.
		if (json.get(jsonKey) != null && !json.get(jsonKey).isNull()) {
			return json.get(jsonKey).asText();
		}

		BLLoggerPlay.warning(LOGGER_PREFIX + "Could not find JSON field '" + jsonKey + "', "
								+ "using default value '" + defaultValue + "' instead.");
		return defaultValue;
	}

	/**
	 * Only an absent key throws; unlike getOptionalJsonField, a JSON null value is not treated as
	 * missing.
	 */
	private static String getMandatoryJsonField(JsonNode json, String jsonKey) throws MandatoryFieldMissingException {
		if (json.get(jsonKey) == null) {
			throw new MandatoryFieldMissingException("Could not find mandatory JSON field '" + jsonKey + "'!");
		}

		return json.get(jsonKey).asText();
	}

	/**
	 * Wraps any BigDecimal parse failure in MandatoryFieldMissingException, so callers treat a bad
	 * number like a missing field: '12.50' parses, '12,50' does not.
	 */
	private static BigDecimal getMandatoryJsonDecimal(JsonNode json, String jsonKey) throws MandatoryFieldMissingException {
		String stringRepresentation = getMandatoryJsonField(json, jsonKey);
		try {
			return new BigDecimal(stringRepresentation);
		} catch (Exception e) {
			throw new MandatoryFieldMissingException("Could not parse String '" + stringRepresentation + "' as BigDecimal! " + e.getMessage());
		}
	}

	private static void logError(Exception exception) {
		logError(null, exception);
	}

	/**
	 * Logs a single error entry with the prefix, the optional description, the exception message
	 * and each stack frame on its own tab-indented line. A null description counts as empty and
	 * only gets a newline separator when an exception follows.
	 */
	public static void logError(String description, Exception exception) {
		description = description == null ? "" : description;

		String exceptionDescription = "";
		if (exception != null) {
			description = !description.isEmpty() ? (description + "\n") : description;
			String stacktrace = "\n\t"
			+ Arrays.stream(exception.getStackTrace())
					.map(StackTraceElement::toString)
					.reduce((s1, s2) -> s1 + "\n\t" + s2)
					.orElse("");
			exceptionDescription = exception.getMessage() + stacktrace;
		}

		BLLoggerPlay.error(LOGGER_PREFIX + description + exceptionDescription);
	}

	/**
	 * Checked exception for missing or unparsable mandatory JSON values; it keeps its own message
	 * instead of handing it to the superclass and returns it from the overridden getMessage.
	 */
	protected static class MandatoryFieldMissingException extends Exception {
		private final String message;

		public MandatoryFieldMissingException(String message) {
			this.message = message;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}

	/**
	 * HTTP entry point for events, with event naming the type used for routing. It authenticates
	 * by comparing the rsb-secret header with the stored secret, fetching the secret once when
	 * none is stored and once more on a mismatch. Returns 204 when the feature is off, for handled
	 * events and for unknown event types; 400 for authentication failures, callback failures and
	 * any exception.
	 */
	public Result processApiEvent(Http.Request request, String event) {
		String requestId = null;  // extra variable for having this info in case loading JSON fails
		try {
			if (!USE_RAISIN_BANK) {
				return noContent();
			}

			// Get request content:
			JsonNode jsonContent = request.body().asJson();
			// Read only for log correlation.
			requestId = request.header("x-amzn-requestid").orElse(null);

			// asJson returns null for a body that is not JSON; the has call then throws and the
			// outer catch answers 400.
			BLLoggerPlay.info(LOGGER_PREFIX + "Start processing event with ID "
								+ (jsonContent.has("id") ? jsonContent.get("id") : null)
								+ " (requestID=" + requestId + ")");

			// 1) Update API secret if it not available in database:
			String apiSecret = getApiSecret();
			// Step 1 covers a bank row that has no secret stored yet.
			if (apiSecret == null || apiSecret.isEmpty()) {
				updateApiSecret();
			}

			// 2) Verify API secret:
			apiSecret = getApiSecret();
			if (apiSecret == null || apiSecret.isEmpty()) {
				BLLoggerPlay.error(LOGGER_PREFIX + "(requestID=" + requestId + ") "
									+ "No API secret available for verifying the API event: rejecting event!");
				return badRequest();
			}

			// Get & compare API secret:
			Optional<String> secret = request.header("rsb-secret");
			if (!secret.isPresent()) {
				BLLoggerPlay.error(LOGGER_PREFIX + "(requestID=" + requestId + ") "
									+ "Missing header 'rsb-secret' in API event POST request from Raisin bank!");
				return badRequest();
			}

			String sentSecret = secret.get();
			// A mismatch triggers one refresh from the API and a second comparison; only a secret
			// that is still missing or still different rejects the event.
			if (!Objects.equals(sentSecret, apiSecret)) {
				BLLoggerPlay.warning(LOGGER_PREFIX + "(requestID=" + requestId + ") "
										+ "API secret received in event header 'rsb-secret' does not match local API secret!");

				// Trigger API secret update & try again to verify this event:
				updateApiSecret();
				String updatedApiSecret = getApiSecret();
				if (updatedApiSecret == null || updatedApiSecret.isEmpty()
						|| !Objects.equals(sentSecret, updatedApiSecret)) {
					BLLoggerPlay.error(LOGGER_PREFIX + "(requestID=" + requestId + ") "
										+ "API secret received in event header 'rsb-secret' is incorrect: rejecting event!");
					return badRequest();
				}
			}

			// 3) Handle different event types:
			try {
				// Each callback returns its own response; the finally below logs completion for
				// handled, failing and unrouted events alike.
				switch (event) {
					case "depositAccountApproved":
						return apiCallback_accountApproved(jsonContent);
					case "depositAccountClosed":
						return apiCallback_accountClosed(jsonContent);
					case "depositAccountIncomingPayment":
						return apiCallback_incomingTransaction(jsonContent);
					case "depositAccountCancellationOfIncomingPayment":
						return apiCallback_incomingTransactionCancellation(jsonContent);
					case "depositAccountOutgoingPayment":
						return apiCallback_outgoingTransaction(jsonContent);
					case "depositAccountCancellationOfOutgoingPayment":
						return apiCallback_outgoingTransactionCancellation(jsonContent);
					default:
						break;
				}
			} finally {
				BLLoggerPlay.info(LOGGER_PREFIX + "... Finished processing event with ID "
									+ (jsonContent.has("id") ? jsonContent.get("id") : null)
									+ " (requestID=" + requestId + ")");
			}

			// Unknown event types are logged and acknowledged with 204 rather than rejected.
			BLLoggerPlay.warning(LOGGER_PREFIX + "(requestID=" + requestId + ") "
									+ "Received API event type '" + event + "' which we cannot process!");

			// Send appropriate http response:
			return noContent();
		} catch (Exception e) {
			logError("Error occurred while processing API event (requestID="+requestId+")", e);
			return badRequest();
		}
	}

	/**
	 * GET against the current base URL with the API key header; returns the response body as a
	 * string.
	 */
	private static String makeApiGetRequestWithRetries(String getUrlPath) throws IOException, InterruptedException {
		HttpGet request = new HttpGet(getRaisinBankUrl() + getUrlPath);
		request.setHeader("x-api-key", RAISIN_API_KEY);
		return makeApiCallWithRetries(request);
	}

	private static String makeApiPostRequestWithRetries(String postUrlPath) throws IOException, InterruptedException {
		HttpPost request = new HttpPost(getRaisinBankUrl() + postUrlPath);
		request.setHeader("x-api-key", RAISIN_API_KEY);

		// Generate idempotency key:
		String idempotencyKey = UUID.randomUUID().toString();
		// Generated once per call and kept on the request object, so every retry of this POST
		// sends the same key.
		request.setHeader("idempotency-key", idempotencyKey);

		return makeApiCallWithRetries(request);
	}

	/**
	 * Executes the request up to API_THROTTLED_MAX_RETRIES times with a new HTTP client per
	 * attempt. Only RateLimitReachedException, the handler's signal for 429, is retried; other
	 * HTTP and I/O errors propagate on the first attempt. With a limit of zero or less the loop
	 * never runs and the IOException below is thrown at once.
	 */
	private static String makeApiCallWithRetries(HttpUriRequest request) throws IOException, InterruptedException {
		// Execute request with retries and rate-limits:
		int currentTry = 1;
		while (currentTry <= API_THROTTLED_MAX_RETRIES) {
			try (CloseableHttpClient client = HttpClients.createDefault()) {
				return client.execute(request, new RaisinResponseHandler());
			} catch (RateLimitReachedException e) {
				// In case of 429, wait returned number of seconds and then try again (up to a maximum number of attempts):
				int retryAfterSeconds = API_THROTTLED_DEFAULT_WAIT_TIME_SECONDS;
				// A Retry-After of 30 is capped to 10 seconds and sleeps 10000 ms, while a missing
				// or non-numeric header uses the 2-second default. With the initial values, ten
				// throttled attempts sleep at most 100 seconds in total before giving up.
				if (e.getRetryAfterSeconds() != null) {
					retryAfterSeconds = Math.min(API_THROTTLED_MAX_WAIT_TIME_SECONDS, e.getRetryAfterSeconds());
				}
				int tryAgainAfterMillis = 1000 * retryAfterSeconds;

				BLLoggerPlay.warning(LOGGER_PREFIX + "Rate limit reached for API call " + request.getURI()
										+ ", trying again after " +  tryAgainAfterMillis + " milliseconds.\n"
										+ e.getMessage());
				// An interrupt during the wait ends the retries with InterruptedException.
				Thread.sleep(tryAgainAfterMillis);

				currentTry += 1;
			}
		}

		// Max retries exceeded:
		throw new IOException("Tried " + API_THROTTLED_MAX_RETRIES + " times to execute API call "
								+ request.getURI() + ", giving up ...");
	}

	/**
	 * Carries the parsed Retry-After seconds, or null when the header was absent or not an
	 * integer, from the response handler to the retry loop.
	 */
	protected static class RateLimitReachedException extends HttpResponseException {
		private final Integer retryAfterSeconds;
		public RateLimitReachedException(int statusCode, String reasonPhrase, Integer retryAfterSeconds) {
			super(statusCode, reasonPhrase);
			this.retryAfterSeconds = retryAfterSeconds;
		}
		public Integer getRetryAfterSeconds() {
			return this.retryAfterSeconds;
		}
	}

	/**
	 * Turns responses with status 300 or higher into exceptions and returns the body of all others
	 * as a string through BasicResponseHandler.handleEntity.
	 */
	protected static class RaisinResponseHandler extends BasicResponseHandler {
		@Override
		public String handleResponse(final HttpResponse response) throws IOException {
			final StatusLine statusLine = response.getStatusLine();
			final HttpEntity entity = response.getEntity();
			int statusCode = statusLine.getStatusCode();

			if (statusCode >= 300) {
				String errorCode = "";
				String message = "";
				String details = "";
				// Error bodies are read for code, message and details to enrich the exception
				// text; a non-JSON or empty body is ignored and the status line alone is reported.
				try {
					String jsonResultString = EntityUtils.toString(entity);
					JsonNode jsonResult = Json.parse(jsonResultString);
					if (jsonResult.has("code") && !jsonResult.get("code").asText().isEmpty()) {
						errorCode = ", code: " + jsonResult.get("code").asText();
					}
					if (jsonResult.has("message") && !jsonResult.get("message").asText().isEmpty()) {
						message = ", message: " + jsonResult.get("message").asText();
					}
					if (jsonResult.has("details") && !jsonResult.get("details").asText().isEmpty()) {
						details = ", details: " + jsonResult.get("details").asText();
					}
				} catch (Exception ignore) { }

				if (statusCode == 429) {
					// too many requests
					StringBuilder retryAfterMessage = new StringBuilder();
					Integer retryAfterSeconds = null;
					// With several Retry-After headers, every value goes into the message and the
					// last integer one sets the wait.
					for (Header header : response.getHeaders("Retry-After")) {
						if (retryAfterMessage.length() == 0) {
							retryAfterMessage.append("Retry-After:");
						}

						String retryAfterValue = header.getValue();
						retryAfterMessage.append(" ").append(retryAfterValue);

						// Note: parsing the Retry-After value as an integer number of seconds
						// FIXME: should maybe also support datetime format of Retry-After header
						try {
							retryAfterSeconds = Integer.parseInt(retryAfterValue);
						} catch (NumberFormatException nfe) {
							// not supported format
						}
					}

					throw new RateLimitReachedException(statusLine.getStatusCode(),
							statusLine.getReasonPhrase() + errorCode + message + details + retryAfterMessage,
							retryAfterSeconds);
				} else {
					throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase() + errorCode + message + details);
				}
			} else {
				// A success without a body returns null.
				return entity == null ? null : handleEntity(entity);
			}
		}
	}

}

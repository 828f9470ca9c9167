/*
 * Records the activity log and decides who may read its entries. Each public log method turns a
 * domain object into the tenant and account the entry concerns and into the arguments of its
 * message, then hands these to write. write renders the English text, cuts it to at most 4000
 * characters and saves a Log through DB. Reading rights form a ranking. Every Message holds the
 * least VisibleFor group allowed. canBeSeenByUser places a user in a group from the admin and
 * tenant-admin flags and compares the two by enum order.
 */
package de.garvovio.banking.api;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.Log;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

/**
 * The activity log: every entry is stored as a {@link Log} with its kind ({@link Message}), the
 * acting user, the tenant and account it concerns, and its text (in English, from the bundle of
 * BankingApiMessages, keys "Logger.&lt;MESSAGE&gt;"). Who may read an entry follows its kind.
 */
public final class Logger {

	/**
	 * The groups of users that may read log entries, from the fewest rights to the most.
	 */
	public enum VisibleFor {
		/**
		 * The order of these constants is the ranking that isVisibleForUserGroup compares by
		 * ordinal. A new group must be inserted at its rank, and reordering changes which users
		 * see which entries.
		 */
		ALL, TENANT_ADMINS, ADMINS, SUPER_ADMINS;
	}

	/**
	 * The kinds of log entries, each with the least group that may read it.
	 */
	public enum Message {
		/**
		 * Each constant's name is both the bundle key suffix and the message name stored in the
		 * entry. Renaming a constant changes the text looked up and the name stored in new
		 * entries, while existing entries keep the old name.
		 */
		OPEN_PAYMENT_CREATED(VisibleFor.ALL),
		OPEN_PAYMENT_MODIFIED(VisibleFor.ALL),
		OPEN_PAYMENT_DELETED(VisibleFor.ALL),
		OPEN_PAYMENT_SIGNED(VisibleFor.ALL),
		ERROR_CREATING_OPEN_FROM_PERIODIC_PAYMENT(VisibleFor.ALL),
		PERIODIC_PAYMENT_CREATED(VisibleFor.ALL),
		PERIODIC_PAYMENT_MODIFIED(VisibleFor.ALL),
		PERIODIC_PAYMENT_DELETED(VisibleFor.ALL),
		PAYMENT_TEMPLATE_CREATED(VisibleFor.ALL),
		PAYMENT_TEMPLATE_MODIFIED(VisibleFor.ALL),
		PAYMENT_TEMPLATE_DELETED(VisibleFor.ALL),
		ACCOUNT_CREATED(VisibleFor.ALL),
		ACCOUNT_MODIFIED(VisibleFor.ALL),
		ACCOUNT_DELETED(VisibleFor.ALL),
		EDS_ORDER_SIGNED(VisibleFor.ALL),
		EDS_ORDER_CANCELLED(VisibleFor.ALL),
		FILE_SENT(VisibleFor.ALL),
		ORDER_RECALLED(VisibleFor.ALL),
		ORIGINATOR_CREATED(VisibleFor.ALL),
		ORIGINATOR_MODIFIED(VisibleFor.ALL),
		ORIGINATOR_DELETED(VisibleFor.ALL),
		RECIPIENT_CREATED(VisibleFor.ALL),
		RECIPIENT_MODIFIED(VisibleFor.ALL),
		RECIPIENT_RENAMED_FROM_VOP(VisibleFor.ALL),
		RECIPIENT_DELETED(VisibleFor.ALL),
		SEPA_MANDATE_CREATED(VisibleFor.ALL),
		SEPA_MANDATE_MODIFIED(VisibleFor.ALL),
		SEPA_MANDATE_DELETED(VisibleFor.ALL),
		/**
		 * From here on the kinds are restricted. This one is readable by tenant admins, admins and
		 * super admins, but not by plain users.
		 */
		ADMIN_ACCOUNT_MODIFIED(VisibleFor.TENANT_ADMINS),
		ADMIN_LOCKED(VisibleFor.SUPER_ADMINS),
		ADMIN_LOGIN_FAILED(VisibleFor.SUPER_ADMINS),
		ADMIN_LOGIN_SUCCESSFUL(VisibleFor.SUPER_ADMINS),
		BANK_ADDED_USER(VisibleFor.TENANT_ADMINS),
		BANK_REMOVED_USER(VisibleFor.TENANT_ADMINS),
		BANK_COUNTRY_CHANGED(VisibleFor.TENANT_ADMINS),
		BANK_CREATED(VisibleFor.TENANT_ADMINS),
		BANK_CUSTOMER_ID_CHANGED(VisibleFor.TENANT_ADMINS),
		BANK_DELETED(VisibleFor.TENANT_ADMINS),
		BANK_DIGEST_MODIFIED(VisibleFor.TENANT_ADMINS),
		BANK_HOST_ID_CHANGED(VisibleFor.TENANT_ADMINS),
		BANK_MODIFIED(VisibleFor.TENANT_ADMINS),
		BANK_MOVED_TO_TENANT(VisibleFor.TENANT_ADMINS),
		BANK_RENAMED(VisibleFor.TENANT_ADMINS),
		BANK_TRANSPORT_ONLY_CHANGED(VisibleFor.TENANT_ADMINS),
		BANK_URL_CHANGED(VisibleFor.TENANT_ADMINS),
		BANK_VOP_ACTIVATED_CHANGED(VisibleFor.TENANT_ADMINS),
		BANK_VOP_MANDATORY_CHANGED(VisibleFor.TENANT_ADMINS),
		EBICS_VERSION_CHANGED(VisibleFor.TENANT_ADMINS),
		DATABASE_ACCOUNTS_MERGED(VisibleFor.SUPER_ADMINS),
		DATABASE_MIGRATION_STARTED(VisibleFor.SUPER_ADMINS),
		DATABASE_MIGRATION_FINISHED_SUCCESS(VisibleFor.SUPER_ADMINS),
		DATABASE_MIGRATION_FINISHED_ERROR(VisibleFor.SUPER_ADMINS),
		EXECUTED_CUSTOM_SQL_QUERY(VisibleFor.SUPER_ADMINS),
		EXECUTED_CUSTOM_SQL_UPDATE(VisibleFor.SUPER_ADMINS),
		DELETED_ALL_YUBIKEYS_FOR_USER(VisibleFor.TENANT_ADMINS),
		YUBIKEY_ADDED(VisibleFor.TENANT_ADMINS),
		DIRECTORY_SCANNER_CREATED(VisibleFor.TENANT_ADMINS),
		DIRECTORY_SCANNER_DELETED(VisibleFor.TENANT_ADMINS),
		DIRECTORY_SCANNER_CHANGED_ARCHIVE_DIR(VisibleFor.TENANT_ADMINS),
		DIRECTORY_SCANNER_CHANGED_BANK(VisibleFor.TENANT_ADMINS),
		DIRECTORY_SCANNER_CHANGED_DIRECTORY(VisibleFor.TENANT_ADMINS),
		DIRECTORY_SCANNER_CHANGED_ORDER_OR_FILE_TYPE(VisibleFor.TENANT_ADMINS),
		DIRECTORY_SCANNER_CHANGED_REGEX(VisibleFor.TENANT_ADMINS),
		PREFERENCE_MODIFIED_DETAIL(VisibleFor.ADMINS),
		PREFERENCES_MODIFIED(VisibleFor.ADMINS),
		PREFERENCES_CLEANED_UP_CM(VisibleFor.ADMINS),
		PREFERENCES_CLEANED_UP_DES(VisibleFor.ADMINS),
		PREFERENCES_CLEANED_UP_TRANSFERS(VisibleFor.ADMINS),
		SCHEDULER_CREATED(VisibleFor.TENANT_ADMINS),
		SCHEDULER_DELETED(VisibleFor.TENANT_ADMINS),
		SCHEDULER_CHANGED_BANK_USER(VisibleFor.TENANT_ADMINS),
		TENANT_ADDED_USER(VisibleFor.TENANT_ADMINS),
		TENANT_DROPPED_USER(VisibleFor.TENANT_ADMINS),
		TENANT_GRANT_MANAGING_USER_PRIVILEGES(VisibleFor.TENANT_ADMINS),
		TENANT_REMOVE_MANAGING_USER_PRIVILEGES(VisibleFor.TENANT_ADMINS),
		TENANT_CHANGED_USER_LIMIT(VisibleFor.ADMINS),
		TENANT_CREATED(VisibleFor.ADMINS),
		TENANT_DELETED(VisibleFor.ADMINS),
		TENANT_RENAMED(VisibleFor.ADMINS),
		USER_CHANGED_ADMIN_PRIVILEGES(VisibleFor.ADMINS),
		USER_CHANGED_DEFAULT_USER(VisibleFor.TENANT_ADMINS),
		USER_CHANGED_PERMISSION(VisibleFor.TENANT_ADMINS),
		USER_CHANGED_SALARY_PERMISSION(VisibleFor.TENANT_ADMINS),
		USER_CREATED(VisibleFor.TENANT_ADMINS),
		USER_DELETED(VisibleFor.TENANT_ADMINS),
		USER_LOCKED(VisibleFor.TENANT_ADMINS),
		USER_MODIFIED(VisibleFor.TENANT_ADMINS),
		USER_RENAMED(VisibleFor.TENANT_ADMINS),
		USER_RESET(VisibleFor.TENANT_ADMINS),
		USER_RESET_ERROR_COUNTER(VisibleFor.TENANT_ADMINS),
		YUBIKEY_DELETED(VisibleFor.TENANT_ADMINS);

		/**
		 * The least group allowed to read entries of this kind; every group ranked at or above it
		 * may read them too.
		 */
		private final VisibleFor visibleFor;

		Message(VisibleFor visibleFor) {
			this.visibleFor = visibleFor;
		}

		/**
		 * @return true if a member of the group may read entries of this kind
		 */
		public boolean isVisibleForUserGroup(VisibleFor group) {
			// Example: TENANT_CREATED needs ADMINS (ordinal 2). For TENANT_ADMINS (ordinal 1) the
			// check 2 <= 1 fails and the entry is hidden. For SUPER_ADMINS (ordinal 3) it passes.
			return visibleFor.ordinal() <= group.ordinal();
		}

		/**
		 * @param superAdminsExist whether super admins are configured; without them every admin
		 *            counts as super admin
		 */
		public boolean canBeSeenByUser(User user, boolean superAdminsExist) {
			final VisibleFor group;
			// The admin flag is checked first, so a user who is both admin and tenant admin ranks
			// as an admin. Without super admins, an admin ranks SUPER_ADMINS and reads every kind.
			// With super admins, an admin ranks ADMINS, and kinds such as ADMIN_LOGIN_FAILED stay
			// hidden from that user in this method.
			if (user.isAdmin()) {
				group = superAdminsExist ? VisibleFor.ADMINS : VisibleFor.SUPER_ADMINS;
			} else if (user.isTenantAdmin()) {
				group = VisibleFor.TENANT_ADMINS;
			} else {
				// A user with neither flag reads only the kinds marked ALL.
				group = VisibleFor.ALL;
			}
			return isVisibleForUserGroup(group);
		}
	}

	/** Fields of payments whose changes are logged. */
	public enum PaymentField {
		/**
		 * The field's name is passed into the logged text as a message argument. Renaming a
		 * constant changes what new entries say.
		 */
		AMOUNT, COUNTER_VALUE_CURRENCY, CURRENCY, END_TO_END_REFERENCE, EXECUTION_DATE, FEE_TYPE, INSTRUCTION_CODES,
		INSTRUCTION_PRIORITY, INTERMEDIARY_BANK_CODE, ORIGINATOR, ORIGINATOR_ACCOUNT, PAYEE, PAYER, PAYMENT_CATEGORY,
		PAYMENT_TYPE, PURPOSE, PURPOSE_CODE, RECEIVER_BIC, RECIPIENT, RECIPIENT_ACCOUNT_NUMBER, RECIPIENT_BANK_CODE,
		RECIPIENT_BIC, RECIPIENT_IBAN, SENDER_BIC, SEQUENCE_TYPE, TEMPLATE_NAME, ULTIMATE_ORIGINATOR, ULTIMATE_PAYEE,
		ULTIMATE_PAYER, ULTIMATE_RECIPIENT;
	}

	/** Fields of accounts whose changes are logged. */
	public enum AccountField {
		ACCOUNT_HOLDER, ACCOUNT_NUMBER, BANK_CODE, BIC, CREDIT_LIMIT, CURRENCY, IBAN, INVESTMENT_AMOUNT, NAME;
	}

	/** Fields of originators whose changes are logged. */
	public enum OriginatorField {
		CREDITOR_ID, DEFAULT_ACCOUNT, NAME, TAX_NUMBER, TENANT_ID;
	}

	/** Fields of recipients and mandates whose changes are logged. */
	public enum RecipientField {
		ACCOUNT_NUMBER, BANK_CODE, CREDITOR_ID, CREDITOR_NAME, DEBIT_TYPE, INTERMEDIARY_BANK_CODE, LEI_NUMBER, MANDATE_ID,
		MANDATE_SIGN_DATE, NAME, SEQUENCE_TYPE;
	}

	/**
	 * The longest text stored per entry. Longer rendered texts are cut before saving, and the cut
	 * text is also what write returns.
	 */
	private static final int MAX_TEXT_LENGTH = 4000;

	private Logger() {
	}

	/**
	 * Stores a log entry.
	 *
	 * @return the entry's text
	 */
	static String write(Message message, User actor, Tenant tenant, Account account, Object... args) {
		// The text is always rendered in English, whatever the actor's locale. The arguments fill
		// the pattern in the order each log method passes them.
		String text = BankingApiMessages.getString(Locale.ENGLISH, "Logger." + message.name(), args);
		// Example: a rendered text of 4100 characters keeps its first 4000 characters. The limit
		// counts UTF-16 chars.
		if (text.length() > MAX_TEXT_LENGTH) {
			text = text.substring(0, MAX_TEXT_LENGTH);
		}
		Log log = new Log();
		// The time is taken when write runs, not when the logged change happened.
		log.setLogTime(new Date());
		log.setActor(actor);
		log.setTenant(tenant);
		log.setAccount(account);
		log.setMessageName(message.name());
		log.setMessage(text);
		// Every log method saves its entry immediately through this call. A failure in DB.save
		// surfaces from the log method that caused it.
		DB.save(log);
		return text;
	}

	/**
	 * A null bank gives a null tenant, so an entry can be stored without a tenant.
	 */
	static Tenant tenantOf(BankSettings bank) {
		return bank == null ? null : bank.getTenant();
	}

	/**
	 * Passes the tenant through unchanged, so originator and recipient entries can use the same
	 * tenantOf call as the other owners.
	 */
	static Tenant tenantOf(Tenant tenant) {
		return tenant;
	}

	/**
	 * @return the user's first tenant, null for a user of none
	 */
	static Tenant tenantOf(User user) {
		// Example: a user with tenants [A, B] gives A. A null user, a null list or an empty list
		// gives null.
		List<Tenant> tenants = user == null ? null : user.getTenants();
		return tenants == null || tenants.isEmpty() ? null : tenants.get(0);
	}

	/**
	 * Example: with id 42 and a null type the text is "42"; with a type it is the type's name, a
	 * space, then 42.
	 */
	private static String paymentText(Object id, PaymentTransferType.PmtType pmtType) {
		return (pmtType == null ? "" : pmtType.name() + " ") + id;
	}

	public static void logOpenPaymentCreated(User user, OpenPayment payment) {
		// Payment entries take the tenant of the payment's bank and link the payment's own
		// account.
		write(Message.OPEN_PAYMENT_CREATED, user, tenantOf(payment.getBank()), payment.getAccount(), paymentText(payment.getId(), payment.getPmtType()));
	}
	public static void logOpenPaymentModified(User user, OpenPayment payment, PaymentField field, String oldValue, String newValue) {
		// Modifications pass four arguments: the payment text, the field name, the old value and
		// the new value, in that order.
		write(Message.OPEN_PAYMENT_MODIFIED, user, tenantOf(payment.getBank()), payment.getAccount(), paymentText(payment.getId(), payment.getPmtType()), field.name(), oldValue, newValue);
	}
	public static void logOpenPaymentDeleted(User user, OpenPayment payment) {
		write(Message.OPEN_PAYMENT_DELETED, user, tenantOf(payment.getBank()), payment.getAccount(), paymentText(payment.getId(), payment.getPmtType()));
	}
	public static void logOpenPaymentSigned(User user, OpenPayment payment, String orderId, Send send) {
		// The order id is the second argument after the payment text.
		write(Message.OPEN_PAYMENT_SIGNED, user, tenantOf(payment.getBank()), payment.getAccount(), paymentText(payment.getId(), payment.getPmtType()), orderId);
	}
	public static void logErrorCreatingOpenFromPeriodicPayment(User user, PeriodicPayment payment, String error) {
		write(Message.ERROR_CREATING_OPEN_FROM_PERIODIC_PAYMENT, user, tenantOf(payment.getBank()), payment.getAccount(), paymentText(payment.getId(), payment.getPmtType()), error);
	}
	public static void logPeriodicPaymentCreated(User user, PeriodicPayment payment) {
		write(Message.PERIODIC_PAYMENT_CREATED, user, tenantOf(payment.getBank()), payment.getAccount(), paymentText(payment.getId(), payment.getPmtType()));
	}
	public static void logPeriodicPaymentModified(User user, PeriodicPayment payment, PaymentField field, String oldValue, String newValue) {
		write(Message.PERIODIC_PAYMENT_MODIFIED, user, tenantOf(payment.getBank()), payment.getAccount(), paymentText(payment.getId(), payment.getPmtType()), field.name(), oldValue, newValue);
	}
	public static void logPeriodicPaymentDeleted(User user, PeriodicPayment payment) {
		write(Message.PERIODIC_PAYMENT_DELETED, user, tenantOf(payment.getBank()), payment.getAccount(), paymentText(payment.getId(), payment.getPmtType()));
	}
	public static void logPaymentTemplateCreated(User user, PaymentTemplate template) {
		write(Message.PAYMENT_TEMPLATE_CREATED, user, tenantOf(template.getBank()), template.getAccount(), template.getName());
	}
	public static void logPaymentTemplateModified(User user, PaymentTemplate template, PaymentField field, String oldValue, String newValue) {
		write(Message.PAYMENT_TEMPLATE_MODIFIED, user, tenantOf(template.getBank()), template.getAccount(), template.getName(), field.name(), oldValue, newValue);
	}
	public static void logPaymentTemplateDeleted(User user, PaymentTemplate template) {
		write(Message.PAYMENT_TEMPLATE_DELETED, user, tenantOf(template.getBank()), template.getAccount(), template.getName());
	}
	/**
	 * Account entries use the account's default display name as text, with the tenant taken from
	 * its bank.
	 */
	public static void logAccountCreated(User user, Account account) {
		write(Message.ACCOUNT_CREATED, user, tenantOf(account.getBank()), account, Account.getDefaultDisplayName(account));
	}
	public static void logAccountModified(User user, Account account, AccountField field, String oldValue, String newValue) {
		write(Message.ACCOUNT_MODIFIED, user, tenantOf(account.getBank()), account, Account.getDefaultDisplayName(account), field.name(), oldValue, newValue);
	}
	public static void logAccountDeleted(User user, Account account) {
		// A deleted account is not linked to the entry; it appears only through its display name
		// in the text.
		write(Message.ACCOUNT_DELETED, user, tenantOf(account.getBank()), null, Account.getDefaultDisplayName(account));
	}
	public static void logEdsOrderSigned(User user, DsOpenOrder order) {
		// EDS order entries link no account and pass the order type, then the order id.
		write(Message.EDS_ORDER_SIGNED, user, tenantOf(order.getBank()), null, order.getOrderType(), order.getOrderId());
	}
	public static void logEdsOrderCancelled(User user, DsOpenOrder order) {
		write(Message.EDS_ORDER_CANCELLED, user, tenantOf(order.getBank()), null, order.getOrderType(), order.getOrderId());
	}
	public static void logFileSent(User user, Send send, boolean vop) {
		// The VOP flag is passed as a boolean argument after the order's representation.
		write(Message.FILE_SENT, user, tenantOf(send.getBank()), null, Util.getOrderRepresentation(send), vop);
	}
	public static void logOrderRecalled(User user, Send send, Send recalledOrder) {
		// A null recalled order becomes an empty string, so the pattern still gets its second
		// argument.
		write(Message.ORDER_RECALLED, user, tenantOf(send.getBank()), null, Util.getOrderRepresentation(send), recalledOrder == null ? "" : Util.getOrderRepresentation(recalledOrder));
	}
	public static void logOriginatorCreated(User user, PaymentOriginator originator) {
		// Originator entries take the tenant stored on the originator and never link an account.
		write(Message.ORIGINATOR_CREATED, user, tenantOf(originator.getTenant()), null, originator.getName());
	}
	public static void logOriginatorModified(User user, PaymentOriginator originator, OriginatorField field, String oldValue, String newValue) {
		write(Message.ORIGINATOR_MODIFIED, user, tenantOf(originator.getTenant()), null, originator.getName(), field.name(), oldValue, newValue);
	}
	public static void logOriginatorDeleted(User user, PaymentOriginator originator) {
		write(Message.ORIGINATOR_DELETED, user, tenantOf(originator.getTenant()), null, originator.getName());
	}
	public static void logRecipientCreated(User user, PaymentRecipient recipient) {
		// Recipient entries, like originator entries, use the recipient's own tenant and the
		// recipient's name.
		write(Message.RECIPIENT_CREATED, user, tenantOf(recipient.getTenant()), null, recipient.getName());
	}
	public static void logRecipientModified(User user, PaymentRecipient recipient, RecipientField field, String oldValue, String newValue) {
		write(Message.RECIPIENT_MODIFIED, user, tenantOf(recipient.getTenant()), null, recipient.getName(), field.name(), oldValue, newValue);
	}
	public static void logRecipientRenamedFromVOP(User user, PaymentRecipient recipient, String oldName, String newName) {
		// Only the old and new names are passed; the recipient's current name is not read here.
		write(Message.RECIPIENT_RENAMED_FROM_VOP, user, tenantOf(recipient.getTenant()), null, oldName, newName);
	}
	public static void logRecipientDeleted(User user, PaymentRecipient recipient) {
		write(Message.RECIPIENT_DELETED, user, tenantOf(recipient.getTenant()), null, recipient.getName());
	}
	public static void logSepaMandateCreated(User user, PaymentRecipient recipient) {
		// SEPA mandates are logged on the PaymentRecipient that holds them and use RecipientField
		// for their changes, under their own SEPA_MANDATE kinds.
		write(Message.SEPA_MANDATE_CREATED, user, tenantOf(recipient.getTenant()), null, recipient.getName());
	}
	public static void logSepaMandateModified(User user, PaymentRecipient recipient, RecipientField field, String oldValue, String newValue) {
		write(Message.SEPA_MANDATE_MODIFIED, user, tenantOf(recipient.getTenant()), null, recipient.getName(), field.name(), oldValue, newValue);
	}
	public static void logSepaMandateDeleted(User user, PaymentRecipient recipient) {
		write(Message.SEPA_MANDATE_DELETED, user, tenantOf(recipient.getTenant()), null, recipient.getName());
	}
}

/*
 * Supplies one set of localized labels per locale. Each public field is filled once from the
 * bundle key "GeneralMessages.label." followed by that field's name. getInstance is the only way
 * to get an instance: it looks the locale up in a shared concurrent map and builds the object only
 * on the first request. The bundle is therefore read once per locale, and later calls for an equal
 * locale return the same object. Callers then read the final fields directly, with no further
 * lookup.
 */
package de.garvovio.banking.api;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The labels used throughout printed reports and payment details, in one language. The texts are
 * the keys "GeneralMessages.label.&lt;FIELD&gt;" of the BankingApiMessages bundle; some are
 * MessageFormat patterns.
 */
public final class GeneralMessages {

	/**
	 * Cache of built instances, one per distinct locale key. Entries are never removed, so the map
	 * grows by one for each new locale asked for. computeIfAbsent on a ConcurrentHashMap builds at
	 * most one instance per key even when threads ask at the same time. If the constructor throws,
	 * nothing is stored for that locale and the next request tries again.
	 */
	private static final Map<Locale, GeneralMessages> INSTANCES = new ConcurrentHashMap<>();

	/**
	 * Each field's key suffix is the string literal passed in the constructor, not derived from
	 * the field itself. Renaming a field keeps its old key, and adding a field needs a matching
	 * line in the constructor and a matching bundle entry.
	 */
	public final String ACCOUNT_STATEMENT;
	public final String AMOUNT;
	public final String BANK;
	public final String BANK_CODE;
	public final String BOOKING_DATE;
	public final String CANCELLED_ON;
	public final String CREATION_DATE;
	public final String CREDITOR_ID;
	public final String CURRENCY;
	public final String DETAILS_FOR;
	public final String END_TO_END_REFERENCE;
	public final String EXECUTION_DATE;
	public final String EXECUTION_TIME;
	public final String EXPIRATION_DATE;
	public final String HASH_VALUE;
	public final String MANDATE_REFERENCE;
	public final String MANDATE_SIGN_DATE;
	public final String ORDER;
	public final String ORDER_DATA_ADDITIONAL_INFO;
	public final String ORDER_NAME_BASE_DEBIT_ORDER;
	public final String ORDER_NAME_BUSINESS_DEBIT_ORDER;
	public final String ORDER_NAME_CANCELLATION_ORDER;
	public final String ORDER_NAME_CONTAINER_DEBIT_ORDER;
	public final String ORDER_NAME_CONTAINER_TRANSFER_ORDER;
	public final String ORDER_NAME_EXPRESS_PAYMENT_ORDER;
	public final String ORDER_NAME_FOREIGN_TRANSFER_ORDER;
	public final String ORDER_NAME_INSTANT_PAYMENT_ORDER;
	public final String ORDER_NAME_ORDER;
	public final String ORDER_NAME_TRANSFER_ORDER;
	public final String ORIGINAL_ORIGINATOR;
	public final String ORIGINAL_RECIPIENT;
	public final String ORIGINATOR;
	public final String ORIGINATOR_BIC;
	public final String ORIGINATOR_IBAN;
	public final String PAYEE;
	public final String PAYEE_BIC;
	public final String PAYEE_IBAN;
	public final String PAYER;
	public final String PAYER_BIC;
	public final String PAYER_IBAN;
	public final String PAYMENT_CATEGORY;
	public final String PAYMENT_TYPE;
	public final String PURPOSE;
	public final String RECIPIENT;
	public final String RECIPIENT_BIC;
	public final String RECIPIENT_IBAN;
	public final String REFERENCE;
	public final String SEQUENCE_TYPE;
	public final String SIGNATURE_WITH_TYPE_ON;
	public final String SIGNED_ON;
	public final String SINGLE_BOOKING;
	public final String STATE;
	public final String STATUS;
	public final String SUBMITTED_ON;
	public final String TYPE;
	public final String ULTIMATE_ORIGINATOR;
	public final String ULTIMATE_PAYEE;
	public final String ULTIMATE_PAYER;
	public final String ULTIMATE_RECIPIENT;
	public final String UNAMBIGUOUS_REFERENCE;
	public final String VALUE_DATE;
	public final String MESSAGE_ID;
	public final String REFERENCE_NUMBER;
	public final String SEQUENTIAL_NUMBER;
	/**
	 * Bundle keys are case sensitive: these two fields read "GeneralMessages.label.Yes" and
	 * "GeneralMessages.label.No", not upper-case keys.
	 */
	public final String Yes;
	public final String No;

	/**
	 * Runs only from computeIfAbsent in getInstance and resolves every label eagerly. The cost of
	 * all lookups is paid on a locale's first request, and an exception from any lookup leaves
	 * that locale uncached.
	 */
	private GeneralMessages(Locale locale) {
		ACCOUNT_STATEMENT = text(locale, "ACCOUNT_STATEMENT");
		AMOUNT = text(locale, "AMOUNT");
		BANK = text(locale, "BANK");
		BANK_CODE = text(locale, "BANK_CODE");
		BOOKING_DATE = text(locale, "BOOKING_DATE");
		CANCELLED_ON = text(locale, "CANCELLED_ON");
		CREATION_DATE = text(locale, "CREATION_DATE");
		CREDITOR_ID = text(locale, "CREDITOR_ID");
		CURRENCY = text(locale, "CURRENCY");
		DETAILS_FOR = text(locale, "DETAILS_FOR");
		END_TO_END_REFERENCE = text(locale, "END_TO_END_REFERENCE");
		EXECUTION_DATE = text(locale, "EXECUTION_DATE");
		EXECUTION_TIME = text(locale, "EXECUTION_TIME");
		EXPIRATION_DATE = text(locale, "EXPIRATION_DATE");
		HASH_VALUE = text(locale, "HASH_VALUE");
		MANDATE_REFERENCE = text(locale, "MANDATE_REFERENCE");
		MANDATE_SIGN_DATE = text(locale, "MANDATE_SIGN_DATE");
		ORDER = text(locale, "ORDER");
		ORDER_DATA_ADDITIONAL_INFO = text(locale, "ORDER_DATA_ADDITIONAL_INFO");
		ORDER_NAME_BASE_DEBIT_ORDER = text(locale, "ORDER_NAME_BASE_DEBIT_ORDER");
		ORDER_NAME_BUSINESS_DEBIT_ORDER = text(locale, "ORDER_NAME_BUSINESS_DEBIT_ORDER");
		ORDER_NAME_CANCELLATION_ORDER = text(locale, "ORDER_NAME_CANCELLATION_ORDER");
		ORDER_NAME_CONTAINER_DEBIT_ORDER = text(locale, "ORDER_NAME_CONTAINER_DEBIT_ORDER");
		ORDER_NAME_CONTAINER_TRANSFER_ORDER = text(locale, "ORDER_NAME_CONTAINER_TRANSFER_ORDER");
		ORDER_NAME_EXPRESS_PAYMENT_ORDER = text(locale, "ORDER_NAME_EXPRESS_PAYMENT_ORDER");
		ORDER_NAME_FOREIGN_TRANSFER_ORDER = text(locale, "ORDER_NAME_FOREIGN_TRANSFER_ORDER");
		ORDER_NAME_INSTANT_PAYMENT_ORDER = text(locale, "ORDER_NAME_INSTANT_PAYMENT_ORDER");
		ORDER_NAME_ORDER = text(locale, "ORDER_NAME_ORDER");
		ORDER_NAME_TRANSFER_ORDER = text(locale, "ORDER_NAME_TRANSFER_ORDER");
		ORIGINAL_ORIGINATOR = text(locale, "ORIGINAL_ORIGINATOR");
		ORIGINAL_RECIPIENT = text(locale, "ORIGINAL_RECIPIENT");
		ORIGINATOR = text(locale, "ORIGINATOR");
		ORIGINATOR_BIC = text(locale, "ORIGINATOR_BIC");
		ORIGINATOR_IBAN = text(locale, "ORIGINATOR_IBAN");
		PAYEE = text(locale, "PAYEE");
		PAYEE_BIC = text(locale, "PAYEE_BIC");
		PAYEE_IBAN = text(locale, "PAYEE_IBAN");
		PAYER = text(locale, "PAYER");
		PAYER_BIC = text(locale, "PAYER_BIC");
		PAYER_IBAN = text(locale, "PAYER_IBAN");
		PAYMENT_CATEGORY = text(locale, "PAYMENT_CATEGORY");
		PAYMENT_TYPE = text(locale, "PAYMENT_TYPE");
		PURPOSE = text(locale, "PURPOSE");
		RECIPIENT = text(locale, "RECIPIENT");
		RECIPIENT_BIC = text(locale, "RECIPIENT_BIC");
		RECIPIENT_IBAN = text(locale, "RECIPIENT_IBAN");
		REFERENCE = text(locale, "REFERENCE");
		SEQUENCE_TYPE = text(locale, "SEQUENCE_TYPE");
		SIGNATURE_WITH_TYPE_ON = text(locale, "SIGNATURE_WITH_TYPE_ON");
		SIGNED_ON = text(locale, "SIGNED_ON");
		SINGLE_BOOKING = text(locale, "SINGLE_BOOKING");
		STATE = text(locale, "STATE");
		STATUS = text(locale, "STATUS");
		SUBMITTED_ON = text(locale, "SUBMITTED_ON");
		TYPE = text(locale, "TYPE");
		ULTIMATE_ORIGINATOR = text(locale, "ULTIMATE_ORIGINATOR");
		ULTIMATE_PAYEE = text(locale, "ULTIMATE_PAYEE");
		ULTIMATE_PAYER = text(locale, "ULTIMATE_PAYER");
		ULTIMATE_RECIPIENT = text(locale, "ULTIMATE_RECIPIENT");
		UNAMBIGUOUS_REFERENCE = text(locale, "UNAMBIGUOUS_REFERENCE");
		VALUE_DATE = text(locale, "VALUE_DATE");
		MESSAGE_ID = text(locale, "MESSAGE_ID");
		REFERENCE_NUMBER = text(locale, "REFERENCE_NUMBER");
		SEQUENTIAL_NUMBER = text(locale, "SEQUENTIAL_NUMBER");
		Yes = text(locale, "Yes");
		No = text(locale, "No");
	}

	/**
	 * For the field "AMOUNT" this looks up "GeneralMessages.label.AMOUNT" in the given locale.
	 */
	private static String text(Locale locale, String field) {
		return BankingApiMessages.getString(locale, "GeneralMessages.label." + field);
	}

	/**
	 * A null locale is replaced by the JVM default at call time. On a JVM whose default is de_DE,
	 * getInstance(null) returns the same object as getInstance(Locale.GERMANY). Locale.GERMAN and
	 * Locale.GERMANY are unequal keys and get separate instances even when the bundle gives them
	 * the same texts.
	 */
	public static GeneralMessages getInstance(Locale locale) {
		return INSTANCES.computeIfAbsent(locale == null ? Locale.getDefault() : locale, GeneralMessages::new);
	}
}

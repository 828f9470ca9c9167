/*
 * Keeps each user's list of payment types for new payments in Play's sync cache for 3600 seconds,
 * keyed by language code and username. resetCacheFor drops that user's entries. SYNC_CACHE is
 * static and must be assigned before either method is called.
 */
package controllers;

import de.garvovio.banking.database.vo.PaymentTransferType;

import java.util.List;

import models.payments.PaymentUtils;

import play.cache.SyncCacheApi;
import play.i18n.Messages;

import scala.Tuple2;

public class BLSyncCache
{
	public static SyncCacheApi SYNC_CACHE;


	private static final String PAYMENT_TYPES_KEY = "payment_types.";

	public static List<Tuple2<PaymentTransferType.PmtType, String>> getCachedPaymentTypesForNewPayment(
		final Messages messages, final String username)
	{
		// Example key for language "de" and user "u1": "payment_types.de.u1". A miss computes the
		// list through PaymentUtils and stores it.
		return SYNC_CACHE.getOrElseUpdate(
			PAYMENT_TYPES_KEY + messages.lang().code() + "." + username,
			() -> PaymentUtils.getPaymentTypesForNewPayment(messages, username),
			3600);
	}

	/**
	 * Removes one key for each language from Logins.getLanguages, using the tuple's first element
	 * as the code. An entry is removed only if that code matches messages.lang().code().
	 */
	public static void resetCacheFor(final String username)
	{
		for (final Tuple2<String, String> language : Logins.getLanguages())
		{
			SYNC_CACHE.remove(PAYMENT_TYPES_KEY + language._1 + "." + username);
		}
	}
}

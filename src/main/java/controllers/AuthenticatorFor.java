/*
 * Adds per-feature permission checks to the base authenticator. Once the base getUsername accepts
 * a user, every configured boolean preference must be true for that user, or access is denied.
 * onUnauthorized tells a signed-in user without the permission (sent to the index page with a
 * feature-specific message) apart from a visitor who is not signed in (base handling). Each nested
 * subclass binds one preference and one message key for injection, except BanksAndAccounts, which
 * needs two. The base result is kept in an instance field between the two calls, so onUnauthorized
 * relies on getUsername having run first on the same instance.
 */
package controllers;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.PreferenceConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import play.Environment;
import play.i18n.MessagesApi;
import play.mvc.Http;
import play.mvc.Result;

public class AuthenticatorFor extends Authenticator
{
	/**
	 * Written by getUsername and read by onUnauthorized. It is null until getUsername has run.
	 */
	private Optional<String> userNameFromParentClass;

	/**
	 * All entries must be true for access to be granted.
	 */
	private final List<PreferenceConstants> preferenceConstants;
	private final String errorMessageKey;

	private AuthenticatorFor(final Environment environment, final MessagesApi messagesApi,
		final List<PreferenceConstants> preferences, final String errorMessageKey)
	{
		super(environment, messagesApi);
		this.preferenceConstants = preferences;
		this.errorMessageKey = errorMessageKey;
	}

	private AuthenticatorFor(final Environment environment, final MessagesApi messagesApi,
		final PreferenceConstants preference, final String errorMessageKey)
	{
		this(environment, messagesApi, Collections.singletonList(preference), errorMessageKey);
	}


	@Override
	public Optional<String> getUsername(final Http.Request request)
	{
		userNameFromParentClass = super.getUsername(request);

		if (userNameFromParentClass.isPresent())
		{
			// The lookups run while holding the lock on the DatabaseConnection class, so they are
			// serialized with other code that synchronizes on that class.
			synchronized (DatabaseConnection.class)
			{
				final User user = User.getUser(userNameFromParentClass.get());

				for (final PreferenceConstants constant : preferenceConstants)
				{
					// The preference is read for the user without a tenant, so tenant-level values
					// play no part here.
					final boolean isAllowed = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user)
						.getBoolean(constant);

					if (!isAllowed)
					{
						// The field still holds the name, so onUnauthorized shows the permission
						// error instead of the sign-in redirect.
						return Optional.empty();
					}
				}
			}
		}

		return userNameFromParentClass;
	}

	@Override
	public Result onUnauthorized(final Http.Request request)
	{
		// A present name means the base checks passed, so the refusal came from a missing
		// permission.
		if (userNameFromParentClass.isPresent())
		{
			return redirect(routes.Application.index())
				.flashing("error", messagesApi.preferred(request).at(errorMessageKey));
		}
		return super.onUnauthorized(request);
	}


	// here follow our classes/instances that we need for setting up our
	// different security constraints
	public static class AppSync extends AuthenticatorFor
	{
		@Inject
		public AppSync(final Environment environment, final MessagesApi messagesApi)
		{
			super(environment, messagesApi, PreferenceConstants.ALLOW_SYNCHRONISATION, "syncwithapp.nopermission");
		}
	}

	public static class AWV extends AuthenticatorFor
	{
		@Inject
		public AWV(final Environment environment, final MessagesApi messagesApi)
		{
			super(environment, messagesApi, PreferenceConstants.ALLOW_AWV_RECORDING, "awv.nopermission");
		}
	}

	public static class CM extends AuthenticatorFor
	{
		@Inject
		public CM(final Environment environment, final MessagesApi messagesApi)
		{
			super(environment, messagesApi, PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS, "cm.nopermission");
		}
	}

	public static class DES extends AuthenticatorFor
	{
		@Inject
		public DES(final Environment environment, final MessagesApi messagesApi)
		{
			super(environment, messagesApi, PreferenceConstants.ALLOW_VEU, "desoverview.nopermission");
		}
	}

	public static class FetchFile extends AuthenticatorFor
	{
		@Inject
		public FetchFile(final Environment environment, final MessagesApi messagesApi)
		{
			super(environment, messagesApi, PreferenceConstants.ALLOW_FETCH_FILES, "fetched.error.nopermission");
		}
	}

	public static class Notifications extends AuthenticatorFor
	{
		@Inject
		public Notifications(final Environment environment, final MessagesApi messagesApi)
		{
			super(environment, messagesApi, PreferenceConstants.ALLOW_NOTIFICATIONS, "notifications.error.nopermission");
		}
	}

	public static class Folders extends AuthenticatorFor
	{
		@Inject
		public Folders(final Environment environment, final MessagesApi messagesApi)
		{
			super(environment, messagesApi, PreferenceConstants.ALLOW_FOLDER_FILES, "folders.nopermission");
		}
	}

	public static class Payment extends AuthenticatorFor
	{
		@Inject
		public Payment(final Environment environment, final MessagesApi messagesApi)
		{
			super(environment, messagesApi, PreferenceConstants.ALLOW_PAYMENT_RECORDING, "payment.error.nopermission");
		}
	}

	public static class SendFile extends AuthenticatorFor
	{
		@Inject
		public SendFile(final Environment environment, final MessagesApi messagesApi)
		{
			super(environment, messagesApi, PreferenceConstants.ALLOW_SEND_FILES, "sent.error.nopermission");
		}
	}

	public static class Settings extends AuthenticatorFor
	{
		@Inject
		public Settings(final Environment environment, final MessagesApi messagesApi)
		{
			super(environment, messagesApi, PreferenceConstants.ALLOW_SETTINGS, "settings.nopermission");
		}
	}

	/**
	 * Requires both the settings permission and the banks-and-accounts permission.
	 */
	public static class BanksAndAccounts extends AuthenticatorFor
	{
		@Inject
		public BanksAndAccounts(final Environment environment, final MessagesApi messagesApi)
		{
			super(environment, messagesApi, Arrays
				.asList(PreferenceConstants.ALLOW_SETTINGS, PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS),
				"bank.andAccounts.nopermission");
		}
	}
}

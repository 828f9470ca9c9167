/*
 * Decides whether the session on a request belongs to a signed-in user who may proceed, and where
 * to send the user otherwise. getUsername reads the session "id" and validates and extends the
 * LoginSession through checkLoginSession. It then rejects the user on license, password, import,
 * 2FA or OpenID token problems. onUnauthorized runs most of the same checks to choose a specific
 * redirect, and otherwise falls back to the OpenID authorization URL or the login page with
 * GOTO_URL stored. The static helpers store, refresh and revoke the per-user OpenID token through
 * Setup.OPENID_CLIENT and the two static URLs, which must be assigned before these paths can do
 * anything.
 */
package controllers;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.openidconnect.IdToken;
import com.google.api.client.auth.openidconnect.IdTokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.UrlEncodedContent;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.LicenseHandler;

import de.garvovio.banking.api.AbstractLicenseHandler;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.PasswordRequirement;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.LoginSession;
import de.garvovio.banking.database.vo.OpenIdToken;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.Yubikey;
import de.garvovio.banking.preferences.PreferenceConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import play.Environment;
import play.i18n.MessagesApi;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

public class Authenticator extends Security.Authenticator
{
	/**
	 * Both URLs are assigned from outside this class. A null revoke URL makes revokeOpenIdToken
	 * log and return, and a null refresh URL turns an expired ID token into a forced re-login.
	 */
	public static GenericUrl openIdRefreshUrl, openIdRevokeUrl;

	private final Environment environment;
	protected final MessagesApi messagesApi;

	@Inject
	public Authenticator(final Environment environment, final MessagesApi messagesApi)
	{
		this.environment = environment;
		this.messagesApi = messagesApi;
	}

	/**
	 * Loads or creates the user's token record. It stores the refresh token when the response has
	 * one, otherwise the access token, and leaves the other field as it was. The ID token is
	 * overwritten every time, then the record is saved. getUsername calls this after a successful
	 * refresh.
	 */
	public static void setOpenIdToken(final String openIDUserId, final IdTokenResponse tokenResponse)
	{
		final OpenIdToken token = OpenIdToken.getOrCreateForUser(User.getUser(openIDUserId));
		if (tokenResponse.getRefreshToken() != null)
		{
			token.setRefreshToken(tokenResponse.getRefreshToken());
		}
		else if (tokenResponse.getAccessToken() != null)
		{
			token.setAccessToken(tokenResponse.getAccessToken());
		}

		token.setIdToken(tokenResponse.getIdToken());
		token.save();
	}

	/**
	 * Sends the stored token as form field "token" in a POST to the revoke endpoint. If the user
	 * has no token record, nothing is sent and nothing is deleted.
	 */
	public static void revokeOpenIdToken(final String openIDUserId)
	{
		if (openIdRevokeUrl == null)
		{
			BLLoggerPlay.error("Failed to revoke OpenID token, revoke URL is null!");
			return;
		}

		final User user = User.getUser(openIDUserId);

		final OpenIdToken token = OpenIdToken.findForUser(user);
		if (token != null)
		{
			// The token setOpenIdToken keeps: the refresh token, or the access token when none came.
			final String tokenToRevoke = token.getRefreshToken() != null ? token.getRefreshToken() : token.getAccessToken();

			// The initializer applies the OpenID client's authentication to the request, so the
			// revoke POST carries the client credentials.
			final HttpRequestFactory requestFactory = Setup.OPENID_CLIENT.getTransport()
				.createRequestFactory(request -> Setup.OPENID_CLIENT.getClientAuthentication().intercept(request));
			final HashMap<String, String> data = new HashMap<>();
			data.put("token", tokenToRevoke);
			try
			{
				final HttpRequest revokeRequest = requestFactory.buildPostRequest(
					openIdRevokeUrl,
					new UrlEncodedContent(data));
				// The response body is not read; disconnect releases the connection.
				revokeRequest.execute().disconnect();
			}
			catch (final IOException e)
			{
				BLLoggerPlay.error(e.getMessage());
			}

			// Runs even after an IOException above, so the local token record is removed whether
			// or not the provider accepted the revocation.
			OpenIdToken.deleteByUser(user);
		}
	}

	/**
	 * Each check below returns empty on failure, in order: setup, session, user, license, password
	 * state, password requirement, pending import, 2FA keys, then the OpenID token. A missing
	 * session "id" becomes "0", which counts as not signed in.
	 */
	@Override
	public Optional<String> getUsername(final Http.Request request)
	{
		if (!Setup.setupComplete(environment))
		{
			return Optional.empty();
		}

		final String idAsString = request.session().get("id").orElse("0");
		final long id = Long.parseLong(idAsString);
		// The id check comes first, so checkLoginSession, which also extends the session, only
		// runs for a real session id.
		if (id != 0 && checkLoginSession(id))
		{
			final User user = DB.find(LoginSession.class, id).getUser();

			if (user == null)
			{
				return Optional.empty();
			}

			// check if login to this
			// server/installation is
			// allowed
			final String username = user.getName();
			if (LicenseHandler.getInstance().checkLicense(user) != AbstractLicenseHandler.LicenseCheckResult.OK)
			{
				return Optional.empty();
			}

			// A user whose password was never changed or was reset is denied here; onUnauthorized
			// sends them to the new-user setup page.
			if (user.getLastPasswordChange() == null || user.hasResetPassword())
			{
				return Optional.empty();
			}

			if (PasswordRequirement.getRequirement().hasToChange(user))
			{
				return Optional.empty();
			}

			if (user.isToBeImported())
			{
				return Optional.empty();
			}

			// extra check: user requires 2FA
			// for login (either system-wide
			// or per user/tenant),
			// but no yubikeys exist → nope
			if (require2FAforLogin(user) && !Yubikey.hasAnyKeys(user))
			{
				return Optional.empty();
			}

			// no web license yet: take it from
			// the first user with a valid license
			if (user.getWebLicense() == null)
			{
				// Copies the web license of the first user, in User.getAll order, whose license
				// check passes. If none passes, the license stays null and the user is still
				// accepted.
				for (final User u : User.getAll())
				{
					if (LicenseHandler.getInstance().checkLicense(u) == AbstractLicenseHandler.LicenseCheckResult.OK)
					{
						user.setWebLicense(u.getWebLicense());
						user.save();
						break;
					}
				}
			}

			// If OpenID Connect is used and the
			// OpenID token was revoked in the
			// meantime → requires re-login
			if (Setup.OPENID_CLIENT != null)
			{
				// With OpenID enabled, a user with no stored token, or with an ID token that
				// cannot be parsed, is denied.
				final OpenIdToken token = OpenIdToken.findForUser(User.getUser(username));
				if (token == null)
				{
					// no token in db
					return Optional.empty();
				}

				final IdToken oldIdToken;
				try
				{
					oldIdToken = IdToken.parse(Setup.OPENID_CLIENT.getJsonFactory(), token.getIdToken());
				}
				catch (final IOException e)
				{
					BLLoggerPlay.getLogger()
						         .logError("Could not parse OpenID token string from database! " + e.getMessage());

					return Optional.empty();
				}

				// check if open id token expired,
				// only for GET requests
				if ("GET".equals(request.method()) && !oldIdToken.verifyExpirationTime(System.currentTimeMillis(),
					Setup.OPENID_VERIFIER.getAcceptableTimeSkewSeconds()))
				{
					final String refreshToken = token.getRefreshToken();

					if (refreshToken == null || openIdRefreshUrl == null)
					{
						// nothing we can do to
						// renew the open id
						// authentication
						// → request a new login
						return Optional.empty();
					}

					BLLoggerPlay.info("OpenID token expired for " + username + ", trying to refresh ...");

					// Exchanges the stored refresh token at openIdRefreshUrl. A verified new ID
					// token is persisted through setOpenIdToken, which also replaces the refresh
					// token when the response carries one.
					final RefreshTokenRequest refreshRequest = new RefreshTokenRequest(
						Setup.OPENID_CLIENT.getTransport(),
						Setup.OPENID_CLIENT.getJsonFactory(),
						openIdRefreshUrl,
						refreshToken);
					try
					{
						final IdTokenResponse refreshResponse = IdTokenResponse.execute(refreshRequest);
						final IdToken newIdToken = refreshResponse.parseIdToken();
						// An ID token that fails verification is not stored, so the next GET tries
						// the refresh again.
						if (!Setup.OPENID_VERIFIER.verify(newIdToken))
						{
							return Optional.empty();
						}

						setOpenIdToken(username, refreshResponse);
					}
					catch (final IOException e)
					{
						// log error
						// → requires renewed
						// login
						BLLoggerPlay.error("Error occurred while refreshing OpenID token: " + e.getMessage());

						return Optional.empty();
					}
				}
			}

			// if everything's fine...
			return Optional.ofNullable(username);
		}
		else
		{
			return Optional.empty();
		}
	}

	/**
	 * With a valid session, each failing condition maps to its own page, checked as license,
	 * import, password, password requirement, then missing 2FA key. The import check comes before
	 * the password check here, unlike in getUsername. Anything else, such as no session or an
	 * OpenID token problem, falls through to the sign-in redirect at the end.
	 */
	@Override
	public Result onUnauthorized(final Http.Request request)
	{
		if (Setup.setupComplete(environment))
		{
			final long id = Long.parseLong(request.session().get("id").orElse("0"));
			if (id > 0)
			{
				if (checkLoginSession(id))
				{
					final LoginSession loginSession = DB.find(LoginSession.class, id);
					final User user = loginSession.getUser();

					if (user != null)
					{
						final AbstractLicenseHandler.LicenseCheckResult licenseResult = LicenseHandler
							.getInstance()
							.checkLicense(user);
						if (licenseResult != AbstractLicenseHandler.LicenseCheckResult.OK)
						{
							final String flash = licenseResult
								.getMessage(messagesApi.preferred(request).lang().locale());
							return redirect(routes.Logins.invalidLicense(user.getName())).flashing("error", flash);
						}

						if (user.isToBeImported())
						{
							return redirect(routes.UserSetup.selectImportForm());
						}

						if (user.getLastPasswordChange() == null || user.hasResetPassword())
						{
							// here we do NOT
							// remove the session
							return redirect(Branding.getBranding().getNewUserSetup());
						}

						if (PasswordRequirement.getRequirement().hasToChange(user))
						{
							return redirect(routes.UserSetup.changePasswordPage());
						}

						// extra check: user
						// requires 2FA for
						// login (either
						// system-wide or per
						// user/tenant)
						if (require2FAforLogin(user))
						{
							if (!Yubikey.hasAnyKeys(user))
							{
								// Puts the user id in the session as "loginuser" for the WebAuthn
								// registration page.
								return redirect(routes.Logins.addWebAuthnPage())
									.addingToSession(request, "loginuser", String.valueOf(user.getId()))
									.flashing("warning", messagesApi.preferred(request).at("yubikeys.requiredForLogin"));
							}
						}
					}
				}
			}

			// open id connect
			if (Setup.OPENID_CLIENT != null)
			{
				// The redirect URI comes from buildOpenIdRedirectURL. acr_values is added only
				// when it is configured and non-empty.
				final AuthorizationCodeRequestUrl acr = Setup.OPENID_CLIENT.newAuthorizationUrl();
				acr.setRedirectUri(buildOpenIdRedirectURL(request));
				if (Setup.OPENID_ACR_VALUES != null && !Setup.OPENID_ACR_VALUES.isEmpty())
				{
					acr.set("acr_values", Setup.OPENID_ACR_VALUES);
				}

				/*
				 * for POST requests: save URI of
				 * index page instead of the
				 * original POST URI
				 */
				String target = request.uri();
				if ("POST".equals(request.method()))
				{
					target = routes.Application.index().path();
				}

				return redirect(acr.build()).addingToSession(request, "GOTO_URL", target);
			}
			else
			{
				// Without OpenID, GOTO_URL keeps the original URI even for POST requests.
				return redirect(routes.Logins.index()).addingToSession(request, "GOTO_URL", request.uri());
			}
		}
		else
		{
			// Until setup is complete, every unauthorized request goes to the setup page.
			return redirect(routes.Setup.index());
		}
	}

	/**
	 * Returns false for an unknown session id. Otherwise the result of LoginSession.updateSession
	 * with the smallest applicable timeout.
	 */
	public static boolean checkLoginSession(final long sessionId)
	{
		final LoginSession session = DB.find(LoginSession.class, sessionId);

		if (session == null)
		{
			return false;
		}

		// set session timeout to lowest of the timeout settings of our tenants
		long timeout = Setup.SESSION_TIMEOUT;

		// Each tenant's SESSION_TIMEOUT preference is in minutes and is converted to milliseconds,
		// the same unit as Setup.SESSION_TIMEOUT. Only positive values can lower the timeout.
		// Example: a global 3,600,000 and a tenant value of 15 give 900,000; a tenant value of 0
		// is ignored.
		for (final Tenant tenant : session.getUser().getTenants())
		{
			final DatabasePreferenceStore ps = new DatabasePreferenceStore(
				Preference.ApplicationId.BANKING,
				session.getUser(),
				tenant);

			long minutes = ps.getLong(PreferenceConstants.SESSION_TIMEOUT);
			minutes *= 60L * 1000L;
			if (minutes > 0)
			{
				timeout = Math.min(timeout, minutes);
			}
		}

		return LoginSession.updateSession(sessionId, timeout);
	}

	/**
	 * True if the global flag is set, the user's own system-wide preference is set, or any of the
	 * user's tenants sets it. Returns false for a null user unless the global flag is on.
	 */
	public static boolean require2FAforLogin(final User user)
	{
		if (Setup.REQUIRE_2FA_FOR_LOGIN)
		{
			return true;
		}

		if (user == null)
		{
			return false;
		}

		// load system wide 2FA setting for
		// user
		final DatabasePreferenceStore ps = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user, null);
		if (ps.getBoolean(PreferenceConstants.REQUIRE_2FA_FOR_LOGIN))
		{
			// Sets the global flag as a side effect. After that, every call returns true for every
			// user, including null, without reading preferences.
			Setup.REQUIRE_2FA_FOR_LOGIN = true;
			return true;
		}
		else
		{
			for (final Tenant tenant : user.getTenants())
			{
				final DatabasePreferenceStore ps2 = new DatabasePreferenceStore(
					Preference.ApplicationId.BANKING,
					user,
					tenant);
				if (ps2.getBoolean(PreferenceConstants.REQUIRE_2FA_FOR_LOGIN))
				{
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Checked in order: an explicit redirect URL, WEBAUTHN_URL as a prefix, then WEBSOCKET_URL as
	 * a host with https or http chosen by the secure flag. Otherwise the absolute URL is built
	 * from the current request. Except for the explicit URL, each result ends with the
	 * reverse-routed openIdLogin path.
	 */
	public static String buildOpenIdRedirectURL(final Http.Request request)
	{
		if (Setup.OPENID_REDIRECT_URL != null)
		{
			return Setup.OPENID_REDIRECT_URL;
		}

		if (Setup.WEBAUTHN_URL != null)
		{
			return Setup.WEBAUTHN_URL + routes.Logins.openIdLogin(null, null, null);
		}

		if (Setup.WEBSOCKET_URL != null)
		{
			if (Setup.WEBSOCKET_URL_SECURE)
			{
				return "https://" + Setup.WEBSOCKET_URL + routes.Logins.openIdLogin(null, null, null);
			}
			else
			{
				return "http://" + Setup.WEBSOCKET_URL + routes.Logins.openIdLogin(null, null, null);
			}
		}

		return routes.Logins.openIdLogin(null, null, null).absoluteURL(request);
	}
}
